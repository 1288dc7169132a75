/*
 * Stand-in for the KT olleh in-app purchase SDK (not the vendor's code): the members the app calls.
 * It answers unpaid: a purchase ends in OnError unless a test's own call marked the item owned.
 */
package com.kt.olleh.inapp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class KTInAppActivity extends Activity {
    private static final Set<String> sOwned = new HashSet<String>();
    private OnInAppListener mListener;

    /** Only a test calls this: the store then reports the item bought. */
    public static void markOwnedForTest(String pid) {
        sOwned.add(pid);
    }

    public void init(OnInAppListener listener) {
        mListener = listener;
    }

    public void purchase(final String appId, final String pid) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (pid != null && sOwned.contains(pid)) {
                    mListener.OnResultPurchase(pid);
                } else {
                    mListener.OnError("purchase", "not purchased: " + pid);
                }
            }
        });
    }
}
