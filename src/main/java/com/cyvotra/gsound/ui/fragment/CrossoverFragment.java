/*
 * Edits high-pass and low-pass crossover settings for three channel pairs (0-1, 2-3, 4-5), one
 * CrossoverView per pair, and draws each pair's response curve. A CrossoverView reports a change
 * through the shared listener, which stores the same Crossover in both channels of the pair in the
 * shared Profile, redraws the curve through EqualizerManager and sends an HPF or LPF command for
 * each channel. EditText tags encode which item and which edge a frequency box belongs to.
 * currEditText tracks the box last tapped, so its value can be handed back to its item when the
 * keyboard hides, another box is tapped or the fragment pauses. onResume reloads the Profile and
 * refreshes all three views.
 */
package com.cyvotra.gsound.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dps.gsound.R;
import com.cyvotra.gsound.GsoundApplication;
import com.cyvotra.gsound.entity.Channel;
import com.cyvotra.gsound.entity.Crossover;
import com.cyvotra.gsound.entity.Profile;
import com.cyvotra.gsound.manager.EqualizerManager;
import com.cyvotra.gsound.manager.SendManager;
import com.cyvotra.gsound.ui.view.CrossoverView;
import com.cyvotra.gsound.utils.DSPConstants;
import com.cyvotra.gsound.utils.LogUtil;

public class CrossoverFragment extends BaseFragment {
    private View contentView;
    private CrossoverView crossoverChItem1;
    private CrossoverView crossoverChItem2;
    private CrossoverView crossoverChItem3;

    /**
     * Frequency box last tapped; its tag holds the item index times two plus 0 for high-pass or 1
     * for low-pass. Only hpLpFreqClick assigns it.
     */
    private EditText currEditText;
    /**
     * Shared Profile; replaced by the object EqualizerManager returns in updateEqCurve and
     * reloaded from GsoundApplication in onResume.
     */
    private Profile profile;

    private EqualizerManager equalizerManager = new EqualizerManager();

