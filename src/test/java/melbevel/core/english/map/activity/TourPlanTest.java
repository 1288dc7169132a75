package melbevel.core.english.map.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import kankostub.KankoServerTest;
import melbevel.core.english.model.KankoUser;

import melbevel.core.english.AppDriver;
import melbevel.core.english.R;
import melbevel.core.english.map.poi.KankoPoiView;

/** Planning a tour on the map: start spot, a visit spot, goal, transport, then the route result. */
@RunWith(RobolectricTestRunner.class)
public class TourPlanTest {
    private static void pick(AppDriver app, int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.list_for_selection);
        shadowOf(list).performItemClick(position);
        app.idle();
    }

    private static void touch(AppDriver app, LocationSelectionMapActivity map, KankoPoiView poi) {
        map.onTouch(poi, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        map.onTouch(poi, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        app.idle();
    }

    @Test
    public void planFromASpotViaAnotherEndsInTheRouteResultWhichRegisters() throws Exception {
        AppDriver app = new AppDriver();
        final LocationSelectionMapActivity map = MapTest.openMap(app);
        app.click(map, R.id.tour_simulation_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick(); // the planning notice
        app.idle();
        pick(app, 3); // start from a spot
        touch(app, map, MapTest.poiNamed(map, "Kyobashi Art Museum"));
        app.click(map, R.id.btn_ok);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick(); // how to pick visit spots
        app.idle();
        touch(app, map, MapTest.poiNamed(map, "Shintomi Shrine"));
        app.click(map, R.id.btn_ok);
        pick(app, 0); // goal: the last visit spot
        pick(app, 0); // walk
        Intent result = app.nextStarted(map);
        assertEquals(TourResultActivity.class.getName(), result.getComponent().getClassName());

        // Register the planned route to My Page from its result.
        final TourResultActivity tour = app.start(result);
        app.click(tour, R.id.btn_return_prev);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_register).performClick();
        final String sid = KankoUser.getInstance().getSid();
        app.waitUntil(() -> {
            try {
                return KankoServerTest.call("getMyTourList", "sid", sid).getJSONObject("body").getInt("tour_cnt") == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
