/*
 * Drives PictorialProvider through the application's ContentResolver. The CRUD tests check ids,
 * selections, ordering, counts and applyBatch rollback on the table URIs; the call tests send
 * METHOD_ names with extras and check code, value or list. The keys and list helpers flatten
 * results into strings, so one assertEquals checks both contents and order. The expected ids 1 and
 * 2 and the empty starting state assume every test begins with empty tables.
 */
package com.lanlelin.pictorial.provider;

import static com.lanlelin.pictorial.provider.PictorialProvider.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.lanlelin.pictorial.PictorialApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PictorialProviderTest {
    /**
     * Must match the authority the provider is registered under; call and applyBatch address the
     * provider by it, while CRUD uses the URI constants.
     */
    private static final String AUTHORITY = "com.lanlelin.pictorial.data.provider";
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Public so PictorialClient builds the same key/value rows.
     */
    public static ContentValues row(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        return values;
    }

    /**
     * Projects only the key column and asserts the cursor has exactly one column, then
     * concatenates keys in cursor order, e.g. rows c then a give "ca".
     */
    private String keys(Uri uri, String selection, String[] args, String order) {
        StringBuilder keys = new StringBuilder();
        try (Cursor cursor = resolver.query(uri, new String[]{"key"}, selection, args, order)) {
            assertEquals(1, cursor.getColumnCount());
            while (cursor.moveToNext()) {
                keys.append(cursor.getString(0));
            }
        }
        return keys.toString();
    }

    /**
     * Per table, the first two inserts must get ids 1 and 2; with rows a=x, b=y, c=x, the
     * selection value=x keeps a and c and key DESC puts c first. The last check proves the
     * provider ran PictorialApp.init with the application.
     */
    @Test
    public void startInsertAndQueryEachTable() {
        for (Uri table : Arrays.asList(imgTableUri, slideImgTableUri, infoTableUri, gameTableUri, pushTableUri,
                widgetTableUri, cacheWidgetTableUri)) {
            assertEquals(ContentUris.withAppendedId(table, 1), resolver.insert(table, row("a", "x")));
            assertEquals(ContentUris.withAppendedId(table, 2), resolver.insert(table, row("b", "y")));
            resolver.insert(table, row("c", "x"));
            assertEquals(table.toString(), "ca", keys(table, "value=?", new String[]{"x"}, "key DESC"));
        }
        assertEquals(RuntimeEnvironment.getApplication(), PictorialApp.getInstance().getContext());
    }

    /**
     * Rows a=1, b=1, c=2: the update matching value=1 rewrites two rows to d=3, so keys by _id
     * read ddc; deleting key d removes exactly those two.
     */
    @Test
    public void updateAndDeleteCountMatchingRows() {
        Uri table = infoTableUri;
        resolver.insert(table, row("a", "1"));
        resolver.insert(table, row("b", "1"));
        resolver.insert(table, row("c", "2"));
        assertEquals(2, resolver.update(table, row("d", "3"), "value=?", new String[]{"1"}));
        assertEquals("ddc", keys(table, null, null, "_id"));
        assertEquals(2, resolver.delete(table, "key=?", new String[]{"d"}));
        assertEquals("c", keys(table, null, null, null));
    }

    /**
     * The first batch returns one result per operation. In the second, the update expects 5
     * matching rows while the push table holds one, so the batch throws and the earlier game
     * insert of c must be undone, leaving only a and b.
     */
    @Test
    public void applyBatchAppliesAllOrNone() throws Exception {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newInsert(gameTableUri).withValues(row("a", "1")).build());
        batch.add(ContentProviderOperation.newInsert(pushTableUri).withValues(row("b", "2")).build());
        assertEquals(2, resolver.applyBatch(AUTHORITY, batch).length);

        batch.set(0, ContentProviderOperation.newInsert(gameTableUri).withValues(row("c", "3")).build());
        batch.set(1, ContentProviderOperation.newUpdate(pushTableUri).withValues(row("d", "4")).withExpectedCount(5).build());
        assertThrows(OperationApplicationException.class, () -> resolver.applyBatch(AUTHORITY, batch));
        assertEquals("a", keys(gameTableUri, null, null, null));
        assertEquals("b", keys(pushTableUri, null, null, null));
    }

    /**
     * A path outside the seven tables changes nothing: query returns null, insert returns the URI
     * with id 0, update and delete count 0.
     */
    @Test
    public void unmatchedUriChangesNothing() {
        Uri other = Uri.parse("content://" + AUTHORITY + "/NoTable");
        assertNull(resolver.query(other, null, null, null, null));
        assertEquals(ContentUris.withAppendedId(other, 0), resolver.insert(other, row("a", "1")));
        assertEquals(0, resolver.update(other, row("a", "1"), null, null));
        assertEquals(0, resolver.delete(other, null, null));
    }

    /**
     * No arg string is sent; the method name alone selects the operation.
     */
    private Bundle call(String method, Bundle extras) {
        return resolver.call(AUTHORITY, method, null, extras);
    }

    private int code(String method, Bundle extras) {
        return call(method, extras).getInt("code");
    }

    private static Bundle bundle(String key, String value) {
        Bundle extras = new Bundle();
        extras.putString(key, value);
        return extras;
    }

    /**
     * widgetId goes in as an int, which the controller turns into the text key; data can be null
     * for get and destroy.
     */
    private static Bundle widget(int id, String data) {
        Bundle extras = bundle("data", data);
        extras.putInt("widgetId", id);
        return extras;
    }

    private static Bundle on() {
        Bundle extras = new Bundle();
        extras.putBoolean("value", true);
        return extras;
    }

    /**
     * Renders each row of the result's list as key=value plus a trailing space, e.g. "7=c 8=b ".
     */
    private String list(String method) {
        StringBuilder text = new StringBuilder();
        for (Bundle row : call(method, null).<Bundle>getParcelableArrayList("list")) {
            text.append(row.getString("key")).append('=').append(row.getString("value")).append(' ');
        }
        return text.toString();
    }

    /**
     * Before init the flag row is missing, which reads as false rather than an error.
     */
    @Test
    public void initAndCheckInit() {
        assertEquals(false, call("METHOD_CHECK_INIT", null).getBoolean("value"));
        assertEquals(0, code("METHOD_INIT", null));
        assertEquals(true, call("METHOD_CHECK_INIT", null).getBoolean("value"));
    }

    /**
     * Both a null Bundle and an empty one count as having no fields.
     */
    @Test
    public void pointNeedsFields() {
        assertEquals(0, code("METHOD_POINT", bundle("event", "show")));
        assertEquals(-1, code("METHOD_POINT", null));
        assertEquals(-1, code("METHOD_POINT", new Bundle()));
    }

    /**
     * Each round first checks that an empty Bundle is rejected, then turns switch i on; reading
     * all six afterwards must show true exactly for j <= i, which fails if two switches shared a
     * key.
     */
    @Test
    public void eachSwitchKeepsItsOwnValue() {
        String[] switches = {"PICTORIAL_SWITCH", "PICTORIAL_WIDGET_SWITCH", "PICTORIAL_ENABLE",
                "AGREEMENT_ENABLE", "PICTORIAL_CAROUSEL_SWITCH", "AUTO_UPDATE_MOBILE_SWITCH"};
        for (int i = 0; i < switches.length; i++) {
            assertEquals(-1, code("METHOD_SET_" + switches[i], new Bundle()));
            assertEquals(0, code("METHOD_SET_" + switches[i], on()));
            for (int j = 0; j < switches.length; j++) {
                assertEquals(switches[j], j <= i, call("METHOD_GET_" + switches[j], null).getBoolean("value"));
            }
        }
    }

    /**
     * The second update must drop the old row, and the rejected empty update must leave both new
     * rows in place.
     */
    @Test
    public void updateImagesReplacesScreenImageList() {
        call("METHOD_UPDATE_IMAGES", bundle("old", "/old.jpg"));
        Bundle images = bundle("1", "/a.jpg");
        images.putString("2", "/b.jpg");
        assertEquals(0, code("METHOD_UPDATE_IMAGES", images));
        assertEquals(-1, code("METHOD_UPDATE_IMAGES", new Bundle()));
        assertEquals("1=/a.jpg 2=/b.jpg ", list("METHOD_GET_SCREEN_IMAGE_LIST"));
    }

    /**
     * With no slide rows the call fails; with two, the first-inserted row comes back whole, and
     * its own value is /s1.jpg.
     */
    @Test
    public void slideImageIsFirstRow() {
        assertEquals(-1, code("METHOD_GET_SLIDE_IMAGE", null));
        resolver.insert(slideImgTableUri, row("s1", "/s1.jpg"));
        resolver.insert(slideImgTableUri, row("s2", "/s2.jpg"));
        assertEquals("/s1.jpg", call("METHOD_GET_SLIDE_IMAGE", null).getBundle("value").getString("value"));
    }

    /**
     * Creates 7 and 8 and rewrites 7's data; once 7 is destroyed, update, destroy and get on 7 or
     * with no extras all fail, create without widgetId fails, and only 8=b remains.
     */
    @Test
    public void widgetLifecycle() {
        assertEquals(0, code("METHOD_CREATE_WIDGET", widget(7, "a")));
        assertEquals(0, code("METHOD_CREATE_WIDGET", widget(8, "b")));
        assertEquals(0, code("METHOD_UPDATE_WIDGET", widget(7, "c")));
        assertEquals("c", call("METHOD_GET_WIDGET", widget(7, null)).getString("value"));
        assertEquals("7=c 8=b ", list("METHOD_GET_WIDGET_LIST"));
        assertEquals(0, code("METHOD_DESTROY_WIDGET", widget(7, null)));
        for (String method : new String[]{"METHOD_UPDATE_WIDGET", "METHOD_DESTROY_WIDGET", "METHOD_GET_WIDGET"}) {
            assertEquals(method, -1, code(method, widget(7, "d")));
            assertEquals(method, -1, code(method, null));
        }
        assertEquals(-1, code("METHOD_CREATE_WIDGET", bundle("data", "e")));
        assertEquals("8=b ", list("METHOD_GET_WIDGET_LIST"));
    }

    /**
     * (?s) lets . span lines; because matches needs the whole string, CacheWidgetTable must be the
     * last, empty section and GameTable's only row must print with _id=1.
     */
    @Test
    public void dumpHasEveryTable() {
        resolver.insert(gameTableUri, row("game", "g1"));
        String dump = call("DUMP_PICTORIAL_DATA", null).getString("value");
        assertTrue(dump, dump.matches("(?s)ImgTable:.*GameTable:\n[{]_id=1, key=game, value=g1}\n.*CacheWidgetTable:\n"));
    }

    /**
     * The package name and label come from the test application's manifest; the agreement flag set
     * just before is returned beside the label.
     */
    @Test
    public void pkgAndAgreementInfoComeFromApp() {
        assertEquals("com.lanlelin.pictorial", call("METHOD_GET_PKG", null).getString("value"));
        call("METHOD_SET_AGREEMENT_ENABLE", on());
        Bundle info = call("METHOD_GET_AGREEMENT_INFO", null);
        assertEquals(true, info.getBoolean("value"));
        assertEquals("Pictorial", info.getString("name"));
    }

    /**
     * ai_condition is written as a raw InfoTable row and read through call, so both paths use the
     * same key; two updates leave b because the second overwrites the first.
     */
    @Test
    public void conditionsComeFromInfoTable() {
        assertEquals(-1, code("METHOD_GET_AI_CONDITION", null));
        resolver.insert(infoTableUri, row("ai_condition", "wifi"));
        assertEquals("wifi", call("METHOD_GET_AI_CONDITION", null).getString("value"));
        assertEquals(-1, code("METHOD_UPDATE_ANIMATION_CONDITION", new Bundle()));
        call("METHOD_UPDATE_ANIMATION_CONDITION", bundle("value", "a"));
        call("METHOD_UPDATE_ANIMATION_CONDITION", bundle("value", "b"));
        assertEquals("b", call("METHOD_GET_ANIMATION_CONDITION", null).getString("value"));
    }

    /**
     * A three-byte temp file must land in the public Pictures directory with all three bytes; a
     * missing path and a nonexistent source both return -1.
     */
    @Test
    public void savePicCopiesToPictures() throws Exception {
        File source = File.createTempFile("pic", ".jpg");
        Files.write(source.toPath(), new byte[]{1, 2, 3});
        File saved = new File(call("METHOD_SAVE_PIC", bundle("path", source.getPath())).getString("value"));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), saved.getParentFile());
        assertEquals(3, Files.readAllBytes(saved.toPath()).length);
        assertEquals(-1, code("METHOD_SAVE_PIC", null));
        assertEquals(-1, code("METHOD_SAVE_PIC", bundle("path", "/no/such.jpg")));
    }

    /**
     * A name matching no operation still returns a result Bundle, with code -1.
     */
    @Test
    public void unknownMethodFails() {
        assertEquals(-1, code("METHOD_NONE", null));
    }
}
