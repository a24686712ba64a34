/*
 * Exposes seven tables of one SQLite database through a content provider and forwards named calls
 * to a PictorialController. onCreate opens the database and fetches the controller, and every
 * later query, insert, update, delete and call uses those two fields. The static UriMatcher turns
 * a table URI into a small integer code, and each CRUD method switches on that code to pick the
 * table name. applyBatch wraps the base batch logic in one transaction on the same database, so
 * the CRUD calls it triggers commit or roll back together.
 */
package com.lanlelin.pictorial.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.lanlelin.pictorial.PictorialApp;
import com.yandex.laz.DatabasePathProvider;
import com.yandex.laz.DatabaseFactory;
import com.yandex.laz.PictorialController;
import com.yandex.laz.DumpUtils;
import com.yandex.laz.AppInitializer;
import com.yandex.laz.Logger;

import java.util.ArrayList;

/**
 * 画报数据的 ContentProvider, 提供各数据表的增删改查以及 call 方法调用
 */
public class PictorialProvider extends ContentProvider {
    /**
     * Opened in onCreate and shared by every CRUD method and by the applyBatch transaction; it is
     * null until onCreate has run.
     */
    public SQLiteDatabase database;
    public static final Uri imgTableUri = Uri.parse("content://com.lanlelin.pictorial.data.provider/ImgTable");
    public static final Uri slideImgTableUri = Uri.parse("content://com.lanlelin.pictorial.data.provider/SlideImgTable");
    public static final Uri infoTableUri = Uri.parse("content://com.lanlelin.pictorial.data.provider/InfoTable");
    public static final Uri gameTableUri = Uri.parse("content://com.lanlelin.pictorial.data.provider/GameTable");
    public static final Uri pushTableUri = Uri.parse("content://com.lanlelin.pictorial.data.provider/PushTable");
    public static final Uri widgetTableUri = Uri.parse("content://com.lanlelin.pictorial.data.provider/WidgetTable");
    public static final Uri cacheWidgetTableUri = Uri.parse("content://com.lanlelin.pictorial.data.provider/CacheWidgetTable");
    /**
     * Built once in the static block; match returns NO_MATCH (-1) for unregistered URIs, which no
     * case uses, so such URIs reach each switch's default branch.
     */
    public static final UriMatcher uriMatcher;
    /**
     * Codes 0 to 6 must stay distinct and differ from NO_MATCH, because each switch picks the
     * table from the code alone.
     */
    private static final int code_imgtable = 0x00;
    private static final int code_slideimgtable = 0x01;
    private static final int code_infotable = 0x02;
    private static final int code_gametable = 0x03;
    private static final int code_pushtable = 0x04;
    private static final int code_widgettable = 0x05;
    private static final int code_cachewidgettable = 0x06;

