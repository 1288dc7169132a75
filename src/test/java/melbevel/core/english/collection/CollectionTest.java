/*
 * Exercises the area-guide screens: the all-guides prefecture list and its region column, a
 * guide's detail page (featured on the home screen or started by an intent carrying a
 * collection_id), and the screens that page leads to, such as stamps, local gourmet lists, shop
 * detail, theme land and the map. Each test builds its own AppDriver. A test reaches a screen
 * either by clicking through and calling follow, or by starting an Intent directly, and it reads
 * the intents a screen launched through nextStarted and nextStartedForResult without running them.
 * Waits poll until server answers fill adapters or bring up dialogs and toasts. The one test that
 * lowers the server's my-data limit puts it back in a finally block.
 */
package melbevel.core.english.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import melbevel.core.english.AppDriver;
import melbevel.core.english.R;
import melbevel.core.english.TopPage;
import melbevel.core.english.model.Prefecture;

/** Area guides: the prefecture picker and list, a guide's detail and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest {
    /**
     * Boots to the home screen and returns the screen opened by the all-guides button without
     * waiting, because callers read the prefecture list straight away.
     */
    private static CollectionListPrefs openAllGuides(AppDriver app) {
        TopPage top = app.bootToTop();
        app.click(top.findViewById(R.id.all_guide_button));
        return app.follow(top);
    }

    @Test
    public void allGuidesListAPrefecturesGuidesAndAGuideAsksForPayment() {
        AppDriver app = new AppDriver();
        CollectionListPrefs prefs = openAllGuides(app);
        ListView list = (ListView) prefs.findViewById(R.id.item_list_view);
        // Finds Tokyo's row by its name in the adapter instead of by a fixed index; if no row
        // matches, tokyo stays -1.
        int tokyo = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Tokyo".equals(((Prefecture) list.getAdapter().getItem(i)).getName())) {
                tokyo = i;
            }
        }
        app.clickItem((ListView) prefs.findViewById(R.id.jump_list_view), 2); // Kanto, which brings Tokyo on screen
        app.clickItem(list, tokyo);
        // The prefecture tap launches the guide list, and the test expects its intent to carry the
        // code string 13 for the Tokyo row.
        Intent items = app.nextStarted(prefs);
        assertEquals("13", items.getStringExtra("pref_code"));
        // The captured intent is started by hand, so the guide list runs with exactly the extras
        // the prefecture screen put in.
        final CollectionListItems guides = app.start(items);
        final ListView guideList = (ListView) guides.findViewById(R.id.collection_list_items);
        // The adapter is filled by a server answer, so the wait holds until it exists and has the
        // two guides the test expects.
        app.waitUntil(() -> guideList.getAdapter() != null && guideList.getAdapter().getCount() == 2);
        // Tapping a guide that is not paid for brings up the payment prompt instead of opening the
        // guide.
        app.clickItem(guideList, 0);
        AlertDialog pay = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(guides.getString(R.string.need_pay_tip),
                ((TextView) pay.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void thePrefectureListsRegionColumnListsTheRegionsAndATapJumpsToOne() {
        AppDriver app = new AppDriver();
        CollectionListPrefs prefs = openAllGuides(app);
        ListView regions = (ListView) prefs.findViewById(R.id.jump_list_view);
        assertEquals(8, regions.getAdapter().getCount()); // Hokkaido ... Kyushu and Okinawa
        // Tapping a region scrolls the prefecture list so that the region's first prefecture
        // becomes the first visible row; index 4 lands on Kinki.
        app.clickItem(regions, 4);
        ListView list = (ListView) prefs.findViewById(R.id.item_list_view);
        assertEquals("Kinki", ((Prefecture) list.getAdapter().getItem(list.getFirstVisiblePosition())).getName());
    }

    /**
     * Opens the guide featured on the home screen and returns only once its my-page button exists,
     * which is after the detail has been built from the server answer.
     */
    static CollectionInfo openFeatured(AppDriver app) {
        TopPage top = app.bootToTop();
        app.click(top.findViewById(R.id.top_collection_effect));
        final CollectionInfo info = app.follow(top);
        app.waitUntil(() -> info.findViewById(R.id.collection_info_button_mypage) != null);
        return info;
    }

    @Test
    public void featuredGuideShowsItsSpotsAndRegistersOnceToMyPage() {
        AppDriver app = new AppDriver();
        final CollectionInfo info = openFeatured(app);
        assertEquals("History", info.getTitle().toString()); // the guide's category
        // The first registration shows the registered toast.
        app.click(info, R.id.collection_info_button_mypage);
        app.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        app.waitUntil(() -> info.getString(R.string.registerd_favorite).equals(ShadowToast.getTextOfLatestToast()));
        // A second registration of the same guide must get the repeated message, so the server has
        // to keep the first one between the two taps.
        app.click(info, R.id.collection_info_button_mypage);
        app.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        app.waitUntil(() -> info.getString(R.string.colleciton_msg_regist_repeated).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void atTheLimitARegisteredGuideIsReplacedByThisOne() throws Exception {
        AppDriver app = new AppDriver();
        final CollectionInfo info = openFeatured(app);
        // The session id from KankoUser is the one the app logged in with, so the direct server
        // calls below act on the same user.
        String sid = melbevel.core.english.model.KankoUser.getInstance().getSid();
        // Two other guides are registered directly and the limit is lowered to 2, so registering
        // this guide, C001, finds the list full.
        AppDriver.call("setMyCollection", "sid", sid, "collection_id", "C002");
        AppDriver.call("setMyCollection", "sid", sid, "collection_id", "C003");
        AppDriver.server().setMyDataLimit(2);
        // The finally block puts the limit back to 20 even when an assertion fails, because the
        // server outlives this test.
        try {
            app.click(info, R.id.collection_info_button_mypage);
            app.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
            // A full list answers with a KankoAlertDialog offering a replacement, and waiting on
            // isShowing keeps the click off an earlier dialog.
            app.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof melbevel.core.english.widget.KankoAlertDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            app.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
            final melbevel.core.english.mypage.CollectionFavoriteItemOverwrite overwrite = app.follow(info);
            final ListView mine = (ListView) overwrite.findViewById(R.id.collection_list_items);
            // The replace screen lists the two registered guides in no fixed order, so the loop
            // below finds C002 by its id.
            app.waitUntil(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 2);
            int shrines = 0;
            // Stops at the row whose id is C002; with both guides listed, it ends at index 0 or 1.
            while (!"C002".equals(((melbevel.core.english.model.CollectionList) mine.getAdapter().getItem(shrines)).getId())) {
                shrines++;
            }
            app.clickItem(mine, shrines);
            app.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
            // The replace screen finishes itself once the server has accepted the swap, so the
            // toast and the list are read only after that.
            app.waitUntil(() -> overwrite.isFinishing());
            assertEquals(info.getString(R.string.registerd_favorite), ShadowToast.getTextOfLatestToast());
            String list = AppDriver.call("getMyCollectionList", "sid", sid).toString();
            // After the swap, the list holds this guide and C003 but no longer C002.
            assertTrue(list.contains("C001") && list.contains("C003") && !list.contains("C002"));
        } finally {
            AppDriver.server().setMyDataLimit(20);
        }
    }

    @Test
    public void aGuidesSpotOpensItsInfoThroughThePaymentCheckAndTheSpotsShowOnTheMap() {
        AppDriver app = new AppDriver();
        final CollectionInfo info = openFeatured(app);
        java.util.ArrayList<android.view.View> names = new java.util.ArrayList<android.view.View>();
        // FIND_VIEWS_WITH_TEXT matches views by the text they show, so this finds the label of the
        // spot's row.
        info.getWindow().getDecorView().findViewsWithText(names, "Imperial Palace East Gardens",
                android.view.View.FIND_VIEWS_WITH_TEXT);
        android.view.View row = names.get(0);
        // The label sits inside the row, so the loop climbs parents until it reaches the view that
        // has click listeners, which is the tappable row.
        while (!row.hasOnClickListeners()) {
            row = (android.view.View) row.getParent();
        }
        app.click(row);
        // An unpaid spot leads to the payment dialog instead of to the spot's info.
        app.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof melbevel.core.english.widget.KankoAlertDialog
                && info.getString(R.string.need_pay_tip).equals(((TextView) ShadowDialog.getLatestDialog()
                        .findViewById(R.id.message)).getText().toString()));
        // The payment dialog is dismissed so it does not sit over the spots button tapped next.
        ShadowDialog.getLatestDialog().dismiss();

        // The spots button hands the guide's spots to the map through the static sPhotoAndSubjects
        // list rather than the intent, so the list is read after the launch; this guide has four.
        app.click(info, R.id.collection_info_button_sopt);
        Intent map = app.nextStarted(info);
        assertEquals(melbevel.core.english.map.activity.LocationSelectionMapActivity.class.getName(),
                map.getComponent().getClassName());
        assertEquals(4, melbevel.core.english.map.activity.LocationSelectionMapActivity.sPhotoAndSubjects.size());
    }

    @Test
    public void stampSheetShowsTheGuidesSpotsAndLeadsBackToTheGuide() {
        AppDriver app = new AppDriver();
        CollectionInfo info = openFeatured(app);
        app.click(info, R.id.collection_info_button_stamp);
        CollectionIconStamp stamps = app.follow(info);
        final android.widget.GridView grid = (android.widget.GridView) stamps.findViewById(R.id.grid);
        // The stamp grid holds one cell per spot, four for this guide.
        app.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
        app.click(stamps, R.id.collection_stamp_next_page);
        // The next-page button leads back to the guide detail for the same collection_id.
        Intent back = app.nextStarted(stamps);
        assertEquals(CollectionInfo.class.getName(), back.getComponent().getClassName());
        assertEquals("C001", back.getStringExtra("collection_id"));
    }

    @Test
    public void localGourmetOpensItsDetailWithItsLinksAndAShopItsPage() {
        AppDriver app = new AppDriver();
        final CollectionInfo info = openFeatured(app);
        final android.widget.Gallery gourmet = (android.widget.Gallery) info.findViewById(R.id.local_info_list);
        app.waitUntil(() -> gourmet.getAdapter() != null && gourmet.getAdapter().getCount() > 0);
        // A Gallery cell is not tapped here: a view for position 0 is built from the adapter and
        // handed straight to the item click listener.
        android.view.View first = gourmet.getAdapter().getView(0, null, gourmet);
        gourmet.getOnItemClickListener().onItemClick(gourmet, first, 0, 0);
        Intent detail = app.nextStarted(info);
        assertEquals(LocalInfo.class.getName(), detail.getComponent().getClassName());
        final LocalInfo local = app.start(detail);
        app.waitUntil(() -> ((TextView) local.findViewById(R.id.local_title)).getText().toString()
                .equals("Tempura of Asakusa"));
        // Each of the three link buttons opens a browser intent whose page on the local server is
        // keyed by the gourmet id G001.
        app.click(local, R.id.web_to_good_info_button);
        assertEquals("http://127.0.0.1:18080/app/gourmet/G001.html", app.nextStarted(local).getDataString());
        app.click(local, R.id.shop_list_link);
        assertEquals("http://127.0.0.1:18080/app/ranking/shops_G001.html", app.nextStarted(local).getDataString());
        app.click(local, R.id.local_rank_link);
        assertEquals("http://127.0.0.1:18080/app/ranking/G001.html", app.nextStarted(local).getDataString());

        // The shop detail is started directly with from_map set, as the map would open it.
        Intent shopIntent = new Intent(info, ShopDetailInfo.class).putExtra("poi_id", "SH001").putExtra("from_map", true);
        final ShopDetailInfo shop = app.start(shopIntent);
        app.waitUntil(() -> ((TextView) shop.findViewById(R.id.shop_name)).getText().toString().equals("Asakusa Tempura"));
        app.click(shop, R.id.shop_provider_button);
        assertEquals("http://127.0.0.1:18080/app/shop/SH001.html", app.nextStarted(shop).getDataString());
    }

    @Test
    public void moreLocalGourmetListsThemAllUnderTheirCategories() {
        AppDriver app = new AppDriver();
        final CollectionInfo info = openFeatured(app);
        final android.widget.Gallery gourmet = (android.widget.Gallery) info.findViewById(R.id.local_info_list);
        app.waitUntil(() -> gourmet.getAdapter() != null && gourmet.getAdapter().getCount() == 6); // five and "more"
        android.view.View more = gourmet.getAdapter().getView(5, null, gourmet);
        // Position 5 is the last cell, the "more" entry, and clicking it opens the full list.
        gourmet.getOnItemClickListener().onItemClick(gourmet, more, 5, 5);
        final LocalInfoItems all = app.follow(info);
        final ListView rows = (ListView) all.findViewById(R.id.local_info_items);
        app.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 9); // 6 under 3 headings
        // Row 0 is a category heading and not enabled, so the first clickable row is 1.
        assertFalse(rows.getAdapter().isEnabled(0));
        app.clickItem(rows, 1);
        Intent detail = app.nextStarted(all);
        assertEquals(LocalInfo.class.getName(), detail.getComponent().getClassName());
        assertEquals("C001", detail.getStringExtra("collection_id"));
    }

    @Test
    public void themeLandPreviewsAShopAndListsTheRest() {
        AppDriver app = new AppDriver();
        app.bootToTop();
        // The theme land screen is started with the application context after boot, carrying the
        // theme id T001.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), OlcThemeLandActivity.class);
        final OlcThemeLandActivity land = app.start(intent.putExtra("tml_id", "T001"));
        // The more-shops button turns visible once the shops have loaded, and the preview
        // container then holds a single shop.
        app.waitUntil(() -> land.findViewById(R.id.it_sees_more_shop_list_button).getVisibility() == android.view.View.VISIBLE);
        assertEquals(1, ((android.view.ViewGroup) land.findViewById(R.id.shop_list)).getChildCount());
        app.click(land, R.id.it_sees_more_shop_list_button);
        final OlcShopListActivity shops = app.follow(land);
        final ListView list = (ListView) shops.findViewById(R.id.local_info_items);
        app.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
    }

    @Test
    public void aGuideStartedByAnotherAppAsksBeforeLeavingOnBack() {
        AppDriver app = new AppDriver();
        TopPage top = app.bootToTop();
        CollectionInfo info = app.start(new Intent(top, CollectionInfo.class).putExtra("collection_id", "C001")
                .putExtra("start_as_top", true)); // as the external start hands it on
        // With start_as_top set, back asks for confirmation instead of finishing.
        info.onBackPressed();
        app.idle();
        assertFalse(info.isFinishing());
        app.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        // Confirming launches a screen with the boolean extra finsh_app; it is read with a default
        // of false, so the assertion fails when the extra is missing.
        assertTrue(app.nextStarted(info).getBooleanExtra("finsh_app", false));
    }

    @Test
    public void aGuideWithAMapPageShowsItsSpotsOnThatPage() {
        AppDriver app = new AppDriver();
        TopPage top = app.bootToTop();
        // Guide C003 has a map page, so its spots button opens OlcThemeLandMapActivity and not the
        // native map.
        final CollectionInfo info = app.start(new Intent(top, CollectionInfo.class).putExtra("collection_id", "C003"));
        app.waitUntil(() -> info.findViewById(R.id.collection_info_button_sopt) != null);
        app.click(info, R.id.collection_info_button_sopt);
        OlcThemeLandMapActivity map = app.follow(info);
        // The page shown is read as the last URL loaded into the screen's KankoWebView, through
        // that view's shadow.
        assertEquals("http://127.0.0.1:18080/app/olc/T001_map.html",
                shadowOf(melbevel.core.english.util.KankoWebView.getInstance(map)).getLastLoadedUrl());
    }

    @Test
    public void aGourmetsShopListOpensAShopsDetailWhoseButtonsAndGourmetRowsWork() {
        AppDriver app = new AppDriver();
        app.bootToTop();
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ShopListActivity.class)
                .putExtra("poi_id", "G001").putExtra("poi_name", "Asakusa gourmet").putExtra("collection_id", "C001");
        final ShopListActivity list = app.start(intent);
        final ListView shops = (ListView) list.findViewById(R.id.shop_list);
        // The wait needs the second row to be a Shop, so the row tapped below is a shop and not
        // whatever row 0 holds.
        app.waitUntil(() -> shops.getAdapter() != null && shops.getAdapter().getCount() == 2
                && shops.getAdapter().getItem(1) instanceof melbevel.core.english.model.Shop);
        app.clickItem(shops, 1);
        // The detail is opened for a result, and delivering that result at the end is what makes
        // the list react.
        org.robolectric.shadows.ShadowActivity.IntentForResult request = app.nextStartedForResult(list);
        assertEquals(ShopDetailInfo.class.getName(), request.intent.getComponent().getClassName());
        assertEquals("SH002", request.intent.getStringExtra("poi_id"));

        // The detail's buttons: phone, navigation app, map.
        final ShopDetailInfo shop = app.start(request.intent);
        app.waitUntil(() -> ((TextView) shop.findViewById(R.id.shop_name)).getText().toString().equals("Ueno Sweets"));
        app.click(shop, R.id.shop_telto_button);
        assertEquals(Intent.ACTION_DIAL, app.nextStarted(shop).getAction());
        app.click(shop, R.id.navi_here);
        // The navigation intent's URL carries the shop's position, and only its prefix is checked.
        assertTrue(app.nextStarted(shop).getDataString().startsWith("navi://a.dmapnavi.jp?cpid=9991&gx=503174837&gy=128571286"));
        // Without the navigation app, its download page opens in the browser.
        String download = shop.getString(R.string.DOCOMONAVI_DOWNLOAD_PAGE_URL);
        // A browser is registered for the download page, and activity checks are switched on, so
        // starting an intent with no handler fails. The navigation app then counts as absent, and
        // the app falls back to the download page.
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(shop.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(download)), browser);
        shadowOf(shop.getApplication()).checkActivities(true);
        app.click(shop, R.id.navi_here);
        assertEquals(download, app.nextStarted(shop).getDataString());
        // Checks are switched off again, so the later launches in this test need no registered
        // handler.
        shadowOf(shop.getApplication()).checkActivities(false);
        app.click(shop, R.id.map);
        assertEquals(melbevel.core.english.map.activity.LocationSelectionMapActivity.class.getName(),
                app.nextStarted(shop).getComponent().getClassName());
        // The map again gets its spots through the static list, with this shop as the first entry.
        assertEquals("Ueno Sweets", melbevel.core.english.map.activity.LocationSelectionMapActivity.sPhotoAndSubjects
                .get(0).getInformation().getName());

        // A gourmet row opens its page, and the shop list closes behind the detail.
        android.view.ViewGroup gourmet = (android.view.ViewGroup) shop.findViewById(R.id.shop_goumet_list);
        app.click(gourmet.getChildAt(0));
        assertEquals(LocalInfo.class.getName(), app.nextStarted(shop).getComponent().getClassName());
        // The detail is finished and its result delivered to the list, which must then finish as
        // well.
        shop.finish();
        app.idle();
        app.deliverResult(list, request, shop);
        assertTrue(list.isFinishing());
    }
}
