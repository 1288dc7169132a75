/*
 * Base adapter for paged collection lists. It draws each CollectionList with a thumbnail, title,
 * introduction and a checkmark on selected rows, and parses CGI responses into pages. Subclasses
 * start requests, store them in mExecuteCgi and pass a CollectionCgiListener for the requested
 * page. That listener converts the response, hands the page to the paging base class or reports it
 * missing, and records the response status and an error flag for callers to read.
 */
package melbevel.core.english.collection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.R;
import melbevel.core.english.model.CollectionList;
import melbevel.core.english.model.CommHeader;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.jsonconverter.CollectionListJsonConverter;
import melbevel.core.english.util.jsonconverter.CommHeaderJsonConverter;
import melbevel.core.english.widget.KankoImageView;
import melbevel.core.english.widget.PagingAdapter;

/**
 * コレクション一覧アダプター
 * <BR>
 * (collection list adapter)
 */
public abstract class CollectionListAdapter extends
        PagingAdapter<CollectionList> {

    /** parent view */
    private ViewGroup mParent = null;
    /** inflater */
    private LayoutInflater mInflater = null;
    /** data read error */
    private boolean mDataReadError = false;
    /** ExecuteCgi */
    protected KankoCgi mExecuteCgi = null;
    /** ID of layout for inflate. */
    private int mLayoutId;
    /** Status */
    private String mLastStatus;

    /**
     * コンストラクタ
     * <BR>
     * (constructor)
     *
     * @param context  コンテキスト
     * @param maxCount 最大検索件数
     * @param layoutId Layout Id
     */
    public CollectionListAdapter(Context context, final int maxCount, final int layoutId) {

        // ページング機能のため空のコレクションを設定
        super(context, maxCount, new CollectionList());
        mLayoutId = layoutId;
    }

    /**
     * コンストラクタ
     * <BR>
     * (constructor)
     *
     * @param context     コンテキスト
     * @param collections コレクション一覧
     * @param layoutId    Layout Id
     */
    public CollectionListAdapter(Context context, List<CollectionList> collections, final int layoutId) {

        super(context, collections);
        mLayoutId = layoutId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever items are inserted or removed.
        return position;
    }

    public String getLastStatus() {
        // Status of the latest response, stored whether or not the response succeeded; null until
        // one arrives.
        return mLastStatus;
    }

    public void setLastStatus(String lastStatus) {
        mLastStatus = lastStatus;
    }

    /**
     * キャンセルされた際はコレクション情報取得CGIの通信をキャンセル
     * <BR>
     * (Cancel collectionInfo Get CGI if canceled)
     */
    public void cancelGetPageData() {
        // mExecuteCgi is cleared in the listener's finally block, so once a response has been
        // handled there is nothing to cancel.
        if (mExecuteCgi != null) {
            mExecuteCgi.cancel();
        }
    }

    /**
     * データ取得エラーフラグを設定
     * <BR>
     * (set error data)
     *
     * @param flag         true/false
     */
    public void setDataReadError(boolean flag) {
        mDataReadError = flag;
    }

    /**
     * データ取得エラーフラグを確認
     * <BR>
     * (Confirm error data)
     *
     * @return true/false
     */
    public boolean isDataReadError() {
        return mDataReadError;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;
        if (view == null) {
            // The inflater is fetched on first use and again only when rows move to a different
            // parent.
            if (mParent != parent || mInflater == null) {
                mParent = parent;
                mInflater = (LayoutInflater) parent.getContext()
                        .getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
            }

            // Inflated without a parent, so layout parameters from the layout's root element are
            // not applied.
            view = mInflater.inflate(mLayoutId, null);
            holder = new ViewHolder();
            // 画像
            holder.mImg = (KankoImageView) view.findViewById(
                    R.id.collection_thumbnail);
            holder.mImageNowLoading = (ImageView) view.findViewById(
                    R.id.image_not_load);
            // タイトル
            holder.mTitle = (TextView) view.findViewById(
                    R.id.collection_title);
            // 解説文
            holder.mDescription = (TextView) view.findViewById(
                    R.id.collection_description);
            // 選択中表示
            holder.mSelected = (ImageView) view.findViewById(
                    R.id.selected);
            // 参加状況
            holder.mParticipate = (TextView) view.findViewById(
                    R.id.collection_participate);

            view.setTag(holder);
        } else {
            // Relies on every recycled view having been built by this method, which sets the
            // holder as its tag.
            holder = (ViewHolder) view.getTag();
        }

        CollectionList collectionList = getItem(position);

        // A null item leaves the recycled row showing its previous content.
        if (collectionList != null) {

            // 画像
            String url = KankoCgi.toSSizeUrl(collectionList
                    .getThumbnailUri());
            // Both callbacks hide the placeholder and show the image view, so a failed load still
            // swaps the views.
            holder.mImg.setImageURI(url, new KankoImageView.LoadListener() {
                @Override
                public void onSuccess() {
                    // データ読込完了
                    holder.mImageNowLoading.setVisibility(View.GONE);
                    holder.mImg.setVisibility(View.VISIBLE);
                }
                @Override
                public void onFailed() {
                    holder.mImageNowLoading.setVisibility(View.GONE);
                    holder.mImg.setVisibility(View.VISIBLE);

                }
            });
            // タイトル
            String name = collectionList.getName();
            holder.mTitle.setText(name);
            // 解説文
            holder.mDescription.setText(collectionList.getIntroduction());

            // Selection state comes from the paging base class, so the checkmark follows
            // isSelected for this position.
            if (isSelected(position)) {
                // チェックマークにする
                holder.mSelected.setVisibility(View.VISIBLE);
            } else {
                holder.mSelected.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * カスタムViewHolder
     * <BR>
     * (customized ViewHolder)
     */
    protected class ViewHolder {
        /** 読込中画像 */
        ImageView mImageNowLoading;
        /** イメージ画像 */
        protected KankoImageView mImg;
        /** タイトル */
        protected TextView mTitle;
        /** 解説文 */
        protected TextView mDescription;
        /** 選択中 */
        protected ImageView mSelected;
        /** 参加状況(つづく/たずねた/クリア) */
        protected TextView mParticipate;
    }

    /**
     * コレクション情報取得CGIのレスポンス受信処理
     * <BR>
     * (Response of collection Get CGI)
     */
    protected class CollectionCgiListener implements KankoCgi.KankoCgiListener {
        /** page */
        private int mPage;

        /**
         * コンストラクタ
         * <BR>
         * (constructor)
         *
         * @param page ページ
         */
        protected CollectionCgiListener(int page) {
            // Page number handed back to the base class with the result or the failure.
            mPage = page;
        }

        /**
         * CGIの応答<BR>
         * (call back CGI response)
         */
        @Override
        public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
            // デフォルトではエラーの扱い
            setDataReadError(true);

            // The error flag is set first and cleared only after a "0000" status and full
            // conversion. Any other status, or an exception, leaves it true.
            try {

                // 共通ヘッダのJSONデータ変換
                CommHeader commHeader = CommHeaderJsonConverter.toCommHeader(header);
                String status = commHeader.getStatus();
                // Recorded before the status check so callers can see why a page failed.
                mLastStatus = status;
                if (status.equals("0000")) {
                    // レスポンスデータのJSONデータ変換
                    List<CollectionList> collectionlist = CollectionListJsonConverter.toCollectionList(body);
                    // For example, status "0000" with collection_cnt 25 and ten parsed entries
                    // yields PagingResult(25, list of ten). A missing collection_cnt throws
                    // JSONException and takes the error path.
                    int collectionNum = body.getInt("collection_cnt");

                    setDataReadError(false);
                    onPageDataObtained(mPage, new PagingResult(collectionNum, collectionlist));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            } finally {
                mExecuteCgi = null;
                // On error the page is reported as not obtained and the list is redrawn. On
                // success onPageDataObtained has already received the page.
                if (isDataReadError()) {
                    onPageDataNoObtained(mPage);
                    notifyDataSetChanged();
                }
            }
        }
    }
}
