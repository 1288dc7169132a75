/*
 * Builds a prefecture picker from a raw JSON resource. The JSON is read to text and grouped into
 * regions that each hold their prefectures. These are flattened into one scrolling list: an
 * optional "all" entry first, then each region followed by its prefectures. A side jump list of
 * region names scrolls that main list to a region's row. init runs from the constructor, but the
 * jump list stays empty until setAreaJumpViewHeight receives the container height, which fixes the
 * row height and fills the list once.
 */
package melbevel.core.english.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.R;
import melbevel.core.english.model.Prefecture;

public class PrefListView {
    /**
     * A region name longer than this many characters has each separator replaced by a line break
     * in the jump list.
     */
    private static final String AREA_NAME_SEPARATE_CHAR = "・";
    private static final int AREA_NAME_SINGLE_LINE_DISP_LEN = 3;

    /**
     * Share of the available height that is split evenly across eight jump rows on tall screens.
     */
    private static final float mAreaButtonPercentage = 0.85f;
    private static final int mJumpViewItemHeightDp = 38;
    /**
     * Height threshold in dp; only above it are jump rows stretched instead of using the fixed row
     * height.
     */
    private static final int mJumpViewDefaultHeight = 331;
    private static final int mJumpViewTopBottomMargin = 27;

    private ListView mItemView;
    private ListView mJumpView;
    private Context mContext;
    private View mRootView;
    /**
     * Jump row under the finger at the last touch event, or -1 for none, so moving within one row
     * does not re-scroll on every event.
     */
    private int mLastSelectRegionPosition = -1;
    /**
     * Stays zero until setAreaJumpViewHeight computes it; it serves both as that method's run-once
     * guard and as the row height applied in getView.
     */
    private int mJumpViewItemHeight;
    List<Region> mRegions;

    private AdapterView.OnItemClickListener mListener;

    private static class ViewHolder {
        TextView mText;
    }

    /**
     * Adds to a region the position of its own row in the flattened main list, which the jump list
     * scrolls to.
     */
    private class Region extends Prefecture {

        private int mIndex;

        public void setIndex(int index) {
            this.mIndex = index;
        }

        public int getIndex() {
            return mIndex;
        }
    }

    public PrefListView(Context context, View rootView, boolean allPrefFlg, AdapterView.OnItemClickListener listener) {
        mContext = context;
        mRootView = rootView;
        mListener = listener;
        init(allPrefFlg);
    }

