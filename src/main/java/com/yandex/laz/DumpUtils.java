/*
 * Formats a Bundle as {k1=v1, k2=v2} from each value's toString, a null Bundle as the text null,
 * and a String array through Arrays.toString.
 */
package com.yandex.laz;

import android.os.Bundle;

import java.util.Arrays;
import java.util.StringJoiner;

/**
 * 把 Bundle 和数组转成可读的文本
 */
public class DumpUtils {
    public static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringJoiner text = new StringJoiner(", ", "{", "}");
        for (String key : bundle.keySet()) {
            text.add(key + "=" + bundle.get(key));
        }
        return text.toString();
    }

    public static String arrayToString(String[] array) {
        return Arrays.toString(array);
    }
}
