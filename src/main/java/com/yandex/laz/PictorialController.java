/*
 * Implements the provider's named call operations: each takes the call's extras Bundle and returns
 * a result Bundle whose code is 0 on success or -1 with a reason in msg, plus any payload under
 * value or list. Settings, switches and conditions are key/value rows in InfoTable, read by
 * getInfo and written by putInfo; images and widgets have their own tables. Every read goes
 * through rows, which turns matching rows into Bundles of strings ordered by _id. The tables must
 * already exist, as AppInitializer creates them on the same connection.
 */
package com.yandex.laz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;

import com.lanlelin.pictorial.PictorialApp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * PictorialProvider 的 call 方法; 设置和状态存在 InfoTable
 */
public class PictorialController {
    private static PictorialController instance;
    private final Context context;
    /**
     * The connection DatabaseFactory caches for this path, so a transaction begun here is the same
     * transaction for every other user of that connection.
     */
    private final SQLiteDatabase database;

    private PictorialController(Context context) {
        this.context = context;
        database = DatabaseFactory.openDatabase(DatabasePathProvider.getDatabasePath(context));
    }

    /**
     * Normalises to the application context and rebuilds the instance when that context differs
     * from the cached one, e.g. after a new Application object, so the connection always matches
     * the current context's database path.
     */
    public static synchronized PictorialController getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new PictorialController(app);
        }
        return instance;
    }

    /**
     * Every operation reports through this shape: code 0 with msg ok on success, -1 with a
     * readable reason otherwise.
     */
    public Bundle buildResult(int code, String msg) {
        Bundle result = new Bundle();
        result.putInt("code", code);
        result.putString("msg", msg);
        return result;
    }

    private Bundle ok() {
        return buildResult(0, "ok");
    }

    /**
     * Reads every column with getString, so _id comes back as text such as "1"; ordering by _id
     * returns rows in insertion order. A null selection returns the whole table, and the cursor is
     * closed by try-with-resources even if reading fails.
     */
    private ArrayList<Bundle> rows(String table, String selection, String... args) {
        ArrayList<Bundle> rows = new ArrayList<>();
        try (Cursor cursor = database.query(table, null, selection, args, null, null, "_id")) {
            while (cursor.moveToNext()) {
                Bundle row = new Bundle();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.putString(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * When several rows share a key, the one with the lowest _id wins; an absent key yields null.
     */
    private String getInfo(String key) {
        ArrayList<Bundle> rows = rows("InfoTable", "key=?", key);
        return rows.isEmpty() ? null : rows.get(0).getString("value");
    }

    private static ContentValues row(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        return values;
    }

    /**
     * Updates every row with this key and inserts only when none matched, so repeated writes keep
     * a single row, e.g. writing a then b leaves one row with value b.
     */
    private void putInfo(String key, String value) {
        if (database.update("InfoTable", row(key, value), "key=?", new String[]{key}) == 0) {
            database.insert("InfoTable", null, row(key, value));
        }
    }

    /**
     * Always succeeds: Boolean.parseBoolean treats a missing row (null) or any text but true as
     * false, so an unset switch reads false.
     */
    private Bundle getSwitch(String key) {
        Bundle result = ok();
        result.putBoolean("value", Boolean.parseBoolean(getInfo(key)));
        return result;
    }

    /**
     * Rejects a missing or empty Bundle; otherwise stores the flag as the text true or false,
     * which getSwitch parses back.
     */
    private Bundle setSwitch(String key, Bundle extras) {
        if (extras == null || !extras.containsKey("value")) {
            return buildResult(-1, "no value");
        }
        putInfo(key, String.valueOf(extras.getBoolean("value")));
        return ok();
    }

    private Bundle valueResult(String value) {
        Bundle result = ok();
        result.putString("value", value);
        return result;
    }

    /**
     * Unlike getSwitch, an unset key is an error, e.g. msg "no ai_condition".
     */
    private Bundle getValue(String key) {
        String value = getInfo(key);
        return value == null ? buildResult(-1, "no " + key) : valueResult(value);
    }

    /**
     * Puts every row of the table, in _id order, under list; an empty table gives an empty list
     * with code 0.
     */
    private Bundle listResult(String table) {
        Bundle result = ok();
        result.putParcelableArrayList("list", rows(table, null));
        return result;
    }

    /**
     * Ignores extras; checkInit reads this flag back, so it reads false until init has run once.
     */
    public Bundle init(Bundle extras) {
        putInfo("init", "true");
        return ok();
    }

    public Bundle checkInit(Bundle extras) {
        return getSwitch("init");
    }

    /**
     * Only logs the event fields under the tag PictorialPoint; nothing is stored.
     */
    public Bundle point(Bundle extras) {
        if (extras == null || extras.isEmpty()) {
            return buildResult(-1, "no point fields");
        }
        Logger.log("PictorialPoint", DumpUtils.bundleToString(extras));
        return ok();
    }

    public Bundle getScreenImageList(Bundle extras) {
        return listResult("ImgTable");
    }

    /**
     * Replaces the whole image list: each extras key becomes a row key and its string as the row
     * value. An empty Bundle is rejected before the delete, so the old list survives.
     */
    public Bundle updateImages(Bundle extras) {
        if (extras == null || extras.isEmpty()) {
            return buildResult(-1, "no images");
        }
        // The delete and inserts commit together; if an insert throws, endTransaction without
        // setTransactionSuccessful rolls back and the previous list stays.
        database.beginTransaction();
        try {
            database.delete("ImgTable", null, null);
            for (String id : extras.keySet()) {
                database.insert("ImgTable", null, row(id, extras.getString(id)));
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return ok();
    }

    /**
     * Returns the whole first row by _id, with its _id, key and value fields, nested under value.
     */
    public Bundle getSlideImage(Bundle extras) {
        ArrayList<Bundle> rows = rows("SlideImgTable", null);
        if (rows.isEmpty()) {
            return buildResult(-1, "no slide image");
        }
        Bundle result = ok();
        result.putBundle("value", rows.get(0));
        return result;
    }

    public Bundle getWidgetList(Bundle extras) {
        return listResult("WidgetTable");
    }

    /**
     * Converts the int widgetId to text so it compares equal to the TEXT key column, e.g. 7
     * becomes "7"; absence yields null, which callers treat as failure.
     */
    private static String widgetId(Bundle extras) {
        return extras == null || !extras.containsKey("widgetId") ? null : String.valueOf(extras.getInt("widgetId"));
    }

    /**
     * Data may be absent, in which case the value column is null.
     */
    public Bundle createWidget(Bundle extras) {
        String id = widgetId(extras);
        if (id == null) {
            return buildResult(-1, "no widgetId");
        }
        database.insert("WidgetTable", null, row(id, extras.getString("data")));
        return ok();
    }

    /**
     * Succeeds only when at least one row with this key was rewritten; a missing id short-circuits
     * before touching the database.
     */
    public Bundle updateWidget(Bundle extras) {
        String id = widgetId(extras);
        boolean done = id != null && database.update("WidgetTable", row(id, extras.getString("data")),
                "key=?", new String[]{id}) > 0;
        return done ? ok() : buildResult(-1, "no such widget: " + id);
    }

    /**
     * Deletes every row with the key and succeeds only if the count is above zero.
     */
    public Bundle destroyWidget(Bundle extras) {
        String id = widgetId(extras);
        boolean done = id != null && database.delete("WidgetTable", "key=?", new String[]{id}) > 0;
        return done ? ok() : buildResult(-1, "no such widget: " + id);
    }

    /**
     * A missing id takes the same failure path as an unknown one by using an empty list; with
     * several matching rows the lowest _id wins.
     */
    public Bundle getWidget(Bundle extras) {
        String id = widgetId(extras);
        ArrayList<Bundle> rows = id == null ? new ArrayList<>() : rows("WidgetTable", "key=?", id);
        return rows.isEmpty() ? buildResult(-1, "no such widget: " + id) : valueResult(rows.get(0).getString("value"));
    }

    public Bundle getPictorialSwitch(Bundle extras) {
        return getSwitch("pictorial_switch");
    }

    public Bundle setPictorialSwitch(Bundle extras) {
        return setSwitch("pictorial_switch", extras);
    }

    public Bundle getPictorialWidgetSwitch(Bundle extras) {
        return getSwitch("pictorial_widget_switch");
    }

    public Bundle setPictorialWidgetSwitch(Bundle extras) {
        return setSwitch("pictorial_widget_switch", extras);
    }

    public Bundle getPictorialEnable(Bundle extras) {
        return getSwitch("pictorial_enable");
    }

    public Bundle setPictorialEnable(Bundle extras) {
        return setSwitch("pictorial_enable", extras);
    }

    public Bundle getAgreementEnable(Bundle extras) {
        return getSwitch("agreement_enable");
    }

    public Bundle setAgreementEnable(Bundle extras) {
        return setSwitch("agreement_enable", extras);
    }

    public Bundle getPictorialCarouselSwitch(Bundle extras) {
        return getSwitch("pictorial_carousel_switch");
    }

    public Bundle setPictorialCarouselSwitch(Bundle extras) {
        return setSwitch("pictorial_carousel_switch", extras);
    }

    public Bundle getAutoUpdateMobileSwitch(Bundle extras) {
        return getSwitch("auto_update_mobile_switch");
    }

    public Bundle setAutoUpdateMobileSwitch(Bundle extras) {
        return setSwitch("auto_update_mobile_switch", extras);
    }

    /**
     * Writes each table name in TABLES order followed by one formatted line per row, e.g.
     * "GameTable:\n{_id=1, key=game, value=g1}\n", then logs the text and also returns it as
     * value.
     */
    public Bundle dumpPictorialData(Bundle extras) {
        StringBuilder text = new StringBuilder();
        for (String table : AppInitializer.TABLES) {
            text.append(table).append(":\n");
            for (Bundle row : rows(table, null)) {
                text.append(DumpUtils.bundleToString(row)).append('\n');
            }
        }
        Logger.log("PictorialController", text.toString());
        return valueResult(text.toString());
    }

    /**
     * Reads PictorialApp's context rather than this instance's, so PictorialApp.init must have run
     * or getContext returns null.
     */
    public Bundle getPkg(Bundle extras) {
        return valueResult(PictorialApp.getInstance().getContext().getPackageName());
    }

    public Bundle getAiCondition(Bundle extras) {
        return getValue("ai_condition");
    }

    public Bundle getAnimationCondition(Bundle extras) {
        return getValue("animation_condition");
    }

    /**
     * Requires a string value, unlike the boolean setters; putInfo overwrites the previous
     * condition.
     */
    public Bundle updateAnimationCondition(Bundle extras) {
        if (extras == null || extras.getString("value") == null) {
            return buildResult(-1, "no value");
        }
        putInfo("animation_condition", extras.getString("value"));
        return ok();
    }

    /**
     * Adds the application label from the caller-supplied context to the agreement_enable flag
     * result.
     */
    public Bundle getAgreementInfo(Context context, Bundle extras) {
        Bundle result = getSwitch("agreement_enable");
        result.putString("name", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        return result;
    }

    /**
     * Copies the file at extras path into the public Pictures directory under the same file name,
     * replacing any existing file, and returns the new path as value.
     */
    public Bundle savePic(Context context, Bundle extras) {
        String path = extras == null ? null : extras.getString("path");
        if (path == null) {
            return buildResult(-1, "no path");
        }
        File source = new File(path);
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File target = new File(folder, source.getName());
        try {
            // Any IOException, such as a missing source file, becomes a -1 result carrying the
            // exception message.
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return buildResult(-1, "save failed: " + e.getMessage());
        }
        return valueResult(target.getPath());
    }
}
