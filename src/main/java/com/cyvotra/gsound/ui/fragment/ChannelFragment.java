/*
 * Shows six per-channel controls (front left/right, rear left/right, two subs) and keeps them in
 * step with the application's shared Profile, sending a gain command to the device whenever a
 * channel's mute, gain or phase changes. initView tags each view with its CHANNEL_NAME and gives
 * it this fragment as click listener and one shared DelayChannelViewListener. That listener's
 * callbacks route into channelMuteChanged and channelGainUpdate, which edit the matching Profile
 * channel and send a command built by commandManager through SendManager. onResume repaints every
 * view from the Profile, and the reset button writes defaults to each channel, its view and the
 * device. currentProfile is read in onActivityCreated, so it is set before onResume runs
 * channelInit.
 */
package com.cyvotra.gsound.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dps.gsound.R;
import com.cyvotra.gsound.GsoundApplication;
import com.cyvotra.gsound.entity.Channel;
import com.cyvotra.gsound.entity.MuteStatus;
import com.cyvotra.gsound.entity.Phase;
import com.cyvotra.gsound.entity.Profile;
import com.cyvotra.gsound.listener.DelayChannelViewListener;
import com.cyvotra.gsound.manager.SendManager;
import com.cyvotra.gsound.utils.DSPConstants;
import com.cyvotra.gsound.utils.DSPConstants.CHANNEL_NAME;
import com.cyvotra.gsound.utils.LogUtil;
import com.cyvotra.gsound.view.BaseDelayChannelView;

import java.util.ArrayList;

public class ChannelFragment extends BaseFragment implements View.OnClickListener {
    // 自定义声道的视图集合
    private ArrayList<BaseDelayChannelView> mCustomiseVolumes = new ArrayList<BaseDelayChannelView>();

    /**
     * The same Profile object held by GsoundApplication, so edits made here change that shared
     * state; null until onActivityCreated.
     */
    private Profile currentProfile;

    private Button resetButton;

    private DelayChannelViewListener delayChannelViewListener = new DelayChannelViewListener() {

        // Highlights only the view whose tag is channelName and clears all the others; the tags
        // are enum constants, so the identity comparison matches at most one view.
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


        // Forwards a view's mute toggle; channelMuteChanged sends a command only if the stored
        // state differs.
        @Override
        public void onChannelMuteStatusChanged(DSPConstants.CHANNEL_NAME channel, boolean muteStatus) {
            LogUtil.d(TAG, "channel :" + channel + ", muteStatus change to :" + muteStatus);
            channelMuteChanged(channel, muteStatus);
        }

        // channelGainUpdate also reads the view's angle, so the phase is re-checked every time
        // this fires.
        @Override
        public void onDbTextChanged(DSPConstants.CHANNEL_NAME channelName) {
            channelGainUpdate(channelName);
        }

    };

