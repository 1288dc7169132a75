/*
 * Drives the map screen's tour-planning flow under Robolectric with AppDriver clicks on the newest
 * shown dialog, and checks where each choice leads. The helpers build on one another. pick chooses
 * a row in the latest selection dialog, and startPlanning opens planning and picks a start type.
 * planToResult then walks start spot, one visit spot, goal and walking transport, and starts the
 * route result screen that this produces. Tests that save tours read the server back through
 * AppDriver.call with the signed-in user's sid and poll the stored count.
 */
package melbevel.core.english.map.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import melbevel.core.english.model.KankoUser;

import melbevel.core.english.AppDriver;
import melbevel.core.english.R;
import melbevel.core.english.TopPage;
import melbevel.core.english.model.TourListItem;
import melbevel.core.english.mypage.TourFavoriteItemOverwrite;
import melbevel.core.english.widget.KankoAlertDialog;

/** Planning a tour on the map: start spot, a visit spot, goal, transport, then the route result. */
@RunWith(RobolectricTestRunner.class)
public class TourPlanTest {
    /**
     * Looks up the selection list in whatever dialog is newest, so it must run right after the
     * selection dialog opens; position indexes its rows, e.g. 0 is walking in the transport
     * choice.
     */
    private static void pick(AppDriver app, int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.list_for_selection);
        app.clickItem(list, position);
    }

    /** Taps "plan a tour", closes its notice and picks the start type (R.array.start_point_dialog_item). */
    private static void startPlanning(AppDriver app, LocationSelectionMapActivity map, int startType) {
        app.click(map, R.id.tour_simulation_btn);
        app.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok)); // the planning notice
        // The notice is closed first so that the start-type list is the latest dialog when pick
        // reads it.
        pick(app, startType);
    }

    /** Plans from a start spot via a visit spot, the goal at the last spot, on foot; returns the result. */
    static TourResultActivity planToResult(AppDriver app) {
        // Uses the map at its default view, where both named places must be found by
        // MapTest.poiNamed; a null station makes the last visit spot the goal.
        return planToResult(app, MapTest.openMap(app), "Kyobashi Art Museum", "Shintomi Shrine", null);
    }

    /** The goal is the station named, or with none the last visit spot. */
    private static TourResultActivity planToResult(AppDriver app, final LocationSelectionMapActivity map, String start,
            String visit, String goalStation) {
        startPlanning(app, map, 3); // start from a spot
        // Tapping the start spot and confirming with the map's own OK button moves on to
        // visit-spot selection, whose explanation dialog is closed next.
        MapTest.tap(app, map, MapTest.poiNamed(map, start));
        app.click(map, R.id.btn_ok);
        app.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok)); // how to pick visit spots
        MapTest.tap(app, map, MapTest.poiNamed(map, visit));
        app.click(map, R.id.btn_ok);
        // With a station goal the stations come from a request, so the tap waits for
        // isRunningRequest to turn false; otherwise the station might not be on the map yet.
        if (goalStation == null) {
            pick(app, 0); // goal: the last visit spot
        } else {
            pick(app, 1); // goal: a station
            app.waitUntil(() -> !map.isRunningRequest());
            MapTest.tap(app, map, MapTest.poiNamed(map, goalStation));
            app.click(map, R.id.btn_ok);
        }
        pick(app, 0); // walk
        // The transport choice launches the result screen; checking the intent's class before
        // starting it makes a flow that stopped early fail here.
        Intent result = app.nextStarted(map);
        assertEquals(TourResultActivity.class.getName(), result.getComponent().getClassName());
        return app.start(result);
    }

    @Test
    public void startingAtTheCurrentPlaceOnWifiTakesTheNetworkFix() {
        AppDriver app = new AppDriver();
        final LocationSelectionMapActivity map = MapTest.openMap(app);
        AppDriver.setActiveNetwork(android.net.ConnectivityManager.TYPE_WIFI);
        android.location.LocationManager lm = (android.location.LocationManager) map
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        startPlanning(app, map, 1); // the current place
        MapTest.fix(android.location.LocationManager.NETWORK_PROVIDER, 35.0116, 135.7681); // Kyoto
        // Idling lets the queued location callback run before the centre is polled.
        app.idle();
        MapTest.waitForCentre(app, map, 35.0116, 135.7681);
    }

    @Test
    public void startingAtTheCurrentPlaceOnAMobileNetworkAsksIArea() {
        AppDriver app = new AppDriver();
        final LocationSelectionMapActivity map = MapTest.openMap(app);
        AppDriver.setActiveNetwork(android.net.ConnectivityManager.TYPE_MOBILE);
        startPlanning(app, map, 1); // the current place
        MapTest.waitForCentre(app, map, 35.6812, 139.7671); // where the iArea stand-in places the phone
        app.click(map, R.id.btn_ok); // the start pin stands there: on to the visit spots
        assertEquals(map.getString(R.string.tour_sel_visit_spot),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_for_notice)).getText().toString());
    }

    @Test
    public void aStationStartTakesOnlyAStationAndAnOnTheMapStartTakesTheCentre() {
        AppDriver app = new AppDriver();
        final LocationSelectionMapActivity map = MapTest.openMapAt(app, 128445286, 503166197); // Kyobashi
        startPlanning(app, map, 0); // a station
        app.waitUntil(() -> !map.isRunningRequest());
        android.view.View ok = map.findViewById(R.id.btn_ok);
        MapTest.tap(app, map, MapTest.poiNamed(map, "Kyobashi Art Museum"));
        assertFalse(ok.isEnabled());
        MapTest.tap(app, map, MapTest.poiNamed(map, "Kyobashi Station"));
        assertTrue(ok.isEnabled());

        app.click(map, R.id.btn_return_prev); // back to the start types
        pick(app, 2); // on the map: the pin stands at the centre at once
        assertTrue(ok.isEnabled());
        // Confirming the centre start leads straight to the visit-spot notice.
        app.click(map, R.id.btn_ok);
        assertEquals(map.getString(R.string.tour_sel_visit_spot),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_for_notice)).getText().toString());
    }

    @Test
    public void theOnTheMapPinComesDownAndThenDragsToAPlaceWhoseAddressItTakes() throws Exception {
        AppDriver app = new AppDriver();
        final LocationSelectionMapActivity map = MapTest.openMap(app);
        startPlanning(app, map, 2); // on the map: the pin stands at the centre
        // The pin is the map's own (no accessor); the test reads it to touch it and to see where it stands.
        java.lang.reflect.Field field = LocationSelectionMapActivity.class.getDeclaredField("mStartWorkPoi");
        // setAccessible lets the read succeed whatever access the field declares.
        field.setAccessible(true);
        final melbevel.core.english.map.poi.KankoPoiView pin = (melbevel.core.english.map.poi.KankoPoiView) field.get(map);
        // The starting x is kept so the loop can tell when a drag has moved the pin.
        final int x = pin.getPosition().mX;
        // The event time sits in a one-element array because the lambda may only capture
        // effectively final locals, yet must advance it each round.
        final long[] t = {android.os.SystemClock.uptimeMillis()};
        app.waitUntil(() -> { // a drag takes once the pin has come down
            // Each round advances the shadow clock by 100 ms and the event time by 1000 ms. It
            // then sends a down at (5,5), a move 100 px to the right 300 ms later and an up 600 ms
            // later, and repeats until x changes.
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(100));
            t[0] += 1000;
            map.onTouch(pin, android.view.MotionEvent.obtain(t[0], t[0], android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
            map.onTouch(pin, android.view.MotionEvent.obtain(t[0], t[0] + 300, android.view.MotionEvent.ACTION_MOVE, 105, 5, 0));
            map.onTouch(pin, android.view.MotionEvent.obtain(t[0], t[0] + 600, android.view.MotionEvent.ACTION_UP, 105, 5, 0));
            app.idle();
            return pin.getPosition().mX != x;
        });
        app.waitUntil(() -> !pin.getRealName().equals(map.getString(R.string.map_request_data))); // the new place's address
    }

    /**
     * Returns body.tour_cnt from the user's tour list, wrapping every exception in an
     * AssertionError so that the polling lambdas need not handle checked exceptions.
     */
    private static int tourCount(String sid) {
        try {
            return AppDriver.call("getMyTourList", "sid", sid).getJSONObject("body").getInt("tour_cnt");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aTourSavedFromItsRouteResultIsStoredAsPlannedAndReopensFromMyPageToItsRouteCheck() throws Exception {
        AppDriver app = new AppDriver();
        LocationSelectionMapActivity map = MapTest.openMapAt(app, 128442766, 503168897); // the three places in sight
        TourResultActivity tour = planToResult(app, map, "Kyobashi Art Museum", "Shintomi Shrine", "Kyobashi Station");
        app.click(tour, R.id.btn_return_prev);
        app.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_register));
        final String sid = KankoUser.getInstance().getSid();
        app.waitUntil(() -> tourCount(sid) == 1);
        // The detail is fetched by the did of the list's first entry, which is the saved tour once
        // the count has reached 1.
        org.json.JSONObject saved = AppDriver.call("getMyTourDetail", "sid", sid, "did", AppDriver
                .call("getMyTourList", "sid", sid).getJSONObject("body").getJSONArray("tour_data").getJSONObject(0)
                .getString("did")).getJSONObject("body");
        assertEquals("Kyobashi Art Museum, Shintomi Shrine, Kyobashi Station, false", saved.getString("st_nm") + ", "
                + saved.getString("way_nm1") + ", " + saved.getString("ed_nm") + ", " + saved.has("way_nm2"));

        // Both planning screens are finished and the looper idled, so that app.top() is the
        // TopPage that the reopen helper takes.
        tour.finish();
        map.finish();
        app.idle();
        final TourResultActivity reopened = TourResultTest.openTheRegisteredTour(app, (TopPage) app.top());
        // Three rows: the start, the visit spot and the goal station.
        assertEquals(3, ((android.widget.LinearLayout) reopened.findViewById(R.id.scroll_body)).getChildCount());
        app.click(reopened, R.id.btn_ok); // route check
        // follow hands over the map that the route check started; the test passes once that map
        // reports it is drawing the route.
        final LocationSelectionMapActivity check = app.follow(reopened);
        app.waitUntil(check::isDrawingRoute);
    }

    @Test
    public void aSpotsRowInTheRouteResultOpensItsInfoThroughThePaymentCheck() {
        AppDriver app = new AppDriver();
        final TourResultActivity tour = planToResult(app);
        android.widget.LinearLayout rows = (android.widget.LinearLayout) tour.findViewById(R.id.scroll_body);
        android.view.View shrine = rows.getChildAt(1).findViewById(R.id.item_spot_info_base);
        assertEquals("Shintomi Shrine", ((TextView) rows.getChildAt(1).findViewById(R.id.item_spot_name)).getText().toString());
        app.click(shrine);
        app.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof KankoAlertDialog && tour.getString(R.string.need_pay_tip)
                .equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString()));
    }

    @Test
    public void aShopsRowInTheRouteResultOpensTheShopDetail() {
        AppDriver app = new AppDriver();
        TourResultActivity tour = planToResult(app, MapTest.openMapAt(app, 128579566, 503175737), "Ueno Park", "Ueno Sweets", null);
        android.widget.LinearLayout rows = (android.widget.LinearLayout) tour.findViewById(R.id.scroll_body);
        app.click(rows.getChildAt(1).findViewById(R.id.item_spot_info_base));
        Intent shop = app.nextStarted(tour);
        assertEquals(melbevel.core.english.collection.ShopDetailInfo.class.getName(), shop.getComponent().getClassName());
        assertEquals("SH002", shop.getStringExtra("poi_id"));
    }

    @Test
    public void thePlannedRouteCheckedOnTheMapRegistersFromThere() {
        AppDriver app = new AppDriver();
        TourResultActivity tour = planToResult(app);
        app.click(tour, R.id.btn_ok); // route check
        LocationSelectionMapActivity planning = app.follow(tour); // brought to the front, it starts itself anew
        // A second follow reaches the activity that the restarted planning map started, which is
        // the one drawing the route.
        final LocationSelectionMapActivity map = app.follow(planning);
        app.waitUntil(map::isDrawingRoute);
        // waitShown polls until the planned-menu toggle shows, and then until the save button
        // inside the opened menu shows.
        MapTest.waitShown(app, map, R.id.btn_disp_up_planned_menu, true);
        app.click(map, R.id.btn_disp_up_planned_menu);
        MapTest.waitShown(app, map, R.id.btn_route_save, true);
        app.click(map, R.id.btn_route_save);
        app.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_register));
        final String sid = KankoUser.getInstance().getSid();
        app.waitUntil(() -> tourCount(sid) == 1);
    }

    @Test
    public void atTheTourLimitRegisteringOffersToReplaceOne() throws Exception {
        AppDriver app = new AppDriver();
        TourResultActivity tour = planToResult(app);
        String sid = KankoUser.getInstance().getSid();
        for (int i = 0; i < 20; i++) {
            AppDriver.call("setMyTour", "sid", sid, "tour_name", "A - B", "navitype", "2", "st_nm", "A",
                    "st_lttd", "1", "st_lgtd", "1", "ed_nm", "B", "ed_lttd", "2", "ed_lgtd", "2");
        }
        app.click(tour, R.id.btn_return_prev);
        app.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_register));
        app.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof KankoAlertDialog); // past the progress dialog
        app.click(((KankoAlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult overwrite = app.nextStartedForResult(tour);
        assertEquals(TourFavoriteItemOverwrite.class.getName(), overwrite.intent.getComponent().getClassName());
        final TourFavoriteItemOverwrite screen = app.start(overwrite.intent);
        final ListView list = (ListView) screen.findViewById(R.id.list);
        // The overwrite list loads from the server; the wait ends when all 20 filler tours are
        // listed.
        app.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20);

        // A tour that is gone from the server: the delete fails, the error replaces the progress.
        String gone = ((TourListItem) list.getAdapter().getItem(0)).getDid();
        // Deleting the first tour on the server, behind the screen, makes the screen's own delete
        // of it fail.
        AppDriver.call("delMyTour", "sid", sid, "did", gone);
        replace(app, list, 0);
        app.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof KankoAlertDialog
                && screen.getString(R.string.register_favorite_error).equals(((TextView) ShadowDialog
                        .getLatestDialog().findViewById(R.id.message)).getText().toString()));
        // Once the error is up, no progress dialog owned by the overwrite screen may still be
        // showing.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.getOwnerActivity() == screen && shown instanceof android.app.ProgressDialog && shown.isShowing());
        }
        ShadowDialog.getLatestDialog().dismiss();

        // The chosen tour makes room for the planned one.
        replace(app, list, 1);
        app.waitUntil(screen::isFinishing);
        org.json.JSONArray tours = AppDriver.call("getMyTourList", "sid", sid).getJSONObject("body")
                .getJSONArray("tour_data");
        assertEquals(19, tours.length());
        assertEquals("Kyobashi Art Museum - Shintomi Shrine", tours.getJSONObject(18).getString("tour_name"));
    }

    /**
     * Clicks a row of the overwrite list and confirms, with the positive button, the
     * KankoAlertDialog that the click raises.
     */
    private static void replace(AppDriver app, ListView list, int position) {
        app.clickItem(list, position);
        app.click(((KankoAlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }
}
