/*
 * Acts as a client app on the provider: it inserts two ImgTable rows, prints the returned content
 * URIs and a dump of the queried cursor, then calls two named methods with no extras and prints
 * each result Bundle. It asserts nothing; the output is only for reading.
 */
package com.lanlelin.pictorial;

import android.content.ContentResolver;
import android.database.DatabaseUtils;

import com.lanlelin.pictorial.provider.PictorialProvider;
import com.lanlelin.pictorial.provider.PictorialProviderTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: a client app's calls on the provider, which Robolectric installs from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class PictorialClient {
    @Test
    public void run() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        System.out.println(resolver.insert(PictorialProvider.imgTableUri, PictorialProviderTest.row("1", "/a.jpg")));
        System.out.println(resolver.insert(PictorialProvider.imgTableUri, PictorialProviderTest.row("2", "/b.jpg")));
        System.out.println(DatabaseUtils.dumpCursorToString(resolver.query(PictorialProvider.imgTableUri, null, null, null, null)));
        for (String method : new String[]{"METHOD_INIT", "METHOD_GET_SCREEN_IMAGE_LIST"}) {
            // call needs the authority as well as the method name; arg and extras are null because
            // init and the screen-image list take no input.
            System.out.println(method + ": " + resolver.call("com.lanlelin.pictorial.data.provider", method, null, null));
        }
    }
}
