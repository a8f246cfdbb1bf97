package com.cyvotra.gsound.dsp;

import com.cyvotra.gsound.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Builds the amplifier's command frames, converts a DspCeoff to and from its bytes, and computes
 * the response curves that the pages draw.
 *
 * <pre>
 * Command frame (app to amplifier), LEN + 4 bytes:
 *   AA LEN CMD DATA.. CHK 55
 *   LEN  count of CMD and DATA bytes, so SaveSceneFragment's "length - 4" is LEN
 *   CHK  sum of LEN, CMD and DATA, AND 0x7F. It is never 0xEE, so no frame ends like
 *        SendManager's EE EE type trailer.
 * Reply frame (status, password), LEN + 3 bytes:
 *   BB LEN CMD DATA.. CHK            CHK = sum of LEN, CMD and DATA, AND 0x7F
 * Dump reply frame (profile read), LEN + 4 bytes, may arrive in several chunks:
 *   BC LENH LENL CMD DATA.. CHK      CHK = sum of LENH, LENL, CMD and DATA, AND 0x7F
 * Every other reply is one byte: FF accepts (Common.ACK), 00 refuses (Common.NACK).
 * Numbers of more than one byte are big-endian.
 *
 * CMD method                         DATA                                       reply
 * 01  genHandShakeCommand            -                                          FF
 * 02  genInitCommand,                -                                          BB 07 02 source main
 *     getReadSourceCmd                                                          sub scene slotsL slotsH CHK
 * 03  getReadCurrentProfilesCmd      -                                          BC LENH LENL 03 ceoff CHK
 * 10  genSetMainVolumeCommand        volume (0 loudest, 39 muted)               none
 * 11  genSetBassVolumeCommand        volume (0 loudest, 24 muted)               none
 * 12  genSwitchSourceCommand         code, 0x51 + Profile.SOURCE_x              FF
 * 13  genSwitchSceneCommand          slot 0..5                                  FF, 00 for an empty slot
 * 20  getHpfCmd                      ch bypass fs(2) slope type                 none *
 * 21  getLpfCmd                      ch bypass fs(2) slope type                 none *
 * 22  getGainCmd                     ch gain(2, signed, 0.1 dB) mute phase      none *
 *                                    (mute 0 muted, 1 on; phase 0 is 0 deg, 1 is 180 deg)
 * 23  getDelayCmd                    ch delay(2, 0.01 ms)                       none *
 * 24  getEqCmd                       ch band(from 1) freq(2) Q(2, x100) gain(signed dB)  none *
 * 25  getEQBypassCmd                 bypass (1 EQ bypassed, 0 EQ on)            none *
 * 30  getPasswordCmd                 -                                          BB 0A 30 password(3)
 *                                                                               phone(6) CHK
 * 31  setPassword                    password(3) phone(6): a digit a nibble,    FF
 *                                    the phone padded with nibble A
 * 32  cleanUpPassword                -                                          FF (password 000000)
 * 40  getStep1Command                slot                                       FF/00, opens a save
 * 41  getStep2Command                sum(4) of LEN of the * commands since 40   FF/00 (00 if it differs)
 * 42  getStep3Command                slot                                       FF/00, file follows
 * 43  getDspCeoffFilePacakgeCommand  the next 1..64 ceoff bytes                 FF/00
 * 44  getStep5Command                file length(4)                             FF/00 (00 if it differs)
 * 45  getStep6Command                -                                          FF/00, stores the scene
 * * answered FF only while a save is open (from 40 to 45), otherwise not answered.
 *
 * ch is 0..7, channel 1 is 0. ch, slot and band are single bytes.
 * </pre>
 *
 * Ceoff bytes (CEOFF_LENGTH, little-endian, 4 bytes a value, arrays row by row): flag, peq_bypass,
 * peq16, peq78, peq166, peq788, cross_over (ints), gain (floats), mute, delay (floats), phase,
 * outputmap, CH_Mode, source, channel, then the CRC32 of all bytes before it (unsigned).
 */
public class DspCommandManager {

    private static final String TAG = DspCommandManager.class.getSimpleName();

    public static final byte HEADER = (byte) 0xAA;
    public static final byte TAIL = (byte) 0x55;
    public static final byte REPLY_HEADER = (byte) 0xBB;
    public static final byte DUMP_HEADER = (byte) 0xBC;