    /**
     * Inflates the layout and binds the six channel views; the reset button's click listener is
     * attached later, in initEvent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_channel, container, false);
        initView();
        return rootView;
    }

    /**
     * Attaches the reset listener and takes the shared Profile; onResume relies on currentProfile
     * being set here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initEvent();
        currentProfile = GsoundApplication.get().profile;
    }

    /**
     * Each view's CHANNEL_NAME tag is read back by onClick and updateUI to know which channel was
     * tapped, and the add order fixes the list positions used as channel indices.
     */
    private void initView() {
        BaseDelayChannelView mFLVolumeLeft = (BaseDelayChannelView) rootView.findViewById(R.id.fl_customise_left);
        mCustomiseVolumes.add(mFLVolumeLeft);
        mFLVolumeLeft.setTag(CHANNEL_NAME.FL);
        mFLVolumeLeft.setOnClickListener(this);
        mFLVolumeLeft.setUpdateUIListener(delayChannelViewListener);

        BaseDelayChannelView mFRVolumeRight = (BaseDelayChannelView) rootView.findViewById(R.id.fr_customise_right);
        mCustomiseVolumes.add(mFRVolumeRight);
        mFRVolumeRight.setTag(CHANNEL_NAME.FR);
        mFRVolumeRight.setOnClickListener(this);
        mFRVolumeRight.setUpdateUIListener(delayChannelViewListener);

        BaseDelayChannelView mRLVolumeLeft = (BaseDelayChannelView) rootView.findViewById(R.id.rl_customise_left);
        mCustomiseVolumes.add(mRLVolumeLeft);
        mRLVolumeLeft.setTag(CHANNEL_NAME.RL);
        mRLVolumeLeft.setOnClickListener(this);
        mRLVolumeLeft.setUpdateUIListener(delayChannelViewListener);

        BaseDelayChannelView mRRVolumeRight = (BaseDelayChannelView) rootView.findViewById(R.id.rr_customise_right);
        mCustomiseVolumes.add(mRRVolumeRight);
        mRRVolumeRight.setTag(CHANNEL_NAME.RR);
        mRRVolumeRight.setOnClickListener(this);
        mRRVolumeRight.setUpdateUIListener(delayChannelViewListener);

        BaseDelayChannelView mSubLeftVolumeBottom = (BaseDelayChannelView) rootView.findViewById(R.id.sub_customise_bottom_left);
        mCustomiseVolumes.add(mSubLeftVolumeBottom);
        mSubLeftVolumeBottom.setTag(CHANNEL_NAME.SUBL);
        mSubLeftVolumeBottom.setOnClickListener(this);
        mSubLeftVolumeBottom.setUpdateUIListener(delayChannelViewListener);

        BaseDelayChannelView mSubRightVolumeBottom = (BaseDelayChannelView) rootView.findViewById(R.id.sub_customise_bottom_right);
        mCustomiseVolumes.add(mSubRightVolumeBottom);
        mSubRightVolumeBottom.setTag(CHANNEL_NAME.SUBR);
        mSubRightVolumeBottom.setOnClickListener(this);
        mSubRightVolumeBottom.setUpdateUIListener(delayChannelViewListener);

        resetButton = (Button) rootView.findViewById(R.id.resetButton);
    }

    private void initEvent() {
        resetButton.setOnClickListener(this);
    }

