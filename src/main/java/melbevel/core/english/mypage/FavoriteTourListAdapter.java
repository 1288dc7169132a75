/*
 * Adapts an in-memory tour list: every page request is answered at once with the whole list and
 * its size, and each row's id is its position.
 */
package melbevel.core.english.mypage;

import android.content.Context;

import java.util.List;

import melbevel.core.english.model.TourListItem;
import melbevel.core.english.widget.PagingAdapter;

public class FavoriteTourListAdapter extends TourListAdapter {

    public FavoriteTourListAdapter(Context context, List<TourListItem> tours) {
        super(context, tours);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public void getPageData(int page) {
        onPageDataObtained(page, new PagingAdapter.PagingResult(mDataSourceList.size(), mDataSourceList));
    }

}
