/*
 * Checks DspCommandManager and AppUtils without any UI. It covers the byte layout of command
 * frames and the settings struct as bytes with its two CRC fields. It also covers the dump parser
 * fed in chunks and the frequency-response math. Each test builds its own inputs. JUnit makes a
 * new instance per test, so commands is not shared between tests.
 */
package com.cyvotra.gsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cyvotra.gsound.dsp.DspCeoff;
import com.cyvotra.gsound.dsp.DspCommandManager;
import com.cyvotra.gsound.dsp.ReceiveReport;
import com.cyvotra.gsound.utils.AppUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The frames, the settings bytes with their CRC, the dump parser and the curve math.
 */
@RunWith(RobolectricTestRunner.class)
public class DspProtocolTest {

    /**
     * Gives each test a fresh directory that is removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final DspCommandManager commands = new DspCommandManager();

    @Test
    public void framesCarryLengthChecksumAndTail() {
        // The whole setPassword frame is compared byte for byte, header first and tail last.
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x0A, 0x31, 0x12, 0x34, 0x56, 0x13, (byte) 0x80, 0x01, 0x38, 0x00,
                0x0A, 0x2D, 0x55}, commands.setPassword("123456", "13800138000"));
        byte[] eq = commands.getEqCmd(2, 31, 20000, 0.5f, -18);
        // Byte 1 holds the total length minus 4.
        assertEquals(eq.length - 4, eq[1]);
        // Bytes 3 to 9 hold channel 2 and band 31, then 20000 Hz big-endian. Q 0.5 × 100 = 50
        // follows as two bytes, then gain -18 as a signed byte.
        assertArrayEquals(new byte[]{2, 31, 0x4E, 0x20, 0, 50, -18}, Arrays.copyOfRange(eq, 3, 10));
        // The checksum covers bytes from 1 up to the second-to-last and is stored there.
        assertEquals(DspCommandManager.checksum(eq, 1, eq.length - 2), eq[eq.length - 2]);
        // a negative gain in 0.1 dB, and the phase flag for -1
        byte[] gain = commands.getGainCmd(5, -12.5f, 0, -1);
        // -12.5 dB is -125 in 0.1 dB, 0xFF83 as 16 bits. Mute 0 follows, and the phase byte is 1
        // for -1.
        assertArrayEquals(new byte[]{5, (byte) 0xFF, (byte) 0x83, 0, 1}, Arrays.copyOfRange(gain, 3, 8));
        // no command may look like SendManager's EE EE trailer
        for (int volume = 0; volume < 256; volume++) {
            byte[] frame = commands.genSetMainVolumeCommand(volume);
            assertNotEquals((byte) 0xEE, frame[frame.length - 2]);
        }
    }

    @Test
    public void settingsBytesRoundTripAndCrcCatchesAChangedByte() throws Exception {
        DspCeoff ceoff = new DspCeoff();
        // Values are set in several arrays at far indices, so the round trip covers the far ends
        // of the layout.
        ceoff.peq16[3][30][2] = 16000f;
        ceoff.cross_over[7][5] = 8;
        ceoff.gain[0] = -3.5f;
        ceoff.CH_Mode[7] = 2;
        ceoff.channel = 9;
        byte[] bytes = commands.convertDspCeoffStructToByteArray(ceoff);
        DspCeoff parsed = commands.parseDspCeoff(bytes);
        // Equal fields mean the stored CRC matches the one computed on parsing.
        assertEquals(parsed.crc, parsed.crc2);
        assertArrayEquals(bytes, commands.convertDspCeoffStructToByteArray(parsed));

        File file = new File(folder.getRoot(), "sub/a.ceoff");
        // The returned count equals the byte length. The missing sub folder is created, as the
        // file reads back below.
        assertEquals(bytes.length, commands.saveProfileToLocalFile(file.getPath(), parsed));
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        // One flipped bit at offset 100 is enough for the two CRC fields to differ.
        bytes[100] ^= 1;
        Files.write(file.toPath(), bytes);
        DspCeoff changed = commands.readFromLocalFile(file.getPath());
        assertNotEquals(changed.crc, changed.crc2);
        // A file that does not exist and a 10-byte input both come back with mismatched CRCs
        // rather than an exception.
        DspCeoff missing = commands.readFromLocalFile(new File(folder.getRoot(), "none.ceoff").getPath());
        assertNotEquals(missing.crc, missing.crc2);
        DspCeoff shortFile = commands.parseDspCeoff(Arrays.copyOf(bytes, 10));
        assertNotEquals(shortFile.crc, shortFile.crc2);
        // A path under a plain file cannot be written, and the save returns -1.
        assertEquals(-1, commands.saveProfileToLocalFile(folder.newFile("plain").getPath() + "/b.ceoff", parsed));
    }

    @Test
    public void dumpIsReportedOnlyWhenWholeAndBehindNoise() {
        byte[] ceoff = commands.convertDspCeoffStructToByteArray(new DspCeoff());
        byte[] frame = new byte[ceoff.length + 5];
        frame[0] = DspCommandManager.DUMP_HEADER;
        // The two length bytes are big-endian and count the command byte plus the payload, hence
        // length + 1.
        frame[1] = (byte) ((ceoff.length + 1) >> 8);
        frame[2] = (byte) (ceoff.length + 1);
        frame[3] = DspCommandManager.CMD_READ_PROFILE;
        System.arraycopy(ceoff, 0, frame, 4, ceoff.length);
        // The checksum covers byte 1 through the byte before it and fills the last byte. The frame
        // is 5 bytes longer than the payload.
        frame[frame.length - 1] = (byte) DspCommandManager.checksum(frame, 1, frame.length - 1);
        // One 0xFF byte ahead of the frame is noise the parser must skip.
        byte[] received = new byte[]{(byte) 0xFF};
        ReceiveReport report = new ReceiveReport();
        // The buffer grows by up to 1000 bytes at a time. iSignal is checked before each chunk, so
        // it must stay 0 until the final chunk arrives.
        for (int start = 0; start < frame.length; start += 1000) {
            assertEquals(0, report.iSignal);
            byte[] chunk = Arrays.copyOfRange(frame, start, Math.min(frame.length, start + 1000));
            received = concat(received, chunk);
            report = AppUtils.DSP_ParseRespone(received, report);
        }
        assertTrue(report.iSignal > 0 && report.iType > 0);
        assertArrayEquals(ceoff, report.file.file_dat);
        // a frame cut short never completes
        ReceiveReport broken = AppUtils.DSP_ParseRespone(Arrays.copyOf(frame, frame.length - 1), new ReceiveReport());
        assertEquals(0, broken.iSignal);
        // Passing null as the report still returns one, with iType 0 for an unknown 3-byte input.
        assertEquals(0, AppUtils.DSP_ParseRespone(new byte[]{(byte) 0xBB, 7, 2}, null).iType);
    }

    @Test
    public void curvesFollowTheStandardFormulas() {
        int n = 512;
        double[] freqs = new double[n];
        double[] out = new double[n];
        // 512 points from 20 Hz to 20000 Hz with equal ratios at both ends, i.e. log-spaced.
        commands.getFreqDots(48000, n, freqs);
        assertEquals(20, freqs[0], 1e-9);
        assertEquals(20000, freqs[n - 1], 1e-6);
        assertEquals(freqs[1] / freqs[0], freqs[n - 1] / freqs[n - 2], 1e-9);

        double[] at = {1000, 20, 20000};
        // A peaking band at 1 kHz, +6 dB, Q 2, is evaluated at three frequencies. It reaches full
        // gain at its centre and about 0 dB at 20 Hz.
        commands.getPeqDots(48000, 1000, 6, 2, at, out, 3);
        assertEquals(6, out[0], 1e-6);
        assertEquals(0, out[1], 0.05);
        commands.getPeqDots(48000, 1000, -12, 0.5, at, out, 1);
        assertEquals(-12, out[0], 1e-6);

        double[] corner = {1000, 20, 20000};
        // With first argument 1 the response is flat at 20 Hz and below -70 dB at 20 kHz, with
        // -3.01 dB at the 1 kHz corner.
        commands.genFilter(1, 48000, 1000, 2, 1, 3, corner, out);
        assertEquals(-3.01, out[0], 0.01);
        assertEquals(0, out[1], 0.01);
        assertTrue(out[2] < -70);
        // With first argument 2 the sides swap: flat at 20 kHz, below -130 dB at 20 Hz, and -6.02
        // dB at the corner.
        commands.genFilter(2, 48000, 1000, 4, 3, 3, corner, out);
        assertEquals(-6.02, out[0], 0.01);
        assertEquals(0, out[2], 0.01);
        assertTrue(out[1] < -130);
        // A slope argument of 0 leaves the response at exactly 0 dB.
        commands.genFilter(2, 48000, 1000, 0, 1, 3, corner, out);
        assertEquals(0, out[1], 0);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