    /**
     * Expects rootView to contain the loading, item_list_view and jump_list_view ids.
     */
    public void init(boolean allPrefFlg) {
        ((ProgressBar) mRootView.findViewById(R.id.loading)).setVisibility(View.GONE);

        InputStream inputStream = mContext.getResources().openRawResource(R.raw.prefecture_list);
        String data = readPrefData(inputStream);
        mRegions = groupingPrefData(data);

        List<Prefecture> prefs = new ArrayList<Prefecture>();

        // The "all" entry has an empty id and takes position 0, shifting every region row down by
        // one.
        if (allPrefFlg) {
            Prefecture allPref = new Prefecture();
            allPref.setId("");
            allPref.setName(mContext.getResources().getString(R.string.default_area));
            allPref.setType(Prefecture.PrefectureType.PREF);
            prefs.add(allPref);
        }

        for (int i = 0; i < mRegions.size(); i++) {
            Region region = mRegions.get(i);
            prefs.add(region);
            // The region was just appended, so this is its flattened position; e.g. with the "all"
            // entry the first region gets 1, and if it has 7 prefectures the second region gets 9.
            region.setIndex(prefs.indexOf(region));

            List<Prefecture> children = region.getChildren();
            for (int j = 0; j < children.size(); j++) {
                Prefecture pref = children.get(j);
                prefs.add(pref);
            }
        }

        PrefListAdapter itemAdapter = new PrefListAdapter(mContext, prefs);
        mItemView = (ListView) mRootView.findViewById(R.id.item_list_view);
        mItemView.setAdapter(itemAdapter);
        // The caller receives positions in the flattened list, so a position may be a region row,
        // a prefecture or the "all" entry.
        mItemView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mListener.onItemClick(parent, view, position, id);
            }
        });

        // Left empty here; setAreaJumpViewHeight fills it once the row height is known.
        List<Region> jumpRegions = new ArrayList<Region>();

        RegionListAdapter jumpAdapter = new RegionListAdapter(mContext, jumpRegions);
        mJumpView = (ListView) mRootView.findViewById(R.id.jump_list_view);
        mJumpView.setAdapter(jumpAdapter);
        mJumpView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Region region = (Region) parent.getItemAtPosition(position);
                mItemView.setSelection(region.getIndex());
            }
        });

        mJumpView.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // pointToPosition gives -1 off any row, which also resets the last row so
                // re-entering the same row scrolls again.
                int position = mJumpView.pointToPosition((int) event.getX(), (int) event.getY());
                if (position >= 0) {
                    if (mLastSelectRegionPosition != position) {
                        RegionListAdapter adapter = (RegionListAdapter) ((ListView) v).getAdapter();
                        Region region = adapter.getItem(position);
                        mItemView.setSelection(region.getIndex());
                    }
                }
                mLastSelectRegionPosition = position;
                // Returning false lets the ListView still handle the event, so clicks and
                // scrolling keep working.
                return false;
            }
        });
    }

    public void setAreaJumpViewHeight(int height) {

        // Only the first call does any work, which also keeps regions from being added to the
        // adapter twice.
        if (mJumpViewItemHeight != 0) {
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // The 27 dp margin is converted to pixels; e.g. scaledDensity 2 and height 1000 give 1000
        // - 54 = 946.
        int availableHeight = (int) (height - (mJumpViewTopBottomMargin * metrics.scaledDensity));

        // Stretch the items to fill the available height on tall screens, otherwise use the fixed item height
        if (availableHeight > (mJumpViewDefaultHeight * metrics.scaledDensity)) {
            // Continuing the example, 946 exceeds 331 * 2 = 662, so each row is (int)(946 * 0.85 /
            // 8) = 100 px; a shorter container would get 38 * 2 = 76 px.
            mJumpViewItemHeight = (int) ((availableHeight * mAreaButtonPercentage) / 8);
        } else {
            mJumpViewItemHeight = (int) (mJumpViewItemHeightDp * metrics.scaledDensity);
        }

        // The row height is set before the regions are added, so the rows inflated afterwards pick
        // it up.
        RegionListAdapter adapter = (RegionListAdapter) mJumpView.getAdapter();
        int regionsNum = mRegions.size();

        for (int regionIndex = 0; regionIndex < regionsNum; regionIndex++) {
            Region region = mRegions.get(regionIndex);
            adapter.add(region);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the whole stream line by line, ending each line with "\n". On an IOException the text
     * read so far is returned. The finally block closes the reader, which closes the stream, or
     * closes the stream directly if the reader was never made.
     */
    private String readPrefData(InputStream is) {
        String line = null;
        StringBuffer strbuf = new StringBuffer();
        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(is));

            while ((line = br.readLine()) != null) {
                strbuf.append(line + "\n");
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                } else {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return strbuf.toString();
    }

    /**
     * Expects {"list":[{"area_id","area_name","prefs":[{"pref_code","pref_name"}]}]}. On a
     * JSONException, regions completed before the error are kept, the rest are dropped, and the
     * raw text is logged.
     */
    private List<Region> groupingPrefData(String data) {
        List<Region> list = new ArrayList<Region>();
        try {
            JSONObject jobject = new JSONObject(data);

            JSONArray listArray = jobject.getJSONArray("list");

            for (int i = 0; i < listArray.length(); i++) {
                JSONObject areaObj = listArray.getJSONObject(i);

                Region areaInfo = new Region();
                areaInfo.setId(areaObj.getString("area_id"));
                areaInfo.setName(areaObj.getString("area_name"));
                areaInfo.setType(Prefecture.PrefectureType.REGION);

                List<Prefecture> pref_list = new ArrayList<Prefecture>();
                JSONArray prefArray = areaObj.getJSONArray("prefs");
                for (int j = 0; j < prefArray.length(); j++) {
                    JSONObject prefObj = prefArray.getJSONObject(j);
                    Prefecture pref = new Prefecture();
                    pref.setId(prefObj.getString("pref_code"));
                    pref.setName(prefObj.getString("pref_name"));
                    pref.setType(Prefecture.PrefectureType.PREF);
                    pref_list.add(pref);
                }
                areaInfo.setChildren(pref_list);

                list.add(areaInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.v("JSON encode error.", data);
        }

        return list;
    }

    public void visibilityJumpButton(boolean visible) {
        if (visible) {
            mJumpView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the jump list's space in the layout.
            mJumpView.setVisibility(View.INVISIBLE);
        }
    }

    public ListView getPrefListView() {
        return mItemView;
    }

    private class RegionListAdapter extends ArrayAdapter<PrefListView.Region> {

        private LayoutInflater mInflater;
        /**
         * Shared by every getView call and reassigned on each, so it only refers to the row
         * currently being bound.
         */
        private ViewHolder holder;

        public RegionListAdapter(Context context, List<Region> objects) {
            // Resource id 0 is never used, because getView inflates its own layout.
            super(context, 0, objects);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.pref_list_jump, null);
                holder = new ViewHolder();
                holder.mText = (TextView) convertView.findViewById(R.id.region_name);

                ViewGroup.LayoutParams layoutParams = holder.mText.getLayoutParams();
                // The height is applied only when a row is inflated; recycled rows keep the height
                // they were created with.
                layoutParams.height = mJumpViewItemHeight;

                holder.mText.setLayoutParams(layoutParams);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Region item = getItem(position);
            if (item != null) {
                String areaName = item.getName();
                // Names of up to three characters stay on one line even if they contain the
                // separator.
                if (areaName.length() > AREA_NAME_SINGLE_LINE_DISP_LEN) {
                    areaName = areaName.replace(AREA_NAME_SEPARATE_CHAR, "\n");
                }
                holder.mText.setText(areaName);
            }

            return convertView;
        }
    }
}
