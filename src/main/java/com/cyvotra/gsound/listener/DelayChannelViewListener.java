/*
 * Callbacks a delay-channel view fires when a channel's dB text, mute state or display needs
 * handling.
 */
package com.cyvotra.gsound.listener;

import com.cyvotra.gsound.utils.DSPConstants;

public interface DelayChannelViewListener {

    void onDbTextChanged(DSPConstants.CHANNEL_NAME  channel);

    void onChannelMuteStatusChanged(DSPConstants.CHANNEL_NAME channel,boolean isMute);

    void updateUI(DSPConstants.CHANNEL_NAME channel);
}
