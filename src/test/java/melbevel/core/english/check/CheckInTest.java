/*
 * Drives check-in end to end through AppDriver against the local stub server: openCheck boots to
 * the home screen and waits for the nearby-spot list, checkInFirst confirms a check-in on that
 * list's first row, and each test follows the screens that open from there. The tests share no
 * fields; each builds its own AppDriver. What the app sent is checked by reading the server back
 * through AppDriver.call and AppDriver.server(). The helpers must run in order, because
 * checkInFirst needs the screen that openCheck returned.
 */
package melbevel.core.english.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kankostub.KankoServer;
import melbevel.core.english.AppDriver;
import melbevel.core.english.KankoAppInfo;
import melbevel.core.english.R;
import melbevel.core.english.TopPage;
import melbevel.core.english.model.KankoUser;

/** Check-in from the home screen, its result, the visit's comment and sharing it. */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest {
    /**
     * Opens the check screen from the home screen's check-in button and returns it only once its
     * result list has an adapter with at least one row, so callers always have a row to tap.
     */
    static Check openCheck(AppDriver app) {
        TopPage top = app.bootToTop();
        app.click(top.findViewById(R.id.checkin_button));
        final Check check = app.follow(top);
        final ListView list = (ListView) check.findViewById(R.id.check_result);
        // The list fills from a server answer, so just after the screen starts the adapter can
        // still be null or empty; the wait tests both before counting.
        app.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return check;
    }

    /** Taps the first spot's check-in button and confirms. */
    static void checkInFirst(AppDriver app, Check check) {
        final ListView list = (ListView) check.findViewById(R.id.check_result);
        // Adapter rows can exist before any child view is laid out, and getChildAt(0) needs at
        // least one laid-out child.
        app.waitUntil(() -> list.getChildCount() > 0);
        app.click(list.getChildAt(0).findViewById(R.id.check_in_button));
        // The check-in asks for confirmation in an AlertDialog, and only its positive button sends
        // the check-in.
        app.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void checkInShowsTheResultAndTheVisitReachesTheLogWithItsComment() throws Exception {
        AppDriver app = new AppDriver();
        Check check = openCheck(app);
        checkInFirst(app, check);
        // The confirmed check-in opens the result screen from the check screen, and follow returns
        // that screen.
        final CheckTarget target = app.follow(check);
        assertTrue(((TextView) target.findViewById(R.id.check_in_text)).getText().length() > 0);
        app.click(target, R.id.log_button);
        // The log button opens a comment dialog, and the text typed into it is what the server
        // later stores with the visit.
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.comment)).setText("Fine view");
        app.click(input.getButton(AlertDialog.BUTTON_POSITIVE));
        // The registered toast marks that the log request has returned, so the server is queried
        // only after it has stored the visit.
        app.waitUntil(() -> target.getString(R.string.registerd_favorite).equals(ShadowToast.getTextOfLatestToast()));
        // Reads the user's log back with the same session id the app uses and an empty year_month,
        // then takes the first entry of log_data as this visit.
        org.json.JSONObject visit = AppDriver.call("getMyLogDetail", "sid", KankoUser.getInstance().getSid(),
                "year_month", "").getJSONObject("body").getJSONArray("log_data").getJSONObject(0);
        assertEquals("Fine view", visit.getString("comment"));
    }

    @Test
    public void theSameSpotAgainTooSoonIsRefused() {
        AppDriver app = new AppDriver();
        final Check check = openCheck(app);
        checkInFirst(app, check);
        // The first result screen is followed but left open, so the same check screen serves the
        // second attempt on the same spot.
        app.follow(check);
        checkInFirst(app, check);
        // The refusal comes back as a dialog whose message view carries the time-limit text; that
        // view may not exist yet, so the null test comes before the read.
        app.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message) != null
                && check.getString(R.string.check_time_limit_msg).equals(
                        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString()));
    }

    /** What shows in a site's row of the share screen, left to right: texts, and a checkbox as "[ ]". */
    private static String shownInRow(View inRow) {
        // Walks the siblings of the given view, so the view must have a ViewGroup parent. For
        // example, a visible label "Twitter", a hidden checkbox and a visible "Log in" button give
        // "Twitter Log in".
        ViewGroup row = (ViewGroup) inRow.getParent();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            View view = row.getChildAt(i);
            // CheckBox extends TextView, so checkboxes pass the instanceof test and the ternary
            // prints them as "[ ]" instead of their text; hidden children are skipped.
            if (view.isShown() && view instanceof TextView) {
                shown.append(' ').append(view instanceof CheckBox ? "[ ]" : ((TextView) view).getText());
            }
        }
        // Every piece is prefixed with a space, so trim removes only the leading one.
        return shown.toString().trim();
    }

    @Test
    public void shareNamesEachSiteBesideItsLogInAndPostsToTheTickedLoggedInSite() {
        AppDriver app = new AppDriver();
        Check check = openCheck(app);
        checkInFirst(app, check);
        CheckTarget target = app.follow(check);
        app.click(target, R.id.share_button);
        final SharesExternalSite share = app.follow(target);
        final Button login = (Button) share.findViewById(R.id.twitter_login);
        final CheckBox twitter = (CheckBox) share.findViewById(R.id.is_twitter);
        // Each site's progress view shows while its login state is being fetched, and the row
        // texts are final only once all three are hidden.
        app.waitUntil(() -> !share.findViewById(R.id.twitter_progress).isShown()
                && !share.findViewById(R.id.facebook_progress).isShown() && !share.findViewById(R.id.mixi_progress).isShown());
        assertEquals("Twitter Log in", shownInRow(login));
        assertEquals("Facebook Log in", shownInRow(share.findViewById(R.id.facebook_login)));
        assertEquals("mixi Log in", shownInRow(share.findViewById(R.id.mixi_login)));
        ((EditText) share.findViewById(R.id.comment)).setText("At the gardens");
        app.click(login);
        app.waitUntil(() -> share.findViewById(R.id.twitter_progress).getVisibility() != View.VISIBLE);
        // Starting and closing another screen over the share screen makes the share screen resume
        // and read the login state again. After that, the logged-in row shows a checkbox instead
        // of the log-in button.
        app.start(new Intent(share, KankoAppInfo.class)).finish(); // a screen covers the share screen and closes
        app.idle();
        assertEquals("Twitter [ ]", shownInRow(login));
        // Only the ticked site is posted to, and the server records each post as "site: comment".
        twitter.setChecked(true);
        app.click(share, R.id.button1);
        // getTextOfLatestToast is null until some toast has shown, so the null test comes before
        // equals.
        app.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().equals(share.getString(R.string.shared_msg_post_ok, "Twitter")));
        assertTrue(AppDriver.server().snsPosts().contains("twitter: At the gardens"));
    }
}
