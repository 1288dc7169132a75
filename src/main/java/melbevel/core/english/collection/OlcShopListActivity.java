/*
 * Shows a paged list of shops for the place given by the "poi_id" extra, with a header row before
 * each new category, and opens a shop's URL in an outside viewer when the row is tapped. onCreate
 * reads the extras and init installs the adapter plus click and scroll listeners. Reaching the
 * list end calls getNextData, which shows the progress dialog and requests one page through
 * KankoCgi. Its callback appends converted rows and resets the adapter's request state. Cancelling
 * the progress dialog cancels the pending request, and closes the screen if the first page never
 * arrived.
 */
package melbevel.core.english.collection;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.model.CommHeader;
import melbevel.core.english.model.Kanko;
import melbevel.core.english.model.OlcShopList;
import melbevel.core.english.model.Shop;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.jsonconverter.CommHeaderJsonConverter;
import melbevel.core.english.util.jsonconverter.GetOlcShopListJSONConverter;
import melbevel.core.english.widget.KankoImageView;

public class OlcShopListActivity extends KankoActivity {
    private ListView mLvShopItems;
    private ShopsListAdapter mOlcShopsAdapter;
    private String mTmlId;
    private String mTmlName;
    private TextView mTvTitleName;

    /**
     * Registered as the progress dialog's cancel listener on every request made by getNextData.
     */
    private final DialogInterface.OnCancelListener mExecuteCgiCancelListener
        = new ExecuteCgiCancelListener(this);

    /**
     * Reaches the activity only through a weak reference and does nothing once it is gone. It
     * clears the adapter's pending request and running flag so a later scroll can request the page
     * again.
     */
    private static class ExecuteCgiCancelListener implements DialogInterface.OnCancelListener {
        private final WeakReference<OlcShopListActivity> mOlcShopListActivity;

