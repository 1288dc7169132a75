/*
 * Full-screen multi-select dialog for photo genres. It works on its own copy of the caller's
 * selection, keyed by genre code. It asks KankoDB for the genre list, passing itself as the
 * listener, and onLoadedCgiCallback turns the body into checkable rows. Each checkbox shows
 * whether its genre's code is in that map. Row taps toggle membership. The select button reports
 * null when none or all rows are chosen, and the map otherwise, then dismisses. Load failures set
 * an error flag and dismiss, so the dismiss listener can check isErrorOccurred.
 */
package melbevel.core.english.search;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.R;
import melbevel.core.english.database.KankoDB;
import melbevel.core.english.model.Genre;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.jsonconverter.GenreJSONConverter;
import melbevel.core.english.widget.KankoDialog;

public class GenreDialog extends KankoDialog implements KankoCgi.KankoCgiListener {

    private ListView mListView;
    private onSelectedListener mSelectedListener = null;
	private LinkedHashMap<String, Genre> mSelectedItems;
	private boolean isError = false;	
	
	protected GenreDialog(Context context, LinkedHashMap<String, Genre> selectedItems) {
		super(context);
		if (selectedItems == null) {
			mSelectedItems = new LinkedHashMap<String, Genre>();
		} else {
			// Copying the map means toggles don't change the caller's map, so cancelling leaves
			// the caller's selection as it was; the Genre objects themselves are shared.
			mSelectedItems = new LinkedHashMap<String, Genre>(selectedItems);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, and here before super.onCreate, because window features
        // can't be requested once content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.select_genre_dialog);

		initSize();
		
		mListView = (ListView)this.findViewById(R.id.genre_list);
		
		KankoDB db = KankoDB.getInstance(this.getContext());
		// Passing the dialog as the listener routes the genre data to onLoadedCgiCallback, which
		// fills mListView.
		db.getPhotoGenre(this.getContext(), this);
		
		Button btnCancel = (Button)this.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GenreDialog.this.cancel();
			}
		});
		
		Button btnSelect = (Button)this.findViewById(R.id.btn_set_genre);
		btnSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: with 5 genres loaded, choosing 0 or all 5 both report null, which the
				// caller shows as the default genre text; choosing 2 reports the map. The adapter
				// is null until the list loads, so the count comparison is skipped then.
				if (mSelectedItems.size() == 0) {
					mSelectedListener.onSelectedGenre(null);
				} else if (mListView.getAdapter() != null && mSelectedItems.size() == mListView.getAdapter().getCount()) {
					mSelectedListener.onSelectedGenre(null);
				} else {
					mSelectedListener.onSelectedGenre(mSelectedItems);
				}
				
				dismiss();
			}
		});
	}

	@Override
	public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
		if (body == null) {
			handleError();
		} else {
			try {

				List<Genre> list = GenreJSONConverter.toGenreList(body);
				 
				SearchGenreAdapter adapter = new SearchGenreAdapter(this.getContext(), android.R.layout.simple_list_item_1, list);
				mListView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						SearchGenreAdapter adapter = (SearchGenreAdapter)parent.getAdapter();
						Genre item = adapter.getItem(position);

						// The row's checkbox is not clickable (see getView), so the row click
						// toggles it here by hand to match the map without redrawing the list.
						CheckBox chkbox =(CheckBox)((LinearLayout)view).findViewById(R.id.chkb_genre_check);
						if (mSelectedItems.containsKey(item.getCode())) {
							mSelectedItems.remove(item.getCode());
							chkbox.setChecked(false);
						} else {
							mSelectedItems.put(item.getCode(), item);
							chkbox.setChecked(true);
						}
					}
				});
				
				// Defaults are applied only when the caller passed no selection, so a previous
				// choice is never overwritten by isDefaultOn genres.
				if (mSelectedItems.size() == 0) {
					for (int i = 0; i < list.size(); i++) {
						Genre genre = list.get(i);
						if (genre.isDefaultOn()) {
							mSelectedItems.put(genre.getCode(), genre);
						}
					}
				}
			} catch (JSONException e) {
				handleError();
				e.printStackTrace();
			}
		}	

	}
	
    public interface onSelectedListener {
    	public void onSelectedGenre(LinkedHashMap<String, Genre> items);
    }

    public void setOnSelectedListener(onSelectedListener listener) {
    	mSelectedListener = listener;
    }
    
	private void initSize() {
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		params.width  = ViewGroup.LayoutParams.FILL_PARENT;
		params.height = ViewGroup.LayoutParams.FILL_PARENT;
	    getWindow().setAttributes(params);
	}
	
	public void handleError() {
		isError = true;
		this.dismiss();
	}
	
	public boolean isErrorOccurred() {
		return isError;
	}
	
	/**
	 * Caches a row's views in its tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		CheckBox mChkb;
		TextView mTxtv;
	}
	
	private class SearchGenreAdapter extends ArrayAdapter<Genre> {
		public SearchGenreAdapter(Context context, int textViewResourceId, List<Genre> objects) {
			super(context, textViewResourceId, objects);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// convertView is a row being reused, or null when a new row must be inflated.
			LinearLayout ll = (LinearLayout)convertView;
			
			if (ll == null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				ll = (LinearLayout)inflater.inflate(R.layout.select_genre_dialog_list, null);
				
				TextView txtv = (TextView)ll.findViewById(R.id.txtv_genre_name);
				
				CheckBox chkb = (CheckBox)ll.findViewById(R.id.chkb_genre_check);
				// A focusable or clickable child would take the touch away from the ListView, so
				// disabling both lets taps reach the row's item click listener.
				chkb.setFocusable(false);
				chkb.setClickable(false);
				
				holder = new ViewHolder();
				holder.mTxtv = txtv;
				holder.mChkb = chkb;
				
				ll.setTag(holder);
			} else {
				holder = (ViewHolder)ll.getTag();
			}

			Genre item = (Genre)getItem(position);
			String itemname = item.getName();

			holder.mTxtv.setText(itemname);
			// Set on every bind, because a recycled row still shows the check state of the genre
			// it held before.
			if (mSelectedItems.containsKey(item.getCode())) {
				holder.mChkb.setChecked(true);
			} else {
				holder.mChkb.setChecked(false);
			}

			return ll;
		}
	}
}