    /**
     * 根据声道名字获取声道ID
     */
    private int getChannelIdByChannelName(CHANNEL_NAME channelName) {
        // Any constant not matched below falls through and yields 0, the FL index.
        int channelId = 0;
        switch (channelName) {
            case FL:
                channelId = 0;
                break;
            case FR:
                channelId = 1;
                break;
            case RL:
                channelId = 2;
                break;
            case RR:
                channelId = 3;
                break;
            case SUBL:
                channelId = 4;
                break;
            case SUBR:
                channelId = 5;
                break;
        }
        return channelId;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Repaints every view from the Profile each time the fragment becomes visible, so the views
     * show the Profile's current values.
     */
    @Override
    public void onResume() {
        super.onResume();
        channelInit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void channelInit() {
        LogUtil.d(TAG, "channelInit");
        // The list position doubles as the Profile channel index, so channels must hold at least
        // six entries.
        for (int index = 0; index < mCustomiseVolumes.size(); index++) {
            BaseDelayChannelView channelView = mCustomiseVolumes.get(index);
            // 0-静音，1-非静音
            channelView.setMuteEnable(currentProfile.channels[index].mute == MuteStatus.MUTE);
            // 声道的decibel 比如-5dB
            channelView.setDbText(currentProfile.channels[index].gain);
            // 声道的Phase 1-标示0度， -1-标示180度
            channelView.setAngleText(currentProfile.channels[index].phase == Phase.POSITIVE_PHASE ? 0f : 180f);
            LogUtil.d(TAG, "index=" + index + " Mute=" + currentProfile.channels[index].mute + ",Phase=" + currentProfile.channels[index].phase);
        }
    }

    /**
     * The reset button is matched by id; any other view that carries a tag is a channel view and
     * becomes the highlighted one.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.resetButton:
                resetChannel();
                break;
            default:
                // Guards the cast: only the views tagged in initView carry a CHANNEL_NAME.
                if (v.getTag() != null) {
                    delayChannelViewListener.updateUI((CHANNEL_NAME) v.getTag());
                }
                break;
        }
    }

    /**
     * Converts the boolean to MuteStatus.MUTE or UN_MUTE and compares it with the stored value, so
     * repeated callbacks with the same state send nothing.
     */
    private void channelMuteChanged(CHANNEL_NAME channelName, boolean muteStatus) {
        int channelIndex = getChannelIdByChannelName(channelName);
        LogUtil.d(TAG, "channelMuteChanged channel :" + channelIndex + ", isMute=" + muteStatus);
        Channel channel = currentProfile.channels[channelIndex];
        int status = muteStatus ? MuteStatus.MUTE : MuteStatus.UN_MUTE;
        if (channel.mute == status) {
            LogUtil.d(TAG, "channel fragment mute status not changed.");
        } else {
            channel.mute = status;
            currentProfile.channels[channelIndex] = channel;
            // The gain command carries gain, mute and phase together, so a mute change resends the
            // current gain and phase; a null command is skipped.
            byte[] cmd = commandManager.getGainCmd(channelIndex, channel.gain, channel.mute, channel.phase);
            if (cmd != null) {
                SendManager.get().sendValue(cmd);
            }
        }
    }

    /**
     * Loops over channelNumber, not over the view list, so channelNumber must not exceed the six
     * views or get(i) throws IndexOutOfBoundsException.
     */
    private void resetChannel() {
        LogUtil.d(TAG, "rest channel.");
        for (int i = 0; i < currentProfile.channelNumber; i++) {
            Channel channel = currentProfile.channels[i];
            //以默认值为准
            channel.gain = -5.0f;
            channel.phase = Phase.POSITIVE_PHASE;
            channel.mute = MuteStatus.UN_MUTE;

            //更新UI
            BaseDelayChannelView channelView = mCustomiseVolumes.get(i);
            channelView.setDbText(channel.gain);
            channelView.setAngleText(channel.phase == Phase.POSITIVE_PHASE ? 0f : 180f);
            channelView.setMuteEnable(channel.mute == MuteStatus.MUTE);

            // One command per channel, sent even if the channel was already at the defaults,
            // unlike the change handlers, which skip unchanged values.
            byte[] cmd = commandManager.getGainCmd(i, channel.gain, channel.mute, channel.phase);
            if (cmd != null) {
                SendManager.get().sendValue(cmd);
            }
        }
    }

    /**
     * Reads the edited values back from the view rather than from the callback, then sends only
     * when gain or phase differs from the stored channel. For example, a view showing -3 dB at
     * 180° against a stored -5 dB with positive phase sets gain -3 and NEGATIVE_PHASE and sends
     * one command.
     */
    private void channelGainUpdate(CHANNEL_NAME channelName) {
        LogUtil.d(TAG, "channel changed :" + channelName);
        int channelIndex = getChannelIdByChannelName(channelName);
        LogUtil.d(TAG, "channel :" + channelIndex);
        // Picks the view by the enum's ordinal while the Profile index comes from
        // getChannelIdByChannelName, so the CHANNEL_NAME declaration order must match the list
        // order for both to name the same channel.
        BaseDelayChannelView channelView = mCustomiseVolumes.get(channelName.ordinal());
        Channel channel = currentProfile.channels[channelIndex];
        float gain = channelView.getDbText();
        int phase = Phase.POSITIVE_PHASE;// 0度
        // Only exactly 0 or 180 is recognised; any other angle leaves the default POSITIVE_PHASE.
        if (channelView.getAngleText() == 0f) {
            phase = Phase.POSITIVE_PHASE;
        } else if (channelView.getAngleText() == 180f) {
            phase = Phase.NEGATIVE_PHASE;
        }

        LogUtil.d(TAG, "old gain :" + channel.gain + ", new gain :" + gain + ", old phase :" + channel.phase + ", new phase :" + phase);
        // Exact float comparison, so any difference in gain, however small, counts as a change.
        if (channel.gain == gain && channel.phase == phase) {
            LogUtil.d(TAG, "channel not changed, ignore.");
        } else {
            channel.gain = gain;
            channel.phase = phase;
            byte[] cmd = commandManager.getGainCmd(channelIndex, channel.gain, channel.mute, channel.phase);
            if (cmd != null) {
                SendManager.get().sendValue(cmd);
            }
        }
    }

}
