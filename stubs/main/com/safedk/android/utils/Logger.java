// Stand-in for SafeDK's logger (an ad SDK's instrumentation, not served): writes to android.util.Log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
