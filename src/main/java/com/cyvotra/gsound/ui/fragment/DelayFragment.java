/*
 * Shows and edits the delay of six output channels of the current sound profile and sends each
 * change to the device as a command. On every resume, delayInit takes the application's profile
 * object and fills each view's delay text, distance text and mute state from it. Edits and mute
 * toggles from the views come through one shared listener. Each one updates that profile channel
 * in place and sends a delay or gain command through SendManager. The auto-calculate button opens
 * AutoCalculateActivity for a result, and the returned distances become delays that line every
 * channel up with the farthest one, while reset zeroes the delays and unmutes the channels.
 */
package com.cyvotra.gsound.ui.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dps.gsound.R;
import com.cyvotra.gsound.GsoundApplication;
import com.cyvotra.gsound.entity.Channel;
import com.cyvotra.gsound.entity.MuteStatus;
import com.cyvotra.gsound.entity.Profile;
import com.cyvotra.gsound.listener.DelayChannelViewListener;
import com.cyvotra.gsound.manager.SendManager;
import com.cyvotra.gsound.ui.activity.AutoCalculateActivity;
import com.cyvotra.gsound.utils.DSPConstants;
import com.cyvotra.gsound.utils.LogUtil;
import com.cyvotra.gsound.view.BaseDelayChannelView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class DelayFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Must match the request code checked in onActivityResult, or the auto-calculate result is
     * ignored.
     */
    private static final int AUTO_CALCULATE_REQUEST_CODE = 1005;
    private static final BigDecimal DELAY_STEP_DECIMAL = new BigDecimal(0.02f);
    /**
     * Converts milliseconds to distance in delayInit: a 2.5 ms delay is shown as 85.000 in the
     * distance text.
     */
    private static final BigDecimal DELAY_MS_2_CM_DECIMAL = new BigDecimal(34);
    /**
     * Views in FL, FR, RL, RR, SUBL, SUBR order. Position i is treated as profile channel i and
     * device channel i throughout.
     */
    private ArrayList<BaseDelayChannelView> mCustomiseVolumes = new ArrayList<>();
    /**
     * The same object as the application's profile, assigned on each resume, so edits here change
     * the shared profile. It is null until the first onResume, and every handler that reads it
     * depends on that.
     */
    private Profile currentProfile;
    private Button autoCalculateBtn;
    private Button resetButton;

    /**
     * Sends each view callback to one of three actions: highlight the chosen channel, apply a
     * delay edit, or apply a mute toggle.
     */
    private DelayChannelViewListener delayChannelViewListener = new DelayChannelViewListener() {
        @Override

        public void updateUI(DSPConstants.CHANNEL_NAME channelName) {
            LogUtil.d(TAG, "channel " + channelName + " changed.");
            for (int i = 0; i < mCustomiseVolumes.size(); i++) {
                BaseDelayChannelView baseVolumeView = mCustomiseVolumes.get(i);
                if (baseVolumeView.getTag() == channelName) {
                    baseVolumeView.setStatusUI(true);
                } else {
                    baseVolumeView.setStatusUI(false);
                }
            }

        }

        @Override
        public void onDbTextChanged(DSPConstants.CHANNEL_NAME channelName) {
            doDelayUpdate(channelName);
        }

        @Override
        public void onChannelMuteStatusChanged(DSPConstants.CHANNEL_NAME channelName, boolean isMute) {
            channelMuteChanged(channelName, isMute);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_delay, container, false);
        initView();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Button listeners are attached here, after initView has found the buttons in
        // onCreateView.
        initEvent();
    }

    private void initView() {
        BaseDelayChannelView mFLVolumeLeft = (BaseDelayChannelView) rootView.findViewById(R.id.fl_customise_left);
        mCustomiseVolumes.add(mFLVolumeLeft);
        mFLVolumeLeft.setTag(DSPConstants.CHANNEL_NAME.FL);
        mFLVolumeLeft.setOnClickListener(this);
        mFLVolumeLeft.setUpdateUIListener(delayChannelViewListener);

        BaseDelayChannelView mFRVolumeRight = (BaseDelayChannelView) rootView.findViewById(R.id.fr_customise_right);
        mCustomiseVolumes.add(mFRVolumeRight);
        mFRVolumeRight.setTag(DSPConstants.CHANNEL_NAME.FR);
        mFRVolumeRight.setOnClickListener(this);
        mFRVolumeRight.setUpdateUIListener(delayChannelViewListener);

        BaseDelayChannelView mRLVolumeLeft = (BaseDelayChannelView) rootView.findViewById(R.id.rl_customise_left);
        mCustomiseVolumes.add(mRLVolumeLeft);
        mRLVolumeLeft.setTag(DSPConstants.CHANNEL_NAME.RL);
        mRLVolumeLeft.setOnClickListener(this);
        mRLVolumeLeft.setUpdateUIListener(delayChannelViewListener);
        BaseDelayChannelView mRRVolumeRight = (BaseDelayChannelView) rootView.findViewById(R.id.rr_customise_right);
        mCustomiseVolumes.add(mRRVolumeRight);
        mRRVolumeRight.setTag(DSPConstants.CHANNEL_NAME.RR);
        mRRVolumeRight.setOnClickListener(this);
        mRRVolumeRight.setUpdateUIListener(delayChannelViewListener);
        BaseDelayChannelView mSubLeftVolumeBottom = (BaseDelayChannelView) rootView.findViewById(R.id.sub_customise_bottom_left);
        mCustomiseVolumes.add(mSubLeftVolumeBottom);
        mSubLeftVolumeBottom.setTag(DSPConstants.CHANNEL_NAME.SUBL);
        mSubLeftVolumeBottom.setOnClickListener(this);
        mSubLeftVolumeBottom.setUpdateUIListener(delayChannelViewListener);

        BaseDelayChannelView mSubRightVolumeBottom = (BaseDelayChannelView) rootView.findViewById(R.id.sub_customise_bottom_right);
        mCustomiseVolumes.add(mSubRightVolumeBottom);
        mSubRightVolumeBottom.setTag(DSPConstants.CHANNEL_NAME.SUBR);
        mSubRightVolumeBottom.setOnClickListener(this);
        mSubRightVolumeBottom.setUpdateUIListener(delayChannelViewListener);


        autoCalculateBtn = (Button) rootView.findViewById(R.id.autoCalculateBtn);
        resetButton = (Button) rootView.findViewById(R.id.resetButton);

    }

    private void initEvent() {
        autoCalculateBtn.setOnClickListener(this);
        resetButton.setOnClickListener(this);
    }


    /**
     * Acts only when the mute state really differs. The gain command carries gain, mute and phase
     * together, so a mute toggle also resends the stored gain and phase. A null command is not
     * sent, but the profile still keeps the new mute value.
     */
    private void channelMuteChanged(DSPConstants.CHANNEL_NAME channelName, boolean isMute) {
        int channelId = getChannelIdByChannelName(channelName);
        LogUtil.d(TAG, "channelMuteChanged channel :" + channelId + ", isMute=" + isMute);
        Channel channel = currentProfile.channels[channelId];
        int status = isMute ? MuteStatus.MUTE : MuteStatus.UN_MUTE;
        if (channel.mute == status) {
            LogUtil.d(TAG, "delay fragment mute status not changed.");
        } else {
            channel.mute = status;
            currentProfile.channels[channelId] = channel;
            byte[] cmd = commandManager.getGainCmd(channelId,
                    channel.gain, channel.mute, channel.phase);
            if (cmd != null) {
                SendManager.get().sendValue(cmd);
            }
        }
    }

    /**
     * Maps a channel to its device index, from FL 0 through SUBR 5. FL and any unlisted name fall
     * to 0.
     */
    private int getChannelIdByChannelName(DSPConstants.CHANNEL_NAME channelName) {
        int id = 0;
        switch (channelName) {
            case FR:
                id = 1;
                break;
            case RL:
                id = 2;
                break;
            case RR:
                id = 3;
                break;
            case SUBL:
                id = 4;
                break;
            case SUBR:
                id = 5;
                break;
            default:
                break;
        }
        return id;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rereads the profile on every resume, so values changed while the auto-calculate screen
        // was open show up here.
        delayInit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void delayInit() {
        LogUtil.d(TAG, "delayInit");
        currentProfile = GsoundApplication.get().profile;
        // 初始化delay信息
        int len = mCustomiseVolumes.size();
        // Loops over the six views and reads channels[i] for each one, so the profile must hold at
        // least six channels.
        for (int i = 0; i < len; i++) {
            BaseDelayChannelView baseVolumeView = mCustomiseVolumes.get(i);
            // new BigDecimal(float) keeps the float's exact binary value. Rounding half-up to
            // three places then turns a stored 1.2345 into 1.235 instead of a long fraction.
            BigDecimal delay = new BigDecimal(currentProfile.channels[i].delay);
            baseVolumeView.setMuteEnable(currentProfile.channels[i].mute == MuteStatus.MUTE);
            baseVolumeView.setDbText(delay.setScale(3, RoundingMode.HALF_UP).floatValue());
            baseVolumeView.setAngleText(delay.multiply(DELAY_MS_2_CM_DECIMAL).setScale(3, RoundingMode.HALF_UP).floatValue());
            LogUtil.d(TAG, "index=" + i
                    + " Mute=" + currentProfile.channels[i].mute + ",delay=" + currentProfile.channels[i].delay);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.autoCalculateBtn:
                // An explicit intent names AutoCalculateActivity by class name, and its answer
                // comes back in onActivityResult under AUTO_CALCULATE_REQUEST_CODE.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName(
                        getActivity(), AutoCalculateActivity.class.getCanonicalName()));
                startActivityForResult(intent, AUTO_CALCULATE_REQUEST_CODE);
                break;
            case R.id.resetButton:
                resetDelay();
                break;
            default:
                // Channel views share this click listener, and a click highlights only that
                // channel.
                if (v.getTag() != null) {
                    delayChannelViewListener.updateUI((DSPConstants.CHANNEL_NAME) v.getTag());
                }
                break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AUTO_CALCULATE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the activity always attaches distance_arrays. Close returns
                // RESULT_CANCELED, which is only logged.
                autoCalculateDelay(data.getIntArrayExtra("distance_arrays"));
            } else {
                LogUtil.d(TAG, "user cancel calculate delay.");
            }
        }
    }

    /**
     * A null array changes nothing. The farthest channel gets a delay of 0, and each other channel
     * gets its shortfall converted by MS2CM. Index i serves as view, profile channel and device
     * channel at once, which matches the FL-to-SUBR order the activity sends. If all distances are
     * equal, every delay is 0.
     */
    private void autoCalculateDelay(int[] distance_arrays) {
        int max = Integer.MIN_VALUE;
        // get max value
        if (distance_arrays != null) {
            for (int distance : distance_arrays) {
                if (max < distance) {
                    max = distance;
                }
            }
            LogUtil.d(TAG, "max distance :" + max);
            // update UI
            for (int i = 0; i < distance_arrays.length; i++) {
                // Each channel is delayed by its distance short of the farthest one, so all arrive
                // together. For example, 170 cm against a max of 340 cm gives 5.0 ms and 170 in the
                // distance text.
                float delay = (max - distance_arrays[i]) / DSPConstants.MS2CM;
                LogUtil.d(TAG, "auto calc :" + i + ", delay is :" + delay);
                mCustomiseVolumes.get(i).setDbText(delay);
                mCustomiseVolumes.get(i).setAngleText(max - distance_arrays[i]);
                // The new delay goes into the profile and the views, and to the device.
                currentProfile.channels[i].delay = delay;
                byte[] cmd = commandManager.getDelayCmd(i, delay);
                if (cmd != null) {
                    SendManager.get().sendValue(cmd);
                }
            }
        }
    }

    /**
     * Finds the view by ordinal and the profile channel by device id, and both agree for the six
     * channels. An exact float comparison means an unchanged value sends nothing, while any
     * difference updates the profile and sends a delay command.
     */
    private void doDelayUpdate(DSPConstants.CHANNEL_NAME channelName) {
        int channel = getChannelIdByChannelName(channelName);
        BaseDelayChannelView baseDelayChannelView = mCustomiseVolumes.get(channelName.ordinal());
        Channel delayChannel = currentProfile.channels[channel];
        LogUtil.d(TAG, "delay value in config :channelIndex=" + channel + ",delay=" +
                delayChannel.delay);
        float delayViewDelay = baseDelayChannelView.getDbText();
        if (delayViewDelay == delayChannel.delay) {
            LogUtil.d(TAG, "value not changed, ignore: channelIndex=" + channel);
        } else {
            delayChannel.delay = baseDelayChannelView.getDbText();
            byte[] cmd = commandManager.getDelayCmd(channel, delayChannel.delay);
            if (cmd != null) {
                SendManager.get().sendValue(cmd);
            }
        }
    }

    private void resetDelay() {
        LogUtil.d(TAG, "resetDelay.");
        // Loops up to channelNumber and reads view i, so channelNumber must not be more than the
        // six views.
        for (int i = 0; i < currentProfile.channelNumber; i++) {
            Channel channel = currentProfile.channels[i];
            channel.delay = 0;
            // Sets mute to 1, which means unmuted. A gain command below sends the unmute and a
            // delay command the delay.
            channel.mute = MuteStatus.UN_MUTE;
            BaseDelayChannelView baseDelayChannelView = mCustomiseVolumes.get(i);
            baseDelayChannelView.setMuteEnable(currentProfile.channels[i].mute == MuteStatus.MUTE);
            baseDelayChannelView.setDbText(channel.delay);
            baseDelayChannelView.setAngleText(channel.delay * DSPConstants.MS2CM);
            // The gain command goes first, carrying the new unmuted state with the stored gain and
            // phase, and then the zero delay follows. Each command is skipped if it is null.
            byte[] gainCmd = commandManager.getGainCmd(i, channel.gain, channel.mute, channel.phase);
            if (null != gainCmd) {
                SendManager.get().sendValue(gainCmd);
            }
            byte[] cmd = commandManager.getDelayCmd(i, channel.delay);
            if (null != cmd) {
                SendManager.get().sendValue(cmd);
            }
        }
    }
}
