/*
 * Dialog listing named POIs so the user can pick one; setPois fills the list and
 * setOnItemClickLitener receives the tap, with positions matching the order of the given list.
 */
package melbevel.core.english.map;

import android.content.Context;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import melbevel.core.english.R;
import melbevel.core.english.map.poi.NamedPoiView;
import melbevel.core.english.widget.KankoDialog;

public class PoiSelectDialog extends KankoDialog {
	private ListView mPoiListView;
	
	public PoiSelectDialog(Context context) {
		super(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.map_poi_select_dialog);
		mPoiListView = (ListView) this.findViewById(R.id.item_list_view);
	}
	
	public <T extends NamedPoiView> void setPois(List<T> pois) {
		// ArrayAdapter writes each item's toString() into poi_text_view, so that method supplies
		// the shown name.
		ArrayAdapter<T> adapter = new ArrayAdapter<T>(this.getContext(), R.layout.map_poi_select_item, R.id.poi_text_view, pois);
		mPoiListView.setAdapter(adapter);
	}
	
	public void setOnItemClickLitener(AdapterView.OnItemClickListener listener)  {
		mPoiListView.setOnItemClickListener(listener);
	}
}
