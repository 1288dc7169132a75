/*
 * Draws one map marker for a cluster of places, either a prefecture or an area, and builds it from
 * JSON. toList finds the cluster object and makes one marker per data_list entry. convert then
 * fills in the code or id, name, position, zoom range and jump target. setName measures the marker
 * twice to record a full width and a shortened width. setShortenedName and setRawName later use
 * those widths to swap the label and re-centre the name plate. notifyMapPosition and
 * setMapPosition turn the geographic point into GL screen coordinates centred on the marker.
 */
package melbevel.core.english.map.poi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.R;
import melbevel.core.english.map.opengl.GLRelativeLayout;
import melbevel.core.english.map.opengl.Renderable;
import melbevel.core.english.map.zdcmap.ZdcTarget;

public class ClusterPoi extends PoiView {

	/**
	 * JSON keys read by convert and toList; pref_* and collection_* decide the cluster type, and
	 * the *_lvl and jump_* keys must be present because they are read with getInt.
	 */
	public static final String PREF_CODE = "pref_code";
	public static final String PREF_NAME = "pref_name";
	public static final String COLLECTION_ID = "collection_id";
	public static final String COLLECTION_NAME = "collection_name";
	public static final String MIN_LVL = "min_lvl";
	public static final String MAX_LVL = "max_lvl";
	public static final String JUMP_LVL = "jump_lvl";
	public static final String JUMP_LGTD = "jump_lgtd";
	public static final String JUMP_LTTD = "jump_lttd";
	public static final String CLUSTER_AREA = "cluster_area";
	public static final String CLUSTER_TOD = "cluster_tod";
	public static final String DATA_LIST = "data_list";
	
	private String mName;
	private String mCode;
	private String mCollectionId;
	private int mMinLv;
	private int mMaxLv;
	private int mJumpLv;
	private int mJumpLon;
	private int mJumpLat;
	/**
	 * Set by setName: mWidth with the suitable name shown, mShortWidth with the shortened name;
	 * setShortenedName can raise mWidth afterwards.
	 */
	private int mWidth;
	private int mShortWidth;
	private int mHeight;
	/**
	 * Null when the JSON has neither pref_code nor collection_id; when both are present Area wins
	 * because convert checks collection_id last.
	 */
	private Type mType;

	private GLRelativeLayout mNamePlate;

	
	/**
	 * Swaps the sub view built by PoiView for the cluster layout; mNamePlate must come from this
	 * layout because both name-switching methods move it.
	 */
	public ClusterPoi(Context context) {
		super(context);

		mSubView.removeAllViews();
		mSubView = (ViewGroup)prepareSubView(R.layout.map_cluster_normal);
		addView(mSubView);
		mSubView.setVisibility(View.VISIBLE);
		setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		mNamePlate = (GLRelativeLayout)mSubView.findViewById(R.id.poiNamePlateView);
	}
	
	public String getName() {
		return mName;
	}

