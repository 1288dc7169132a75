/* Stand-in for the SK T-store in-app purchase SDK's callback interface (not the vendor's code). */
package com.feelingk.iap;

import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;

public class IAPLib {
    public interface OnClientListener {
        void onError(int errorCode, int status);

        Boolean onItemQueryComplete();

        void onItemAuthInfo(ItemAuthInfo info);

        void onDlgError();

        void onDlgPurchaseCancel();

        void onItemPurchaseComplete();

        void onPurchaseDismiss();

        void onJoinDialogCancel();

        void onDlgAutoPurchaseInfoCancel();

        void onItemUseQuery(ItemUse use);

        void onWholeQuery(ItemAuth[] itemAuth);
    }
}
