/*
 * Forwards debug messages to Android's Log under the caller's tag.
 */
package com.lordevia.wrapper;

import android.util.Log;

public class SBLogHelper {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
