/*
 * Supplies favorite photos to the paging adapter from the local database, not from a remote
 * request. Each page request loads the whole favorites list and hands it back as one result.
 */
package melbevel.core.english.widget;

import android.content.Context;

import java.util.List;

import melbevel.core.english.database.KankoDB;
import melbevel.core.english.model.FavoritePhoto;

/**
 * お気に入り写真のアダプタです。
 */
public class FavoritePhotoCgiAdapter extends CgiAdapter<FavoritePhoto> {

	public FavoritePhotoCgiAdapter(Context context, List<FavoritePhoto> pins) {
		super(context, pins);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void getPageData(final int page) {
		// DBから取得
		KankoDB db = KankoDB.getInstance(getContext());
		db.getFavoritePhotos(getContext(), new KankoDB.FavoritePhotoLoadListener() {

			@Override
			public void onSuccess(List<FavoritePhoto> photos, boolean canceled) {
				// The loaded list size becomes the result's count, so one page covers every
				// favorite; the page number does not narrow the query.
				PagingResult result = new PagingResult(photos.size(), photos);
				onPageDataObtained(page, result);
			}
			
			@Override
			public void onFailed(boolean canceled) {
			}
		});
	}

}
