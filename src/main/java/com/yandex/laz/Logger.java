/*
 * Writes every message at Android's info level under the caller's tag.
 */
package com.yandex.laz;

import android.util.Log;

/**
 * 日志输出
 */
public class Logger {
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }
}
