/*
 * Mute values used by Channel and Profile: 0 mutes, 1 unmutes.
 */
package com.cyvotra.gsound.entity;

public class MuteStatus {
    public static final int MUTE = 0;
    public static final int UN_MUTE = 1;
}