    public static final byte CMD_HAND_SHAKE = 0x01;
    public static final byte CMD_READ_STATUS = 0x02;
    public static final byte CMD_READ_PROFILE = 0x03;
    public static final byte CMD_MAIN_VOLUME = 0x10;
    public static final byte CMD_SUB_VOLUME = 0x11;
    public static final byte CMD_SOURCE = 0x12;
    public static final byte CMD_SCENE = 0x13;
    public static final byte CMD_HPF = 0x20;
    public static final byte CMD_LPF = 0x21;
    public static final byte CMD_GAIN = 0x22;
    public static final byte CMD_DELAY = 0x23;
    public static final byte CMD_EQ = 0x24;
    public static final byte CMD_EQ_BYPASS = 0x25;
    public static final byte CMD_GET_PASSWORD = 0x30;
    public static final byte CMD_SET_PASSWORD = 0x31;
    public static final byte CMD_CLEAR_PASSWORD = 0x32;
    public static final byte CMD_SAVE_START = 0x40;
    public static final byte CMD_SAVE_SETTINGS_END = 0x41;
    public static final byte CMD_SAVE_FILE_START = 0x42;
    public static final byte CMD_SAVE_FILE_DATA = 0x43;
    public static final byte CMD_SAVE_FILE_END = 0x44;
    public static final byte CMD_SAVE_COMMIT = 0x45;

    /**
     * Size of the ceoff bytes: 936 peq floats, 48 crossover ints, 58 other values and the CRC, 4
     * bytes each.
     */
    public static final int CEOFF_LENGTH = (6 * 31 * 3 + 2 * 11 * 3 + 3 * 31 * 3 + 11 * 3 + 8 * 6
            + 9 + 9 + 8 * 4 + 4 + 1) * 4;

