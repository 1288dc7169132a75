/*
 * Stand-in for the SK T-store in-app purchase SDK (not the vendor's code): the members the app calls.
 * It answers unpaid: the purchase dialog ends in onDlgPurchaseCancel unless a test's own call marked
 * the item owned.
 */
package com.feelingk.iap;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class IAPActivity extends Activity {
    private static final Set<String> sOwned = new HashSet<String>();
    private IAPLibSetting mSetting;

    /** Only a test calls this: the store then reports the item bought. */
    public static void markOwnedForTest(String pid) {
        sOwned.add(pid);
    }

    public void IAPLibInit(IAPLibSetting setting) throws Exception {
        if (setting == null || setting.ClientListener == null) {
            throw new IllegalArgumentException("no setting");
        }
        mSetting = setting;
    }

    public void popPurchaseDlg(final String pid, String name, String tid, String bpInfo) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                IAPLib.OnClientListener listener = mSetting.ClientListener;
                if (pid == null) {
                    listener.onDlgError();
                } else if (sOwned.contains(pid)) {
                    listener.onItemPurchaseComplete();
                } else {
                    listener.onDlgPurchaseCancel();
                }
            }
        });
    }
}
