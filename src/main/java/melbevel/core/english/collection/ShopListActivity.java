/*
 * Lists the shops for a gtabi id and collection id passed in the intent. ShopListAdapter is a
 * PagingAdapter that loads the list page by page: getPageData requests a page and reports it back
 * through onPageDataObtained or onPageDataNoObtained. Each request shows a progress dialog and
 * keeps its KankoCgi in mExecuteCgi, so cancelling the dialog aborts it and closes the screen.
 * Tapping a row opens ShopDetailInfo for a result, and when that screen returns 1 this list
 * finishes too. bindViews must run before init, because init sets the adapter on mShopListView.
 */
package melbevel.core.english.collection;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.model.CommHeader;
import melbevel.core.english.model.Shop;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.jsonconverter.CommHeaderJsonConverter;
import melbevel.core.english.util.jsonconverter.GetShopListJSONConverter;
import melbevel.core.english.widget.KankoImageView;
import melbevel.core.english.widget.PagingAdapter;

public class ShopListActivity extends KankoActivity {
    /**
     * Request code for the detail screen. The start call and onActivityResult use the literal 0,
     * which equals this value.
     */
    private static final int REQUEST_SHOP_DETAIL = 0;

    /**
     * These empty defaults remain when the intent has no extras. A bundle that lacks a key gives
     * null instead.
     */
    private String mGtabiId = "";
    private String mGtabiName = "";
    private String mCollectionId = "";

    private TextView mPageTitleTextView;

    private ListView mShopListView;

    private KankoCgi mExecuteCgi;
    private ShopListAdapter mShopListAdapter;

