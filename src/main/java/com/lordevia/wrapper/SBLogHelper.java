/*
 * Forwards debug and error messages unchanged to android.util.Log under the caller's tag.
 */
package com.lordevia.wrapper;

import android.util.Log;

/**
 * The SDK's log calls, over android.util.Log.
 */
public class SBLogHelper {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
