/*
 * Drives the search screen opened from the top page. The condition tab picks an area through
 * AreaDialog's two-level list, and the keyword tab sends typed text. Each search starts
 * SearchResult, which the results helper starts by hand and waits on until its grid has items. The
 * keyword test also checks that a refused word shows the prohibition message in a dialog instead
 * of results.
 */
package melbevel.core.english.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import melbevel.core.english.AppDriver;
import melbevel.core.english.R;
import melbevel.core.english.TopPage;
import melbevel.core.english.photo.PhotoActivity;

/** Photo search by area and genre, and by keyword, from the home screen's search button. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    static Search openSearch(AppDriver app) {
        TopPage top = app.bootToTop();
        app.click(top.findViewById(R.id.search_button));
        // follow returns the Search activity started from the top page, whose tabs hold the
        // condition and keyword screens.
        return app.follow(top);
    }

    static SearchResult results(AppDriver app, Activity from) {
        // nextStarted only returns the intent, so the result screen is started here. The grid
        // fills after that, hence the wait.
        final SearchResult result = app.start(app.nextStarted(from));
        final GridView grid = (GridView) result.findViewById(R.id.grid);
        app.waitUntil(() -> grid.getAdapter().getCount() > 0);
        return result;
    }

    @Test
    public void searchByAreaShowsThatAreasPhotosAndOpensOne() {
        AppDriver app = new AppDriver();
        Search search = openSearch(app);
        SearchCondition condition = (SearchCondition) search.getCurrentActivity();
        app.click(condition, R.id.area_item);
        final AreaDialog areas = (AreaDialog) ShadowDialog.getLatestDialog();
        final ListView list = (ListView) areas.findViewById(R.id.item_list_view);
        int tokyo = -1;
        // The prefecture is found by its name in the list rather than by a fixed position; if
        // several matched, the last one would be kept.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Tokyo".equals(((melbevel.core.english.model.Prefecture) list.getAdapter().getItem(i)).getName())) {
                tokyo = i;
            }
        }
        list.setSelection(tokyo); // the user scrolls down to Tokyo
        app.idle();
        // Tapping a prefecture replaces the list's rows with that prefecture's areas.
        app.clickItem(list, tokyo);
        app.waitUntil(() -> list.getAdapter().getCount() == 5); // Tokyo, all of Tokyo, three areas
        app.clickItem(list, 3); // Taito
        // Choosing an area writes its name into the condition screen's area field.
        assertEquals("Taito", ((TextView) condition.findViewById(R.id.area)).getText().toString());
        app.click(condition, R.id.search_button);
        SearchResult result = results(app, search);
        GridView grid = (GridView) result.findViewById(R.id.grid);
        assertEquals(6, grid.getAdapter().getCount()); // Senso-ji, Ueno Park, the museum: two photos each
        app.clickItem(grid, 1);
        Intent photo = app.nextStarted(result);
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        // photo_index passes the tapped cell's position, here 1, on to the viewer.
        assertEquals(1, photo.getIntExtra("photo_index", -1));
    }

    @Test
    public void keywordTabSearchesAndAProhibitedWordIsRefused() {
        AppDriver app = new AppDriver();
        Search search = openSearch(app);
        search.getTabHost().setCurrentTabByTag("keyword");
        app.idle();
        SearchKeyword keyword = (SearchKeyword) search.getCurrentActivity();
        ((EditText) keyword.findViewById(R.id.edit_keyword)).setText("Tokyo Tower"); // sent as "TokyoTower"
        app.click(keyword, R.id.search_button);
        SearchResult result = results(app, search);
        // The typed keyword returns two photos.
        assertEquals(2, ((GridView) result.findViewById(R.id.grid)).getAdapter().getCount());

        ((EditText) keyword.findViewById(R.id.edit_keyword)).setText("badword");
        app.click(keyword, R.id.search_button);
        // The second search starts another result screen, and the refusal dialog is shown over it.
        final SearchResult refused = app.start(app.nextStarted(search));
        // The wait needs a showing dialog whose message matches the prohibition text. text returns
        // null when the view is missing, so equals returns false and the wait simply keeps
        // polling.
        app.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && refused.getString(R.string.prohibition_alert_message).equals(text(ShadowDialog.getLatestDialog()
                        .findViewById(R.id.message))));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private static String text(android.view.View view) {
        return view == null ? null : ((TextView) view).getText().toString();
    }
}
