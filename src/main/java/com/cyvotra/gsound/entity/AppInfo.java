/*
 * Tracks whether a device is connected and the password and phone digits it reports.
 * setPasswordInfo(byte[]) turns a 13-byte reply into digit strings through the two nibble
 * decoders, but only while connected. setDeviceConnected(false) resets the password, the phone and
 * noPasswordAfterConnect to the defaults. A reported password of "000000" counts as no password.
 */
package com.cyvotra.gsound.entity;

import com.cyvotra.gsound.utils.ByteUtils;
import com.cyvotra.gsound.utils.LogUtil;

public class AppInfo {
    public static final String DEFAULT_PASSWORD = "000000";
    public static final String DEFAULT_PHONE = "00000000000";
    public String hardwarePassword;
    public String hardwarePhone;
    private boolean deviceConnected = false;
    public boolean noPasswordAfterConnect = true;
    public boolean hasGotPassword = false;
    public boolean isAuthorised = false;

    public AppInfo() {
        initDevicePasswordInfo();
    }

    public void initDevicePasswordInfo() {
        this.hardwarePassword = "000000";
        this.hardwarePhone = "00000000000";
        this.noPasswordAfterConnect = true;
    }

    /**
     * Ignores the reply unless the device is connected and the reply is exactly 13 bytes long. The
     * password comes from the range 3 to 6 and the phone from 6 to 12, as passed to
     * ByteUtils.copyOfRange.
     */
    public void setPasswordInfo(byte[] getPasswordInfoReply) {
        if (!this.deviceConnected || getPasswordInfoReply == null || getPasswordInfoReply.length != 13) {
            return;
        }
        // Set even when the decoded password turns out to be the default.
        this.hasGotPassword = true;
        String passwordHex = getPasswordFromByteArray(ByteUtils.copyOfRange(getPasswordInfoReply, 3, 6));
        String phoneHex = getPhoneFromByteArray(ByteUtils.copyOfRange(getPasswordInfoReply, 6, 12));
        if ("000000".equals(passwordHex)) {
            initDevicePasswordInfo();
        } else {
            this.noPasswordAfterConnect = false;
            this.hardwarePassword = passwordHex;
            this.hardwarePhone = phoneHex;
        }
        // Only the phone is logged; the password is masked.
        LogUtil.e("AppInfo", "hardwarePassword=******,hardwarePhone=" + phoneHex);
    }

    /**
     * Takes already decoded strings with no connection check and always marks the device as having
     * a password.
     */
    public void setPasswordInfo(String hardwarePassword, String hardwarePhone) {
        this.noPasswordAfterConnect = false;
        this.hasGotPassword = true;
        this.hardwarePassword = hardwarePassword;
        this.hardwarePhone = hardwarePhone;
    }

    /**
     * Appends each nibble as a decimal number, so bytes 0x12 0x34 0x56 give "123456". A nibble
     * above 9 adds two digits, so 0x1B gives "111".
     */
    public String getPasswordFromByteArray(byte[] bytes) {
        String passwordHex = "";
        for (byte b : bytes) {
            int highNibble = (b & 240) >> 4;
            int lowNibble = b & 15;
            passwordHex = passwordHex + highNibble + lowNibble;
        }
        return passwordHex;
    }

    /**
     * For example, bytes 0x13 0x8A give "138", because the low nibble of the second byte is 10 and
     * is dropped.
     */
    public String getPhoneFromByteArray(byte[] bytes) {
        String phoneHex = "";
        for (int i = 0; i < bytes.length; i++) {
            int highNibble = (bytes[i] & 240) >> 4;
            int lowNibble = bytes[i] & 15;
            // a nibble value of 10 is padding and is skipped
            if (highNibble != 10) {
                phoneHex = phoneHex + highNibble;
            }
            if (lowNibble != 10) {
                phoneHex = phoneHex + lowNibble;
            }
        }
        return phoneHex;
    }

    public boolean isDeviceConnected() {
        return this.deviceConnected;
    }

    /**
     * hasGotPassword and isAuthorised are left as they are on disconnect.
     */
    public void setDeviceConnected(boolean deviceConnected) {
        this.deviceConnected = deviceConnected;
        if (!deviceConnected) {
            initDevicePasswordInfo();
        }
    }
}
