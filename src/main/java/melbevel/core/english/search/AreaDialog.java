/*
 * Full-screen dialog that picks an area in two steps. Tapping a prefecture row with a non-empty id
 * starts a KankoCgi request. The callback then replaces the list with a region header row, a
 * whole-prefecture row and one row per entry of "area_data". Tapping any of those rows reports it
 * to the registered onSelectedListener and dismisses. A prefecture row with an empty id is
 * reported at once, with no request. A null body or a JSON failure sets an error flag and
 * dismisses, so a dismiss listener can check isErrorOccurred.
 */
package melbevel.core.english.search;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.R;
import melbevel.core.english.model.Prefecture;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.widget.KankoDialog;
import melbevel.core.english.widget.PrefListAdapter;
import melbevel.core.english.widget.PrefListView;

public class AreaDialog extends KankoDialog implements KankoCgi.KankoCgiListener {
	
	private Context mContext;
	private PrefListView mPreflistView;
	private ProgressBar mLoading;
	private KankoCgi mCgi;
	private onSelectedListener mSelectedListener = null;
	/**
	 * Holds the dialog itself so the anonymous click listener can pass it to KankoCgi, since
	 * inside that inner class "this" is the listener, not the dialog.
	 */
	private KankoCgi.KankoCgiListener mCgiListener = this;
	/**
	 * Set only by handleError and never cleared, so once a load fails the dialog reports an error
	 * until it is thrown away.
	 */
	private boolean isError = false;
	
	protected AreaDialog(Context context) {
		super(context, true, null);
		mContext = context;
        // Window features must be requested before any content is set, so this runs in the
        // constructor, ahead of setContentView in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);		

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.pref_list_dialog);
		
		// Runs after setContentView so the full-screen width and height apply to the window that
		// now holds the layout.
		initSize();

		mLoading = (ProgressBar) this.findViewById(R.id.loading);
		mPreflistView = new PrefListView(this.getContext(), findViewById(R.id.pref_top_layout), true, prefClickListener);
		mPreflistView.visibilityJumpButton(false);
		
		Button btnCancel = (Button)this.findViewById(R.id.pref_cancel_button);
		btnCancel.setOnClickListener(cancelDialogListener);
	}
	
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			// A view's height is only known after layout, so it is read once the shown window
			// gains focus; it would read 0 earlier.
			View itemListView = findViewById(R.id.item_list_view);
			int height = itemListView.getHeight();
			mPreflistView.setAreaJumpViewHeight(height);
		}
	}
	
	public interface onSelectedListener {
		public void onSelectedArea(Prefecture item);
	}
	
	public void setOnSelectedListener(onSelectedListener listener) {
		mSelectedListener = listener;
	}
	
	private void dissmiss() {
		this.dismiss();
	}
	
	/*=====================================
	* KankoCgiListener
	*=====================================*/
	@Override
	public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
		// Hidden before either branch so the spinner also disappears when the load fails.
		mLoading.setVisibility(View.GONE);
		
		if (body == null) {
			handleError();
		} else {
			List<Prefecture> list = new ArrayList<Prefecture>();
			try {
				// Example: pref_code "P1" and pref_name "N" give a REGION row (P1, N) and then a
				// PREF row (P1, N followed by the default_genre text), both ahead of the areas.
				Prefecture area = new Prefecture();
				area.setId(body.getString("pref_code"));
				area.setName(body.getString("pref_name"));
				area.setType(Prefecture.PrefectureType.REGION);
				list.add(area);

				// Reuses the prefecture id, so choosing this row selects the whole prefecture
				// rather than one of its areas.
				Prefecture pref_all = new Prefecture();
				pref_all.setId(area.getId());
				pref_all.setName(area.getName() + getContext().getString(R.string.default_genre));
				pref_all.setType(Prefecture.PrefectureType.PREF);
				list.add(pref_all);

				JSONArray area_array = body.getJSONArray("area_data");
				for (int i = 0; i < area_array.length(); i++) {
					JSONObject area_obj = area_array.getJSONObject(i);
					Prefecture pref = new Prefecture();
					pref.setId(area_obj.getString("area_id"));
					pref.setName(area_obj.getString("area_name"));
					pref.setType(Prefecture.PrefectureType.PREF);

					list.add(pref);
				}
			} catch (JSONException e) {
				handleError();
				e.printStackTrace();
			}

			PrefListAdapter adapter = new PrefListAdapter(getContext(), list);

			ListView listview = mPreflistView.getPrefListView();
			listview.setAdapter(adapter);
			// Swaps in areaClickListener, so taps on the new rows select a row instead of starting
			// another request.
			listview.setOnItemClickListener(areaClickListener);
		}
	}
	
	/**
	 * The flag is set before dismiss because dismiss fires the OnDismissListener, which reads
	 * isErrorOccurred and must already see true.
	 */
	public void handleError() {
		isError = true;
		this.dismiss();
	}
	
	public boolean isErrorOccurred() {
		return isError;
	}
	
	/*=====================================
	* Private
	*=====================================*/

	private void initSize() {
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		params.width  = ViewGroup.LayoutParams.FILL_PARENT;
		params.height = ViewGroup.LayoutParams.FILL_PARENT;
	    getWindow().setAttributes(params);
	}
	
	/*=====================================
	* Listener
	*=====================================*/
	private View.OnClickListener cancelDialogListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// cancel also dismisses the dialog, so the dismiss listener still runs, but no
			// selection is reported.
			AreaDialog.this.cancel();		
		}
	};
	
	private AdapterView.OnItemClickListener prefClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// mCgi stays set once a request starts and is never cleared, so each dialog sends at
			// most one area request and ignores further prefecture taps.
			if (mCgi != null) {
				return;
			}
			
			Prefecture item = (Prefecture)parent.getItemAtPosition(position);
			// An empty id has nothing to load, so that row is returned as the selection at once.
			if (!item.getId().equals("")) {
				mCgi = new KankoCgi(mContext, mCgiListener);
				mCgi.getAreaList(item.getId());
				
				mLoading.setVisibility(View.VISIBLE);
				// Keeps the jump button hidden while the area list loads.
				mPreflistView.visibilityJumpButton(false);
			} else {
				mSelectedListener.onSelectedArea(item);
				AreaDialog.this.dissmiss();
			}
		}
    };
    
    private AdapterView.OnItemClickListener areaClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Every row here, including the region and whole-prefecture rows, is reported as is;
			// the list holds no further step.
			Prefecture item = (Prefecture)parent.getItemAtPosition(position);
			mSelectedListener.onSelectedArea(item);
			AreaDialog.this.dissmiss();			
		}
    };

}
