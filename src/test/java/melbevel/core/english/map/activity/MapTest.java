/*
 * Exercises the map screen through its gestures, buttons, dialogs and searches, reading the
 * activity's package-visible fields such as mPois, mMapView, mRequestParam and mUpBtnCtrl
 * directly. openMap and openMapAt boot to the home screen and return once the POI list is
 * non-empty and no request is running. The other helpers tap pins, feed location fixes and advance
 * the simulated clock, since the map's pans and bar animations move only while that clock runs. A
 * WGS84 fix is converted with LocationLib to the map's integer coordinates before any comparison.
 * The test that holds the server's region answers releases them in a finally block.
 */
package melbevel.core.english.map.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import melbevel.core.english.AppDriver;
import melbevel.core.english.R;
import melbevel.core.english.TopPage;
import melbevel.core.english.check.Check;
import melbevel.core.english.map.SearchResultDataRequests;
import melbevel.core.english.map.poi.KankoPoiView;

/** The map screen from the home screen's map button: POIs, their info, keyword search, check-in. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * Pins come from a server request. A non-empty mPois alone can be read while a reload is still
     * running, so the wait also requires that no request is running.
     */
    static LocationSelectionMapActivity openMap(AppDriver app) {
        TopPage top = app.bootToTop();
        app.click(top.findViewById(R.id.map_button));
        final LocationSelectionMapActivity map = app.follow(top);
        app.waitUntil(() -> !map.mPois.isEmpty() && !map.isRunningRequest());
        return map;
    }

    /** Boots to the home screen, then opens the map at the given point as an outside app would. */
    static LocationSelectionMapActivity openMapAt(AppDriver app, int lat, int lon) {
        // Booting first sets up the session that the map's requests use; the map is then started
        // by intent with integer coordinates and pins shown.
        app.bootToTop();
        final LocationSelectionMapActivity map = app.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                LocationSelectionMapActivity.class).putExtra("ParamsLatitude", lat).putExtra("ParamsLongitude", lon)
                .putExtra("ParamsVisiblePois", true));
        app.waitUntil(() -> !map.mPois.isEmpty() && !map.isRunningRequest());
        return map;
    }

    static KankoPoiView poiNamed(LocationSelectionMapActivity map, String name) {
        // Iterates while holding mPois's monitor, so the list is read as one consistent snapshot.
        // Returns the first pin whose real name matches exactly, and throws an AssertionError
        // naming the spot when none does.
        synchronized (map.mPois) {
            for (KankoPoiView poi : map.mPois) {
                if (poi.getRealName().equals(name)) {
                    return poi;
                }
            }
        }
        throw new AssertionError(name + " not on the map");
    }

    static void tap(AppDriver app, LocationSelectionMapActivity map, KankoPoiView poi) {
        // A tap is a down then an up sent straight to onTouch with the pin as the view, so the
        // event coordinates do not matter. The tests tap twice: the first tap selects the pin, and
        // the second opens what the pin leads to.
        map.onTouch(poi, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        map.onTouch(poi, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        app.idle();
    }

    /** Waits for the condition while the host clock runs on, as the map's animations time themselves by it. */
    static void waitOnTheClock(AppDriver app, java.util.function.BooleanSupplier condition) {
        // Each poll advances the system clock by 100 ms before checking, so n polls move time by n
        // × 100 ms; for example, a 300 ms animation ends within three polls.
        app.waitUntil(() -> {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Waits until the view shows, or is gone, and the top bars' animations have ended. */
    static void waitShown(AppDriver app, LocationSelectionMapActivity map, int id, boolean shown) {
        // A view can already report shown while the top bars are still sliding, so the wait also
        // needs mUpBtnCtrl to report no animation in progress.
        waitOnTheClock(app, () -> map.findViewById(id).isShown() == shown && !map.mUpBtnCtrl.isInOperation());
    }

    /**
     * Returns the screen y of the view's bottom edge; for a view whose top is at 400 and whose
     * height is 80, that is 480.
     */
    static int bottomOnScreen(android.view.View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[1] + view.getHeight();
    }

    @Test
    public void theSearchBarsCloseButtonClosesItAndMenuBringsItBack() {
        AppDriver app = new AppDriver();
        final LocationSelectionMapActivity map = openMap(app);
        assertEquals("Search spots", ((EditText) map.findViewById(R.id.map_search_edit_text)).getHint().toString());
        // The menu button is hidden while the search bar shows, and closing the bar swaps the two.
        assertFalse(map.findViewById(R.id.btn_disp_up_menu).isShown());
        app.click(map, R.id.btn_close);
        waitShown(app, map, R.id.map_normal_top_buttons, false);
        waitShown(app, map, R.id.btn_disp_up_menu, true);
        app.click(map, R.id.btn_disp_up_menu);
        waitShown(app, map, R.id.map_search_edit_text, true);
        waitShown(app, map, R.id.btn_disp_up_menu, false);
    }

    @Test
    public void mapShowsTheAreasSpotsAndASpotsInfoGoesThroughThePaymentCheck() {
        AppDriver app = new AppDriver();
        final LocationSelectionMapActivity map = openMap(app);
        // The menu's bottom edge lines up with the map view's, so the menu lies over the map's
        // lower edge instead of below it.
        assertEquals(bottomOnScreen(map.findViewById(R.id.map_view)), bottomOnScreen(map.findViewById(R.id.menu)));
        KankoPoiView museum = poiNamed(map, "Kyobashi Art Museum");
        tap(app, map, museum);
        // The first tap only selects the museum, making its id the selected one.
        assertEquals(museum.getPoiId(), map.mSelectedId);
        tap(app, map, museum);
        // The second tap asks for payment. The dialog's message view may not exist yet, so it is
        // null-tested before its text is read.
        app.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null
                && map.getString(R.string.need_pay_tip).equals(((TextView) ShadowDialog.getLatestDialog()
                        .findViewById(R.id.message)).getText().toString()));
    }

    @Test
    public void keywordSearchCentresTheMapOnTheTopHit() {
        AppDriver app = new AppDriver();
        final LocationSelectionMapActivity map = openMap(app);
        ((EditText) map.findViewById(R.id.map_search_edit_text)).setText("Senso-ji Temple"); // sent as "Senso-jiTemple"
        app.click(map.findViewById(R.id.map_search_loupe));
        // Senso-ji Temple, the only hit, at its seed position (ms of arc, Tokyo datum).
        app.waitUntil(() -> Math.abs(map.mMapView.getMapCenter().mY - 128584966) <= 2
                && Math.abs(map.mMapView.getMapCenter().mX - 503256557) <= 2);
    }

    @Test
    public void checkInFromTheMapUsesTheMapsCentre() {
        AppDriver app = new AppDriver();
        LocationSelectionMapActivity map = openMap(app);
        app.click(map, R.id.collection_check);
        org.robolectric.shadows.ShadowActivity.IntentForResult check = app.nextStartedForResult(map);
        assertEquals(Check.class.getName(), check.intent.getComponent().getClassName());
        // The check screen is opened for a result, and it takes the map's current request centre
        // through the PARAMS_DUMMY_LAT and PARAMS_DUMMY_LON extras.
        assertEquals(map.mRequestParam.mLat, check.intent.getIntExtra("PARAMS_DUMMY_LAT", 0));
        assertEquals(map.mRequestParam.mLon, check.intent.getIntExtra("PARAMS_DUMMY_LON", 0));
    }

    @Test
    public void anOutsideStartAtAPointShowsItsGenresThereAndAsksBeforeLeaving() {
        AppDriver app = new AppDriver();
        // bootFromOutside returns the intent the launch screen would start. The coordinates go in
        // as strings, and the map centre must equal them exactly as integers.
        Intent intent = app.bootFromOutside(new Intent().putExtra("lttd", "128440301").putExtra("lgtd", "503173140")
                .putExtra("genre_cd", "130101")); // museums
        assertEquals(LocationSelectionMapActivity.class.getName(), intent.getComponent().getClassName());
        final LocationSelectionMapActivity map = app.start(intent);
        app.waitUntil(() -> !map.mPois.isEmpty() && !map.isRunningRequest());
        assertEquals(128440301, map.mMapView.getMapCenter().mY);
        assertEquals(503173140, map.mMapView.getMapCenter().mX);
        synchronized (map.mPois) {
            for (KankoPoiView poi : map.mPois) { // Kyobashi Art Museum, without the shrine beside it
                // The pin's name is the assertion message, so a failure names the pin; a pin must
                // be visible exactly when it is the museum.
                assertEquals(poi.getRealName(), "Kyobashi Art Museum".equals(poi.getRealName()),
                        poi.getVisibility() == android.view.View.VISIBLE);
            }
        }
        // Back goes through onKeyDown, and after an outside start it brings up a dialog titled
        // with the confirm string instead of leaving.
        map.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
                android.view.KeyEvent.KEYCODE_BACK));
        app.idle();
        assertEquals(map.getString(R.string.confirm),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void oncePaidASpotsInfoDialogOpensWithItsButtons() {
        AppDriver app = new AppDriver();
        final LocationSelectionMapActivity map = openMap(app);
        KankoPoiView museum = poiNamed(map, "Kyobashi Art Museum");
        tap(app, map, museum);
        tap(app, map, museum);
        app.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof melbevel.core.english.widget.KankoAlertDialog);
        // The positive button starts the purchase for a result, which is captured below and
        // answered by hand.
        app.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        org.robolectric.shadows.ShadowActivity.IntentForResult purchase = app.nextStartedForResult(map);
        // The store answers "bought".
        org.robolectric.Shadows.shadowOf(map).receiveResult(purchase.intent,
                com.bratetor.android.billing.BillingConstants.BILLING_RESULT_OK, null);
        app.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof melbevel.core.english.widget.ResortInfoDialog);
        final android.app.Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Kyobashi Art Museum", ((TextView) info.findViewById(R.id.title)).getText().toString());
        app.click(info.findViewById(R.id.btn_wiki));
        // The wiki button opens a page on the local server keyed by the spot's POI id.
        assertEquals("http://127.0.0.1:18080/app/wiki/P0011.html", app.nextStarted(map).getDataString());
        // The reused dialog hides the phone button for a spot without a number and shows it again.
        map.dismissDialog(5000);
        KankoPoiView shrine = poiNamed(map, "Shintomi Shrine");
        tap(app, map, shrine);
        tap(app, map, shrine);
        // The same dialog now shows the shrine, and the title check confirms it was rebound before
        // the phone button is read.
        app.waitUntil(() -> info.isShowing() && "Shintomi Shrine".equals(
                ((TextView) info.findViewById(R.id.title)).getText().toString()));
        assertEquals(android.view.View.GONE, info.findViewById(R.id.telto_button).getVisibility());
        map.dismissDialog(5000);
        tap(app, map, museum);
        tap(app, map, museum);
        app.waitUntil(() -> info.isShowing() && "Kyobashi Art Museum".equals(
                ((TextView) info.findViewById(R.id.title)).getText().toString()));
        assertEquals(android.view.View.VISIBLE, info.findViewById(R.id.telto_button).getVisibility());
    }

    /** A fix from the given provider, 20 m accurate, at this moment. */
    static void fix(String provider, double lat, double lon) {
        android.location.LocationManager lm = (android.location.LocationManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location location = new android.location.Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(20);
        // The fix is stamped with the current time, so it reads as a fresh position.
        location.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the listeners registered with the location manager's
        // shadow.
        org.robolectric.Shadows.shadowOf(lm).simulateLocation(location);
    }

    /**
     * Lets the map's pan animation, which runs on the host clock, reach the latitude a fix at
     * lat/lon (WGS84) has on the map (Tokyo datum).
     */
    static void waitForCentre(AppDriver app, final LocationSelectionMapActivity map, double lat, double lon) {
        // The fix goes from WGS84 to the Tokyo datum and then to the map's integer latitude. Only
        // latitude is compared, within 2 units.
        final int y = melbevel.core.english.map.util.LocationLib.convertLat(
                melbevel.core.english.map.util.LocationLib.convertWGS84ToTokyo(lat, lon).getLatitude());
        waitOnTheClock(app, () -> Math.abs(map.mMapView.getMapCenter().mY - y) <= 2);
    }

    private static void pollLocation(AppDriver app) {
        // Runs the main-looper tasks due within the next 2100 ms of simulated time, which lets a
        // delayed location poll fire, then runs what the poll posted.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
        app.idle();
    }

    @Test
    public void currentLocationCentresTheMapInsideTheRegionAndStopsOutside() {
        AppDriver app = new AppDriver();
        final LocationSelectionMapActivity map = openMap(app);
        app.click(map, R.id.set_current_loc);
        fix(android.location.LocationManager.GPS_PROVIDER, 35.0116, 135.7681); // Kyoto, away from the first centre
        // The region check answers only after the poll: the poll must not wait for it.
        java.util.concurrent.CountDownLatch answer = new java.util.concurrent.CountDownLatch(1);
        // While a latch is set, the server holds region answers until it counts down. The finally
        // block releases and clears it even if the poll throws, so later requests are not held.
        AppDriver.server().holdJudgements(answer);
        try {
            pollLocation(app);
        } finally {
            answer.countDown();
            AppDriver.server().holdJudgements(null);
        }
        waitForCentre(app, map, 35.0116, 135.7681);
        // The gained message is followed by its mark three times.
        assertEquals(map.getString(R.string.gps_gain_message) + map.getString(R.string.gps_gain_mark).repeat(3),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // A London fix lies outside the region, so the next poll stops tracking and shows
        // out_of_region.
        fix(android.location.LocationManager.GPS_PROVIDER, 51.5, -0.12); // London
        pollLocation(app);
        app.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) instanceof TextView
                && map.getString(R.string.out_of_region).equals(((TextView) ShadowDialog.getLatestDialog()
                        .findViewById(android.R.id.message)).getText().toString()));
        // Stopping uploads the positions of the run (Tokyo datum, ms of arc), Kyoto among them.
        app.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        // Builds the prefix that a probe entry for the Kyoto fix starts with: its integer latitude
        // followed by a colon.
        final String kyoto = melbevel.core.english.map.util.LocationLib.convertLat(melbevel.core.english.map.util.LocationLib
                .convertWGS84ToTokyo(35.0116, 135.7681).getLatitude()) + ":";
        // Each recorded probe is a comma-separated list of positions, and any entry in any probe
        // that starts with the Kyoto prefix satisfies the wait.
        app.waitUntil(() -> AppDriver.server().probes().stream()
                .anyMatch(probe -> java.util.Arrays.stream(probe.split(",")).anyMatch(p -> p.startsWith(kyoto))));
    }

    @Test
    public void withGpsOffTheCurrentLocationButtonOffersTheLocationSettings() {
        AppDriver app = new AppDriver();
        final LocationSelectionMapActivity map = openMap(app);
        // With GPS turned off, the current-location button offers a dialog whose settings button
        // opens the location source settings.
        shadowOf((android.location.LocationManager) map.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        app.click(map, R.id.set_current_loc);
        app.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_setting));
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, app.nextStarted(map).getAction());
    }

    @Test
    public void theLayerDialogHidesAnUntickedGenre() {
        AppDriver app = new AppDriver();
        final LocationSelectionMapActivity map = openMap(app);
        // The museum's photo as a favourite.
        KankoPoiView museum = poiNamed(map, "Kyobashi Art Museum");
        tap(app, map, museum);
        tap(app, map, museum);
        app.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof melbevel.core.english.widget.KankoAlertDialog);
        app.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        // The purchase is answered as bought, which brings up the spot's info dialog, where the
        // favourite button is pressed.
        shadowOf(map).receiveResult(app.nextStartedForResult(map).intent,
                com.bratetor.android.billing.BillingConstants.BILLING_RESULT_OK, null);
        app.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof melbevel.core.english.widget.ResortInfoDialog);
        app.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_favorite));
        app.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        app.waitUntil(() -> map.getString(R.string.registerd_favorite).equals(
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // The dialog closes once the favourites table is rebuilt: closing sooner can leave
        // KankoDB's favourite lookup waiting on the rebuild in the same task queue.
        final java.util.concurrent.locks.ReentrantLock rebuilding = org.robolectric.util.ReflectionHelpers.getField(
                melbevel.core.english.database.KankoDB.getInstance(map), "mFavoritePhotoLock");
        // mFavoritePhotoLock is read by reflection, and the wait holds until the rebuild has
        // released it.
        app.waitUntil(() -> !rebuilding.isLocked());
        map.dismissDialog(5000);
        // The museum pin is marked favourite once the rebuild has reached the map.
        app.waitUntil(() -> museum.isFavorite());
        app.click(map, R.id.switch_layer_visible); // the layer was on: off hides the spots
        assertEquals(android.view.View.INVISIBLE, poiNamed(map, "Shintomi Shrine").getVisibility());
        app.click(map, R.id.switch_layer_visible);
        // The second tap on the layer switch opens the layer dialog, which is read as the latest
        // dialog.
        android.app.Dialog layers = ShadowDialog.getLatestDialog();
        ListView rows = (ListView) layers.findViewById(R.id.layer_list);
        // Only laid-out rows are searched, and tapping the Museums row unticks that genre.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if ("Museums".equals(((TextView) rows.getChildAt(i).findViewById(R.id.text_display_layer_name)).getText().toString())) {
                app.clickItem(rows, i);
            }
        }
        app.click(layers.findViewById(R.id.btn_ok));
        // The favourite follows its own row (unticked), not the first genre's.
        assertEquals(android.view.View.INVISIBLE, museum.getVisibility());
        // A reload follows the layer change; after it, the museum stays hidden and the shrine
        // shows.
        app.waitUntil(() -> !map.isRunningRequest());
        assertEquals(android.view.View.INVISIBLE, poiNamed(map, "Kyobashi Art Museum").getVisibility());
        assertEquals(android.view.View.VISIBLE, poiNamed(map, "Shintomi Shrine").getVisibility());
    }

    @Test
    public void atACoarseScaleAGuidesClusterShowsAndATapZoomsIn() {
        AppDriver app = new AppDriver();
        TopPage top = app.bootToTop();
        // Preferences are written before the map starts, so it opens at scale 8 with a pixel scale
        // of ZdcZoom.DEF[8].w / 1.5; for example, a width of 300 would give 200.
        melbevel.core.english.model.KankoPreferences kp = new melbevel.core.english.model.KankoPreferences(top);
        kp.startEdit();
        kp.putInt(melbevel.core.english.model.KankoPreferences.PreferenceKey.MAP_SCALE, 8);
        kp.putFloat(melbevel.core.english.model.KankoPreferences.PreferenceKey.MAP_PIXELSCALE,
                melbevel.core.english.map.zdcmap.ZdcZoom.DEF[8].w / 1.5F);
        kp.commitEdit();
        // Centred on the representative spot of the "Historic Tokyo" guide.
        final LocationSelectionMapActivity map = app.start(new Intent(top, LocationSelectionMapActivity.class)
                .putExtra("ParamsLatitude", 128478406).putExtra("ParamsLongitude", 503098517));
        app.waitUntil(() -> !map.isRunningRequest());
        runFrames(app);
        touch(map, MotionEvent.ACTION_DOWN, 160, 235); // the cluster's pin, just below the centre
        touch(map, MotionEvent.ACTION_UP, 160, 235);
        // Tapping the cluster zooms in, and the test waits for the target scale to become 12.
        waitOnTheClock(app, () -> map.mMapView.getTarget().mScale == 12);
    }

    @Test
    public void dragPanPinchAndDoubleTapZoomTheMap() {
        AppDriver app = new AppDriver();
        final LocationSelectionMapActivity map = openMap(app);
        final int x = map.mMapView.getMapCenter().mX;
        long t = android.os.SystemClock.uptimeMillis();
        // A drag of 100 px to the right over one second, with each event's down time set to t.
        map.mMapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 380, 0));
        map.mMapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 140, 380, 0));
        map.mMapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 140, 380, 0));
        app.idle();
        assertTrue(map.mMapView.getMapCenter().mX < x); // dragged right: the map shows what lies west

        final float pixelScale = map.mMapView.getTarget().mPixelScale;
        // The first finger keeps the default pointer id 0, and the second is given id 1.
        MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        fingers[1].id = 1;
        map.mMapView.dispatchTouchEvent(MotionEvent.obtain(t + 2000, t + 2000, MotionEvent.ACTION_DOWN, 110, 200, 0));
        // ACTION_POINTER_DOWN with index 1 shifted into the action marks the second pointer going
        // down.
        map.mMapView.dispatchTouchEvent(pinch(t + 2000, t + 2010, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers, 50));
        // Moving from a half span of 50 to one of 100 doubles the gap between the fingers from 100
        // to 200 px, a spread.
        map.mMapView.dispatchTouchEvent(pinch(t + 2000, t + 2300, MotionEvent.ACTION_MOVE, fingers, 100));
        map.mMapView.dispatchTouchEvent(pinch(t + 2000, t + 2310, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers, 100));
        // The first finger lifts last, with a plain ACTION_UP.
        map.mMapView.dispatchTouchEvent(MotionEvent.obtain(t + 2000, t + 2320, MotionEvent.ACTION_UP, 60, 200, 0));
        app.idle();
        assertTrue(map.mMapView.getTarget().mPixelScale < pixelScale); // spread apart: closer in

        final int scale = map.mMapView.getTarget().mScale;
        for (long down : new long[] { t + 4000, t + 4200 }) { // taps of 150 ms: no fling
            map.mMapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 40, 380, 0));
            map.mMapView.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, 40, 380, 0));
        }
        // A double tap zooms through an animation, so the wait advances the clock until the target
        // scale rises.
        waitOnTheClock(app, () -> map.mMapView.getTarget().mScale > scale);
    }

    /** Two fingers on a line through (110, 200), each the given distance from that point. */
    private static MotionEvent pinch(long down, long at, int action, MotionEvent.PointerProperties[] fingers, float half) {
        // Places the fingers symmetrically about x 110 on y 200; a half of 50 gives x 60 and 160.
        MotionEvent.PointerCoords[] points = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        points[0].x = 110 - half;
        points[1].x = 110 + half;
        points[0].y = points[1].y = 200;
        // Builds a two-pointer event with no meta or button state, precision 1 on both axes and
        // zero device, edge flags, source and flags.
        return MotionEvent.obtain(down, at, action, 2, fingers, points, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Lets the GL stand-in draw for a while, which lays the new pins out. */
    private static void runFrames(AppDriver app) {
        // Uses the real wall clock rather than the simulated one, giving the drawing half a second
        // of real time.
        final long end = System.currentTimeMillis() + 500;
        app.waitUntil(() -> System.currentTimeMillis() > end);
    }

    private static void touch(LocationSelectionMapActivity map, int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        // Each touch uses the same time as both down time and event time, so the events are not
        // read as one continuing gesture.
        map.mMapView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void aPhotosShootingPointOverlapsItsSpotAndTheChooserOpensItsInfoUnpaid() {
        AppDriver app = new AppDriver();
        // Opens the photo viewer as PhotoViewerTest does and goes to the map from its map button.
        melbevel.core.english.photo.PhotoActivity photo = melbevel.core.english.photo.PhotoViewerTest.openFromTop(app);
        app.click(photo, R.id.map_button);
        final LocationSelectionMapActivity map = app.follow(photo);
        // The map shows two pins, the spot and the photo's shooting point, which sit on top of
        // each other.
        app.waitUntil(() -> map.mPois.size() == 2 && !map.isRunningRequest());
        runFrames(app);
        android.graphics.Rect pin = new android.graphics.Rect();
        map.mPois.get(0).getHitRect(pin);
        // Tapping the centre of the first pin's hit rect hits both overlapping pins, which brings
        // up a chooser listing the two.
        touch(map, MotionEvent.ACTION_DOWN, pin.centerX(), pin.centerY());
        touch(map, MotionEvent.ACTION_UP, pin.centerX(), pin.centerY());
        app.idle();
        ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.item_list_view);
        assertEquals(2, choices.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // The chooser row whose pin is the shooting point is tapped.
            if (((KankoPoiView) choices.getItemAtPosition(i)).isShootPoint()) {
                app.clickItem(choices, i);
            }
        }
        // The shooting point's dialog (5001) shows its spot without asking to pay.
        app.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof melbevel.core.english.widget.ResortInfoDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Imperial Palace East Gardens",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void voiceSearchFeedsTheRecognisedWordsToTheSearchAndWithoutARecogniserSaysSo() {
        AppDriver app = new AppDriver();
        final LocationSelectionMapActivity map = openMap(app);
        app.click(map, R.id.btn_voice_search);
        org.robolectric.shadows.ShadowActivity.IntentForResult voice = app.nextStartedForResult(map);
        assertEquals(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
        // The recogniser's result list, holding "Senso", is fed to the search and centres the map
        // on the same latitude as the keyword search.
        shadowOf(map).receiveResult(voice.intent, android.app.Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                android.speech.RecognizerIntent.EXTRA_RESULTS, new java.util.ArrayList<String>(java.util.Arrays.asList("Senso"))));
        app.waitUntil(() -> Math.abs(map.mMapView.getMapCenter().mY - 128584966) <= 2);

        app.waitUntil(() -> !map.isRunningRequest());
        // With activity checks on and no recogniser registered, the voice intent cannot start, and
        // the map shows the not-supported message instead.
        shadowOf(map.getApplication()).checkActivities(true); // no recogniser installed
        app.click(map, R.id.btn_voice_search);
        assertEquals(map.getString(R.string.map_voice_not_supported),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void theGalleryOfShownSpotsOpensThePhotoViewerOnASecondTap() {
        AppDriver app = new AppDriver();
        final LocationSelectionMapActivity map = openMap(app);
        app.waitUntil(() -> map.mGallery.getAdapter().getCount() > 0);
        app.clickItem(map.mGallery, 0);
        // The first gallery tap only selects the cell and starts nothing; the second opens the
        // photo viewer.
        assertEquals(null, shadowOf(map).getNextStartedActivity());
        app.clickItem(map.mGallery, 0);
        assertEquals(melbevel.core.english.photo.PhotoActivity.class.getName(),
                app.nextStarted(map).getComponent().getClassName());
    }

    @Test
    public void aKeywordWithSeveralHitsOffersTheListWhosePickCentresTheMap() {
        AppDriver app = new AppDriver();
        final LocationSelectionMapActivity map = openMap(app);
        ((EditText) map.findViewById(R.id.map_search_edit_text)).setText("Shrine");
        app.click(map.findViewById(R.id.map_search_loupe));
        // Several hits reveal the suggestion button's layout instead of centring the map on a hit.
        app.waitUntil(() -> map.findViewById(R.id.btn_i_suppose_layout).getVisibility() == android.view.View.VISIBLE);
        app.click(map, R.id.btn_i_suppose);
        org.robolectric.shadows.ShadowActivity.IntentForResult list = app.nextStartedForResult(map);
        SearchResultActivity result = app.start(new Intent(list.intent)); // a copy, as Android hands over
        result.getTabHost().setCurrentTabByTag("poiss"); // the spots; the first tab lists stations
        app.idle();
        final ListView spots = (ListView) result.getCurrentActivity().findViewById(R.id.spots_list);
        app.waitUntil(() -> spots.getAdapter() != null && spots.getAdapter().getCount() == 3);
        // The name is read from the second row's view before the tap, to compare with the spot
        // kept afterwards.
        String picked = ((TextView) spots.getAdapter().getView(1, null, spots).findViewById(R.id.poi_name))
                .getText().toString();
        app.clickItem(spots, 1);
        // Delivering the result screen's result to the map makes it centre on the spot stored in
        // SearchResultDataRequests.
        app.deliverResult(map, list, result);
        final melbevel.core.english.model.Coordinate at = SearchResultDataRequests.getSelectedSpot().getCoordinate();
        assertEquals(picked, SearchResultDataRequests.getSelectedSpot().getName());
        app.waitUntil(() -> Math.abs(map.mMapView.getMapCenter().mY - at.getLat()) <= 2
                && Math.abs(map.mMapView.getMapCenter().mX - at.getLon()) <= 2);
    }

    @Test
    public void aKeywordWithoutHitsSaysSoAndAProhibitedOneIsRefused() {
        AppDriver app = new AppDriver();
        final LocationSelectionMapActivity map = openMap(app);
        // The first keyword finds nothing, and the second is refused; each must show its own
        // message.
        search(app, map, "Atlantis", R.string.search_no_data);
        search(app, map, "badword", R.string.prohibition_alert_message);
    }

    private static void search(AppDriver app, final LocationSelectionMapActivity map, String keyword, final int message) {
        app.waitUntil(() -> !map.isRunningRequest()); // a search meanwhile only says "now loading"
        ((EditText) map.findViewById(R.id.map_search_edit_text)).setText(keyword);
        app.click(map.findViewById(R.id.map_search_loupe));
        app.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof melbevel.core.english.widget.KankoAlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && map.getString(message).equals(((TextView) ShadowDialog.getLatestDialog()
                        .findViewById(R.id.message)).getText().toString()));
        // The dialog is dismissed, so the next search's dialog becomes the latest one.
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void aShopsPinOpensTheShopDetail() {
        AppDriver app = new AppDriver();
        final LocationSelectionMapActivity map = openMapAt(app, 128571286, 503174837); // Ueno Sweets
        KankoPoiView shop = poiNamed(map, "Ueno Sweets");
        tap(app, map, shop);
        tap(app, map, shop);
        // A shop's second tap opens ShopDetailInfo directly instead of a dialog.
        Intent detail = app.nextStarted(map);
        assertEquals(melbevel.core.english.collection.ShopDetailInfo.class.getName(), detail.getComponent().getClassName());
    }

    @Test
    public void zoomingOutWidensTheScaleWhichTheNextMapKeepsWithTheNamesSwitch() {
        AppDriver app = new AppDriver();
        final LocationSelectionMapActivity map = openMap(app);
        // The names switch is read and then toggled, so the next map must show the opposite of
        // this starting state.
        boolean names = map.findViewById(R.id.switch_poi_name).isSelected();
        app.click(map, R.id.switch_poi_name);
        final TextView label = (TextView) map.findViewById(R.id.map_scale_text);
        final int scale = map.mMapView.getTarget().mScale;
        final String shown = label.getText().toString();
        app.click(map, R.id.map_zoom_down);
        // Zooming out animates, so the wait runs the clock until both the scale and its label have
        // changed.
        waitOnTheClock(app, () -> map.mMapView.getTarget().mScale != scale && !shown.equals(label.getText().toString()));
        int zoomed = map.mMapView.getTarget().mScale;
        map.finish();
        app.idle(); // paused, which saves the scale
        // After the map finishes, the home screen is on top again, and its map button opens a
        // fresh map.
        TopPage top = (TopPage) app.top();
        app.click(top.findViewById(R.id.map_button));
        LocationSelectionMapActivity next = app.follow(top);
        assertEquals(zoomed, next.mMapView.getTarget().mScale);
        assertEquals(!names, next.findViewById(R.id.switch_poi_name).isSelected());
    }
}
