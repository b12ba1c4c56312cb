package com.dalnelix.util;

import android.os.Environment;
import android.os.SystemProperties;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Debug log. While persist.dab.save_log is 1 (the version dialog's "save log" box), each line is
 * also appended to dab_log.txt on external storage.
 */
public class DabLog {
    private static final String LOG_FILE = "dab_log.txt";

    public static void LOGD(String tag, String msg) {
        Log.d(tag, msg);
        if (SystemProperties.getInt("persist.dab.save_log", 0) == 1) {
            saveLine(tag + ": " + msg + "\n");
        }
    }

    private static synchronized void saveLine(String line) {
        try (FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), LOG_FILE), true)) {
            writer.write(line);
        } catch (IOException e) {
            Log.e("DabLog", "save log failed: " + e.getMessage());
        }
    }
}
