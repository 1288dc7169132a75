/*
 * List adapter for the user's own collections. Each page request fetches the list through
 * getMyCollectionList, and each row adds a check-in and POI count text to the base row view.
 */
package melbevel.core.english.collection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import melbevel.core.english.R;
import melbevel.core.english.model.CollectionList;
import melbevel.core.english.util.KankoCgi;

public class FavoriteCollectionListAdapter extends CollectionListAdapter {
	/**
	 * CollectionListItems also uses this as the page size for the search adapter.
	 */
	public static final int DEFAULT_PAGE_COUNT = 100;

	public FavoriteCollectionListAdapter(Context context, final int pageDataCnt) {
		super(context, pageDataCnt, R.layout.my_page_collection_list_item);
	}

	@Override
	public void getPageData(final int pageNo) {
		// pageNo goes only to the listener, since the request takes no page argument. The new
		// KankoCgi replaces any earlier one in mExecuteCgi.
		mExecuteCgi = new KankoCgi(mContext, new CollectionCgiListener(pageNo));
		mExecuteCgi.getMyCollectionList();
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final View view = super.getView(position, convertView, parent);
		// Relies on the base getView having tagged the view with a ViewHolder that has
		// mParticipate.
		final ViewHolder holder = (ViewHolder)view.getTag();
		final CollectionList collectionList = getItem(position);
		holder.mParticipate.setText(view.getContext().getString(R.string.my_collection_list_check_format, collectionList.getCheckInCount(), collectionList.getPoiCount()));
		return view;
	}

}
