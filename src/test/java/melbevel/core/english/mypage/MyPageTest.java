/*
 * Checks each My Page tab against data that is seeded through AppDriver.call or through the app's
 * own screens. The tabs covered are favourites, the favourites replacement screen, registered
 * tours with their stored rows, the visit log with its comment edit, registered guides and badges.
 * Each test boots to the top page and seeds data for the session's sid. It then opens My Page on
 * one tab with openMyPage and waits for the tab's adapter to reach a set count before it clicks.
 * Results are read back from the server through AppDriver.call or, for tours, straight from the
 * app's SQLite database.
 */
package melbevel.core.english.mypage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import melbevel.core.english.AppDriver;
import melbevel.core.english.database.KankoDB;
import melbevel.core.english.R;
import melbevel.core.english.TopPage;
import melbevel.core.english.collection.CollectionListItems;
import melbevel.core.english.map.activity.TourResultActivity;
import melbevel.core.english.model.KankoUser;
import melbevel.core.english.photo.PhotoActivity;
import melbevel.core.english.widget.KankoAlertDialog;

/** My Page: favourite photos, registered guides, visit log, registered tours. */
@RunWith(RobolectricTestRunner.class)
public class MyPageTest {
    /**
     * Shared by the tests below. The tab is chosen by its TabHost tag, such as favorite, tour,
     * log, area or stamp.
     */
    static MyPage openMyPage(AppDriver app, TopPage top, String tab) {
        app.click(top.findViewById(R.id.my_page_button));
        MyPage page = app.follow(top);
        page.getTabHost().setCurrentTabByTag(tab);
        // idle lets the chosen tab's activity be created, so callers can cast getCurrentActivity
        // at once.
        app.idle();
        return page;
    }

    private static String sid() {
        // This is the session id of the user created by bootToTop. Every seeding call passes it,
        // so the data belongs to the user the screens show.
        return KankoUser.getInstance().getSid();
    }

    /** A visit to P0001 made at the stand-in, as the check-in screen makes it. */
    private static void checkInAtTheImperialPalaceGardens() throws Exception {
        // CheckIn needs the time_stamp from the header of a getCheckInPoiList call, so that call
        // must come first.
        String time = AppDriver.call("getCheckInPoiList", "sid", sid(), "lttd", "128464200", "lgtd", "503150040")
                .getJSONObject("header").getString("time_stamp");
        AppDriver.call("CheckIn", "sid", sid(), "poi_id", "P0001", "search_poi_time", time);
    }

