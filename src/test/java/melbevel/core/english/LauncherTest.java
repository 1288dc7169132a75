/*
 * Drives the test launcher, opened from the home screen's options menu, through its buttons in one
 * pass and checks what each one does. The top-page button is pressed once on a mobile network and
 * once on Wi-Fi. The point buttons open list dialogs. The dialog-test and paging buttons open
 * further dialogs. The map button starts the map screen with fixed extras. Two helpers pull the
 * list out of a dialog: latestList when the dialog is an AlertDialog, and findList when the list
 * sits somewhere inside the dialog's own layout.
 */
package melbevel.core.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import melbevel.core.english.map.activity.LocationSelectionMapActivity;
import melbevel.core.english.widget.PhotoInfoDialog;

/** The test launcher, opened from the home screen's menu: each of its buttons. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Works only while the latest dialog is an AlertDialog; any other kind makes the cast throw
     * ClassCastException.
     */
    private static ListView latestList() {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /**
     * Depth-first search that checks a view before its children and returns the first ListView it
     * meets; it returns null when the tree holds none, so a caller that reads the result straight
     * away fails with NullPointerException.
     */
    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void launcherButtonsDoWhatTheirCodeSays() {
        AppDriver app = new AppDriver();
        TopPage top = app.bootToTop();
        top.onOptionsItemSelected(new RoboMenuItem(R.id.menu_launcher));
        Launcher launcher = app.follow(top);

        // The network type is set before each click because the same button is expected to start
        // TopPage on a mobile connection and nothing on Wi-Fi.
        AppDriver.setActiveNetwork(ConnectivityManager.TYPE_MOBILE);
        app.click(launcher.findViewById(R.id.top_page));
        assertEquals(TopPage.class.getName(), app.nextStarted(launcher).getComponent().getClassName());
        AppDriver.setActiveNetwork(ConnectivityManager.TYPE_WIFI);
        app.click(launcher.findViewById(R.id.top_page));
        assertEquals(null, shadowOf(launcher).getNextStartedActivity());

        app.click(launcher, R.id.start_point);
        assertEquals(4, latestList().getAdapter().getCount());
        app.click(launcher, R.id.goal_point);
        assertEquals(5, latestList().getAdapter().getCount());
        // Checks the goal dialog's first row against the first entry of the goal_point_dialog_item
        // string array, so the rows are tied to that resource.
        assertEquals(launcher.getResources().getStringArray(R.array.goal_point_dialog_item)[0],
                latestList().getAdapter().getItem(0));

        app.click(launcher, R.id.dialog_test);
        app.clickItem(latestList(), 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PhotoInfoDialog);

        app.click(launcher, R.id.list_paging_adapter);
        // The paging dialog is not reached through AlertDialog.getListView, so its list is found
        // by walking the dialog window's view tree.
        ListView paging = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(3, paging.getAdapter().getCount());
        assertEquals("456", paging.getAdapter().getItem(1));

        app.click(launcher, R.id.map_test);
        Intent map = app.nextStarted(launcher);
        assertEquals(LocationSelectionMapActivity.class.getName(), map.getComponent().getClassName());
        // The 0 default means a missing ParamsLatitude extra would fail this check instead of
        // passing silently.
        assertEquals(124703467, map.getIntExtra("ParamsLatitude", 0));
        assertEquals("120403,120503,120504", map.getStringExtra("PARAMS_EXTERNAL_VISIBLE_GENRE_CODE"));
    }
}