	/**
	 * The first measure, with the shortened text, only records mShortWidth. The second measure,
	 * with the suitable text, leaves the view sized for the label that stays visible, so the order
	 * must not change.
	 */
	public void setName(String name) {
		mName = name;
		final TextView nameTextView = (TextView)mSubView.findViewById(R.id.poiNameText);
		nameTextView.setText(getShortenedName(name));
		setDrawingCacheEnabled(true);
		this.measure(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		mShortWidth = getMeasuredWidth();
		nameTextView.setText(getSuitableName(name));
		setDrawingCacheEnabled(true);

		this.measure(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();
	}
	
	/**
	 * Half the width centres the marker on its point, e.g. width 120 gives offset 60.
	 */
	@Override
	protected int getLeftOffset() {
		return mWidth >> 1;
	}

	@Override
	protected int getBottomOffset() {
		return mHeight >> 1;
	}

	/**
	 * Inclusive at both ends: with min 5 and max 8, levels 5 through 8 are in range.
	 */
	public boolean isRange(int currentLv) {
		return mMinLv <= currentLv && mMaxLv >= currentLv;
	}

	public int getMinLv() {
		return mMinLv;
	}
	
	public int getMaxLv() {
		return mMaxLv;
	}
	
	public int getJumpLv() {
		return mJumpLv;
	}

	public int getJumpLon() {
		return mJumpLon;
	}
	
	public int getJumpLat() {
		return mJumpLat;
	}
	
	public String getCode() {
		return mCode;
	}
	
	public String getCollectionId() {
		return mCollectionId;
	}
	
	/**
	 * Anything other than Prefecture, including a null type, falls back to the collection id.
	 */
	public String getIdentityCode() {
		return mType == Type.Prefecture ? getCode() : getCollectionId();
	}
	
	
	/**
	 * Works on raw JSON before a marker exists and prefers pref_code, so it can differ from the
	 * instance method when both keys are present. Throws JSONException when pref_code is null and
	 * collection_id is missing.
	 */
	public static String getIdentityCode(JSONObject o) throws JSONException {
		return !o.isNull(PREF_CODE) ? o.getString(PREF_CODE) : o.getString(COLLECTION_ID);
	}
	

	
	public enum Type {
		Prefecture, Area
	}
	
	public Type getType() {
		return mType;
	}

	@Override
	public int getPriority() {
		return 2;
	}
	
	/**
	 * Clusters show no focus highlight.
	 */
	@Override
	protected void showFocus() {
		
	}

	@Override
	protected void hideFocus() {
		
	}
	
	
	
	/**
	 * Runs later on the view's thread. mWidth is raised to mShortWidth + 5 if it is too small, and
	 * half the gap becomes the plate's left margin. Example: mWidth 120 and mShortWidth 80 give a
	 * margin of 20, which centres the shorter plate.
	 */
	public void setShortenedName() {
		post(new Runnable() {
			@Override
			public void run() {
				if (mSubView != null) {
					TextView nameTextView = (TextView)mSubView.findViewById(R.id.poiNameText);
					if (nameTextView != null && mName != null) {
						String shortName = getShortenedName(mName);
						nameTextView.setText(shortName);
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mNamePlate.getLayoutParams();
						if (mWidth < mShortWidth) mWidth = mShortWidth + 5;
						lp.setMargins((mWidth - mShortWidth) >> 1, 0, 0, 0);
						mNamePlate.setLayoutParams(lp);
						measureAndLayoutImmediately();
						invalidate();
					}
				}
			}
		});
	}

	
	/**
	 * Puts the full label back and clears the margin. A width raised by setShortenedName stays
	 * raised.
	 */
	public void setRawName() {
		post(new Runnable() {
			@Override
			public void run() {
				if (mSubView != null) {
					TextView nameTextView = (TextView)mSubView.findViewById(R.id.poiNameText);
					if (nameTextView != null && mName != null) {
						String shortName = getSuitableName(mName);
						nameTextView.setText(shortName);
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mNamePlate.getLayoutParams();
						lp.setMargins(0, 0, 0, 0);
						mNamePlate.setLayoutParams(lp);
						measureAndLayoutImmediately();
						invalidate();
					}
				}
			}
		});
	}

	
	/**
	 * Collection keys are read after prefecture keys, so they override both type and name. lgtd,
	 * lttd and every level and jump key are required, and a missing one throws JSONException.
	 */
	public void convert(JSONObject o) throws JSONException {
		if (!o.isNull(PREF_CODE)) {
			mCode = o.getString(PREF_CODE);
			mType = Type.Prefecture;
		}
		if (!o.isNull(PREF_NAME)) {
			setName(o.getString(PREF_NAME));
		}
		if (!o.isNull(COLLECTION_ID)) {
			mCollectionId = o.getString(COLLECTION_ID);
			mType = Type.Area;
		}
		if (!o.isNull(COLLECTION_NAME)) {
			setName(o.getString(COLLECTION_NAME));
		}
		setPosition(o.getInt("lgtd"), o.getInt("lttd"));
		mMinLv = o.getInt(MIN_LVL);
		mMaxLv = o.getInt(MAX_LVL);
		mJumpLv = o.getInt(JUMP_LVL);
		mJumpLon = o.getInt(JUMP_LGTD);
		mJumpLat = o.getInt(JUMP_LTTD);
	}
	
	/**
	 * Writes only the calc buffer. Y is flipped from display space: height 800, displayY 100 and
	 * bottom offset 20 give 800 - 100 - 400 - 20 = 280.
	 */
	@Override
	public void notifyMapPosition(ZdcTarget centerGeoPosition, int width, int height) {
		ZdcTarget pinGeoPosition = getPosition();
		mGLX[Renderable.sModelBufferIndexForCalc] = pinGeoPosition.getDisplayX(centerGeoPosition)	+ (width >> 1) - getLeftOffset();
		mGLY[Renderable.sModelBufferIndexForCalc] = height - pinGeoPosition.getDisplayY(centerGeoPosition) - (height >> 1) - getBottomOffset();
		mMapHeight = height;
	}


	/**
	 * Writes the same values to both the calc and render buffers, so the two agree at once.
	 */
	@Override
	public void setMapPosition(ZdcTarget centerGeoPosition, int width, int height) {
		super.setMapPosition(centerGeoPosition, width, height);
		ZdcTarget pinGeoPosition = getPosition();
		mGLX[Renderable.sModelBufferIndexForCalc] = pinGeoPosition.getDisplayX(centerGeoPosition)	+ (width >> 1) - getLeftOffset();
		mGLX[Renderable.sModelBufferIndexForRender] = pinGeoPosition.getDisplayX(centerGeoPosition)	+ (width >> 1) - getLeftOffset();		
		mGLY[Renderable.sModelBufferIndexForCalc] = height - pinGeoPosition.getDisplayY(centerGeoPosition) - (height >> 1) - getBottomOffset();
		mGLY[Renderable.sModelBufferIndexForRender] = height - pinGeoPosition.getDisplayY(centerGeoPosition) - (height >> 1) - getBottomOffset();
		mMapHeight = height;
	}
	
	
	/**
	 * A tod cluster is preferred over an area cluster. If neither exists the list is left
	 * unchanged. Otherwise each entry becomes a visible marker appended to the list.
	 */
	public static void toList(List<ClusterPoi> list, Context context, JSONObject o) throws JSONException {
		JSONObject cluster = null;
		if (!o.isNull(CLUSTER_TOD)) {
			cluster = o.getJSONObject(CLUSTER_TOD);
		} else if (!o.isNull(CLUSTER_AREA)) {
			cluster = o.getJSONObject(CLUSTER_AREA);
		}
		if (cluster == null) return;
		JSONArray array = cluster.getJSONArray(DATA_LIST);
		int len = array.length();
		for (int i = 0; i < len ; i ++) {
			ClusterPoi poi = new ClusterPoi(context);
			poi.convert(array.getJSONObject(i));
			poi.setVisibility(View.VISIBLE);
			list.add(poi);
		}
	}

}
