/*
 * Shows and edits the per-band equalizer of one channel pair at a time and sends each change to
 * the device through SendManager. Channels come in pairs: the left one is the even index held in
 * profile.currChannel and the right one is the next index. Every band edit is written to both
 * channels and sent for both. The shared Profile and the application-wide channelEqList hold the
 * state. The adapter callbacks and the gain, bypass and reset buttons change that state, then post
 * updateEqRunnable to redraw the curves. Views are found in onCreateView, listeners are attached
 * in onActivityCreated, and onResume checks the pair's radio button and loads its bands.
 */
package com.cyvotra.gsound.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dps.gsound.R;
import com.cyvotra.gsound.GsoundApplication;
import com.cyvotra.gsound.entity.AppInfo;
import com.cyvotra.gsound.entity.Channel;
import com.cyvotra.gsound.entity.Eq;
import com.cyvotra.gsound.entity.EqItem;
import com.cyvotra.gsound.entity.Profile;
import com.cyvotra.gsound.manager.EqualizerManager;
import com.cyvotra.gsound.manager.SendManager;
import com.cyvotra.gsound.ui.adapter.EqItemRecyclerAdapter;
import com.cyvotra.gsound.ui.view.EqualizerViewEq;
import com.cyvotra.gsound.utils.DSPConstants;
import com.cyvotra.gsound.utils.FastClickHelper;
import com.cyvotra.gsound.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class EqualizerFragment extends BaseFragment {

    private AppInfo appInfo;
    private RecyclerView mRecyclerView;
    private Profile profile;
    private SendManager sendManager;
    private RadioButton channelFrontRadio, channelRearRadio, channelSubRadio;
    private EqItemRecyclerAdapter eqItemRecyclerAdapter;
    private EqualizerViewEq equalizerView;
    /**
     * Band that the gain up/down buttons act on; while it is null those buttons do nothing.
     */
    private EqItem currDebugEqItem = null;
    private EqHandler mHandler = new EqHandler();
    /**
     * Reused on each redraw: cleared and refilled with one x array and one y array per drawn
     * curve, in the same order.
     */
    private List<double[]> mDataXList = new ArrayList<double[]>();
    private List<double[]> mDataYList = new ArrayList<double[]>();
    private EqualizerManager equalizerManager = new EqualizerManager();
    private View contentView;
    private TextView byPassButton;
    private TextView resetButton;
    private ImageView gainUpImage, gainDownImage;

    private CompoundButton.OnCheckedChangeListener radioButtonClickListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecking also fires this listener, so only the newly checked button acts. The
            // other two buttons are cleared here by hand, so at most one pair stays selected.
            if (isChecked) {
                switch (buttonView.getId()) {
                    case R.id.channelFrontRadio:
                        // The front, rear and sub buttons map to left channels 0, 2 and 4. Their
                        // right channels are 1, 3 and 5. currChannel must be set before
                        // initEqualizer, which reads it.
                        profile.currChannel = 0;
                        channelRearRadio.setChecked(false);
                        channelSubRadio.setChecked(false);
                        initEqualizer();
                        break;
                    case R.id.channelRearRadio:
                        profile.currChannel = 2;
                        channelFrontRadio.setChecked(false);
                        channelSubRadio.setChecked(false);
                        initEqualizer();
                        break;
                    case R.id.channelSubRadio:
                        channelRearRadio.setChecked(false);
                        channelFrontRadio.setChecked(false);
                        profile.currChannel = 4;
                        initEqualizer();
                        break;
                }
            }
        }
    };

    private View.OnClickListener onBodyViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onSoftKeyBoardHide();
            hideSoftKeyBoard();
        }
    };

    private View.OnClickListener eqOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.byPassButton:
                    // The flag is flipped first, because changeByPass reads the new value to pick
                    // the colour and the commands.
                    profile.eqEnable = !profile.eqEnable;
                    changeByPass();
                    break;
                case R.id.gainUpImage:
                    handleEqGainChanged(true);
                    break;
                case R.id.gainDownImage:
                    handleEqGainChanged(false);
                    break;
                case R.id.resetButton:
                    // Taps that FastClickHelper.isFastClick(1000) reports are dropped, so a burst
                    // of taps cannot trigger several full resets and resends.
                    if (!FastClickHelper.isFastClick(1000)) {
                        toResetEq(profile.currChannel);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private Runnable updateEqRunnable = new Runnable() {
        @Override
        public void run() {
            mDataXList.clear();
            mDataYList.clear();
            // Curves are drawn for the left channel of each pair only
            for (int i = 0; i < profile.channelNumber; i++) {
                if (i % 2 == 0) {
                    // countAxisXY returns the profile, and that result replaces the field. A
                    // channel whose bypass is 1 is passed as true, which changes the curve that is
                    // computed.
                    profile = equalizerManager.countAxisXY(i, profile.channels[i].bypass == 1, DSPConstants.EQ_POINTER_COUNT, profile);
                    mDataXList.add(profile.xAxisCurrent[i]);
                    mDataYList.add(profile.yAxisCurrent[i]);
                }
            }
            equalizerView.setCurveData(mDataXList, mDataYList);
        }
    };

    private EqItemRecyclerAdapter.OnEqItemViewListener onEqItemViewListener = new EqItemRecyclerAdapter.OnEqItemViewListener() {
        @Override
        public void eqGainChanged(int position, int gain, boolean changeModifyGain) {
            Eq leftEq = profile.channels[profile.currChannel].eqArray[position];
            Eq rightEq = profile.channels[profile.currChannel + 1].eqArray[position];
            if (leftEq.eqGain != gain) {
                currDebugEqItem = GsoundApplication.get().channelEqList.get(profile.currChannel).get(position);
                currDebugEqItem.eq = leftEq;
                leftEq.eqGain = gain;
                rightEq.eqGain = gain;
                // modifyGain follows the new gain only when the adapter asks for it. Otherwise the
                // item keeps its previous modifyGain.
                if (changeModifyGain) {
                    currDebugEqItem.modifyGain = gain;
                }
                updateEqToDevice(position, profile.currChannel, leftEq);
                // Editing a gain takes the whole pair out of bypass (0), so the redrawn curve no
                // longer uses the bypassed form.
                profile.channels[profile.currChannel].bypass = 0;
                profile.channels[profile.currChannel + 1].bypass = 0;
                updateEqualizer();
            }
        }

        @Override
        public void eqFactorChanged(int position, float factor) {
            Eq leftEq = profile.channels[profile.currChannel].eqArray[position];
            Eq rightEq = profile.channels[profile.currChannel + 1].eqArray[position];
            LogUtil.d(TAG, "eqFactorChanged position="+position+",factor="+factor+",eqFactor="+leftEq.eqFactor);
            if(leftEq.eqFactor != factor) {
                currDebugEqItem = GsoundApplication.get().channelEqList.get(profile.currChannel).get(position);
                currDebugEqItem.eq = leftEq;
                leftEq.eqFactor = factor;
                rightEq.eqFactor = factor;
                updateEqToDevice(position, profile.currChannel, leftEq);
                updateEqualizer();
            }
        }

        @Override
        public void eqSelected(int position) {
            Eq eq = profile.channels[profile.currChannel].eqArray[position];
            int currChannelIndex = profile.currChannel;
            initChannelEqList(profile.currChannel);
            currDebugEqItem = GsoundApplication.get().channelEqList.get(currChannelIndex).get(position);
            currDebugEqItem.eq = eq;
            // RecyclerView rejects notifyDataSetChanged while it is scrolling or computing a
            // layout. In that case the refresh is retried once, 3000 ms later.
            if(mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && !mRecyclerView.isComputingLayout()){
                eqItemRecyclerAdapter.notifyDataSetChanged();
            }else{
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        eqItemRecyclerAdapter.notifyDataSetChanged();
                    }
                },3000);
            }
        }

        @Override
        public void onSeekBarTouch(boolean touch) {
            // The list is refreshed only when the seek bar is released, not on every move, with
            // the same deferral as eqSelected.
            if(!touch) {
                if(mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && !mRecyclerView.isComputingLayout()){
                    eqItemRecyclerAdapter.notifyDataSetChanged();
                }else{
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            eqItemRecyclerAdapter.notifyDataSetChanged();
                        }
                    },3000);
                }
            }
        }
    };

    /**
     * handleMessage does nothing. The handler is used only for post and postDelayed, so the
     * runnables run on the looper it was bound to when the fragment was constructed.
     */
    private class EqHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_equalizer, container, false);
        TAG = EqualizerFragment.class.getSimpleName();
        initView();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached after the views exist. Until initValue runs, sendManager is null
        // and the adapter has no callback.
        initEvent();
        initValue();
    }

    private void initView() {
        profile = GsoundApplication.get().profile;
        appInfo = GsoundApplication.get().getAppInfo();
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.HORIZONTAL,false);
        mRecyclerView.setLayoutManager(layoutManager);
        eqItemRecyclerAdapter = new EqItemRecyclerAdapter();
        mRecyclerView.setAdapter(eqItemRecyclerAdapter);
        gainUpImage = (ImageView) rootView.findViewById(R.id.gainUpImage);
        resetButton = (TextView) rootView.findViewById(R.id.resetButton);
        byPassButton = (TextView) rootView.findViewById(R.id.byPassButton);
        gainDownImage = (ImageView) rootView.findViewById(R.id.gainDownImage);
        equalizerView = (EqualizerViewEq) rootView.findViewById(R.id.equalizerView);
        contentView = rootView.findViewById(R.id.contentView);
        channelFrontRadio = (RadioButton) rootView.findViewById(R.id.channelFrontRadio);
        channelRearRadio = (RadioButton) rootView.findViewById(R.id.channelRearRadio);
        channelSubRadio = (RadioButton) rootView.findViewById(R.id.channelSubRadio);
    }

    private void initEvent() {
        gainUpImage.setOnClickListener(eqOnClickListener);
        gainDownImage.setOnClickListener(eqOnClickListener);
        resetButton.setOnClickListener(eqOnClickListener);
        byPassButton.setOnClickListener(eqOnClickListener);
        channelFrontRadio.setOnCheckedChangeListener(radioButtonClickListener);
        channelRearRadio.setOnCheckedChangeListener(radioButtonClickListener);
        channelSubRadio.setOnCheckedChangeListener(radioButtonClickListener);
        contentView.setOnClickListener(onBodyViewClickListener);
    }

    private void initValue() {
        appInfo = GsoundApplication.get().getAppInfo();
        sendManager = SendManager.get();
        eqItemRecyclerAdapter.setOnEqItemViewListener(onEqItemViewListener);
    }

    private void initEqualizer() {
        // Loads the current pair into the list and curve. A list that already exists keeps its
        // selection. A missing list is built from the profile's current band values without
        // changing them.
        LogUtil.d(TAG, "initEqualizer()");
        // The bypass button is coloured main_color while eqEnable is true and white otherwise,
        // matching changeByPass.
        if (profile.eqEnable) {
            LogUtil.d(TAG, "enable EQ bypass");
            byPassButton.setTextColor(getResources().getColor(R.color.main_color));
        } else {
            LogUtil.d(TAG, "disable EQ bypass");
            byPassButton.setTextColor(getResources().getColor(R.color.white));
        }
        ArrayList<EqItem> currChannelEqList = GsoundApplication.get().channelEqList.get(profile.currChannel);
        if(null != currChannelEqList) {
            currDebugEqItem = null;
            // The first selected item becomes the gain-button target. If none is selected, the
            // target stays null.
            for (EqItem item : currChannelEqList) {
                if (item.selected) {
                    currDebugEqItem = item;
                    break;
                }
            }
        }else{
            currDebugEqItem = null;
            currChannelEqList = new ArrayList<>();
            int i = 0;
            for (Eq eq : profile.channels[profile.currChannel].eqArray) {
                EqItem item = new EqItem();
                item.position = i++;
                item.eq = eq;
                item.modifyGain = eq.eqGain;
                item.selected = false;
                currChannelEqList.add(item);
            }
            GsoundApplication.get().channelEqList.set(profile.currChannel, currChannelEqList);
        }
        // The right channel's list is created if missing, but never shown. The adapter only ever
        // displays the left list.
        ArrayList<EqItem> nextChannelEqList = GsoundApplication.get().channelEqList.get(profile.currChannel + 1);
        if (null == nextChannelEqList) {
            nextChannelEqList = new ArrayList<>();
            int i = 0;
            for (Eq eq : profile.channels[profile.currChannel+1].eqArray) {
                EqItem item = new EqItem();
                item.position = i++;
                item.eq = eq;
                item.modifyGain = eq.eqGain;
                item.selected = false;
                nextChannelEqList.add(item);
            }
            GsoundApplication.get().channelEqList.set(profile.currChannel + 1, nextChannelEqList);
        }
        LogUtil.d(TAG, "setGridView currChannelIndex=" + profile.currChannel + " ,size=" + currChannelEqList.size());
        eqItemRecyclerAdapter.setEqList(currChannelEqList);
        updateEqualizer();
    }

    private void changeByPass() {
        // Collects all commands first, then sends them in order: the bypass command, then one
        // delay command per channel.
        ArrayList<byte[]> sendByteList = new ArrayList<byte[]>();
        byte[] bypassCmd;
        LogUtil.d(TAG, "HeadUnit enable =" + profile.eqEnable);
        if (profile.eqEnable) {
            LogUtil.d(TAG, "enable EQ bypass");
            byPassButton.setTextColor(getResources().getColor(R.color.main_color));
            // The bypass command argument is 1 when eqEnable is true and 0 when it is false.
            bypassCmd = commandManager.getEQBypassCmd(1);
        } else {
            LogUtil.d(TAG, "disable EQ bypass");
            byPassButton.setTextColor(getResources().getColor(R.color.white));
            bypassCmd = commandManager.getEQBypassCmd(0);
        }
        sendByteList.add(bypassCmd);
        for (int i = 0; i < profile.channelNumber; i++) {
            Channel chl = profile.channels[i];
            // While eqEnable is true every channel's delay is sent as 0.0. Otherwise each
            // channel's stored delay is sent, so toggling again restores the delays.
            double delay = profile.eqEnable?0.0:chl.delay;
            sendByteList.add(commandManager.getDelayCmd(i, delay));
        }
        for (byte[] data : sendByteList) {
            sendManager.sendValue(data);
        }
    }

    /**
     * Steps the target band's gain by 1 and clamps it to [EQ_GAIN_MIN, EQ_GAIN_MAX]. For example,
     * at EQ_GAIN_MAX, up gives MAX+1, which is clamped back to MAX; since that equals the current
     * gain, nothing is sent or redrawn.
     */
    private void handleEqGainChanged(boolean increase) {
        if (currDebugEqItem != null) {
            int tempGain = currDebugEqItem.eq.eqGain;
            if (increase) {
                tempGain++;
            } else {
                tempGain--;
            }
            if (tempGain < DSPConstants.EQ_GAIN_MIN) {
                tempGain = DSPConstants.EQ_GAIN_MIN;
            }
            if (tempGain > DSPConstants.EQ_GAIN_MAX) {
                tempGain = DSPConstants.EQ_GAIN_MAX;
            }
            if (tempGain != currDebugEqItem.eq.eqGain) {
                currDebugEqItem.eq.eqGain = tempGain;
                // The left slot gets the item's Eq object itself. The right band only has its gain
                // value copied, because it is a separate object.
                profile.channels[profile.currChannel].eqArray[currDebugEqItem.position] = currDebugEqItem.eq;
                profile.channels[profile.currChannel + 1].eqArray[currDebugEqItem.position].eqGain = tempGain;
                // Unlike eqGainChanged, this path does not clear the pair's bypass.
                updateEqToDevice(currDebugEqItem.position, profile.currChannel, currDebugEqItem.eq);
                eqItemRecyclerAdapter.notifyDataSetChanged();
                updateEqualizer();
            }
        }
    }

    /**
     * Zeros every band gain of every channel and rebuilds each item list, creating those not made
     * yet. Clears the gain-button target, then pushes all channels to the device.
     */
    private void toResetEq(int currChannelIndex) {
        for (int i = 0; i < profile.channelNumber; i++) {
            ArrayList<EqItem> channelEqItems = GsoundApplication.get().channelEqList.get(i);
            // An existing list object is cleared and refilled in place. Only a missing slot gets a
            // new list.
            if (channelEqItems == null) {
                channelEqItems = new ArrayList<>();
            }
            channelEqItems.clear();
            int j = 0;
            for (Eq eq : profile.channels[i].eqArray) {
                eq.eqGain = 0;
                EqItem item = new EqItem();
                item.position = j++;
                item.eq = eq;
                item.modifyGain = eq.eqGain;
                item.selected = false;
                channelEqItems.add(item);
            }
            currDebugEqItem = null;
            GsoundApplication.get().channelEqList.set(i, channelEqItems);
        }
        // Steps by 2 because sendAllEqToDevice sends both channels of a pair. With six channels it
        // sends pairs 0, 2 and 4.
        for (int i = 0; i < profile.channelNumber; i += 2) {
            sendAllEqToDevice(i);
        }
        // currChannelIndex is read after the loop, so it must be an index below channelNumber for
        // a list to exist there.
        eqItemRecyclerAdapter.setEqList(GsoundApplication.get().channelEqList.get(currChannelIndex));
        updateEqualizer();
    }

    /**
     * Sends a channel pair from a new background thread. For each channel it sends the gain, mute
     * and phase command, then one EQ command per band. Band numbers are 1-based, so eqArray[0] is
     * band 1. ch must be even and ch + 1 must exist.
     */
    private void sendAllEqToDevice(final int ch) {
        LogUtil.d(TAG, "sendAllEqToDevice ch=" + ch);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Channel chl = profile.channels[ch];
                sendManager.sendValue(commandManager.getGainCmd(ch, chl.gain, chl.mute, chl.phase));
                for (int i = 0; i < chl.eqArray.length; i++) {
                    Eq data = chl.eqArray[i];
                    sendManager.sendValue(commandManager.getEqCmd(ch, i + 1, data.freq, data.eqFactor, data.eqGain));
                }
                Channel nextChl = profile.channels[ch + 1];
                sendManager.sendValue(commandManager.getGainCmd(ch + 1, nextChl.gain, nextChl.mute, nextChl.phase));
                for (int i = 0; i < nextChl.eqArray.length; i++) {
                    Eq data = nextChl.eqArray[i];
                    sendManager.sendValue(commandManager.getEqCmd(ch + 1, i + 1, data.freq, data.eqFactor, data.eqGain));
                }
            }
        }).start();
    }

    private void updateEqualizer() {
        // Only posts the redraw. The curve is recomputed for every pair when the handler runs
        // updateEqRunnable.
        mHandler.post(updateEqRunnable);
    }

    /**
     * eqIndex is 0-based, while the command band number is eqIndex + 1. The left band's values go
     * to both ch and ch + 1. When no device is connected nothing is sent and the change exists
     * only in the profile.
     */
    private void updateEqToDevice(int eqIndex, int ch, Eq eq) {
        if (appInfo.isDeviceConnected()) {
            sendManager.sendValue(commandManager.getEqCmd(ch, eqIndex + 1, eq.freq, eq.eqFactor, eq.eqGain));
            sendManager.sendValue(commandManager.getEqCmd(ch + 1, eqIndex + 1, eq.freq, eq.eqFactor, eq.eqGain));
        }
    }

    /**
     * Creates missing item lists for both channels of a pair. Leaves existing lists untouched.
     */
    private void initChannelEqList(int ch) {
        ArrayList<EqItem> leftChannelEqList = GsoundApplication.get().channelEqList.get(ch);
        if(null == leftChannelEqList) {
            leftChannelEqList = new ArrayList<>();
            int j = 0;
            for (Eq eq : profile.channels[ch].eqArray) {
                // Unlike initEqualizer, building a missing list here also resets each band to gain
                // 0, the frequency from DSPConstants.EQ_FREQS[j], and factor 5.8. For this reason
                // eqArray must not be longer than EQ_FREQS.
                eq.eqGain = 0;
                eq.freq = DSPConstants.EQ_FREQS[j];
                eq.eqFactor = 5.8F;
                EqItem item = new EqItem();
                item.position = j++;
                item.eq = eq;
                item.modifyGain = eq.eqGain;
                item.selected = false;
                leftChannelEqList.add(item);
            }
            GsoundApplication.get().channelEqList.set(ch, leftChannelEqList);
        }
        ArrayList<EqItem> rightChannelEqList = GsoundApplication.get().channelEqList.get(ch + 1);
        if(null == rightChannelEqList) {
            rightChannelEqList = new ArrayList<>();
            int j = 0;
            for (Eq eq : profile.channels[ch+1].eqArray) {
                eq.eqGain = 0;
                eq.freq = DSPConstants.EQ_FREQS[j];
                eq.eqFactor = 5.8F;
                EqItem item = new EqItem();
                item.position = j++;
                item.eq = eq;
                item.modifyGain = eq.eqGain;
                item.selected = false;
                rightChannelEqList.add(item);
            }
            GsoundApplication.get().channelEqList.set(ch + 1, rightChannelEqList);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume()");
        // Reloads the shared profile, since another screen may have replaced it while this
        // fragment was hidden.
        profile = GsoundApplication.get().profile;
        // Integer division maps channels 0–1 to front, 2–3 to rear and 4–5 to sub. Any other value
        // checks no button. Checking a button calls initEqualizer through the listener only when
        // its state changes, so the call below runs it in every case.
        switch (profile.currChannel / 2) {
            case 0:
                channelFrontRadio.setChecked(true);
                break;
            case 1:
                channelRearRadio.setChecked(true);
                break;
            case 2:
                channelSubRadio.setChecked(true);
                break;
        }
        initEqualizer();
    }

    @Override
    public void onSoftKeyBoardHide() {
        // Passes true to the adapter so it handles the factor text still being edited when the
        // keyboard hides.
        eqItemRecyclerAdapter.handleEqFactorTextChanged(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
