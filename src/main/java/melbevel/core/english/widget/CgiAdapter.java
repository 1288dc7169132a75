/*
 * Binds items that carry a photo to thumbnail rows in a GridView or ListView, with an optional
 * header above the list. getView inflates one of two row layouts, caches its child views in a
 * ViewHolder tag, and keeps the image hidden behind a loading indicator until an ImageLoadListener
 * callback swaps them; onMovedToScrapHeap undoes that work when a row is recycled. The header is
 * whichever ThumnailGridHeader the last set*Header call stored in mHeader; each header's
 * constructor also writes mTitle, and getHeaderView builds the header view on demand.
 * AddressHeader can fill its text later through a KankoCgi address lookup when built from a
 * coordinate.
 */
package melbevel.core.english.widget;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.R;
import melbevel.core.english.model.Coordinate;
import melbevel.core.english.model.Photo;
import melbevel.core.english.model.PhotoAndSubject;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.jsonconverter.CommHeaderJsonConverter;
import melbevel.core.english.util.jsonconverter.GetAddressJSONConverter;

public abstract class CgiAdapter<T extends PhotoAndSubject> extends PagingAdapter<T> implements AbsListView.RecyclerListener {

    /**
     * Last parent seen by getView, paired with an inflater taken from that parent's context.
     */
    private ViewGroup mParent = null;
    private LayoutInflater mInflater = null;
    private Context mContext;
    /**
     * Written by each header constructor, so getTitle returns the title of the most recently
     * installed header; it stays null until one is installed unless a subclass assigns it.
     */
    protected String mTitle;

    public CgiAdapter(final Context context,final int productsCountPerRequest,final T altObject) {
        super(context, productsCountPerRequest, altObject);
        mContext = context;
    }

    public CgiAdapter(final Context context, final List<T> list) {
        super(context, list);
        mContext = context;
    }

    /**
     * Holds at most one header; each set*Header call replaces the previous one.
     */
    protected CgiAdapter<T>.ThumnailGridHeader mHeader;

    /**
     * アダプタが持つヘッダのビューを返す。ヘッダがない場合は何もないViewを返す
     */
    public View getHeaderView(final Context context) {
        View header = null;
        if (mHeader != null) {
            header = mHeader.getHeader(context);
        }
        // A missing header and a header whose getHeader returns null, as FixedHeader's does, both
        // end up as a zero-by-zero View, so callers always get a non-null view to add.
        if (header == null) {
            header = new View(context);
            header.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        }
        return header;
    }

    /**
     * 一覧のタイトルを返す。
     */
    public String getTitle(){
        return mTitle;
    }

    /**
     * FixedHeader stores type but its getHeader ignores it, so this call sets the photo_list title
     * and leaves only the invisible placeholder header.
     */
    public void setFixedHeader(int type) {
        mHeader = new FixedHeader(type);
    }

    public void setConditionHeader(final String area, final String genre) {
        mHeader = new SearchConditionHeader(area, genre);
    }

    public void setKeywordHeader(final String keyword) {
        mHeader = new KeywordHeader(keyword);
    }
    public void setCollectionHeader(final String collectionName) {
        mHeader = new CollectionHeader(collectionName);
    }
    public void setAddressHeader(final String address) {
        mHeader = new AddressHeader(mContext, address);
    }
    /**
     * The AddressHeader constructor starts an address lookup for the coordinate straight away.
     */
    public void setAddressHeader(final Coordinate coordinate) {
        mHeader = new AddressHeader(mContext, coordinate);
    }

    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // getItem returns Object, hence the unchecked cast; the item may be null when not yet
        // fetched, which is handled below.
        T item = (T)getItem(position);        

