/*
 * Creates the seven pictorial tables, each with the same _id/key/value layout, on the shared
 * pictorial.db connection. CREATE TABLE IF NOT EXISTS makes repeated init calls harmless, and
 * TABLES also fixes the section order of PictorialController's dump.
 */
package com.yandex.laz;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * 应用数据初始化: 建立画报的各数据表
 */
public class AppInitializer {
    public static final String[] TABLES = {"ImgTable", "SlideImgTable", "InfoTable", "GameTable",
            "PushTable", "WidgetTable", "CacheWidgetTable"};

    public static void init(Context context) {
        SQLiteDatabase database = DatabaseFactory.openDatabase(DatabasePathProvider.getDatabasePath(context));
        for (String table : TABLES) {
            database.execSQL("CREATE TABLE IF NOT EXISTS " + table
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value TEXT)");
        }
    }
}
