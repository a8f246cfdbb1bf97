/*
 * Checks the settings bytes without the UI. A Profile is written to a DspCeoff, turned into bytes,
 * parsed back and read into a new Profile. The tests check that edited values survive and that
 * out-of-range device values are bounded. They also check that a corrupted byte makes the read
 * fail and reset the profile. A last test feeds a reply, built from the set-password command's
 * data bytes, into AppInfo.
 */
package com.cyvotra.gsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvotra.gsound.dsp.DspCeoff;
import com.cyvotra.gsound.dsp.DspCommandManager;
import com.cyvotra.gsound.entity.AppInfo;
import com.cyvotra.gsound.entity.Channel;
import com.cyvotra.gsound.entity.Profile;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The profile through the settings bytes, and the password reply through AppInfo.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest {

    private final DspCommandManager commands = new DspCommandManager();

    @Test
    public void profileSurvivesTheSettingsBytes() {
        Profile profile = new Profile();
        profile.channels[0].gain = -6f;
        profile.channels[2].phase = -1;
        profile.channels[3].mute = 0;
        profile.channels[5].delay = 2.5f;
        profile.channels[4].eqArray[5].eqGain = -3;
        profile.channels[4].eqArray[5].eqFactor = 2f;
        profile.channels[1].crossover.setHPFs(100);
        profile.channels[1].crossover.setHPSlope(2);
        profile.eqEnable = true;

        // The full path is Profile, then DspCeoff, then bytes, then a parsed DspCeoff, then a new
        // Profile, which reports success with true.
        DspCeoff ceoff = commands.parseDspCeoff(commands.convertDspCeoffStructToByteArray(profile.buildWriteStruct()));
        Profile read = new Profile();
        assertTrue(read.buildFromDspCeoff(ceoff));
        assertEquals(-6f, read.channels[0].gain, 0);
        assertEquals(-1, read.channels[2].phase);
        assertEquals(0, read.channels[3].mute);
        assertEquals(2.5f, read.channels[5].delay, 0);
        assertEquals(-3, read.channels[4].eqArray[5].eqGain);
        assertEquals(2f, read.channels[4].eqArray[5].eqFactor, 0);
        Channel channel = read.channels[1];
        assertEquals(100, channel.crossover.getHPFs());
        assertEquals(2, channel.crossover.getHPSlope());
        // Setting a high-pass frequency and slope leaves the high-pass active, while the untouched
        // low-pass stays bypassed.
        assertEquals(0, channel.crossover.getHPBypass());
        assertEquals(1, channel.crossover.getLPBypass());
        assertTrue(read.eqEnable);
        // Profile writes every channel mode as 0, which reads back as not in debug mode
        assertFalse(read.isJoinDebugMode);
    }

    @Test
    public void deviceValuesAreKeptInRangeAndABadCrcResets() {
        DspCeoff ceoff = new Profile().buildWriteStruct();
        // The test expects gain[1] to come back on channel 0 limited to 12 and gain[2] on channel
        // 1 limited to -60.
        ceoff.gain[1] = 13f;
        ceoff.gain[2] = -80f;
        // The out-of-range band 3 values of channel 0 come back as frequency 40 and gain 0.
        ceoff.peq16[0][3][2] = 30000f;
        ceoff.peq16[0][3][0] = 9f;
        // With every channel mode at 2, a profile already in debug mode stays in it after the
        // read.
        Arrays.fill(ceoff.CH_Mode, 2);
        Profile profile = new Profile();
        profile.isJoinDebugMode = true;
        assertTrue(profile.buildFromDspCeoff(commands.parseDspCeoff(commands.convertDspCeoffStructToByteArray(ceoff))));
        assertEquals(12f, profile.channels[0].gain, 0);
        assertEquals(-60f, profile.channels[1].gain, 0);
        assertEquals(40, profile.channels[0].eqArray[3].freq);
        assertEquals(0, profile.channels[0].eqArray[3].eqGain);
        assertTrue(profile.isJoinDebugMode);

        byte[] bytes = commands.convertDspCeoffStructToByteArray(ceoff);
        // Flipping one bit in byte 8 breaks the check. The read then returns false and resets the
        // profile, clearing the volume of 20 and the gain of -3 set just before.
        bytes[8] ^= 0x10;
        profile.mainVolume = 20;
        profile.channels[0].gain = -3f;
        assertFalse(profile.buildFromDspCeoff(commands.parseDspCeoff(bytes)));
        assertEquals(0, profile.mainVolume);
        assertEquals(0f, profile.channels[0].gain, 0);
    }

    @Test
    public void passwordReplyGivesPasswordAndPhone() {
        byte[] set = commands.setPassword("123456", "13800138000");
        // The reply copies the set command's nine data bytes to the same offset 3 behind a leading
        // 0xBB.
        byte[] reply = new byte[13];
        reply[0] = (byte) 0xBB;
        System.arraycopy(set, 3, reply, 3, 9);
        AppInfo info = new AppInfo();
        info.setPasswordInfo(reply);
        assertFalse("ignored while not connected", info.hasGotPassword);

        info.setDeviceConnected(true);
        info.setPasswordInfo(reply);
        assertEquals("123456", info.hardwarePassword);
        assertEquals("13800138000", info.hardwarePhone);
        assertFalse(info.noPasswordAfterConnect);

        // An all-zero reply sets the default password and marks the device as having no password.
        info.setPasswordInfo(new byte[13]);
        assertEquals(AppInfo.DEFAULT_PASSWORD, info.hardwarePassword);
        assertTrue(info.noPasswordAfterConnect);
    }
}