    /**
     * The frame's checksum: the sum of bytes from..to-1, AND 0x7F.
     */
    public static int checksum(byte[] bytes, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += bytes[i] & 0xFF;
        }
        return sum & 0x7F;
    }

    /**
     * AA LEN CMD DATA.. CHK 55, LEN being 1 + data.length.
     */
    private byte[] buildFrame(byte cmd, byte... data) {
        byte[] frame = new byte[data.length + 5];
        frame[0] = HEADER;
        frame[1] = (byte) (data.length + 1);
        frame[2] = cmd;
        System.arraycopy(data, 0, frame, 3, data.length);
        frame[frame.length - 2] = (byte) checksum(frame, 1, frame.length - 2);
        frame[frame.length - 1] = TAIL;
        return frame;
    }

    private static byte high(int value) {
        return (byte) (value >> 8);
    }

    private static byte low(int value) {
        return (byte) value;
    }

    private static byte[] int32(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public byte[] genHandShakeCommand() {
        return buildFrame(CMD_HAND_SHAKE);
    }

    /**
     * Reads the status: source, volumes, scene and filled scene slots (10-byte reply).
     */
    public byte[] genInitCommand() {
        return buildFrame(CMD_READ_STATUS);
    }

    /**
     * Same status read as genInitCommand.
     */
    public byte[] getReadSourceCmd() {
        return buildFrame(CMD_READ_STATUS);
    }

    public byte[] getReadCurrentProfilesCmd() {
        return buildFrame(CMD_READ_PROFILE);
    }

    public byte[] getPasswordCmd() {
        return buildFrame(CMD_GET_PASSWORD);
    }

    /**
     * password gives 3 bytes and phone 6, a digit a nibble, high nibble first. Missing digits are
     * nibble 0xA; digits past the 6th (password) or 12th (phone) are dropped.
     */
    public byte[] setPassword(String password, String phone) {
        byte[] data = new byte[9];
        putDigits(password, data, 0, 3);
        putDigits(phone, data, 3, 6);
        return buildFrame(CMD_SET_PASSWORD, data);
    }

    private void putDigits(String digits, byte[] out, int offset, int count) {
        for (int i = 0; i < count * 2; i++) {
            int nibble = 0xA;
            if (digits != null && i < digits.length()) {
                int digit = Character.digit(digits.charAt(i), 10);
                if (digit >= 0) {
                    nibble = digit;
                }
            }
            int index = offset + i / 2;
            out[index] = (byte) (i % 2 == 0 ? nibble << 4 : (out[index] & 0xF0) | nibble);
        }
    }

    public byte[] cleanUpPassword() {
        return buildFrame(CMD_CLEAR_PASSWORD);
    }

    /**
     * volume is on the device scale: 0 loudest, 39 muted.
     */
    public byte[] genSetMainVolumeCommand(int volume) {
        return buildFrame(CMD_MAIN_VOLUME, (byte) volume);
    }

    /**
     * volume is on the device scale: 0 loudest, 24 muted.
     */
    public byte[] genSetBassVolumeCommand(int volume) {
        return buildFrame(CMD_SUB_VOLUME, (byte) volume);
    }

    /**
     * code is 0x51 plus the Profile.SOURCE_x value, e.g. 0x53 for Bluetooth.
     */
    public byte[] genSwitchSourceCommand(byte code) {
        return buildFrame(CMD_SOURCE, code);
    }

    public byte[] genSwitchSceneCommand(int slot) {
        return buildFrame(CMD_SCENE, (byte) slot);
    }

    /**
     * slope is the index into the slope list (0 bypass, k is 6k dB/oct); type 1 Butterworth, 2
     * Bessel, 3 Linkwitz-Riley.
     */
    public byte[] getHpfCmd(int ch, int bypass, int fs, int slope, int type) {
        return buildFrame(CMD_HPF, (byte) ch, (byte) bypass, high(fs), low(fs), (byte) slope, (byte) type);
    }

    public byte[] getLpfCmd(int ch, int bypass, int fs, int slope, int type) {
        return buildFrame(CMD_LPF, (byte) ch, (byte) bypass, high(fs), low(fs), (byte) slope, (byte) type);
    }

    /**
     * gain in dB goes in 0.1 dB steps; mute 0 mutes; phase Phase.NEGATIVE_PHASE goes as 1 (180
     * degrees), anything else as 0.
     */
    public byte[] getGainCmd(int ch, float gain, int mute, int phase) {
        int value = Math.round(gain * 10);
        return buildFrame(CMD_GAIN, (byte) ch, high(value), low(value), (byte) mute,
                (byte) (phase == -1 ? 1 : 0));
    }

    /**
     * delay in ms goes in 0.01 ms steps.
     */
    public byte[] getDelayCmd(int ch, double delay) {
        int value = (int) Math.round(delay * 100);
        return buildFrame(CMD_DELAY, (byte) ch, high(value), low(value));
    }

    /**
     * band counts from 1; factor (Q) goes multiplied by 100, gain in whole dB.
     */
    public byte[] getEqCmd(int ch, int band, int freq, float factor, int gain) {
        int q = Math.round(factor * 100);
        return buildFrame(CMD_EQ, (byte) ch, (byte) band, high(freq), low(freq), high(q), low(q), (byte) gain);
    }

    /**
     * bypass 1 bypasses the EQ of every channel, 0 turns it back on.
     */
    public byte[] getEQBypassCmd(int bypass) {
        return buildFrame(CMD_EQ_BYPASS, (byte) bypass);
    }

    /**
     * Opens saving into scene slot.
     */
    public byte[] getStep1Command(byte slot) {
        return buildFrame(CMD_SAVE_START, slot);
    }

    /**
     * Closes the settings part: total is the sum of LEN (frame length - 4) of the settings
     * commands sent since step 1.
     */
    public byte[] getStep2Command(int total) {
        return buildFrame(CMD_SAVE_SETTINGS_END, int32(total));
    }

    /**
     * Opens the settings file of scene slot; file packets follow.
     */
    public byte[] getStep3Command(int slot) {
        return buildFrame(CMD_SAVE_FILE_START, (byte) slot);
    }

    /**
     * One file packet: the next bytes (at most 64) of the ceoff bytes.
     */
    public byte[] getDspCeoffFilePacakgeCommand(List<Byte> data) {
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        return buildFrame(CMD_SAVE_FILE_DATA, bytes);
    }

    /**
     * Closes the file: length is the number of ceoff bytes sent.
     */
    public byte[] getStep5Command(int length) {
        return buildFrame(CMD_SAVE_FILE_END, int32(length));
    }

    /**
     * Stores the scene and closes the save.
     */
    public byte[] getStep6Command() {
        return buildFrame(CMD_SAVE_COMMIT);
    }

    private static long crc32(byte[] bytes, int length) {
        CRC32 crc32 = new CRC32();
        crc32.update(bytes, 0, length);
        return crc32.getValue();
    }

    /**
     * The CEOFF_LENGTH bytes that a .ceoff file and the profile dump hold, ending with their CRC32.
     */
    public byte[] convertDspCeoffStructToByteArray(DspCeoff ceoff) {
        ByteBuffer buffer = ByteBuffer.allocate(CEOFF_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(ceoff.flag);
        buffer.putInt(ceoff.peq_bypass);
        putFloats(buffer, ceoff.peq16);
        putFloats(buffer, ceoff.peq78);
        putFloats(buffer, ceoff.peq166);
        putFloats(buffer, ceoff.peq788);
        for (int[] row : ceoff.cross_over) {
            putInts(buffer, row);
        }
        putFloats(buffer, ceoff.gain);
        putInts(buffer, ceoff.mute);
        putFloats(buffer, ceoff.delay);
        putInts(buffer, ceoff.phase);
        putInts(buffer, ceoff.outputmap);
        putInts(buffer, ceoff.CH_Mode);
        buffer.putInt(ceoff.source);
        buffer.putInt(ceoff.channel);
        buffer.putInt((int) crc32(buffer.array(), CEOFF_LENGTH - 4));
        return buffer.array();
    }

    private void putFloats(ByteBuffer buffer, float[][][] values) {
        for (float[][] band : values) {
            for (float[] row : band) {
                putFloats(buffer, row);
            }
        }
    }

    private void putFloats(ByteBuffer buffer, float[] values) {
        for (float value : values) {
            buffer.putFloat(value);
        }
    }

    private void putInts(ByteBuffer buffer, int[] values) {
        for (int value : values) {
            buffer.putInt(value);
        }
    }

    /**
     * Inverse of convertDspCeoffStructToByteArray. crc is the stored CRC and crc2 the one computed
     * over the bytes. Bytes of the wrong length give crc -1, which never equals crc2.
     */
    public DspCeoff parseDspCeoff(byte[] bytes) {
        DspCeoff ceoff = new DspCeoff();
        if (bytes == null || bytes.length != CEOFF_LENGTH) {
            LogUtil.e(TAG, "parseDspCeoff: wrong length " + (bytes == null ? -1 : bytes.length));
            ceoff.crc = -1;
            ceoff.crc2 = bytes == null ? 0 : crc32(bytes, bytes.length);
            return ceoff;
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        ceoff.flag = buffer.getInt();
        ceoff.peq_bypass = buffer.getInt();
        getFloats(buffer, ceoff.peq16);
        getFloats(buffer, ceoff.peq78);
        getFloats(buffer, ceoff.peq166);
        getFloats(buffer, ceoff.peq788);
        for (int[] row : ceoff.cross_over) {
            getInts(buffer, row);
        }
        getFloats(buffer, ceoff.gain);
        getInts(buffer, ceoff.mute);
        getFloats(buffer, ceoff.delay);
        getInts(buffer, ceoff.phase);
        getInts(buffer, ceoff.outputmap);
        getInts(buffer, ceoff.CH_Mode);
        ceoff.source = buffer.getInt();
        ceoff.channel = buffer.getInt();
        ceoff.crc = buffer.getInt() & 0xFFFFFFFFL;
        ceoff.crc2 = crc32(bytes, CEOFF_LENGTH - 4);
        return ceoff;
    }

    private void getFloats(ByteBuffer buffer, float[][][] values) {
        for (float[][] band : values) {
            for (float[] row : band) {
                getFloats(buffer, row);
            }
        }
    }

    private void getFloats(ByteBuffer buffer, float[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = buffer.getFloat();
        }
    }

    private void getInts(ByteBuffer buffer, int[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = buffer.getInt();
        }
    }

    /**
     * Writes the ceoff bytes to path, making its folder if needed. Returns the number of bytes
     * written, or -1 on failure.
     */
    public int saveProfileToLocalFile(String path, DspCeoff ceoff) {
        byte[] bytes = convertDspCeoffStructToByteArray(ceoff);
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(bytes);
            return bytes.length;
        } catch (IOException e) {
            LogUtil.e(TAG, "saveProfileToLocalFile failed: " + path, e);
            return -1;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, "close failed: " + path, e);
                }
            }
        }
    }

    /**
     * Reads a .ceoff file. A file that can't be read gives a DspCeoff whose crc differs from crc2.
     */
    public DspCeoff readFromLocalFile(String path) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "readFromLocalFile failed: " + path, e);
            return parseDspCeoff(null);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, "close failed: " + path, e);
                }
            }
        }
        return parseDspCeoff(bytes.toByteArray());
    }

    /**
     * n frequencies spaced evenly on a log scale from 20 Hz to 20 kHz (at most fs / 2).
     */
    public void getFreqDots(double fs, int n, double[] out) {
        double low = 20.0;
        double high = Math.min(20000.0, fs / 2);
        for (int i = 0; i < n; i++) {
            out[i] = n == 1 ? low : low * Math.pow(high / low, (double) i / (n - 1));
        }
    }

    /**
     * Magnitude in dB of a crossover filter at freqs: kind 1 low-pass, 2 high-pass; slope k is an
     * order-k filter (6k dB/oct), 0 is flat. type 1 Butterworth, 2 Bessel (-3 dB at fc), 3
     * Linkwitz-Riley (-6 dB at fc; an odd order, which LR lacks, is drawn as Butterworth). The
     * analog prototype is evaluated at the bilinear-warped frequency, which is the magnitude of
     * the digital filter at sample rate fs with its corner prewarped to fc.
     */
    public void genFilter(int kind, double fs, double fc, int slope, int type, int n, double[] freqs, double[] out) {
        double corner = type == 2 && slope > 0 ? besselCorner(slope) : 1.0;
        double warpedFc = warp(fc, fs);
        for (int i = 0; i < n; i++) {
            if (slope <= 0 || fc <= 0) {
                out[i] = 0;
                continue;
            }
            double w = warp(freqs[i], fs) / warpedFc;
            if (kind == 2) {
                // low-pass to high-pass: s -> 1 / s
                w = 1 / w;
            }
            if (type == 2) {
                out[i] = 10 * Math.log10(besselPower(slope, w * corner));
            } else if (type == 3 && slope % 2 == 0) {
                // LR of order N is Butterworth of order N / 2 squared.
                out[i] = -20 * Math.log10(1 + Math.pow(w, slope));
            } else {
                out[i] = -10 * Math.log10(1 + Math.pow(w, 2 * slope));
            }
        }
    }

    private double warp(double f, double fs) {
        return Math.tan(Math.PI * Math.min(f, 0.499 * fs) / fs);
    }

    /**
     * |H(jw)|^2 of the Bessel low-pass theta(0) / theta(s) of the given order, delay-normalised.
     */
    private double besselPower(int order, double w) {
        double re = 0;
        double im = 0;
        double power = 1;
        for (int k = 0; k <= order; k++) {
            double term = besselCoefficient(order, k) * power;
            // (jw)^k cycles through 1, j, -1, -j
            switch (k % 4) {
                case 0:
                    re += term;
                    break;
                case 1:
                    im += term;
                    break;
                case 2:
                    re -= term;
                    break;
                default:
                    im -= term;
                    break;
            }
            power *= w;
        }
        double a0 = besselCoefficient(order, 0);
        return a0 * a0 / (re * re + im * im);
    }

    /**
     * Coefficient of s^k in the reverse Bessel polynomial: (2n-k)! / (2^(n-k) k! (n-k)!).
     */
    private double besselCoefficient(int n, int k) {
        return factorial(2 * n - k) / (Math.pow(2, n - k) * factorial(k) * factorial(n - k));
    }

    private double factorial(int n) {
        double result = 1;
        for (int i = 2; i <= n; i++) {
            result *= i;
        }
        return result;
    }

    /**
     * Frequency where the delay-normalised Bessel low-pass is 3 dB down, found by bisection.
     */
    private double besselCorner(int order) {
        double low = 0;
        double high = 2.0 * order + 2;
        for (int i = 0; i < 60; i++) {
            double mid = (low + high) / 2;
            if (besselPower(order, mid) > 0.5) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return (low + high) / 2;
    }

    /**
     * Magnitude in dB at freqs of a peaking EQ band (RBJ cookbook biquad at sample rate fs); it is
     * gain at f0. A band without a usable f0 or q is flat.
     */
    public void getPeqDots(double fs, double f0, double gain, double q, double[] freqs, double[] out, int n) {
        if (q <= 0 || f0 <= 0 || f0 >= fs / 2) {
            for (int i = 0; i < n; i++) {
                out[i] = 0;
            }
            return;
        }
        double a = Math.pow(10, gain / 40);
        double w0 = 2 * Math.PI * f0 / fs;
        double alpha = Math.sin(w0) / (2 * q);
        double b0 = 1 + alpha * a;
        double b1 = -2 * Math.cos(w0);
        double b2 = 1 - alpha * a;
        double a0 = 1 + alpha / a;
        double a1 = b1;
        double a2 = 1 - alpha / a;
        for (int i = 0; i < n; i++) {
            double w = 2 * Math.PI * freqs[i] / fs;
            double cos1 = Math.cos(w);
            double sin1 = Math.sin(w);
            double cos2 = Math.cos(2 * w);
            double sin2 = Math.sin(2 * w);
            double numRe = b0 + b1 * cos1 + b2 * cos2;
            double numIm = b1 * sin1 + b2 * sin2;
            double denRe = a0 + a1 * cos1 + a2 * cos2;
            double denIm = a1 * sin1 + a2 * sin2;
            out[i] = 10 * Math.log10((numRe * numRe + numIm * numIm) / (denRe * denRe + denIm * denIm));
        }
    }
}
