/*
 * Checks the home screen's jobs: its buttons and menu items, the external start that Splash passes
 * on, leaving the app, rebooting from a home screen started without booting, and KankoActivity's
 * dialog handling through ErrorProbe. Most steps read the intent the screen under test started,
 * through AppDriver.nextStarted. Both exit paths check that the started intent carries the
 * finsh_app flag.
 */
package melbevel.core.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.fakes.RoboMenuItem;

import melbevel.core.english.check.Check;
import melbevel.core.english.collection.CollectionInfo;
import melbevel.core.english.collection.CollectionListPrefs;
import melbevel.core.english.map.activity.LocationSelectionMapActivity;
import melbevel.core.english.mypage.MyPage;
import melbevel.core.english.photo.PhotoActivity;
import melbevel.core.english.search.Search;

/** The home screen's jobs, the external start, leaving and rebooting the app. */
@RunWith(RobolectricTestRunner.class)
public class TopPageJobsTest {
    private static String nextClass(AppDriver app, TopPage top) {
        return app.nextStarted(top).getComponent().getClassName();
    }

    @Test
    public void eachHomeButtonOpensItsScreen() {
        AppDriver app = new AppDriver();
        TopPage top = app.bootToTop();
        // Parallel arrays: the button at index i must start screens[i], so the two have to keep
        // the same order and length (7 each).
        int[] buttons = {R.id.search_button, R.id.my_page_button, R.id.all_guide_button, R.id.checkin_button,
                R.id.map_button, R.id.top_collection_effect, R.id.top_photo_effect};
        Class<?>[] screens = {Search.class, MyPage.class, CollectionListPrefs.class, Check.class,
                LocationSelectionMapActivity.class, CollectionInfo.class, PhotoActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            app.click(top.findViewById(buttons[i]));
            Intent started = app.nextStarted(top);
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            top.onResume(); // back from that screen: the double-tap guard is released
        }
        top.onOptionsItemSelected(new RoboMenuItem(R.id.menu_setting));
        assertEquals(KankoSetting.class.getName(), nextClass(app, top));
        top.onOptionsItemSelected(new RoboMenuItem(R.id.menu_others));
        assertEquals(KankoOthers.class.getName(), nextClass(app, top));
        top.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
        // The help item is checked only as an ACTION_VIEW intent, not by class.
        assertEquals(Intent.ACTION_VIEW, app.nextStarted(top).getAction());
    }

    @Test
    public void externalStartOpensTheNamedScreenAsTopWhichAsksBeforeLeaving() {
        AppDriver app = new AppDriver();
        // Splash is given the screen to open and START_AS_TOP; the intent it produces must name
        // CollectionListPrefs and carry from_ext_app.
        Intent target = app.bootFromOutside(new Intent().putExtra(Splash.CLASS, Splash.CLASS_COLLECTION_LIST_PREFS)
                .putExtra(Splash.START_AS_TOP, true));
        assertEquals(CollectionListPrefs.class.getName(), target.getComponent().getClassName());
        assertTrue(target.getBooleanExtra("from_ext_app", false));
        CollectionListPrefs prefs = app.start(target);
        // Started as top, the screen does not finish on back; it asks first, and its OK starts an
        // intent carrying finsh_app.
        prefs.onBackPressed();
        app.idle();
        assertFalse(prefs.isFinishing());
        app.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        assertTrue(app.nextStarted(prefs).getBooleanExtra("finsh_app", false));
    }

    @Test
    public void exitDialogLeavesTheAppThroughSplash() {
        AppDriver app = new AppDriver();
        TopPage top = app.bootToTop();
        // Back on the home screen opens the exit dialog. Its OK resets sAppBootStatus to 0 and
        // starts Splash with finsh_app, which makes Splash finish at once.
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog exit = ShadowDialog.getLatestDialog();
        app.click(exit.findViewById(R.id.btn_ok));
        Intent toSplash = app.nextStarted(top);
        assertTrue(toSplash.getBooleanExtra("finsh_app", false));
        assertEquals(0, RootActivity.sAppBootStatus);
        Splash splash = app.start(toSplash);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void homeWithoutCacheOffersRebootThatStartsTheBootAgain() {
        AppDriver app = new AppDriver();
        // Started directly, without the boot, so the home screen opens with an error dialog whose
        // positive button starts Splash and finishes itself.
        TopPage top = app.start(new Intent().setClassName(RuntimeEnvironment.getApplication().getPackageName(), TopPage.class.getName()));
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        app.click(error.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent reboot = app.nextStarted(top);
        assertEquals(Splash.class.getName(), reboot.getComponent().getClassName());
        assertTrue(top.isFinishing());
    }

    /** A screen that records the error dialog's dismissal. */
    public static class ErrorProbe extends KankoActivity {
        /**
         * Set only by onErrorDialogDismiss, so the test can tell that the hook ran.
         */
        boolean mDismissed;

        @Override
        protected void onErrorDialogDismiss(android.content.DialogInterface dialog) {
            mDismissed = true;
        }
    }

    @Test
    public void progressDialogTakesTheCurrentCancelListenerAndErrorDismissCallsTheHook() {
        final boolean[] cancelled = new boolean[2];
        // Static status set to the value a full boot leaves, before the activity is built.
        RootActivity.sAppBootStatus = 2; // a booted app
        ErrorProbe activity = Robolectric.buildActivity(ErrorProbe.class).setup().get();
        // A new listener is set before each showing. cancelled[1] is true only if the second
        // showing took the second listener and did not keep the first one.
        for (int i = 0; i < 2; i++) {
            final int which = i;
            activity.setCommProgressCancelListener(d -> cancelled[which] = true);
            activity.showDialog(2000);
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(cancelled[0] && cancelled[1]);
        // Dismissing dialog 4000 has to reach the onErrorDialogDismiss override.
        activity.showDialog(4000);
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.mDismissed);
    }
}
