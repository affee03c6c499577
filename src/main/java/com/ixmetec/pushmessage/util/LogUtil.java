/*
 * Writes messages to Android's log under a single tag. eSave also appends each error as a
 * timestamped line to a file on external storage.
 */
package com.ixmetec.pushmessage.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
 * 日志工具类
 */
public class LogUtil {
    private static final String TAG = "PushMessage";
    private static final String LOG_FILE = "pushmessage/log.txt";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }

    /**
     * 打印错误日志，并追加保存到外部存储的日志文件
     */
    public static void eSave(String msg) {
        e(msg);
        try {
            File file = new File(Environment.getExternalStorageDirectory(), LOG_FILE);
            // The return value of mkdirs is ignored, so a folder that already exists is fine. The
            // first call creates the pushmessage folder.
            file.getParentFile().mkdirs();
            // The true argument opens the file for appending, so each call adds one line instead
            // of replacing the file.
            FileWriter writer = new FileWriter(file, true);
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                    + " " + msg + "\n");
            writer.close();
        } catch (Exception ex) {
            e("LogUtil eSave()异常：" + ex.getMessage());
        }
    }
}
