/*
 * Checks the purchase prompt in front of a locked guide and the store screens behind it.
 * tokyoGuides boots the app and opens the Tokyo guide list with its two entries. Clicking a locked
 * entry and confirming starts BillingActivity for a result. A failed answer leaves PAY_TIME at 0
 * with an error toast, and an OK answer records PAY_TIME and opens CollectionInfo. The other tests
 * run BillingActivity directly against the PlayStoreStandIn bound as the billing service, and run
 * the three carrier screens, whose result codes change once their libraries mark the item owned.
 */
package melbevel.core.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.bratetor.android.billing.BillingActivity;
import com.bratetor.android.billing.BillingConstants;
import com.bratetor.android.billing.Security;
import com.feelingk.iap.IAPActivity;
import com.feelingk.lguiab.LguIAPLib;
import com.kt.olleh.inapp.KTInAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import melbevel.core.english.collection.CollectionInfo;
import melbevel.core.english.collection.CollectionListItems;
import melbevel.core.english.model.KankoPreferences;
import playstub.PlayStoreStandIn;

/** The purchase check in front of paid content, and the store screens behind it. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Registers the store as the binder Robolectric hands back when the app binds the in-app
     * billing intent; it has to run before any screen that binds that intent, and only the tests
     * that need the store call it.
     */
    static PlayStoreStandIn installPlayStore() throws Exception {
        PlayStoreStandIn store = new PlayStoreStandIn();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    /**
     * Boots first so the home state exists, then opens CollectionListItems for pref_code "13"; the
     * later clicks at positions 0 and 1 rely on the list holding exactly 2 entries.
     */
    static CollectionListItems tokyoGuides(AppDriver app) {
        app.bootToTop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollectionListItems.class);
        intent.putExtra("pref_code", "13").putExtra("pref_name", "Tokyo");
        final CollectionListItems guides = app.start(intent);
        final ListView list = (ListView) guides.findViewById(R.id.collection_list_items);
        // The list may still be empty right after the screen starts, so this polls until the
        // adapter exists and holds 2 entries.
        app.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        return guides;
    }

    @Test
    public void lockedGuideAsksToPayAndStaysLockedWhenThePurchaseFails() throws Exception {
        installPlayStore();
        AppDriver app = new AppDriver();
        CollectionListItems guides = tokyoGuides(app);
        app.clickItem((ListView) guides.findViewById(R.id.collection_list_items), 0);
        app.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        // Confirming the prompt starts the billing screen for a result; the returned record
        // carries the intent and request code that later carry the answer back to guides.
        ShadowActivity.IntentForResult purchase = app.nextStartedForResult(guides);
        assertEquals(BillingActivity.class.getName(), purchase.intent.getComponent().getClassName());
        // The billing screen runs here with the store installed, and deliverResult hands its
        // result back to guides, which answers with the responde_code_error toast and starts
        // nothing.
        BillingActivity billing = app.start(purchase.intent);
        app.deliverResult(guides, purchase, billing);
        assertEquals(guides.getString(R.string.responde_code_error), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(guides).getNextStartedActivity());
        // A PAY_TIME of 0, the default, means no purchase was recorded.
        assertEquals(0, new KankoPreferences(guides).getLong(KankoPreferences.PreferenceKey.PAY_TIME, 0));
    }

    @Test
    public void aBoughtAnswerRecordsThePurchaseAndOpensTheGuide() throws Exception {
        // No store is installed here: the billing screen is never run, and the OK result is fed
        // straight to guides instead.
        AppDriver app = new AppDriver();
        CollectionListItems guides = tokyoGuides(app);
        app.clickItem((ListView) guides.findViewById(R.id.collection_list_items), 0);
        app.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult purchase = app.nextStartedForResult(guides);
        // The store answers "bought" for this request.
        shadowOf(guides).receiveResult(purchase.intent, BillingConstants.BILLING_RESULT_OK, null);
        // Lets the queued result handling run before the started activity is read.
        app.idle();
        Intent opened = app.nextStarted(guides);
        assertEquals(CollectionInfo.class.getName(), opened.getComponent().getClassName());
        assertEquals("C001", opened.getStringExtra("collection_id"));
        assertFalse(new KankoPreferences(guides).getLong(KankoPreferences.PreferenceKey.PAY_TIME, 0) == 0);
        // Paid once, the other guide opens without asking.
        app.clickItem((ListView) guides.findViewById(R.id.collection_list_items), 1);
        assertEquals("C002", app.nextStarted(guides).getStringExtra("collection_id"));
    }

    /**
     * Builds and sets up a BillingActivity from the intent, drains the main looper so queued work
     * finishes, and returns the result code the screen set.
     */
    private static int runBilling(Intent intent) {
        ActivityController<BillingActivity> c = Robolectric.buildActivity(BillingActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(c.get()).getResultCode();
    }

    @Test
    public void playBillingPurchaseQueryAndConsumeRunAgainstTheStore() throws Exception {
        PlayStoreStandIn store = installPlayStore();
        // Buy request for item "guide", carrying the store's public key that purchase signatures
        // are checked against.
        Intent buy = new Intent().putExtra(BillingActivity.KEY_EXECUTE, BillingActivity.EXECUTE_PURCHASING)
                .putExtra(BillingActivity.KEY_ITEM_ID, "guide").putExtra(BillingActivity.KEY_SIGNATURE_BASE64,
                        store.publicKeyBase64());
        assertEquals(BillingConstants.BILLING_RESULT_USER_CANCELED, runBilling(buy));
        // Once the store owns "guide", the same purchase request reports it as already owned
        // instead of cancelled.
        store.markOwnedForTest("guide");
        assertEquals(BillingConstants.BILLING_RESULT_ITEM_ALREADY_OWNED, runBilling(buy));
        Intent query = new Intent().putExtra(BillingActivity.KEY_EXECUTE, BillingActivity.EXECUTE_QUERYING)
                .putExtra(BillingActivity.KEY_SIGNATURE_BASE64, store.publicKeyBase64());
        assertEquals(BillingConstants.BILLING_RESULT_OK, runBilling(query));
        Intent consume = new Intent().putExtra(BillingActivity.KEY_EXECUTE, BillingActivity.EXECUTE_CONSUMING)
                .putExtra(BillingActivity.KEY_PURCHASE_TOKEN, "token-guide");
        assertEquals(BillingConstants.BILLING_RESULT_OK, runBilling(consume));
        assertEquals(BillingConstants.BILLING_RESULT_ITEM_NOT_OWNED, runBilling(consume));
        // The same buy request without KEY_SIGNATURE_BASE64 ends in PARAM_ERROR.
        Intent noKey = new Intent().putExtra(BillingActivity.KEY_EXECUTE, BillingActivity.EXECUTE_PURCHASING)
                .putExtra(BillingActivity.KEY_ITEM_ID, "guide");
        assertEquals(BillingConstants.BILLING_RESULT_PARAM_ERROR, runBilling(noKey));
    }

    @Test
    public void querySignedWithAnotherKeyIsRefused() throws Exception {
        PlayStoreStandIn store = installPlayStore();
        store.markOwnedForTest("guide");
        Intent query = new Intent().putExtra(BillingActivity.KEY_EXECUTE, BillingActivity.EXECUTE_QUERYING)
                .putExtra(BillingActivity.KEY_SIGNATURE_BASE64, new PlayStoreStandIn().publicKeyBase64());
        assertEquals(BillingConstants.BILLING_RESULT_OTHER_ERROR, runBilling(query));
        // A bare "{}" with a signature value the store's key does not verify is rejected.
        assertFalse(Security.verifyPurchase(store.publicKeyBase64(), "{}", "bm90IGEgc2lnbmF0dXJl"));
    }

    /**
     * Runs one carrier screen with pid "P0001" through setup and a drained looper, and returns its
     * result code.
     */
    private static int runCarrier(Class<? extends android.app.Activity> screen) {
        ActivityController<? extends android.app.Activity> c = Robolectric.buildActivity(screen,
                new Intent().putExtra("pid", "P0001")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(c.get()).getResultCode();
    }

    @Test
    public void carrierScreensEndUnpaidUntilTheItemIsOwned() {
        // Before ownership the KT screen returns 2 and the SKT and LGU screens return 1; after
        // each library's markOwnedForTest, all three return 0.
        assertEquals(2, runCarrier(KTGotouchiActivity.class));
        assertEquals(1, runCarrier(SKTGotouchiActivity.class));
        assertEquals(1, runCarrier(LGUGotouchiActivity.class));
        KTInAppActivity.markOwnedForTest("P0001");
        IAPActivity.markOwnedForTest("P0001");
        LguIAPLib.markOwnedForTest("P0001");
        assertEquals(0, runCarrier(KTGotouchiActivity.class));
        assertEquals(0, runCarrier(SKTGotouchiActivity.class));
        assertEquals(0, runCarrier(LGUGotouchiActivity.class));
    }
}
