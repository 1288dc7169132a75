/*
 * Adapts a list of Prefecture items to a list view in which region rows act as unselectable
 * headings. Each row layout holds a region TextView and a prefecture TextView. getView shows one
 * of them according to the item's type, and isEnabled makes only non-region rows selectable.
 */
package melbevel.core.english.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import melbevel.core.english.R;
import melbevel.core.english.model.Prefecture;

/**
 * 都道府県一覧用のアダプタ。
 * 地方の時は地方名を、都道府県の時は都道府県名をTextViewに表示する。
 */
public class PrefListAdapter extends ArrayAdapter<Prefecture> {
	private LayoutInflater mInflater;
	
	/**
	 * コンストラクタ。
	 * @param context Context
	 * @param objects 都道府県リスト
	 */
	public PrefListAdapter(Context context, List<Prefecture> objects) {
		super(context, R.layout.pref_list_item, objects);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Prefecture pref = getItem(position);
		// A recycled view keeps its ViewHolder in the tag, so findViewById runs only when a row is
		// first inflated.
		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.pref_list_item, null);
			holder = new ViewHolder();
			holder.mRegionView = (TextView) convertView.findViewById(R.id.region_view);
			holder.mPrefView   = (TextView) convertView.findViewById(R.id.pref_view);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
        String strTemp;
		// Both views' visibility is set on every call, because a recycled row may have last shown
		// the other type.
		if (pref.getType() != Prefecture.PrefectureType.REGION) {
            strTemp = pref.getName();
			holder.mPrefView.setText(strTemp);
			holder.mRegionView.setVisibility(View.GONE);
			holder.mPrefView.setVisibility(View.VISIBLE);
		} else {
		    strTemp = pref.getName();
			holder.mRegionView.setText(strTemp);
			holder.mRegionView.setVisibility(View.VISIBLE);
			holder.mPrefView.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	@Override
	public boolean isEnabled(int position) {
		Prefecture pref = getItem(position);
		// Region rows return false so the list treats them as dividers that cannot be tapped.
		if (pref.getType() != Prefecture.PrefectureType.REGION) {
			return true;
		} else {
			return false;
		}
	}

	private static class ViewHolder {
		TextView mRegionView;
		TextView mPrefView;
	}
}