    private final DialogInterface.OnCancelListener mExecuteCgiCancelListener = new ExecuteCgiCancelListener(this);

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.shop_list);

        bindViews();

        init();
    }

    /**
     * Starts a new instance with the incoming intent and finishes this one, so the list always
     * reflects the latest extras.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Relaunch as a fresh instance instead of reordering the existing one to the front
        intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        startActivity(intent);

        finish();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Result code 1 equals ShopDetailInfo.RESULT_LOCALINFO_STARTED, which means a gourmet item was
     * opened from the detail screen, so this list closes as well.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == 0) && (resultCode == 1))
            finish();
    }

    protected void onErrorDialogDismiss(DialogInterface dialog) {
        finish();
    }

    private void bindViews() {
        this.mShopListView = (ListView) findViewById(R.id.shop_list);
    }

    private void init() {

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.mGtabiId = extras.getString("poi_id");
            this.mGtabiName = extras.getString("poi_name");
            this.mCollectionId = extras.getString("collection_id");
        }

        setTitle(getResources().getString(R.string.local_present_shop_list));

        // Pages hold 100 shops. This size sets both the request count and the start index in
        // getPageData.
        this.mShopListAdapter = new ShopListAdapter(this, 100);

        this.mShopListView.setAdapter(this.mShopListAdapter);

        this.mShopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Shop shop = (Shop)mShopListAdapter.getItem(position);

                Intent intent = new Intent(ShopListActivity.this, ShopDetailInfo.class);
                intent.putExtra("poi_id", shop.getId());
                intent.putExtra("collection_id", mCollectionId);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // The detail screen is started for a result so that onActivityResult can see when
                // it opened LocalInfo.
                startActivityForResult(intent, 0);
            }
        });
    }

    private class ShopListAdapter extends PagingAdapter<Shop> {

        private Context mContext;
        private LayoutInflater mInflater;
        private int mPageCnt;
        private int mShopCnt;

        /**
         * mShopCnt starts at 0 and only grows as pages report their totals.
         */
        public ShopListAdapter(Context context, int pageCnt) {
            super(context, pageCnt, new Shop());

            this.mContext = context;
            this.mInflater = ((LayoutInflater)ShopListActivity.this.getSystemService("layout_inflater"));
            this.mPageCnt = pageCnt;
            this.mShopCnt = 0;
        }

        /**
         * The item id is just the row position.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // A new row is inflated only when no recycled view exists. Its child views are cached
            // in a ViewHolder tag so recycled rows skip the findViewById lookups.
            if (convertView == null) {
                convertView = this.mInflater.inflate(R.layout.localinfo_shop, parent, false);

                vh = new ViewHolder();
                vh.mLocalShopImage = ((KankoImageView)convertView.findViewById(R.id.local_shop_img));
                vh.mLoading = ((ImageView)convertView.findViewById(R.id.loading));
                vh.mLocalShopName = ((TextView)convertView.findViewById(R.id.local_shop_name));
                vh.mLocalShopAccess = ((TextView)convertView.findViewById(R.id.local_shop_access));
                vh.mLocalShopDescription = ((TextView)convertView.findViewById(R.id.local_shop_description));
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder)convertView.getTag();
            }

            convertView.requestLayout();

            Shop shop = (Shop)getItem(position);

            final ViewHolder holder = vh;
            String url = KankoCgi.toSSizeUrl(shop.getRepresentativePhotoUrl());
            // Every bind starts a new image load. Both outcomes hide the loading indicator and
            // show the image view.
            vh.mLocalShopImage.setImageURI(url, new KankoImageView.LoadListener() {

                public void onSuccess() {
                    holder.mLoading.setVisibility(View.GONE);
                    holder.mLocalShopImage.setVisibility(View.VISIBLE);
                }

                public void onFailed() {
                    holder.mLoading.setVisibility(View.GONE);
                    holder.mLocalShopImage.setVisibility(View.VISIBLE);
                }
            });
            vh.mLocalShopName.setText(shop.getName());
            vh.mLocalShopName.requestLayout();

            vh.mLocalShopAccess.setText(shop.getAccess());

            vh.mLocalShopDescription.setText(shop.getDescription());

            return convertView;
        }

        /**
         * Requests one page from the server and feeds the result to the paging base class. It
         * updates mExecuteCgi and the progress dialog of the outer activity.
         */
        public void getPageData(final int page) {

            ShopListActivity.this.setCommProgressCancelListener(ShopListActivity.this.mExecuteCgiCancelListener);
            ShopListActivity.this.showDialog(DIALOG_COMM_PROGRESS);

            ShopListActivity.this.mExecuteCgi = new KankoCgi(this.mContext, new KankoCgi.KankoCgiListener() {

                public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
                    boolean readOk = false;

                    // A null header counts as a failure without any parsing.
                    if (header != null) {
                        try {
                            CommHeader hdr = CommHeaderJsonConverter.toCommHeader(header);

                            String status = hdr.getStatus();
                            if (status.equals("0000")) {
                                int shopCnt = body.getInt("shop_cnt");

                                // The total only grows. If page 1 reports 250 and page 2 reports
                                // 240, the adapter keeps 250.
                                if (shopCnt > ShopListAdapter.this.mShopCnt) {
                                    ShopListAdapter.this.mShopCnt = shopCnt;
                                }

                                List<Shop> shopList = GetShopListJSONConverter.toShopList(body);

                                ShopListAdapter.this.onPageDataObtained(page,
                                        new ShopListAdapter.PagingResult(ShopListAdapter.this.mShopCnt, shopList));

                                readOk = true;
                            } else {
                                Log.w("ShopListActivity", "status:" + status);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        } finally {
                            // A bad status, JSONException or ParseException marks the page as not
                            // obtained and shows the error dialog.
                            if (!readOk) {
                                ShopListAdapter.this.onPageDataNoObtained(page);
                                ShopListActivity.this.showDialog(DIALOG_COMM_ERROR);
                            }

                        }

                    } else {
                        ShopListAdapter.this.onPageDataNoObtained(page);
                        ShopListActivity.this.showDialog(DIALOG_COMM_ERROR);
                    }

                    // The progress dialog is dismissed and the request cleared on every path,
                    // after the result has been handled.
                    ShopListActivity.this.dismissDialog(DIALOG_COMM_PROGRESS);
                    ShopListActivity.this.mExecuteCgi = null;
                }
            });
            // The server index is 1-based. With a page size of 100, page 1 starts at 1, page 2 at
            // 101 and page 3 at 201.
            int index = (page - 1) * this.mPageCnt + 1;
            ShopListActivity.this.mExecuteCgi.getShopList(ShopListActivity.this.mGtabiId, ShopListActivity.this.mCollectionId,
                    index, this.mPageCnt);
        }

        private class ViewHolder {
            public TextView mLocalShopName;
            public KankoImageView mLocalShopImage;

            public ImageView mLoading;
            public TextView mLocalShopAccess;
            public TextView mLocalShopDescription;

            private ViewHolder() {
            }
        }
    }

    /**
     * Cancel handler for the progress dialog. It holds the activity weakly, aborts any pending
     * page request and finishes the list.
     */
    private static class ExecuteCgiCancelListener implements DialogInterface.OnCancelListener {

        private final WeakReference<ShopListActivity> mShopListActivity;

        public ExecuteCgiCancelListener(ShopListActivity shopListActivity) {
            this.mShopListActivity = new WeakReference<ShopListActivity>(shopListActivity);
        }

        public void onCancel(DialogInterface dialog) {
            ShopListActivity shopListActivity = this.mShopListActivity.get();
            if (shopListActivity != null) {
                if (shopListActivity.mExecuteCgi != null) {
                    shopListActivity.mExecuteCgi.cancel();
                    shopListActivity.mExecuteCgi = null;
                }
                shopListActivity.finish();
            }
        }
    }
}
