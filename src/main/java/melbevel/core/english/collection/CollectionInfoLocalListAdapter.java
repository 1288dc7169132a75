/*
 * Fills a list with one row per Gourmet item, showing a thumbnail, name and description. An item
 * whose id equals LOCAL_LIST_ID_MORE instead gets a separate "more" layout that shows only its
 * name. Each row's plain tag holds its item and a keyed tag holds its view holder, so getView can
 * tell whether a recycled row was built for the "more" layout.
 */
package melbevel.core.english.collection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import melbevel.core.english.R;
import melbevel.core.english.model.Gourmet;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.widget.KankoImageView;

/**
 * ローカルリストアダプター
 * <BR>
 * (local info list adapter)
 */
public class CollectionInfoLocalListAdapter extends ArrayAdapter<Gourmet> {

	/** "もっとみる" id*/
	private final String LOCAL_LIST_ID_MORE = "999999999";
	/** ViewHolder tag key (must be an application resource id) */
	private final int ID_VIEW_HOLDER = R.id.local_info_img;
	private LayoutInflater mInflater;
    
    /**
     * コンストラクタ
     * <BR>
     * (constructor)
     * 
     * @param c 表示するコンテキスト
     * @param list リストアイテム
     */
    public CollectionInfoLocalListAdapter(Context c, List<Gourmet> list) {

    	// Resource id 0 is passed because getView inflates every row itself.
    	super(c, 0, list);
    	mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	// メインデータ
    	Gourmet info = getItem(position);
    	final ViewHolder viewHolder;
    	if (!LOCAL_LIST_ID_MORE.equals(info.getId())) {
    		// A recycled "more" row lacks the holder's views, so it is inflated again. The check
    		// reads the item stored in the plain tag at the end of the previous call.
    		if (convertView == null || LOCAL_LIST_ID_MORE.equals(((Gourmet) convertView.getTag()).getId())) {
    			convertView = mInflater.inflate(R.layout.collection_info_local_list, null);
    			viewHolder = new ViewHolder();
    			viewHolder.mImageNotLoading = (ImageView) convertView.findViewById(R.id.image_not_load);
    			viewHolder.mImg = (KankoImageView) convertView.findViewById(R.id.local_info_img);
    			viewHolder.mTitle = (TextView) convertView.findViewById(R.id.local_info_title);
    			viewHolder.mDescription = (TextView) convertView.findViewById(R.id.local_info_description);
    			convertView.setTag(ID_VIEW_HOLDER, viewHolder);
    		}
    		else {
    			viewHolder = (ViewHolder) convertView.getTag(ID_VIEW_HOLDER);
    		}

    		// イメージ
    		String url = KankoCgi.toSSizeUrl(info.getRepresentativePhotoUrl());
    		// The URL is first converted to its small-size form. On both success and failure the
    		// placeholder is hidden and the image view shown.
    		viewHolder.mImg.setImageURI(url, new KankoImageView.LoadListener() {
    			@Override
    			public void onSuccess() {
    				// データ読込完了
    				viewHolder.mImageNotLoading.setVisibility(View.GONE);
    				viewHolder.mImg.setVisibility(View.VISIBLE);
    			}
                @Override
                public void onFailed() {
        			viewHolder.mImageNotLoading.setVisibility(View.GONE);
        			viewHolder.mImg.setVisibility(View.VISIBLE);

                }
    		});

    		viewHolder.mTitle.setText(info.getName());
    		viewHolder.mDescription.setText(info.getDescription());
    	}
    	else {
    		// Always inflated fresh, so a "more" row is never reused from convertView.
    		convertView = mInflater.inflate(R.layout.collection_info_local_list_more, null);
    		TextView title = (TextView) convertView.findViewById(R.id.local_info_title);
    		title.setText(info.getName());
    	}
    	
    	// コレクション情報を紐付け
    	convertView.setTag(info);
    	
    	return convertView;
    }
    
    private class ViewHolder {
    	ImageView mImageNotLoading;
    	KankoImageView mImg;
    	TextView mTitle;
    	TextView mDescription;
    }
}
