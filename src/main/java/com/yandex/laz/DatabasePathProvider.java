/*
 * Resolves pictorial.db inside the context's private databases directory.
 */
package com.yandex.laz;

import android.content.Context;

/**
 * 画报数据库文件的路径
 */
public class DatabasePathProvider {
    public static String getDatabasePath(Context context) {
        return context.getDatabasePath("pictorial.db").getPath();
    }
}
