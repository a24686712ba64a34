/*
 * Holds one process-wide Context; init keeps only the application context, so a passed Activity is
 * not retained, and getContext returns null until init runs.
 */
package com.lanlelin.pictorial;

import android.content.Context;

/**
 * 画报应用单例, 保存应用的 Context
 */
public class PictorialApp {
    private static final PictorialApp instance = new PictorialApp();
    private Context context;

    public static PictorialApp getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
