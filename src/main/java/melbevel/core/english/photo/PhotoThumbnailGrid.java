/*
 * Shows the photos of a shared adapter as a thumbnail grid and opens PhotoActivity at the tapped
 * position. The adapter arrives through the static sAdapter, is read on each resume and is handed
 * on through PhotoActivity.sPhotoAdapter. The activity finishes when sAdapter is null.
 * isNextShowing ignores further taps after one starts PhotoActivity, until the next onResume.
 */
package melbevel.core.english.photo;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.app.KankoApp;
import melbevel.core.english.model.PhotoAndSubject;
import melbevel.core.english.util.Downloader;
import melbevel.core.english.widget.CgiAdapter;
import melbevel.core.english.widget.PhotoCgiAdapter;

public class PhotoThumbnailGrid extends KankoActivity {
	/**
	 * The caller sets this before starting the grid; onBackPressed clears it.
	 */
	public static CgiAdapter<? extends PhotoAndSubject> sAdapter = null;

	private CgiAdapter<? extends PhotoAndSubject> mAdapter = null;
	private GridView mGridView;
	private ViewGroup mHeader;

	/**
	 * Starts true so taps before the first onResume are ignored.
	 */
	private boolean isNextShowing = true;
	private boolean showRegion;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_thumbnail_grid);
		
		Bundle extras = getIntent().getExtras();
		showRegion = true;
		// The region header is shown unless the intent turns it off.
		if (extras != null && extras.containsKey("show_region")) {
			showRegion = extras.getBoolean("show_region");
		}
		
		mHeader = (ViewGroup)findViewById(R.id.header);
		mGridView = (GridView)findViewById(R.id.grid);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parant, View view,
					int position, long id) {
				if (!isNextShowing) {
					isNextShowing = true;
					PhotoActivity.sPhotoAdapter = mAdapter;
					String key = "PARAM_CALLED_MAP_DRAWN_ROUTE";
					Intent intent = new Intent(PhotoThumbnailGrid.this, PhotoActivity.class);
					intent.putExtra(key, getIntent().getBooleanExtra(key, false));
					intent.putExtra("photo_index", position);
					// REORDER_TO_FRONT brings an existing PhotoActivity forward instead of
					// starting another.
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (sAdapter == null) {
			finish();
			return;
		}
		// Rebinds only when a different adapter was supplied; on return to the same adapter it
		// just re-registers and cleans up the dialog.
		if (mAdapter != sAdapter) {
			mAdapter = sAdapter;
			mAdapter.registerActivity(this);
			mHeader.removeAllViews();
			if(showRegion) {
				mHeader.addView(mAdapter.getHeaderView(this));
			}
			setTitle(mAdapter.getTitle());
			mGridView.setAdapter(mAdapter);
			mGridView.setRecyclerListener(mAdapter);
			if (mAdapter instanceof PhotoCgiAdapter) {
				((PhotoCgiAdapter<?>)mAdapter).setShowCommDialog(true);
			}
			// 通信中ダイアログを一度表示してすぐ閉じる
			showDialog(DIALOG_COMM_PROGRESS);
			dismissDialog(DIALOG_COMM_PROGRESS);
		} else {
			mAdapter.registerActivity(this);
			if (mAdapter instanceof PhotoCgiAdapter) {
				((PhotoCgiAdapter<?>)mAdapter).cleanupCommDialog();
			}
		}
		Intent intent = getIntent();
		// onNewIntent replaces the intent, so a photo_index from a later launch is used here.
		mGridView.setSelection(intent.getIntExtra("photo_index", 0));
		isNextShowing = false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// A later resume without a new adapter will finish at once; the shared downloader is also
		// cleared.
		sAdapter = null;
		Downloader downloader = KankoApp.getDownloader();
		downloader.clear();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mAdapter != null) {
			// Pairs with registerActivity in onResume, so the adapter is not left pointing at a
			// paused activity.
			mAdapter.unregisterActivity(this);
		}
	}
	
	@Override
	protected void onErrorDialogDismiss(DialogInterface dialog) {
		// Closing an error dialog ends the grid.
		finish();
	}

}
