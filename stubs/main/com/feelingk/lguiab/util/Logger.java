/* Stand-in for the LG U+ in-app billing SDK's logger (not the vendor's code). */
package com.feelingk.lguiab.util;

import android.util.Log;

public class Logger {
    public static void i(String msg) {
        Log.i("LguIAB", msg);
    }
}