    /**
     * Obtained in onCreate; call routes every recognised method string to it and uses its
     * buildResult for unknown ones.
     */
    public PictorialController pictorialController;


    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The authority string here must equal the one in the public Uri constants, otherwise
        // those constants would fall to the default branches.
        uriMatcher.addURI("com.lanlelin.pictorial.data.provider", "ImgTable", code_imgtable);
        uriMatcher.addURI("com.lanlelin.pictorial.data.provider", "SlideImgTable", code_slideimgtable);
        uriMatcher.addURI("com.lanlelin.pictorial.data.provider", "InfoTable", code_infotable);
        uriMatcher.addURI("com.lanlelin.pictorial.data.provider", "GameTable", code_gametable);
        uriMatcher.addURI("com.lanlelin.pictorial.data.provider", "PushTable", code_pushtable);
        uriMatcher.addURI("com.lanlelin.pictorial.data.provider", "WidgetTable", code_widgettable);
        uriMatcher.addURI("com.lanlelin.pictorial.data.provider", "CacheWidgetTable", code_cachewidgettable);
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        ContentProviderResult[] ret;
        // super.applyBatch invokes this provider's insert, update and delete for each operation,
        // all on the same database, so they run inside the transaction begun here.
        try {
            database.beginTransaction();
            ret = super.applyBatch(operations);
            // Reached only if every operation succeeded; if one throws, this is skipped and
            // endTransaction in the finally block rolls the whole batch back.
            database.setTransactionSuccessful();
        } finally {
            // Runs in every case, so the transaction is closed even when an operation throws
            // OperationApplicationException or a runtime exception.
            database.endTransaction();
        }
        return ret;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle ret = null;
        // Method names are compared case-insensitively, so method_init and METHOD_INIT both reach
        // init; a null method fails every comparison and falls to the final else.
        if ("METHOD_INIT".equalsIgnoreCase(method)) {
            ret = pictorialController.init(extras);
        } else if ("METHOD_CHECK_INIT".equalsIgnoreCase(method)) {
            ret = pictorialController.checkInit(extras);
        } else if ("METHOD_POINT".equalsIgnoreCase(method)) {
            ret = pictorialController.point(extras);
        } else if ("METHOD_GET_SCREEN_IMAGE_LIST".equalsIgnoreCase(method)){
            ret = pictorialController.getScreenImageList(extras);
        } else  if ("METHOD_GET_SLIDE_IMAGE".equalsIgnoreCase(method)) {
            ret = pictorialController.getSlideImage(extras);
        }  else if ("METHOD_GET_WIDGET_LIST".equalsIgnoreCase(method)) {
            ret = pictorialController.getWidgetList(extras);
        }  else if ("METHOD_GET_PICTORIAL_SWITCH".equalsIgnoreCase(method)) {
            ret = pictorialController.getPictorialSwitch(extras);
        }  else if ("METHOD_SET_PICTORIAL_SWITCH".equalsIgnoreCase(method)) {
            ret = pictorialController.setPictorialSwitch(extras);
        } else if ("METHOD_GET_PICTORIAL_WIDGET_SWITCH".equalsIgnoreCase(method)) {
            ret = pictorialController.getPictorialWidgetSwitch(extras);
        } else if ("METHOD_SET_PICTORIAL_WIDGET_SWITCH".equalsIgnoreCase(method)) {
            ret = pictorialController.setPictorialWidgetSwitch(extras);
        } else if ("METHOD_GET_PICTORIAL_ENABLE".equalsIgnoreCase(method)) {
            ret = pictorialController.getPictorialEnable(extras);
        } else if ("METHOD_SET_PICTORIAL_ENABLE".equalsIgnoreCase(method)) {
            ret = pictorialController.setPictorialEnable(extras);
        } else if ("METHOD_GET_AGREEMENT_ENABLE".equalsIgnoreCase(method)) {
            ret = pictorialController.getAgreementEnable(extras);
        } else if ("METHOD_SET_AGREEMENT_ENABLE".equalsIgnoreCase(method)) {
            ret = pictorialController.setAgreementEnable(extras);
        } else if ("METHOD_GET_PICTORIAL_CAROUSEL_SWITCH".equalsIgnoreCase(method)) {
            ret = pictorialController.getPictorialCarouselSwitch(extras);
        } else if ("METHOD_SET_PICTORIAL_CAROUSEL_SWITCH".equalsIgnoreCase(method)) {
            ret = pictorialController.setPictorialCarouselSwitch(extras);
        } else if ("METHOD_GET_AUTO_UPDATE_MOBILE_SWITCH".equalsIgnoreCase(method)) {
            ret = pictorialController.getAutoUpdateMobileSwitch(extras);
        } else if ("METHOD_SET_AUTO_UPDATE_MOBILE_SWITCH".equalsIgnoreCase(method)) {
            ret = pictorialController.setAutoUpdateMobileSwitch(extras);
        } else if ("DUMP_PICTORIAL_DATA".equalsIgnoreCase(method)){
            ret = pictorialController.dumpPictorialData(extras);
        } else if ("METHOD_UPDATE_IMAGES".equalsIgnoreCase(method)) {
            ret = pictorialController.updateImages(extras);
        } else if ("METHOD_CREATE_WIDGET".equalsIgnoreCase(method)) {
            ret = pictorialController.createWidget(extras);
        } else if ("METHOD_UPDATE_WIDGET".equalsIgnoreCase(method)) {
            ret = pictorialController.updateWidget(extras);
        } else if ("METHOD_DESTROY_WIDGET".equalsIgnoreCase(method)) {
            ret = pictorialController.destroyWidget(extras);
        } else if ("METHOD_GET_WIDGET".equalsIgnoreCase(method)) {
            ret = pictorialController.getWidget(extras);
        } else if ("METHOD_GET_PKG".equalsIgnoreCase(method)) {
            ret = pictorialController.getPkg(extras);
        } else if ("METHOD_GET_AI_CONDITION".equalsIgnoreCase(method)) {
            ret = pictorialController.getAiCondition(extras);
        } else if ("METHOD_GET_ANIMATION_CONDITION".equalsIgnoreCase(method)) {
            ret = pictorialController.getAnimationCondition(extras);
        } else if ("METHOD_UPDATE_ANIMATION_CONDITION".equalsIgnoreCase(method)) {
            ret = pictorialController.updateAnimationCondition(extras);
        } else if ("METHOD_GET_AGREEMENT_INFO".equalsIgnoreCase(method)) {
            // Only the agreement-info and save-picture calls also hand the provider's Context to
            // the controller.
            ret = pictorialController.getAgreementInfo(getContext(), extras);
        }  else if ("METHOD_SAVE_PIC".equalsIgnoreCase(method)) {
            ret = pictorialController.savePic(getContext(), extras);
        } else {
            // An unknown name throws nothing to the caller; it comes back as a result built with
            // code -1 and a message naming the method and arg.
            String message = "call, no this method:" + method + " arg:" + arg;
            ret = pictorialController.buildResult(-1, message);
        }
        // Every call except METHOD_CHECK_INIT is logged with its extras and result, including the
        // unknown-method case.
        if (!"METHOD_CHECK_INIT".equalsIgnoreCase(method)) {
            Logger.log("PictorialProvider", "call method:" + method + " extras:" +
                    DumpUtils.bundleToString(extras) + " ret:" + DumpUtils.bundleToString(ret));
        }
        return ret;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Logging happens before the table lookup, so a delete on an unmatched URI is still
        // logged.
        Logger.log("PictorialProvider", "delete uri:" + uri + " selection: " + selection + " selectionArgs:"
                + DumpUtils.arrayToString(selectionArgs));
        // Stays 0 for an unmatched URI, so the caller sees zero rows deleted rather than an
        // exception.
        int ret = 0;
        int code = uriMatcher.match(uri);
        switch (code) {
            case code_imgtable:
                // selection and selectionArgs pass straight to SQLiteDatabase.delete; a null
                // selection deletes every row of the table.
                ret = database.delete("ImgTable", selection, selectionArgs);
                break;
            case code_slideimgtable:
                ret = database.delete("SlideImgTable", selection, selectionArgs);
                break;
            case code_infotable:
                ret = database.delete("InfoTable", selection, selectionArgs);
                break;
            case code_gametable:
                ret = database.delete("GameTable", selection, selectionArgs);
                break;
            case code_pushtable:
                ret = database.delete("PushTable", selection, selectionArgs);
                break;
            case code_widgettable:
                ret = database.delete("WidgetTable", selection, selectionArgs);
                break;
            case code_cachewidgettable:
                ret = database.delete("CacheWidgetTable", selection, selectionArgs);
                break;
            default:
                break;
        }

