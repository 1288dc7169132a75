/*
 * Search-by-condition screen. Tapping the area or genre row opens AreaDialog or GenreDialog, with
 * this activity as both the selection listener and the dismiss listener. Selection callbacks store
 * the chosen Prefecture or genre map and update their labels. onDismiss shows an error dialog when
 * the closed dialog flagged a load error, and enables the clear button only while a condition is
 * set. The search button builds the area id and comma-joined genre codes, passes a PhotoCgiAdapter
 * to SearchResult through a static field and starts SearchResult, guarded by a flag reset in
 * onResume.
 */
package melbevel.core.english.search;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.model.Genre;
import melbevel.core.english.model.Prefecture;
import melbevel.core.english.widget.PhotoCgiAdapter;

public class SearchCondition extends KankoActivity
		implements AreaDialog.onSelectedListener, GenreDialog.onSelectedListener, DialogInterface.OnDismissListener {
	
	private Context context;
	private LinkedHashMap<String, Genre> mGenreItems;
	private Prefecture mAreaItem;
	private TextView mAreaView;
	private TextView mGenreView;
	private Button mClearButton;
	private Button mSearchButton;
	private LinearLayout mAreaItemView;
	private LinearLayout mGenreItemView;
	/**
	 * Set when a search starts and cleared in onResume, so repeated taps before returning don't
	 * start SearchResult twice.
	 */
	private boolean isNextShowing = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
		setContentView(R.layout.search_condition);
		
		context = this;

		mAreaView = (TextView) findViewById(R.id.area);
		mGenreView = (TextView) findViewById(R.id.genre);
    	
		mClearButton = (Button) findViewById(R.id.clear_button);
		mClearButton.setOnClickListener(conditionViewListener);
		// Nothing is selected at start, so there is nothing to clear.
		mClearButton.setEnabled(false);
    	
		mSearchButton = (Button) findViewById(R.id.search_button);
		mSearchButton.setOnClickListener(conditionViewListener);
    	
		mAreaItemView = (LinearLayout)findViewById(R.id.area_item);
		mAreaItemView.setOnClickListener(conditionViewListener);
    	
		mGenreItemView = (LinearLayout)findViewById(R.id.genre_item);
		mGenreItemView.setOnClickListener(conditionViewListener);
		
	    Toast.makeText(this.getApplicationContext()
	    		, R.string.how_to_search_photo, Toast.LENGTH_LONG).show();		
    }
    
	@Override
	protected void onResume() {
		// Passes this activity in while in the foreground and null in onPause; isNextShowing is
		// reset here so a new search can start after coming back.
		Search.setFrontActivity(this);
		isNextShowing = false;

		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Search.setFrontActivity(null);

		super.onPause();
	}

	/*=====================================
	* Interface
	*=====================================*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt by the base class each time it opens;
		// onCreateOptionsMenu here only returns true.
		menu.clear();
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onSelectedArea(Prefecture item) {
		mAreaView.setText(item.getName());		
		mAreaItem = item;
	}
	
	@Override
	public void onSelectedGenre(LinkedHashMap<String, Genre> items) {
		// Names are joined with "/" in the map's insertion order, e.g. genres A then B give "A/B".
		// A null map shows the default_genre text instead.
		String text = "";
		String sep = "";
		if (items != null) {
			for (String key : items.keySet()) {
				Genre item = items.get(key);
				text += sep + item.getName();
				sep = "/";
			}
			mGenreView.setText(text);
		} else {
			Resources res = getResources();
			mGenreView.setText(res.getString(R.string.default_genre));
		}
		// A null map here means no genre filter, and it later yields an empty genre_ids string.
		mGenreItems = items;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (dialog instanceof GenreDialog) {
			if (((GenreDialog)dialog).isErrorOccurred()) {
				// Both branches build dialog id 4000 through the base class's onCreateDialog when
				// the closed dialog flagged an error.
				Dialog error = super.onCreateDialog(4000);
				error.show();
			}
		} else if (dialog instanceof AreaDialog) {
			if (((AreaDialog)dialog).isErrorOccurred()) {
				Dialog error = super.onCreateDialog(4000);
				error.show();
			}
		}

		// onDismiss runs after selecting and after cancelling alike, so the clear button always
		// matches whether any condition is stored.
		if (mAreaItem == null && mGenreItems == null) {
			mClearButton.setEnabled(false);
		} else {
			mClearButton.setEnabled(true);
		}		
	}	
	
	/*=====================================
	* Listener
	*=====================================*/
	private View.OnClickListener conditionViewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Resources res = getResources();
    		
			if (v == mAreaItemView) {
				AreaDialog area_dialog = new AreaDialog(context);
				// context is this activity, which implements both listener interfaces, so the
				// casts hold.
				area_dialog.setOnSelectedListener((AreaDialog.onSelectedListener) context);
				area_dialog.setOnDismissListener((DialogInterface.OnDismissListener) context);
				area_dialog.show();
        	    
			} else if (v == mGenreItemView) {
				// Passing the current map opens the dialog with the earlier choices already
				// checked.
				GenreDialog genre_dialog = new GenreDialog(context, mGenreItems);
				genre_dialog.setOnSelectedListener((GenreDialog.onSelectedListener) context);
				genre_dialog.setOnDismissListener((DialogInterface.OnDismissListener) context);
				genre_dialog.show();
        	    
			} else if (v == mClearButton) {
				mAreaView.setText(res.getText(R.string.default_area));
				mGenreView.setText(res.getText(R.string.default_genre));
				mAreaItem = null;
				mGenreItems = null;
				mClearButton.setEnabled(false);
        	 	
			} else if (v == mSearchButton) {
				if (isNextShowing) {
					return;
				}
				isNextShowing = true;

				String area_id = "";
				if (mAreaItem != null) {
					area_id = mAreaItem.getId();
				}
				
				String genre_ids = "";
				String sep = "";
				if (mGenreItems != null) {
					for (String key : mGenreItems.keySet()) {
						Genre item = mGenreItems.get(key);
						// Example: codes "a" then "b" give "a,b"; no map gives "".
						genre_ids += sep + item.getCode();
						sep = ",";
					}
				}
        	    
				PhotoCgiAdapter adapter = new PhotoCgiAdapter(SearchCondition.this, 100, null, area_id, genre_ids, 0);
				String area = (String)mAreaView.getText();
				String genre = (String)mGenreView.getText();

				adapter.setConditionHeader(area, genre);
				adapter.setShowCommDialog(true);
				// The adapter goes through a static field rather than the intent, so it must be
				// set before startActivity.
				SearchResult.sAdapter = adapter;

				Intent intent = new Intent(SearchCondition.this, SearchResult.class);
				intent.putExtra("type", "condition");
				startActivity(intent);
			}
		}
	};
}
