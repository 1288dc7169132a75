/*
 * Checks the settings screen and the others screen, both reached from the home screen's options
 * menu. Settings are read back through KankoPreferences. The favourite-photo reset is checked at
 * the server through AppDriver.call. Twitter log-in and log-out are followed through the button's
 * text and the saved token. The others screen is checked through the intents it starts and through
 * a second announcement dialog.
 */
package melbevel.core.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import melbevel.core.english.model.KankoPreferences;
import melbevel.core.english.model.KankoPreferences.PreferenceKey;
import melbevel.core.english.model.KankoUser;

/** Settings (slide show, facility names, resets, social accounts) and Others (info, survey, notices). */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndOthersTest {
    /**
     * Boots, picks menu_setting on the home screen, and returns the KankoSetting screen that the
     * menu item started.
     */
    private static KankoSetting openSettings(AppDriver app) {
        TopPage top = app.bootToTop();
        top.onOptionsItemSelected(new RoboMenuItem(R.id.menu_setting));
        return app.follow(top);
    }

    @Test
    public void settingsAreSavedUnderTheKeysTheirReadersUse() {
        AppDriver app = new AppDriver();
        KankoSetting setting = openSettings(app);
        KankoPreferences pref = new KankoPreferences(setting);
        // The middle slide time is the preselected choice before anything is clicked.
        assertTrue(((android.widget.RadioButton) setting.findViewById(R.id.slide_time_middle)).isChecked());
        app.click(setting, R.id.slide_time_max);
        app.click(setting, R.id.disp_facility_layout);
        // The preferences are read only after the screen finishes and the looper idles, so the
        // test expects the values to be saved by then.
        setting.finish();
        app.idle();
        // Choosing slide_time_max stores 10000; the true default on the next read means only a
        // stored false passes, so the facility-name click must have saved it.
        assertEquals(10000, pref.getInt(PreferenceKey.SET_SLIDE_SHOW_SWITCH_TIME, 0));
        assertFalse(pref.getBoolean(PreferenceKey.MAP_POI_NAME_VISIBLE, true));
    }

    @Test
    public void resetFavouritePhotosDeletesThemAtTheServer() throws Exception {
        AppDriver app = new AppDriver();
        KankoSetting setting = openSettings(app);
        String sid = KankoUser.getInstance().getSid();
        // Registers favourite F0001 at the server first, so the reset has something to delete.
        AppDriver.call("setMyPhoto", "sid", sid, "photo_id", "F0001");
        app.click(setting, R.id.init_favorite_photo_layout);
        app.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        // Polled, because the clear_done toast does not appear as soon as the OK click returns.
        app.waitUntil(() -> setting.getString(R.string.clear_done).equals(ShadowToast.getTextOfLatestToast()));
        // syncData reports the favourites held for this sid under body.my_photo.cnt; 0 means the
        // reset deleted F0001 at the server.
        assertEquals(0, AppDriver.call("syncData", "sid", sid, "get_flg", "00001000").getJSONObject("body")
                .getJSONObject("my_photo").getInt("cnt"));
    }

    @Test
    public void resetAppSettingsClearsAndClosesItsQuestion() {
        AppDriver app = new AppDriver();
        final KankoSetting setting = openSettings(app);
        app.click(setting, R.id.init_appli_setting_layout);
        final android.app.Dialog question = ShadowDialog.getLatestDialog();
        app.click(question.findViewById(R.id.btn_ok));
        // Unlike the favourite reset, this toast is already shown when the OK click returns, so no
        // wait is needed.
        assertEquals(setting.getString(R.string.clear_done), ShadowToast.getTextOfLatestToast());
        assertFalse(question.isShowing());
    }

    @Test
    public void twitterLogInThenLogOut() {
        AppDriver app = new AppDriver();
        KankoSetting setting = openSettings(app);
        Button twitter = (Button) setting.findViewById(R.id.btn_setting_twitter);
        android.view.ViewGroup row = (android.view.ViewGroup) twitter.getParent(); // the service's name beside its button
        assertEquals(setting.getString(R.string.twitter), ((android.widget.TextView) row.getChildAt(0)).getText().toString());
        app.click(twitter);
        app.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        // Log-in finishes some time after the confirmation, so this waits for the button to switch
        // to the logout text before reading the saved token.
        app.waitUntil(() -> twitter.getText().toString().equals(setting.getString(R.string.logout)));
        assertFalse(new KankoPreferences(setting).getString(PreferenceKey.SNS_TWITTER_ACCESS_TOKEN, "").isEmpty());
        app.click(twitter);
        app.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(setting.getString(R.string.login), twitter.getText().toString());
        // With "" as the default, this passes whether log-out stored an empty token or removed it.
        assertEquals("", new KankoPreferences(setting).getString(PreferenceKey.SNS_TWITTER_ACCESS_TOKEN, ""));
    }

    @Test
    public void othersOpenAppInfoSurveyAndTheAnnouncement() {
        AppDriver app = new AppDriver();
        TopPage top = app.bootToTop();
        // Booting shows an announcement first; it is kept so that the later check can tell it
        // apart from the one the others screen opens.
        final android.app.Dialog topNotice = ShadowDialog.getLatestDialog();
        assertTrue(topNotice instanceof AnnounceDialog); // the boot's announcement, closed by the user
        topNotice.cancel();
        app.idle();
        top.onOptionsItemSelected(new RoboMenuItem(R.id.menu_others));
        KankoOthers others = app.follow(top);
        app.click(others, R.id.application_information);
        KankoAppInfo info = app.follow(others);
        app.click(info, R.id.verify_latest_version);
        Intent download = app.nextStarted(info);
        assertEquals(info.getString(R.string.URL_DOWNLOAD), download.getDataString());
        // Finishes the info screen and idles so the others screen is in front again before its
        // next button is clicked.
        info.finish();
        app.idle();
        app.click(others, R.id.enquete_to_customers);
        assertEquals(others.getString(R.string.ENQUETE_URI), app.nextStarted(others).getDataString());
        app.click(others, R.id.annoucement);
        // The identity check makes sure a new AnnounceDialog appeared, not the one left from the
        // boot.
        app.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AnnounceDialog
                && ShadowDialog.getLatestDialog() != topNotice);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
