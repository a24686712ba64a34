/*
 * Caches one SQLiteDatabase per file path; synchronized makes concurrent first opens of a path
 * yield a single connection, and entries are never removed or closed here.
 */
package com.yandex.laz;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * 打开数据库: 同一路径返回同一个连接, provider 与 controller 共用它和它的事务
 */
public class DatabaseFactory {
    private static final Map<String, SQLiteDatabase> databases = new HashMap<>();

    public static synchronized SQLiteDatabase openDatabase(String path) {
        return databases.computeIfAbsent(path, key -> SQLiteDatabase.openOrCreateDatabase(key, null));
    }
}
