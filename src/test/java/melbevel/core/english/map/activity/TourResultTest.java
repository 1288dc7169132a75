/*
 * Drives the app end to end under Robolectric. A tour is first stored for the booted user through
 * AppDriver.call. The helper then opens that tour from My Page's tour tab. The test checks the
 * result screen's rows, opens a waypoint's spot dialog, and sends the route to the map. It then
 * clears the route and reopens the search bar's planning notice. Every step waits through
 * AppDriver for the view or state the previous step produced, so the clicks must keep this order.
 */
package melbevel.core.english.map.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import melbevel.core.english.AppDriver;
import melbevel.core.english.R;
import melbevel.core.english.TopPage;
import melbevel.core.english.model.KankoUser;
import melbevel.core.english.mypage.MyPage;
import melbevel.core.english.mypage.MyPageRegisteredTour;

/** A registered tour opened from My Page: its route result, a shooting point's row, and the route drawn on the map, cleared from its planned bar. */
@RunWith(RobolectricTestRunner.class)
public class TourResultTest {
    /** My Page's registered tours, which hold one tour: opens its route result. */
    static TourResultActivity openTheRegisteredTour(AppDriver app, TopPage top) {
        // The top page's My Page button starts MyPage, and follow returns that started activity so
        // its tabs can be switched.
        app.click(top.findViewById(R.id.my_page_button));
        MyPage page = app.follow(top);
        page.getTabHost().setCurrentTabByTag("tour");
        // idle lets the tour tab's activity be created before getCurrentActivity reads it.
        app.idle();
        MyPageRegisteredTour tours = (MyPageRegisteredTour) page.getCurrentActivity();
        final ListView list = (ListView) tours.findViewById(R.id.list);
        // The list fills after the tab opens, so the test waits for an adapter. The count of 1
        // also proves that only the seeded tour is stored, so position 0 is that tour.
        app.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        app.clickItem(list, 0);
        // follow returns the activity that My Page started for the tapped row, which is the route
        // result.
        return app.follow(page);
    }

    @Test
    public void registeredTourShowsItsLegsAShootingPointsInfoAndRouteCheckDrawsItOnTheMapWhereItClears() throws Exception {
        AppDriver app = new AppDriver();
        TopPage top = app.bootToTop();
        // The sid ties the tour to the session booted just above, so My Page lists it. The keys
        // ending in 1 describe the single waypoint between the st_ start and the ed_ end.
        AppDriver.call("setMyTour", "sid", KankoUser.getInstance().getSid(), "tour_name",
                "Tokyo Station - Senso-ji Temple", "navitype", "2", "st_nm", "Tokyo Station", "st_lttd", "128464200",
                "st_lgtd", "503150040", "way_nm1", "Ueno Park", "way_lttd1", "128588000", "way_lgtd1", "503187000",
                "way_time1", "35", "way_distance1", "2900", "way_navitype1", "2", "way_staytime1", "90",
                "way_pin_type1", "8", "way_poi_id1", "P0004", "way_photo_id1", "F0007", "way_cont_division1", "KNK_ZPOI_ENG",
                "ed_nm", "Senso-ji Temple", "ed_lttd", "128584966", "ed_lgtd", "503256557", "ed_time", "25",
                "ed_distance", "2000", "ed_navitype", "2");
        final TourResultActivity result = openTheRegisteredTour(app, top);

        LinearLayout rows = (LinearLayout) result.findViewById(R.id.scroll_body);
        // The row count proves that the waypoint sits between start and end, one row each.
        assertEquals(3, rows.getChildCount()); // start, Ueno Park, Senso-ji
        assertEquals("Tokyo Station", ((TextView) rows.getChildAt(0).findViewById(R.id.item_header_from)).getText().toString());
        assertEquals("Ueno Park", ((TextView) rows.getChildAt(1).findViewById(R.id.item_spot_name)).getText().toString());
        // The visit is a photo's shooting point: its row shows the spot's dialog (5001) without the payment check.
        app.click(rows.getChildAt(1).findViewById(R.id.item_spot_info_base));
        // The latest dialog is read twice because both its type and its showing state must hold
        // before it is dismissed.
        app.waitUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof melbevel.core.english.widget.ResortInfoDialog
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // Dismissing dialog 5001 by its id leaves the result screen in front, so btn_ok below is
        // reachable.
        result.dismissDialog(5001);

        app.click(result, R.id.btn_ok);
        // nextStarted only returns the intent, so the map is started by hand with app.start once
        // its target class is checked.
        Intent toMap = app.nextStarted(result);
        assertEquals(LocationSelectionMapActivity.class.getName(), toMap.getComponent().getClassName());
        final LocationSelectionMapActivity map = app.start(toMap);
        // The bar assertions below hold only once a route is being drawn, so they wait on
        // isDrawingRoute.
        app.waitUntil(map::isDrawingRoute);

        // The route map shows no search bar, only the planned bar's button, which opens Clear route.
        assertFalse(map.findViewById(R.id.map_normal_top_buttons).isShown());
        MapTest.waitShown(app, map, R.id.btn_disp_up_planned_menu, true);
        app.click(map, R.id.btn_disp_up_planned_menu);
        MapTest.waitShown(app, map, R.id.btn_route_clear, true);
        app.click(map, R.id.btn_route_clear);
        // Clear route asks for confirmation, and its positive button carries it out.
        app.click(((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        // The done toast is checked only after drawing stops, since the wait ties the toast to the
        // cleared route.
        app.waitUntil(() -> !map.isDrawingRoute());
        assertEquals(map.getString(R.string.tour_route_clear_done),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // Menu brings back the search bar, whose "Plan a tour" opens the planning notice.
        MapTest.waitShown(app, map, R.id.btn_disp_up_menu, true);
        app.click(map, R.id.btn_disp_up_menu);
        MapTest.waitShown(app, map, R.id.tour_simulation_btn, true);
        // The simulation button is clicked only when no POI request is running, so the notice read
        // next comes from this click.
        app.waitUntil(() -> !map.isRunningPoiRequest());
        app.click(map, R.id.tour_simulation_btn);
        assertEquals(map.getString(R.string.tour_plan_msg), ((TextView) org.robolectric.shadows.ShadowDialog
                .getLatestDialog().findViewById(R.id.txt_for_notice)).getText().toString());
    }
}
