/*
 * Shows keyword search results in a dialog with two tabs, one for traffic points and one for
 * resort points. The constructor inflates and wires the views; setUp then sorts the POI JSON into
 * two adapters and builds the AlertDialog, so getDialog returns null until setUp has run. Tapping
 * a tab frame calls setResultType, which swaps the list's adapter. A row tap is passed to the
 * listener as the JSON object stored at the same position in the active adapter.
 */
package melbevel.core.english.map;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.R;

public class KeywordResultDialog
implements View.OnClickListener, AdapterView.OnItemClickListener {
	public enum Type {Traffic, Resort};
	public interface OnItemSelectedListener {
		public void OnResultItemSelected(JSONObject elem);
	}
	
	private Context mContext;
	private AlertDialog mDialog;
	private JSONArray mPoiData;
	private LinearLayout mLayout;
	private ListView mList;
	private FrameLayout mFrameTraffic;
	private FrameLayout mFrameResort;
	private ArrayAdapterWithId mAdapterTraffic;
	private ArrayAdapterWithId mAdapterResort;
	/**
	 * Null until a tab is chosen; while null, row taps are ignored.
	 */
	private Type mResultType;
	private OnItemSelectedListener mItemSelectListener;
	
	public KeywordResultDialog(Context context) {
		mContext = context;
		initViews();
	}
	
	public void setListenerOnItemSelected(OnItemSelectedListener listener) {
		mItemSelectListener = listener;
	}
	
	public AlertDialog getDialog() {
		return mDialog;
	}
	
	private void initViews() {
		LayoutInflater inflater;
		
		// The layout is inflated once and reused as the view of every dialog that setUp builds.
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLayout = (LinearLayout) inflater.inflate(R.layout.map_keyword_result, null);
		
		mList = (ListView) mLayout.findViewById(R.id.list_names);
		mList.setOnItemClickListener(this);
		mFrameTraffic = (FrameLayout) mLayout.findViewById(R.id.frame_traffic);
		mFrameTraffic.setOnClickListener(this);
		mFrameResort = (FrameLayout) mLayout.findViewById(R.id.frame_resort);
		mFrameResort.setOnClickListener(this);
	}
	
	
	public void setUp(JSONArray poi_data) {
		mPoiData = poi_data;
		
		// New adapters each call, so results from an earlier setUp do not carry over.
		mAdapterTraffic = new ArrayAdapterWithId(mContext, android.R.layout.simple_list_item_1);
		mAdapterResort = new ArrayAdapterWithId(mContext, android.R.layout.simple_list_item_1);
		
		int size = mPoiData.length();
		for (int i = 0; i < size; ++i) {
			try {
				JSONObject json = mPoiData.getJSONObject(i);
				// Entries lacking any of the three fields appear in neither tab.
				if (json.isNull("cont_division") || json.isNull("poi_name") || json.isNull("poi_id")) {
					continue;
				}
				
				String name = json.getString("poi_name");
				String cont = json.getString("cont_division");
				// Entries whose cont_division matches none of the three listed codes are dropped.
				if (cont.equals("BIDX_EKI") || cont.equals("ZIDX_ZPOI")) {
					// The name and its JSON are always added as a pair, which keeps the adapter
					// row and getObj position aligned.
					mAdapterTraffic.add(name);
					mAdapterTraffic.addObj(json);
				} else if (cont.equals("KNK_ZPOI_ENG")) {
					mAdapterResort.add(name);
					mAdapterResort.addObj(json);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// The dialog has no positive button: choosing happens through row taps, and the cancel
		// button only dismisses.
		mDialog = new AlertDialog.Builder(mContext)
		.setView(mLayout)
		.setTitle(R.string.map_select_result)
		.setNegativeButton(R.string.cancel, null)
		.create();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		
		if (id == R.id.frame_traffic) {
			setResultType(Type.Traffic);
		} else if (id == R.id.frame_resort) {
			setResultType(Type.Resort);
		}
	}

	/**
	 * The position indexes the currently shown adapter, which setResultType keeps in step with
	 * mResultType.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mItemSelectListener != null) {
			if (mResultType == Type.Traffic) {
				mItemSelectListener.OnResultItemSelected(mAdapterTraffic.getObj(position));
			} else if (mResultType == Type.Resort) {
				mItemSelectListener.OnResultItemSelected(mAdapterResort.getObj(position));
			}
		}
	}
	
	/**
	 * Marks the chosen tab frame selected and the other unselected, and shows that tab's adapter;
	 * needs setUp to have created the adapters first.
	 */
	public void setResultType(Type type)
	{
		switch (type) {
			case Traffic:
				mFrameTraffic.setSelected(true);
				mFrameResort.setSelected(false);
				mList.setAdapter(mAdapterTraffic);
				
				break;
			case Resort:
				mFrameTraffic.setSelected(false);
				mFrameResort.setSelected(true);
				mList.setAdapter(mAdapterResort);
				
				break;
		}
		
		mResultType = type;
	}
	
	/**
	 * String adapter for the visible names, plus a parallel list of the JSON objects behind each
	 * row, read back by position through getObj.
	 */
	private static class ArrayAdapterWithId extends ArrayAdapter<String> {
		private List<JSONObject> mObjList = new ArrayList<JSONObject>();
		
		public ArrayAdapterWithId(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
		
		public void addObj(JSONObject obj) {
			mObjList.add(obj);
		}
		
		public JSONObject getObj(int pos) {
			return mObjList.get(pos);
		}
	}
}
