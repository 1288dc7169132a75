/*
 * Robolectric tests that drive a PagingAdapter subclass by hand. getPageData only records the page
 * number, and the test answers each page itself through onPageDataObtained or
 * onPageDataNoObtained. The assertions fix when each page is requested, what getItem returns
 * before its page arrives, and how selection depends on setSelectable.
 */
package melbevel.core.english.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The paging and selection rules that the lists of the app rest on. */
@RunWith(RobolectricTestRunner.class)
public class PagingAdapterTest {
    /** Pages of 3 numbered items; the pages asked for are recorded, and answered by the test. */
    static class Numbers extends PagingAdapter<String> {
        /**
         * Page numbers passed to getPageData, in call order; the tests compare it to show that
         * each page is asked for exactly once.
         */
        final List<Integer> asked = new ArrayList<Integer>();

        Numbers() {
            // Page size 3 and the placeholder "loading", which getItem is expected to return for
            // rows whose page has no answer yet.
            super(RuntimeEnvironment.getApplication(), 3, "loading");
        }

        @Override
        public void getPageData(int page) {
            asked.add(page);
        }

        void answer(int page, int total) {
            List<String> items = new ArrayList<String>();
            // Page 2 of a total of 7 covers indices 3 up to min(7, 6) = 6 exclusive, giving item3
            // to item5; page 3 gives only item6.
            for (int i = (page - 1) * 3; i < Math.min(total, page * 3); i++) {
                items.add("item" + i);
            }
            onPageDataObtained(page, new PagingResult(total, items));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }
    }

    @Test
    public void pagesAreAskedOnceOnDemandAndThePlaceholderStandsInMeanwhile() {
        Numbers adapter = new Numbers();
        assertEquals(0, adapter.getCount());
        // A second getCount before the answer must not ask for page 1 again.
        adapter.getCount();
        assertEquals(Arrays.asList(1), adapter.asked);
        adapter.answer(1, 7);
        assertEquals(7, adapter.getCount());
        assertEquals("item2", adapter.getItem(2));
        // Row 4 lies in page 2 (rows 3 to 5), so reading it asks for page 2, and reading row 5
        // from the same pending page does not ask again.
        assertEquals("loading", adapter.getItem(4));
        assertEquals("loading", adapter.getItem(5));
        assertEquals(Arrays.asList(1, 2), adapter.asked);
        adapter.answer(2, 7);
        assertEquals("item4", adapter.getItem(4));
        // Page 3 is asked for only when one of its rows is read.
        assertEquals("loading", adapter.getItem(6));
        assertEquals(Arrays.asList(1, 2, 3), adapter.asked);
    }

    @Test
    public void aPageThatFailsLeavesAnEmptyListAndIsNotAskedAgain() {
        Numbers adapter = new Numbers();
        adapter.getCount();
        adapter.onPageDataNoObtained(1);
        // A failed page 1 leaves the count at 0, and the asked list stays unchanged even though
        // getCount runs again.
        assertEquals(0, adapter.getCount());
        assertEquals(Arrays.asList(1), adapter.asked);
    }

    @Test
    public void selectionOnlyWhenSelectableInListOrderAndClearedWhenLeft() {
        PagingAdapter<String> adapter = new Numbers();
        ((Numbers) adapter).answer(1, 3);
        // A toggle made before setSelectable(true) is expected to be ignored.
        adapter.toggleItemSelected(0);
        assertFalse(adapter.isSelected(0));
        adapter.setSelectable(true);
        adapter.toggleItemSelected(2);
        adapter.toggleItemSelected(0);
        adapter.toggleItemSelected(1);
        adapter.toggleItemSelected(1);
        // Toggling row 1 twice cancels out, and the selection comes back in row order although row
        // 2 was toggled first.
        assertEquals(Arrays.asList("item0", "item2"), adapter.getSelectItems());
        assertEquals(2, adapter.getSelectItemCount());
        adapter.setSelectable(false);
        assertEquals(0, adapter.getSelectItemCount());
        assertTrue(new ArrayList<String>(adapter.getSelectItems()).isEmpty());
    }
}