        return ret;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI, registered or not.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // values may be null here; the log then shows an empty string.
        Logger.log("PictorialProvider", "insert  uri:" + uri + " values:"
                + (values != null ? values.toString() : ""));
        // Stays 0 for an unmatched URI, so the returned URI ends in /0; when SQLiteDatabase.insert
        // fails it returns -1, which is appended the same way.
        long id = 0;
        int code = uriMatcher.match(uri);
        switch (code) {
            case code_imgtable:
                id = database.insert("ImgTable",null, values);
                break;
            case code_slideimgtable:
                id = database.insert("SlideImgTable",null, values);
                break;
            case code_infotable:
                id = database.insert("InfoTable",null, values);
                break;
            case code_gametable:
                id = database.insert("GameTable", null, values);
                break;
            case code_pushtable:
                id = database.insert("PushTable", null, values);
                break;
            case code_widgettable:
                id = database.insert("WidgetTable", null, values);
                break;
            case code_cachewidgettable:
                // Falling into default only breaks, so id keeps this insert's result like the
                // other cases.
                id = database.insert("CacheWidgetTable", null, values);
            default:
                break;
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public boolean onCreate() {
        // AppInitializer.init runs first, ahead of the path lookup, the database open, the
        // controller and PictorialApp.
        AppInitializer.init(getContext());

        String databaseFilePath = DatabasePathProvider.getDatabasePath(getContext());
        // database and pictorialController must both be assigned here, because every other method
        // dereferences them without a null check.
        database = DatabaseFactory.openDatabase(databaseFilePath);

        pictorialController = PictorialController.getInstance(getContext());

        PictorialApp.getInstance().init(getContext());

        // Returns true with no check of the database or controller it has just set up.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Stays null for an unmatched URI, so callers get a null cursor rather than an empty one.
        Cursor ret = null;
        int code = uriMatcher.match(uri);

        switch (code) {
            case code_imgtable:
                // groupBy, having and limit are always null; only the caller's projection,
                // selection, selectionArgs and sortOrder shape the query, and the cursor is
                // returned for the caller to close.
                ret = database.query("ImgTable", projection, selection, selectionArgs, null, null, sortOrder, null);
                break;
            case code_slideimgtable:
                ret = database.query("SlideImgTable", projection, selection, selectionArgs, null, null, sortOrder, null);
                break;
            case code_infotable:
                ret = database.query("InfoTable", projection, selection, selectionArgs, null, null, sortOrder, null);
                break;
            case code_gametable:
                ret = database.query("GameTable", projection, selection, selectionArgs, null, null, sortOrder, null);
                break;
            case code_pushtable:
                ret = database.query("PushTable", projection, selection, selectionArgs, null, null, sortOrder, null);
                break;
            case code_widgettable:
                ret = database.query("WidgetTable", projection, selection, selectionArgs, null, null, sortOrder, null);
                break;
            case code_cachewidgettable:
                ret = database.query("CacheWidgetTable", projection, selection, selectionArgs, null, null, sortOrder, null);
                break;
            default:
                break;
        }
        return ret;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // values may be null; the log then prints an empty string for them.
        Logger.log("PictorialProvider", "update uri:" + uri + " selection: " + selection + " selectionArgs:"
                + DumpUtils.arrayToString(selectionArgs)
                + " values:"
                + (values != null ? values.toString() : ""));
        // Stays 0 for an unmatched URI, reporting no rows changed.
        int ret = 0;
        int code = uriMatcher.match(uri);
        switch (code) {
            case code_imgtable:
                // Only rows matching selection are updated; a null selection updates every row of
                // the table.
                ret = database.update("ImgTable", values, selection, selectionArgs);
                break;
            case code_slideimgtable:
                ret = database.update("SlideImgTable", values, selection, selectionArgs);
                break;
            case code_infotable:
                ret = database.update("InfoTable", values, selection, selectionArgs);
                break;
            case code_gametable:
                ret = database.update("GameTable", values, selection, selectionArgs);
                break;
            case code_pushtable:
                ret = database.update("PushTable", values, selection, selectionArgs);
                break;
            case code_widgettable:
                ret = database.update("WidgetTable", values, selection, selectionArgs);
                break;
            case code_cachewidgettable:
                ret = database.update("CacheWidgetTable", values, selection, selectionArgs);
                break;
            default:
                break;
        }

        return ret;
    }
}
