package com.cyvotra.gsound.utils;

import android.app.Activity;
import android.os.Environment;

import com.cyvotra.gsound.dsp.DspCommandManager;
import com.cyvotra.gsound.dsp.ReceiveReport;

public class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * Turns on the log file (DebugHelper) once storage access is granted.
     */
    public static final boolean IS_DEBUG = true;

    /**
     * Folder of the local settings files (.ceoff), directly under external storage.
     */
    public static final String FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Gsound";

    /**
     * Space separated hex, e.g. "AA 01 01 02 55". null gives "".
     */
    public static String getHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        if (bytes != null) {
            for (int i = 0; i < bytes.length; i++) {
                if (i > 0) {
                    builder.append(' ');
                }
                builder.append(ByteUtils.getHexString(bytes[i]));
            }
        }
        return builder.toString();
    }

    /**
     * Sends the app to the background instead of finishing it.
     */
    public static void hideFromForeground(Activity activity) {
        activity.moveTaskToBack(true);
    }

    /**
     * Looks in the bytes received so far for a dump frame (BC LENH LENL 03 DATA.. CHK, see
     * DspCommandManager) and returns report, a new one if it is null. While the frame is not all
     * in, iSignal and iType are 0; once it is, iSignal is 1, iType the command code and
     * file.file_dat the DATA. Bytes before the frame are skipped. A checksum mismatch is only
     * logged, since the CRC inside the data is what the caller checks.
     */
    public static ReceiveReport DSP_ParseRespone(byte[] data, ReceiveReport report) {
        if (report == null) {
            report = new ReceiveReport();
        }
        report.iSignal = 0;
        report.iType = 0;
        if (data == null) {
            return report;
        }
        for (int start = 0; start + 3 < data.length; start++) {
            int length = ((data[start + 1] & 0xFF) << 8) | (data[start + 2] & 0xFF);
            if (data[start] != DspCommandManager.DUMP_HEADER || length < 1
                    || data[start + 3] != DspCommandManager.CMD_READ_PROFILE) {
                continue;
            }
            int checksumIndex = start + 3 + length;
            if (checksumIndex >= data.length) {
                // the frame is not all in yet
                return report;
            }
            if (DspCommandManager.checksum(data, start + 1, checksumIndex) != (data[checksumIndex] & 0xFF)) {
                LogUtil.e(TAG, "DSP_ParseRespone: checksum mismatch");
            }
            report.file.file_dat = ByteUtils.copyOfRange(data, start + 4, checksumIndex);
            report.iType = data[start + 3];
            report.iSignal = 1;
            return report;
        }
        return report;
    }
}
