/*
 * Stand-in for Google Play's in-app billing service (not the real store): the binder the app's
 * ServiceManager binds. It answers unpaid: its buyer declines every purchase (USER_CANCELED) and
 * nothing is owned, until a test's own markOwnedForTest call makes an item owned; owned items are
 * listed with purchase data signed by this stand-in's own RSA key, and can be consumed once.
 */
package playstub;

import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;
    private final KeyPair mKeys;
    /** Owned items by purchase token. */
    private final Map<String, String> mOwned = new LinkedHashMap<String, String>();

    public PlayStoreStandIn() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        mKeys = generator.generateKeyPair();
    }

    /** The public key purchase data is signed with, in Base64, as the store listing gives it. */
    public String publicKeyBase64() {
        return Base64.encodeToString(mKeys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** Only a test calls this: the item is then owned. */
    public synchronized void markOwnedForTest(String sku) {
        mOwned.put("token-" + sku, sku);
    }

    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? OK : 3;
    }

    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", mOwned.containsValue(sku) ? ITEM_ALREADY_OWNED : USER_CANCELED);
        return reply;
    }

    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        try {
            for (Map.Entry<String, String> owned : mOwned.entrySet()) {
                String json = "{\"packageName\":\"" + packageName + "\",\"productId\":\"" + owned.getValue()
                        + "\",\"purchaseState\":0,\"purchaseToken\":\"" + owned.getKey() + "\"}";
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(mKeys.getPrivate());
                signer.update(json.getBytes("UTF-8"));
                data.add(json);
                signatures.add(Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", OK);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }
}