        public ExecuteCgiCancelListener(OlcShopListActivity olcShopListActivity) {
            mOlcShopListActivity = new WeakReference<OlcShopListActivity>(olcShopListActivity);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            final OlcShopListActivity olcActivity = mOlcShopListActivity.get();
            if (olcActivity != null) {
                final ShopsListAdapter adapter = olcActivity.mOlcShopsAdapter;
                if (adapter != null) {
                    if (adapter.mExecuteCgi != null) {
                        adapter.mExecuteCgi.cancel();
                        adapter.mExecuteCgi = null;
                        adapter.mCgiRunning = false;
                    }
                    // 初回データ読み込み時にキャンセルされた場合
                    if (adapter.mDataRead1st) {
                        // 画面を閉じる
                        olcActivity.finish();
                    }
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.olc_themeland_shop_list);

        // With no extras the screen closes before the views are bound or the adapter exists, so
        // the cancel listener then finds no adapter.
        Bundle bundle = getIntent().getExtras();
        // パラメータチェック
        if (bundle == null) {
            Log.w("OlcShopListActivity", "can't get Intent Extras(ID,Category,Name)");
            finish();
        } else {
            mTmlId = bundle.getString("poi_id");
            mTmlName = bundle.getString("poi_name");
            bindViews();
            init();
        }
    }

    @Override
    protected void onErrorDialogDismiss(DialogInterface dialog) {
        finish();
    }

    private void bindViews() {
        mLvShopItems = (ListView) findViewById(R.id.local_info_items);
    }

    private void init() {
        setTitle(mTmlName);

        // 100 is the page size, sent as the count of each shop-list request.
        mOlcShopsAdapter = new ShopsListAdapter(this, 100);
        mLvShopItems.setAdapter(mOlcShopsAdapter);

        mLvShopItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only Shop rows are enabled in isEnabled, so a click reaches here only for Shop
                // rows and the cast holds.
                String olcShopUrl = ((Shop)mOlcShopsAdapter.getItem(position)).getShopUrl();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(olcShopUrl));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The URL is handed to whatever app handles ACTION_VIEW, in a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // スクロールリスナーを設定する
        mLvShopItems.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // This also starts the first load: with an empty list, 0 + 0 >= 0 holds as soon as
                // onScroll is called. Later it fires each time the last row comes into view, and
                // repeated calls are held back by the guard in getNextData.
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    mOlcShopsAdapter.getNextData();
                }
            }
        });
    }

    /**
     * Holds the flat row list of category headers and shops and drives the paging. All of its
     * fields are reset or advanced only from getNextData, its callback and the cancel listener.
     */
    private class ShopsListAdapter extends BaseAdapter {
        private Context mContext;
        private int mPageCnt;
        private List<Kanko> mItemList;
        private String mLastItemCategory;
        private KankoCgi mExecuteCgi;
        /**
         * Starts at the maximum so the first request passes the guard before the server reports
         * the real total.
         */
        private int mShopCnt = Integer.MAX_VALUE;
        /**
         * Number of shops received so far. The next request starts at this value plus one.
         */
        private int mShopReadCnt = 0;
        private boolean mCgiRunning = false;
        /**
         * Stays true until the first response, success or failure, arrives. While it is true,
         * cancelling the progress dialog closes the screen.
         */
        private boolean mDataRead1st = true;

        private LayoutInflater mInflater
                = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        private class ViewHolder {
            public KankoImageView mShopImage;
            public TextView mShopName;
            public TextView mShopDescription;
        }

        public ShopsListAdapter(Context context, int pageCount) {
            mContext = context;
            mPageCnt = pageCount;
            mLastItemCategory = "";
            mItemList = new ArrayList<Kanko>();
        }

        public long getItemId(int position) {
            return position;
        }

        public int getCount() {
            return mItemList.size();
        }

        public Kanko getItem(int position) {
            return mItemList.get(position);
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows report disabled, so they ignore taps and only shops can be clicked.
            Kanko item = getItem(position);
            if (item instanceof Shop) {
                return true;
            }
            return false;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // アイテム情報取得
            Kanko item = getItem(position);

            // ショップ項目と、カテゴリ区切り行で区分されている
            if (item instanceof Shop) {
                return getViewShop((Shop)item, convertView, parent);
            } else {
                return getViewCategoryLine(item, convertView, parent);
            }
        }

        private View getViewShop(Shop item, View convertView, ViewGroup parent) {
            View v;
            ViewHolder holder;
            // Build the view
            if (convertView != null && convertView.getTag() != null) {
                v = convertView;
                holder = (ViewHolder)v.getTag();
            } else {
                v = mInflater.inflate(R.layout.olc_theme_land_shop_item, parent, false);
                holder = new ViewHolder();
                holder.mShopImage= (KankoImageView)v.findViewById(R.id.local_shop_img);
                holder.mShopName = (TextView)v.findViewById(R.id.local_shop_name);
                holder.mShopDescription = (TextView)v.findViewById(R.id.local_shop_description);
                v.setTag(holder);
            }

            // 項目を画面に設定
            v.requestLayout();
            final ViewHolder vh = holder;
            String url = KankoCgi.toSSizeUrl(item.getRepresentativePhotoUrl());
            // The image is made visible whether loading succeeds or fails.
            holder.mShopImage.setImageURI(url, new KankoImageView.LoadListener() {
                @Override
                public void onSuccess() {
                    vh.mShopImage.setVisibility(View.VISIBLE);
                }
                @Override
                public void onFailed() {
                    vh.mShopImage.setVisibility(View.VISIBLE);
                }
            });
            holder.mShopName.setText(item.getName());
            holder.mShopDescription.setText(item.getDescription());
            return v;
        }

        private View getViewCategoryLine(Kanko item, View convertView, ViewGroup parent) {
            // Header rows are inflated fresh each time and carry no tag, so getViewShop never
            // reuses them.
            View v = mInflater.inflate(R.layout.localinfo_list_category_line, parent, false);
            TextView tv = (TextView)v.findViewById(R.id.category_name);
            tv.setText(item.getName());

            v.setFocusable(false);
            v.setClickable(false);
            return v;
        }
    
        public void getNextData() {
            // Requests only while shops remain and no request is pending, which keeps repeated
            // onScroll calls from starting parallel loads.
            if (mShopReadCnt < mShopCnt && !mCgiRunning) {
                setCommProgressCancelListener(mExecuteCgiCancelListener);
                showDialog(DIALOG_COMM_PROGRESS);

                mExecuteCgi = new KankoCgi(mContext, new KankoCgi.KankoCgiListener() {
                    public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
                        boolean isSuccessed = false;
                        if (header != null) {
                            try {
                                CommHeader hdr = CommHeaderJsonConverter.toCommHeader(header);
                                String status = hdr.getStatus();
                                // Only the status "0000" is treated as success. Any other status,
                                // a null header or a parse error falls through to the error
                                // dialog.
                                if (status.equals("0000")) {
                                    OlcShopList shopList = GetOlcShopListJSONConverter.toShopList(
                                            body);
                                    mShopCnt = shopList.getShopCnt();
                                    // 結果件数を、表示済み群に加算する
                                    mShopReadCnt += shopList.getShopGetCnt();
                                    mItemList.addAll(cnvShopListToDispItem(shopList));
                                    isSuccessed = true;
                                    notifyDataSetChanged();
                                } else {
                                    Log.w(this.toString(), "status:"+status);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        if (!isSuccessed) {
                            // 失敗時、すぐに通信エラーダイアログ表示
                            showDialog(DIALOG_COMM_ERROR);
                        }

                        // 共通通信中画面を非表示にする
                        dismissDialog(DIALOG_COMM_PROGRESS);

                        // Reset after every response, so a failed page can be retried by
                        // scrolling. The first-load flag also clears on failure, but the error
                        // dialog then closes the screen when dismissed.
                        mCgiRunning = false;
                        mExecuteCgi = null;
                        mDataRead1st = false;
                    }
                });
                mCgiRunning = true;
                // Start index is one-based. After 100 shops have been read, the next request asks
                // for 100 shops starting at 101.
                mExecuteCgi.getOlcShopList(mTmlId, mShopReadCnt + 1, mPageCnt);
            }
        }

        // 表示するデータを生成する
        private List<Kanko> cnvShopListToDispItem(OlcShopList shopList) {
            List<Kanko> dispList = new ArrayList<Kanko>();
            // A shop category can span two pages. Each category's shops follow in server order.
            for (OlcShopList.CategoryInfo catInfo : shopList.getShopsData()) {
                // 今回追加分最初の項目の場合で、前回と属するカテゴリが異なる場合は
                // カテゴリわけを表示する
                if (!catInfo.getCategory().equals(mLastItemCategory)) {
                    CategoryName cat = new CategoryName();
                    cat.setId(catInfo.getCategory());
                    cat.setName(catInfo.getCategoryName());
                    dispList.add(cat);
                    mLastItemCategory = catInfo.getCategory();
                }

                dispList.addAll(catInfo.getShopList());
            }
            return dispList;
        }
    }

// データ項目
    private class CategoryName extends Kanko {
    }
}