        if (convertView == null) {
            // The inflater is fetched on first use or when rows are requested for a different
            // parent, then reused for every later row of that parent.
            if (mParent != parent || mInflater == null) {
                mParent = parent;
                mInflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            // The row layout follows the parent's type: grid rows use thumbnail_grid, list rows
            // thumbnail_list, and any other parent fails at once with IllegalStateException.
            // Inflating with a null root means the layout root's own layout params are not
            // applied.
            if (parent instanceof GridView) {
                convertView = mInflater.inflate(R.layout.thumbnail_grid, null);
            }
            else if (parent instanceof ListView) {
                convertView = mInflater.inflate(R.layout.thumbnail_list, null);
            }
            else {
                throw new IllegalStateException(parent.getClass().getSimpleName() + " has not supported.");
            }

            holder = new ViewHolder();
            holder.image = (KankoImageView) convertView.findViewById(R.id.photo_img);
            holder.imageNowLoading = (ImageView)convertView.findViewById(R.id.image_not_load);
            holder.text = (TextView)convertView.findViewById(R.id.photo_name);
            holder.selected = (ImageView)convertView.findViewById(R.id.selected);
            // The holder stored as the tag is read back both when this view is reused and in
            // onMovedToScrapHeap.
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every bind, fresh or recycled, resets to the loading state first, so a recycled row does
        // not show the previous item's image while the new one loads; the listener switches it
        // back.
        holder.image.setVisibility(ImageView.INVISIBLE);
        holder.imageNowLoading.setVisibility(ImageView.VISIBLE);

        if(item == null){
            // 項目が未取得の場合は空のURLで読み込む
            holder.image.setImageURI("", new ImageLoadListener(holder, position));

        } else { 
            // When the item exists but has no photo, no image load starts, so the row stays in the
            // loading state set above.
            Photo p = item.getPhoto();
            if (p != null) {
            holder.image.setImageURI(KankoCgi.toSSizeUrl(p.getPhotoUrl()), new ImageLoadListener(holder, position));
                holder.text.setText(p.getName());
                // The marker is set in both directions because a recycled view may still show the
                // previous item's marker.
                if( isSelected(position)){
                    holder.selected.setVisibility(View.VISIBLE);
                }else {
                    holder.selected.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    /**
     * Called by AbsListView when a row moves to its recycle heap; the row's image load is
     * cancelled and its bitmap cleared, then drawing caches of the whole row subtree are
     * destroyed, so a scrapped row keeps no bitmap.
     */
    public void onMovedToScrapHeap(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.image.cancelLoadImage();
        holder.image.setImageBitmap(null);
        destroyDrawingCacheView(v);
    }

    /**
     * Depth-first: destroys this view's cache, then recurses into each child, down through nested
     * ViewGroups to the leaves.
     */
    private void destroyDrawingCacheView(View v) {
        v.destroyDrawingCache();
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            int count = vg.getChildCount();
            for (int i = 0; i < count; i++) {
                destroyDrawingCacheView(vg.getChildAt(i));
            }
        }
    }

    /**
     * getView creates a new listener for each load, bound to that holder and position; success and
     * failure run the same code, so the loading indicator is cleared even when the image fails.
     */
    private static class ImageLoadListener implements KankoImageView.LoadListener{
        ViewHolder mHolder;
        int mIndex;
        /**
         * Static, so one bitmap slot is shared by all listeners of all CgiAdapter instances.
         */
        static Bitmap sCache;

        private ImageLoadListener(ViewHolder holder, int index){
            mHolder = holder;
            mIndex = index;
        }

        public void onSuccess(){
            showImageView();
        }

        public void onFailed(){
            showImageView();
        }

        private void showImageView(){
            mHolder.imageNowLoading.setVisibility(View.GONE);
            mHolder.image.setVisibility(ImageView.VISIBLE);
            mHolder.image.invalidate();

            // 先頭項目のビットマップを保持する
            if(mIndex == 0 ){
                // Overwritten whenever a row at position 0 finishes, whether its load succeeded or
                // failed.
                sCache = mHolder.image.getOwnBitmap();
            }

        }
    }

    /**
     * Per-row cache of child views, filled once when a row is inflated and kept as the row's tag.
     */
    private static class ViewHolder {
        KankoImageView image;
        ImageView imageNowLoading; 
        TextView text; 
        ImageView selected;
    }

    /**
     * Inner, non-static class, so headers can read the adapter's counts and write mTitle;
     * subclasses implement getHeader and may call setHitCount.
     */
    public abstract class ThumnailGridHeader{
        /**
         * ヘッダのビューを返すメソッド。
         * @param context コンテキスト
         * @return ヘッダのビュー。ヘッダがない場合はnull
         */
        protected abstract View getHeader(final Context context);

        protected void setHitCount(final Context context, final TextView hitCount){
            // With mTotalCount known (not -1) the count is written once from getCount(). Otherwise
            // the text starts blank and an observer rewrites it on each data change; every call
            // registers another observer, so calling getHeader three times leaves three observers
            // updating three TextViews.
            if (mTotalCount != -1) {
                hitCount.setText(getHitCountText(context,getCount()));
            }
            else {
            registerDataSetObserver(new DataSetObserver() {
                public void onChanged() {
                    hitCount.setText(getHitCountText(context,getCount()));
                }
            });
                hitCount.setText("");
            }
        }
        private String getHitCountText(final Context context, final int count){
            return context.getString(R.string.search_result,count);
        }
    }

    public class SearchConditionHeader extends ThumnailGridHeader{
        private String mArea;
        private String mGenre;

        public SearchConditionHeader(final String area, final String genre){
            mArea = area;
            mGenre = genre;
            // Writes the enclosing adapter's title as a side effect, so constructing the header is
            // enough to change getTitle.
            mTitle = mContext.getResources().getString(R.string.search_result_title);
        }

        @Override
        protected View getHeader(final Context context) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup header = (ViewGroup)inflater.inflate(R.layout.photo_thumbnail_grid_header_search_condition ,null);

            TextView view = null;
            view = (TextView)header.findViewById(R.id.area);
            view.setText(mArea);
            view = (TextView)header.findViewById(R.id.genre);
            view.setText(mGenre);

            // Only the search-condition and keyword headers show a hit count; the collection and
            // address headers do not call setHitCount.
            setHitCount(context, (TextView)header.findViewById(R.id.hit_count));

            return header;
        }
    }

    public class KeywordHeader extends ThumnailGridHeader{
        private String mKeyword;

        public KeywordHeader(final String keyword){
            mKeyword = keyword;
            mTitle = mContext.getResources().getString(R.string.search_result_title);
        }

        @Override
        protected View getHeader(final Context context) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup header = (ViewGroup)inflater.inflate(R.layout.photo_thumbnail_grid_header_keyword ,null);

            TextView view = (TextView)header.findViewById(R.id.keyword);
            view.setText(mKeyword);

            setHitCount(context, (TextView)header.findViewById(R.id.hit_count));

            return header;
        }
    }

    // コレクション名を表示。   
    public class CollectionHeader extends ThumnailGridHeader{
        private String mCollectionName;

        public CollectionHeader(final String collectionName){
        mCollectionName = collectionName;
            mTitle = mContext.getResources().getString(R.string.photo_list);
    }

        @Override
        protected View getHeader(final Context context) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup header = (ViewGroup)inflater.inflate(R.layout.photo_thumbnail_grid_header_collection ,null);

            TextView view = (TextView)header.findViewById(R.id.area);
            view.setText(context.getString(R.string.collection_format,mCollectionName));

            return header;
        }
        }

    // 周辺情報を表示
    public class AddressHeader extends ThumnailGridHeader{
        /**
         * Shadows the adapter's mContext with the context passed in; this header's lookups and
         * strings use it.
         */
        private Context mContext;
        private String mAddress;
        private Coordinate mCoordinate;

        public AddressHeader(Context context, String address) {
        mContext = context;
            mAddress = address;
            mTitle = mContext.getResources().getString(R.string.photo_list);
    }

        public AddressHeader(Context context, Coordinate position) {
        mContext = context;
            mCoordinate = position;
            // If getHeader runs before this callback has set mAddress, it starts a lookup of its
            // own.
            KankoCgi cgi = new KankoCgi(mContext,new KankoCgi.KankoCgiListener() {
                public void onLoadedCgiCallback(JSONObject body, JSONObject commonHeader) {
                    try {

                        // Only a common-header status of "0000" takes the address from the body;
                        // any other status, or a JSON or parse failure, stores the
                        // tour_unknown_area string instead.
                        if (CommHeaderJsonConverter.toCommHeader(commonHeader).getStatus().equals("0000")) {
                            mAddress = GetAddressJSONConverter.toAddress(
                                body);
                        } else {
                            mAddress = mContext.getString(R.string.tour_unknown_area);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        mAddress = mContext.getString(R.string.tour_unknown_area);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        mAddress = mContext.getString(R.string.tour_unknown_area);
                    }
                }
            });
            cgi.getAddress(mCoordinate.getLat(),mCoordinate.getLon(),2);
            mTitle = mContext.getResources().getString(R.string.photo_list);
        }

        @Override
        protected View getHeader(final Context context) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ViewGroup header = (ViewGroup)inflater.inflate(R.layout.photo_thumbnail_grid_header_address ,null);

        final TextView view = (TextView)header.findViewById(R.id.area);
            // A known address is formatted with vicinity_format at once; otherwise a second lookup
            // is started and its callback fills this TextView.
            if (mAddress != null) {
                view.setText(context.getString(R.string.vicinity_format,mAddress));
            } else {
                KankoCgi cgi = new KankoCgi(mContext,new KankoCgi.KankoCgiListener() {
                    public void onLoadedCgiCallback(JSONObject body, JSONObject commonHeader) {
                        try {

                            if (CommHeaderJsonConverter.toCommHeader(commonHeader).getStatus().equals("0000")) {
                                mAddress = GetAddressJSONConverter.toAddress(
                                    body);
                            } else {
                                mAddress = mContext.getString(R.string.tour_unknown_area);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            mAddress = mContext.getString(R.string.tour_unknown_area);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            mAddress = mContext.getString(R.string.tour_unknown_area);
                    }
                        
                        // The TextView is updated unless the context is an Activity that is
                        // finishing; non-Activity contexts are always updated.
                        if (!(context instanceof Activity) || ((Activity)context).isFinishing() == false) {
                            view.setText(context.getString(R.string.vicinity_format,mAddress));
                        }
                }
            });
        // Relies on mCoordinate, which only the coordinate constructor sets.
        cgi.getAddress(mCoordinate.getLat(),mCoordinate.getLon(),2);
    }

            return header;
        }
    }

    public class FixedHeader extends ThumnailGridHeader{
        /**
         * FixedHeader only sets the photo_list title; these constants are values callers can pass
         * as type, which is stored but not read here.
         */
        public static final int PICKUP_PHOTO = 0;
        public static final int ROUTE_PLAN = 1;

        private int mType;

        public FixedHeader(int type){
            mType = type;
            mTitle = mContext.getResources().getString(R.string.photo_list);
        }

        @Override
        protected View getHeader(Context context) {
            return null;
        }
    }
}