    /**
     * Tapping the background or an item body first hands any pending frequency box back to its
     * item, then closes the keyboard.
     */
    private View.OnClickListener onBodyViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onSoftKeyBoardHide();
            hideSoftKeyBoard();
        }
    };
    /**
     * Set in initValue during onActivityCreated; the change listener uses it, so no change may be
     * reported before then.
     */
    private SendManager sendManager;
    private CrossoverView.OnCrossoverChangeListener crossoverChangeListener = new CrossoverView.OnCrossoverChangeListener() {
        // ch is the first channel of the pair, and both channels get the same Crossover object, so
        // a later edit to it affects both. For example, ch 2 updates channels 2 and 3 and sends
        // two HPF or two LPF commands.
        @Override
        public void hpLpChanged(int ch, boolean isHighPass, Crossover crossover) {
            Channel c1 = profile.channels[ch];
            Channel c2 = profile.channels[ch + 1];
            c1.crossover = crossover;
            c2.crossover = crossover;
            profile.channels[ch] = c1;
            profile.channels[ch + 1] = c2;
            // Only ch's curve is recomputed and drawn; channel ch + 1 holds the same crossover.
            updateEqCurve(ch);
            byte[] cmd1 = null;
            byte[] cmd2 = null;
            // isHighPass selects which edge changed; only that edge's filter command is rebuilt
            // and sent.
            if (isHighPass) {
                cmd1 = commandManager.getHpfCmd(ch, crossover.getHPBypass(), crossover.getHPFs(), crossover.getHPSlope(), crossover.getHPType());
                cmd2 = commandManager.getHpfCmd(ch + 1, crossover.getHPBypass(), crossover.getHPFs(), crossover.getHPSlope(), crossover.getHPType());
            } else {
                cmd1 = commandManager.getLpfCmd(ch, crossover.getLPBypass(), crossover.getLPFs(), crossover.getLPSlope(), crossover.getLPType());
                cmd2 = commandManager.getLpfCmd(ch + 1, crossover.getLPBypass(), crossover.getLPFs(), crossover.getLPSlope(), crossover.getLPType());
            }

            sendManager.sendValue(cmd1);
            sendManager.sendValue(cmd2);
        }

        @Override
        public void hpLpFreqClick(EditText editText) {
            // When a different box is tapped, the previous one is handed to its own item before
            // currEditText moves on; tapping the same box again only reassigns it.
            if (currEditText != null && editText.getTag() != currEditText.getTag()) {
                String tag = currEditText.getTag().toString();
                int index = -1;
                if (!TextUtils.isEmpty(tag)) {
                    index = Integer.valueOf(tag);
                }
                // Tag decoding example: tag "3" gives itemIndex 1 (crossoverChItem2) and fsIndex 1
                // (low-pass). An empty tag leaves index -1, which Java's truncating division turns
                // into itemIndex 0 and fsIndex -1.
                int fsIndex = index % 2;//0是hp,1是lp
                int itemIndex = index / 2;
                switch (itemIndex) {//item索引
                    case 0:
                        crossoverChItem1.onSoftKeyBoardHide(fsIndex, currEditText);
                        break;
                    case 1:
                        crossoverChItem2.onSoftKeyBoardHide(fsIndex, currEditText);
                        break;
                    case 2:
                        crossoverChItem3.onSoftKeyBoardHide(fsIndex, currEditText);
                        break;
                    default:
                        break;
                }
            }
            currEditText = editText;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_crossover, container, false);
        TAG = CrossoverFragment.class.getSimpleName();
        initView();
        return rootView;
    }

    /**
     * Listeners are attached and sendManager is set here, after onCreateView has created the
     * views.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initEvent();
        initValue();
    }

    private void initView() {
        profile = GsoundApplication.get().profile;
        contentView = rootView.findViewById(R.id.contentView);
        crossoverChItem1 = (CrossoverView) rootView.findViewById(R.id.crossoverChItem1);
        crossoverChItem2 = (CrossoverView) rootView.findViewById(R.id.crossoverChItem2);
        crossoverChItem3 = (CrossoverView) rootView.findViewById(R.id.crossoverChItem3);
    }

    private void initEvent() {
        crossoverChItem1.setOnCrossoverChangeListener(crossoverChangeListener);
        crossoverChItem2.setOnCrossoverChangeListener(crossoverChangeListener);
        crossoverChItem3.setOnCrossoverChangeListener(crossoverChangeListener);

        contentView.setOnClickListener(onBodyViewClickListener);
        crossoverChItem1.setOnClickListener(onBodyViewClickListener);
        crossoverChItem2.setOnClickListener(onBodyViewClickListener);
        crossoverChItem3.setOnClickListener(onBodyViewClickListener);
    }

    private void initValue() {
        sendManager = SendManager.get();
    }

    /**
     * Each item gets the first channel of its pair and that channel's crossover; the curves are
     * drawn after the views hold their values.
     */
    private void initCrossoverView() {
        crossoverChItem1.setCrossover(0, profile.channels[0].crossover);
        crossoverChItem2.setCrossover(2, profile.channels[2].crossover);
        crossoverChItem3.setCrossover(4, profile.channels[4].crossover);
        updateEqCurve(0);
        updateEqCurve(2);
        updateEqCurve(4);
    }

    /**
     * countAxisXY returns the Profile holding the recomputed axes, which replaces the field; the
     * flag passed is whether the channel's bypass equals 1. ch / 2 picks the item and its colour:
     * ch 0 or 1 goes to item 1, 2 or 3 to item 2, 4 or 5 to item 3, and any other value draws
     * nothing.
     */
    private void updateEqCurve(int ch) {
        profile = equalizerManager.countAxisXY(ch, profile.channels[ch].bypass == 1, DSPConstants.EQ_POINTER_COUNT, profile);
        if (ch / 2 == 0) {
            crossoverChItem1.updateEqCurve(profile.xAxisCurrent[ch], profile.yAxisCurrent[ch], R.color.eq_front_color);
        } else if (ch / 2 == 1) {
            crossoverChItem2.updateEqCurve(profile.xAxisCurrent[ch], profile.yAxisCurrent[ch], R.color.eq_rear_color);
        } else if (ch / 2 == 2) {
            crossoverChItem3.updateEqCurve(profile.xAxisCurrent[ch], profile.yAxisCurrent[ch], R.color.eq_sub_color);
        }
    }

    /**
     * Reloads the shared Profile from the application, then repaints all three items and their
     * curves.
     */
    @Override
    public void onResume() {
        super.onResume();
        profile = GsoundApplication.get().profile;
        initCrossoverView();
    }

    /**
     * Hands any pending frequency box back to its item before the fragment leaves the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        onSoftKeyBoardHide();
    }

    /**
     * Selects all text in the item that owns the current box; does nothing before any box has been
     * tapped.
     */
    @Override
    public void onSoftKeyBoardOpen() {
        int index = -1;
        if (currEditText != null) {
            String tag = currEditText.getTag().toString();
            if (!TextUtils.isEmpty(tag)) {
                index = Integer.valueOf(tag);
            }
            int itemIndex = index / 2;
            switch (itemIndex) {//item索引
                case 0:
                    crossoverChItem1.setSelectAllText();
                    break;
                case 1:
                    crossoverChItem2.setSelectAllText();
                    break;
                case 2:
                    crossoverChItem3.setSelectAllText();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * With a current box, only that box's item is told, together with the edge decoded from the
     * tag; with none, every item gets index -1 and a null box.
     */
    @Override
    public void onSoftKeyBoardHide() {
        int index = -1;
        if (currEditText != null) {
            //得到元素的位置信息
            String tag = currEditText.getTag().toString();
            if (!TextUtils.isEmpty(tag)) {
                index = Integer.valueOf(tag);
            }
            int itemIndex = index / 2;//模块索引
            int fsIndex = index % 2;//0是hp,1是lp
            LogUtil.d(TAG, "onSoftKeyBoardHide index=" + index + ",itemIndex=" + itemIndex + ",fsIndex=" + fsIndex);
            switch (itemIndex) {//item索引
                case 0:
                    crossoverChItem1.onSoftKeyBoardHide(fsIndex, currEditText);
                    break;
                case 1:
                    crossoverChItem2.onSoftKeyBoardHide(fsIndex, currEditText);
                    break;
                case 2:
                    crossoverChItem3.onSoftKeyBoardHide(fsIndex, currEditText);
                    break;
                default:
                    break;
            }
        } else {
            crossoverChItem1.onSoftKeyBoardHide(index, null);
            crossoverChItem2.onSoftKeyBoardHide(index, null);
            crossoverChItem3.onSoftKeyBoardHide(index, null);
        }
    }
}