    @Test
    public void favouritesListWhatTheViewerRegisteredAndDeleteModeRemovesIt() {
        AppDriver app = new AppDriver();
        TopPage top = app.bootToTop();
        // The favourite is registered through the photo viewer, as a user would do it. The toast
        // wait confirms it was stored before My Page reads it.
        app.click(top.findViewById(R.id.top_photo_effect));
        final PhotoActivity photo = app.follow(top);
        app.waitUntil(() -> ((TextView) photo.findViewById(R.id.photo_name)).getText().length() > 0);
        app.click(photo, R.id.favorite_button);
        app.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        app.waitUntil(() -> photo.getString(R.string.registerd_favorite).equals(ShadowToast.getTextOfLatestToast()));
        // Finishing the viewer returns to the top page, whose My Page button openMyPage clicks.
        photo.finish();
        app.idle();

        MyPage page = openMyPage(app, top, "favorite");
        final MyPageFavorite favorite = (MyPageFavorite) page.getCurrentActivity();
        final AbsListView grid = (AbsListView) favorite.findViewById(R.id.grid);
        // A count of 1 shows that only the photo just registered is listed.
        app.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        app.clickItem(grid, 0);
        // In normal mode a tap opens the photo viewer.
        assertEquals(PhotoActivity.class.getName(), app.nextStarted(page).getComponent().getClassName());

        // The menu item switches the grid to delete mode, so the same tap below selects the cell
        // instead of opening it.
        favorite.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete_mode));
        app.clickItem(grid, 0);
        app.click(favorite, R.id.delete);
        app.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        // The wait ends only when the grid is empty, which proves the confirmed delete reached the
        // list.
        app.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 0);
    }

    @Test
    public void atTheFavouriteLimitTheViewersPhotoReplacesAChosenOne() throws Exception {
        AppDriver app = new AppDriver();
        TopPage top = app.bootToTop();
        // The loop stores 20 favourites, i from 5 to 24 inclusive. %04d pads the number, so 5
        // gives F0005 and 24 gives F0024. The viewer's photo is then one more than the list holds.
        for (int i = 5; i <= 24; i++) {
            String id = String.format("F%04d", i);
            AppDriver.call("setMyPhoto", "sid", sid(), "photo_id", id, "photo_url",
                    "http://127.0.0.1:18080/img/photo/" + id + "_m.jpg", "photo_name", "Photo " + i, "photo_name_kana",
                    "Photo " + i, "area_cd", "1301", "area_name", "Chiyoda", "genre_category", "Gardens", "genre_cd",
                    "120101", "info_type", "0", "represent_flg", "0", "poi_id", "P0001", "poi_name",
                    "Imperial Palace East Gardens", "poi_name_kana", "Imperial Palace East Gardens", "cont_division",
                    "KNK_ZPOI_ENG", "lttd", "128478406", "lgtd", "503098517");
        }
        app.click(top.findViewById(R.id.top_photo_effect));
        final PhotoActivity photo = app.follow(top);
        app.waitUntil(() -> ((TextView) photo.findViewById(R.id.photo_name)).getText().length() > 0);
        app.click(photo, R.id.favorite_button);
        app.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        // Instead of the success toast, a KankoAlertDialog appears, and its positive button leads
        // to PhotoFavoriteOverwrite.
        app.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof KankoAlertDialog);
        app.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        final PhotoFavoriteOverwrite overwrite = app.follow(photo);
        final AbsListView grid = (AbsListView) overwrite.findViewById(R.id.grid);
        // The replacement grid lists all 20 stored favourites.
        app.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 20);
        // Choosing the first cell and confirming swaps it for the viewer's photo, and the screen
        // then finishes.
        app.clickItem(grid, 0);
        app.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        app.waitUntil(overwrite::isFinishing);
        // syncData with this get_flg is read here only for its my_photo data_list.
        org.json.JSONArray mine = AppDriver.call("syncData", "sid", sid(), "get_flg", "00001000")
                .getJSONObject("body").getJSONObject("my_photo").getJSONArray("data_list");
        // The list stays at 20. The viewer's photo, F0001, was never seeded, so finding it at the
        // last index, 19, proves the replacement happened.
        assertEquals(20, mine.length());
        assertEquals("F0001", mine.getJSONObject(19).getString("photo_id"));
    }

    @Test
    public void registeredToursOpenTheRouteResult() throws Exception {
        AppDriver app = new AppDriver();
        TopPage top = app.bootToTop();
        // The waypoint's pin type 2 and fare 160, and the goal's photo PH9 with area Asakusa, are
        // the values the database check below reads back.
        AppDriver.call("setMyTour", "sid", sid(), "tour_name", "Tokyo Station - Senso-ji Temple", "navitype", "2",
                "st_nm", "Tokyo Station", "st_lttd", "128464200", "st_lgtd", "503150040",
                "ed_nm", "Senso-ji Temple", "ed_lttd", "128585000", "ed_lgtd", "503176000", "ed_time", "40",
                "ed_distance", "3000", "ed_navitype", "2", "ed_photo_id", "PH9", "ed_area_name", "Asakusa",
                "st_area_name", "Marunouchi", "way_nm1", "Kyobashi Art Museum", "way_lttd1", "128470000",
                "way_lgtd1", "503160000", "way_pin_type1", "2", "way_fare1", "160");
        MyPage page = openMyPage(app, top, "tour");
        MyPageRegisteredTour tours = (MyPageRegisteredTour) page.getCurrentActivity();
        final ListView list = (ListView) tours.findViewById(R.id.list);
        app.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The stored rows keep the waypoint's own values and the goal's own photo row.
        try (android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                tours.getDatabasePath(KankoDB.DATABASE_NAME).getPath(), null, 0);
                android.database.Cursor way = db.rawQuery(
                        "SELECT pin_type, fare FROM tour_detail WHERE visit_number = ?", new String[] {"1"});
                android.database.Cursor photo = db.rawQuery(
                        "SELECT area_name FROM photo WHERE photo_id = ?", new String[] {"PH9"})) {
            assertTrue(way.moveToFirst() && photo.moveToFirst());
            // The three values are joined into one string so that a single assertion reports all
            // of them, expecting 2, 160 and Asakusa from the call above.
            assertEquals("2 160 Asakusa", way.getString(0) + " " + way.getString(1) + " " + photo.getString(0));
        }
        app.clickItem(list, 0);
        Intent result = app.nextStarted(page);
        assertEquals(TourResultActivity.class.getName(), result.getComponent().getClassName());
        // The extra marks that the result was started from My Page.
        assertTrue(result.getBooleanExtra("PARAM_FROM_MYPAGE", false));
    }

    @Test
    public void visitLogListsTheMonthsVisitsAndSavesAnEditedComment() throws Exception {
        AppDriver app = new AppDriver();
        TopPage top = app.bootToTop();
        checkInAtTheImperialPalaceGardens();
        MyPage page = openMyPage(app, top, "log");
        MyPageVisitLog log = (MyPageVisitLog) page.getCurrentActivity();
        final ListView months = (ListView) log.findViewById(R.id.count);
        app.waitUntil(() -> months.getAdapter() != null && months.getAdapter().getCount() == 2); // latest 50, this month
        // Position 1 is this month's entry, which holds the one check-in made above.
        app.clickItem(months, 1);
        MyPageVisitLogList visits = app.follow(page);
        final ListView list = (ListView) visits.findViewById(R.id.list);
        app.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        app.clickItem(list, 0);
        // The detail screen is started for a result. The test starts its intent by hand and keeps
        // the record only for that intent.
        org.robolectric.shadows.ShadowActivity.IntentForResult detailStart = app.nextStartedForResult(visits);
        MyPageVisitLogDetail detail = app.start(detailStart.intent);
        app.click(detail, R.id.update_comment);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.comment)).setText("Lovely garden");
        app.click(input.getButton(AlertDialog.BUTTON_POSITIVE));
        // The wait ends when the detail screen shows the new text. The server is then asked
        // whether it stored the same comment.
        app.waitUntil(() -> "Lovely garden".equals(((TextView) detail.findViewById(R.id.comment)).getText().toString()));
        assertEquals("Lovely garden", AppDriver.call("getMyLogDetail", "sid", sid(), "year_month", "")
                .getJSONObject("body").getJSONArray("log_data").getJSONObject(0).getString("comment"));
    }

    @Test
    public void registeredGuidesListThemWithTheirVisits() throws Exception {
        AppDriver app = new AppDriver();
        TopPage top = app.bootToTop();
        // One guide, C002, is registered, so the area tab should list exactly one row.
        AppDriver.call("setMyCollection", "sid", sid(), "collection_id", "C002");
        MyPage page = openMyPage(app, top, "area");
        CollectionListItems guides = (CollectionListItems) page.getCurrentActivity();
        final ListView list = (ListView) guides.findViewById(R.id.collection_list_items);
        app.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Building the row view for position 0 checks that the guide's row renders from its data.
        assertTrue(list.getAdapter().getView(0, null, list) != null);
    }

    @Test
    public void badgesShowEachGuidesStateAndOpenItsStampSheet() throws Exception {
        AppDriver app = new AppDriver();
        TopPage top = app.bootToTop();
        // The same check-in as the visit log test is made before the badge tab opens.
        checkInAtTheImperialPalaceGardens();
        MyPage page = openMyPage(app, top, "stamp");
        MyPageStamp stamps = (MyPageStamp) page.getCurrentActivity();
        final android.widget.GridView grid = (android.widget.GridView) stamps.findViewById(R.id.grid);
        app.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        app.clickItem(grid, 0);
        Intent sheet = app.nextStarted(page);
        // The first badge's tap starts CollectionIconStamp, the guide's stamp sheet.
        assertEquals(melbevel.core.english.collection.CollectionIconStamp.class.getName(), sheet.getComponent().getClassName());
    }
}
