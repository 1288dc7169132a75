/*
 * Stand-in for the LG U+ in-app billing SDK (not the vendor's code): the members the app calls.
 * It answers unpaid: the purchase dialog ends in lguIABonDlgPurchaseCancel unless a test's own call
 * marked the item owned.
 */
package com.feelingk.lguiab;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.feelingk.lguiab.vo.IAPLibSetting;
import com.feelingk.lguiab.vo.ProductItemInfo;
import com.feelingk.lguiab.vo.UseItemInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LguIAPLib extends Activity {
    private static final Set<String> sOwned = new HashSet<String>();

    /** Only a test calls this: the store then reports the item bought. */
    public static void markOwnedForTest(String pid) {
        sOwned.add(pid);
    }

    public interface OnClientListener {
        boolean lguIABonItemQueryComplete();

        void lguIABonItemPurchaseComplete();

        void lguIABonError(int errorCode, int retCode);

        void lguIABonWholeQuery(List<ProductItemInfo> itemAuth);

        void lguIABonItemUseQuery(UseItemInfo itemUse);

        void lguIABonItemAuthInfo(ProductItemInfo itemAuthInfo);

        void lguIABonDlgPurchaseCancel();

        void lguIABonDlgClick();
    }

    public void LguIAPLibInit(IAPLibSetting setting) {
    }

    public void lguIABpopPurchaseDlg(Activity activity, String appId, final String pid, String bpUri,
            String bpData, final IAPLibSetting setting) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                OnClientListener listener = setting.getClientListener();
                if (pid == null) {
                    listener.lguIABonError(-1, -1);
                } else if (sOwned.contains(pid)) {
                    listener.lguIABonItemPurchaseComplete();
                } else {
                    listener.lguIABonDlgClick();
                    listener.lguIABonDlgPurchaseCancel();
                }
            }
        });
    }
}
