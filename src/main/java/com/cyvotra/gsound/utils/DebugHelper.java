package com.cyvotra.gsound.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Copies the log into a file on external storage, once init() has opened it and until
 * setIsCanWrite(false).
 */
public class DebugHelper {

    private static final String TAG = DebugHelper.class.getSimpleName();
    private static final String LOG_FILE_NAME = "gsound_log.txt";

    private static boolean isCanWrite = true;
    private static Writer writer;

    public static synchronized void init() {
        if (writer != null) {
            return;
        }
        try {
            writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), LOG_FILE_NAME), true);
        } catch (IOException e) {
            Log.e(TAG, "open log file failed", e);
        }
    }

    public static synchronized void setIsCanWrite(boolean canWrite) {
        isCanWrite = canWrite;
    }

    static synchronized void write(String level, String tag, String msg) {
        if (!isCanWrite || writer == null) {
            return;
        }
        try {
            String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
            writer.flush();
        } catch (IOException e) {
            Log.e(TAG, "write log file failed", e);
        }
    }
}
