/*
 * A CollectionListAdapter whose pages come from a collection-list request filtered by the code
 * given at construction. The page number is passed only to CollectionCgiListener, not to the
 * request.
 */
package melbevel.core.english.collection;

import android.content.Context;

import melbevel.core.english.R;
import melbevel.core.english.util.KankoCgi;

public class SearchCollectionListAdapter extends CollectionListAdapter {
    private String mPrefCode;

    public SearchCollectionListAdapter(Context context, int pageCount, String prefCode) {
        super(context, pageCount, R.layout.collection_list_item);
        mPrefCode = prefCode;
    }

    @Override
    public void getPageData(int page) {
        mExecuteCgi = new KankoCgi(mContext, new CollectionCgiListener(page));
        mExecuteCgi.getCollectionList(mPrefCode);
    }
}
