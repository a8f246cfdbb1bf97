/*
 * Lets the user enter a distance for each of six speaker channels and hands them back to the
 * caller as whole numbers. Each channel view is tagged with its channel, takes clicks through this
 * activity and reports edits through one shared listener. A click highlights only that view. Each
 * text edit saves that channel's value to preferences, and loadDefaultDistance uses those saved
 * values to refill the views on the next launch. Calculate puts the six values into the result
 * intent in FL, FR, RL, RR, SUBL, SUBR order and finishes, while Close finishes with a cancelled
 * result.
 */
package com.cyvotra.gsound.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.dps.gsound.R;
import com.cyvotra.gsound.listener.DelayChannelViewListener;
import com.cyvotra.gsound.storage.DspPreferenceUtil;
import com.cyvotra.gsound.utils.DSPConstants;
import com.cyvotra.gsound.view.BaseDelayChannelView;

import java.util.ArrayList;

public class AutoCalculateActivity extends BaseActivity implements View.OnClickListener {

    private Button mCalculateBtn;
    private Button closeButton;
    private BaseDelayChannelView mFLVolumeLeft;
    private BaseDelayChannelView mFRVolumeRight;
    private BaseDelayChannelView mRLVolumeLeft;
    private BaseDelayChannelView mRRVolumeRight;
    private BaseDelayChannelView mSubLeftVolumeBottom;
    private BaseDelayChannelView mSubRightVolumeBottom;
    /**
     * Holds the six channel views in the order onCreate adds them. loadDefaultDistance and
     * defaultDistanceUpdate look them up by a channel's ordinal, so that order must match the
     * CHANNEL_NAME declaration order.
     */
    private ArrayList<BaseDelayChannelView> mCustomiseVolumes = new ArrayList<>();
    /**
     * Shared by all six views: updateUI highlights only the view whose tag is the given channel,
     * and onDbTextChanged saves that channel's current value.
     */
    private DelayChannelViewListener delayChannelViewListener = new DelayChannelViewListener() {

        @Override
        public void updateUI(DSPConstants.CHANNEL_NAME channelName) {
            for (int i = 0; i < mCustomiseVolumes.size(); i++) {
                // Tags are the CHANNEL_NAME constants set in onCreate, so an identity comparison
                // is enough for these enum values.
                if (mCustomiseVolumes.get(i).getTag() == channelName) {
                    mCustomiseVolumes.get(i).setStatusUI(true);
                } else {
                    mCustomiseVolumes.get(i).setStatusUI(false);
                }
            }

        }

        @Override
        public void onDbTextChanged(DSPConstants.CHANNEL_NAME channelName) {
            defaultDistanceUpdate(channelName);
        }

        @Override
        public void onChannelMuteStatusChanged(DSPConstants.CHANNEL_NAME channelName, boolean isMute) {

        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_calculate);

        closeButton = (Button) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(this);
        mCalculateBtn = (Button) findViewById(R.id.calculateBtn);
        mCalculateBtn.setOnClickListener(this);
        // Each view gets its channel as a tag before any click can arrive, because onClick and
        // updateUI find the view by its tag.
        mFLVolumeLeft = (BaseDelayChannelView) findViewById(R.id.fl_customise_left);
        mCustomiseVolumes.add(mFLVolumeLeft);
        mFLVolumeLeft.setTag(DSPConstants.CHANNEL_NAME.FL);
        mFLVolumeLeft.setOnClickListener(this);
        mFLVolumeLeft.setUpdateUIListener(delayChannelViewListener);

        mFRVolumeRight = (BaseDelayChannelView) findViewById(R.id.fr_customise_right);
        mCustomiseVolumes.add(mFRVolumeRight);
        mFRVolumeRight.setTag(DSPConstants.CHANNEL_NAME.FR);
        mFRVolumeRight.setOnClickListener(this);
        mFRVolumeRight.setUpdateUIListener(delayChannelViewListener);

        mRLVolumeLeft = (BaseDelayChannelView) findViewById(R.id.rl_customise_left);
        mCustomiseVolumes.add(mRLVolumeLeft);
        mRLVolumeLeft.setTag(DSPConstants.CHANNEL_NAME.RL);
        mRLVolumeLeft.setOnClickListener(this);
        mRLVolumeLeft.setUpdateUIListener(delayChannelViewListener);
        mRRVolumeRight = (BaseDelayChannelView) findViewById(R.id.rr_customise_right);
        mCustomiseVolumes.add(mRRVolumeRight);
        mRRVolumeRight.setTag(DSPConstants.CHANNEL_NAME.RR);
        mRRVolumeRight.setOnClickListener(this);
        mRRVolumeRight.setUpdateUIListener(delayChannelViewListener);
        mSubLeftVolumeBottom = (BaseDelayChannelView) findViewById(R.id.sub_customise_bottom_left);
        mCustomiseVolumes.add(mSubLeftVolumeBottom);
        mSubLeftVolumeBottom.setTag(DSPConstants.CHANNEL_NAME.SUBL);
        mSubLeftVolumeBottom.setOnClickListener(this);
        mSubLeftVolumeBottom.setUpdateUIListener(delayChannelViewListener);

        mSubRightVolumeBottom = (BaseDelayChannelView) findViewById(R.id.sub_customise_bottom_right);
        mCustomiseVolumes.add(mSubRightVolumeBottom);
        mSubRightVolumeBottom.setTag(DSPConstants.CHANNEL_NAME.SUBR);
        mSubRightVolumeBottom.setOnClickListener(this);
        mSubRightVolumeBottom.setUpdateUIListener(delayChannelViewListener);
        // Runs last, once all six views are in the list, because it reads them by index.
        loadDefaultDistance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.closeButton:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.calculateBtn:
                // The cast cuts each value toward zero, so 170.9 becomes 170. The array order is
                // the one DelayFragment relies on when it maps index i to channel i.
                int[] distance_arrays = {
                        (int) mFLVolumeLeft.getDbText()
                        , (int) mFRVolumeRight.getDbText()
                        , (int) mRLVolumeLeft.getDbText()
                        , (int) mRRVolumeRight.getDbText()
                        , (int) mSubLeftVolumeBottom.getDbText()
                        , (int) mSubRightVolumeBottom.getDbText()
                };
                Intent intent = new Intent();
                intent.putExtra("distance_arrays", distance_arrays);
                setResult(RESULT_OK, intent);
                finish();
                break;
            // The six channel views arrive here because they share this listener. Views without a
            // tag are ignored.
            default:
                if (v.getTag() != null) {
                    delayChannelViewListener.updateUI((DSPConstants.CHANNEL_NAME) v.getTag());
                }
                break;
        }
    }


    @Override
    public void onBackPressed() {
        for (int i = 0; i < mCustomiseVolumes.size(); i++) {
            mCustomiseVolumes.get(i).setStatusUI(false);
        }
    }


    private void loadDefaultDistance() {
        Integer[] defaultDistances = new Integer[DSPConstants.CHANNEL_NAME.values().length];
        for (DSPConstants.CHANNEL_NAME channelName : DSPConstants.CHANNEL_NAME.values()) {
            // Reads the value saved under the channel's string form plus _auto_delay, which is the
            // same key defaultDistanceUpdate writes.
            defaultDistances[channelName.ordinal()] = DspPreferenceUtil.getInt(mContext, channelName + "_auto_delay");
            mCustomiseVolumes.get(channelName.ordinal()).setDbText(defaultDistances[channelName.ordinal()]);
            mCustomiseVolumes.get(channelName.ordinal()).setStatusUI(false);

        }
    }

    /**
     * Stores the view's value cut to an int, so a channel edited to 12.7 is saved and later
     * reloaded as 12.
     */
    private void defaultDistanceUpdate(DSPConstants.CHANNEL_NAME channelName) {
        int value = (int) mCustomiseVolumes.get(channelName.ordinal()).getDbText();
        DspPreferenceUtil.setInt(mContext, channelName + "_auto_delay", value);
    }

}
