/*
 * Shows a collection's name, participation counts and a grid of icon stamps, one per resort, each
 * marked as checked in or not. On each resume it takes the collection from the static sCollection
 * handoff if another screen set it; otherwise it fetches the detail with a CGI request under a
 * progress dialog. Either way the data goes through editCheckinPoiMap, then editIconStampInfo,
 * then dispItem, in that order, because the stamp list reads the map. The next button passes the
 * same collection to CollectionInfo through its static field. Pressing back clears sCollection and
 * the shared downloader.
 */
package melbevel.core.english.collection;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.app.KankoApp;
import melbevel.core.english.model.Collection;
import melbevel.core.english.model.CommHeader;
import melbevel.core.english.model.Resort;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.jsonconverter.CollectionDetailJsonConverter;
import melbevel.core.english.util.jsonconverter.CommHeaderJsonConverter;
import melbevel.core.english.widget.IconStampAdapter;
import melbevel.core.english.widget.PagingAdapter;

/**
 * Activity show collection icon stamp
 */
public class CollectionIconStamp extends KankoActivity {

    public static final String FROM_COLLECTION_INFO = "from_collection_info";
    /**
     * Static handoff slot read in onResume. When it is non-null it replaces the network fetch, and
     * onBackPressed resets it to null.
     */
    public static Collection sCollection = null;
    /** ExecuteCgi */
    private KankoCgi mExecuteCgi;
    /** CancelListener of ProgressDialog */
    private final DialogInterface.OnCancelListener mExecuteCgiCancelListener =
            new ExecuteCgiCancelListener(this);
    /** icon stamp */
    private List<IconStampAdapter.IconStamp> mIconStamp;
    /** collection */
    private Collection mCollection;

    /** collection Id */
    private String mCollectionId;

    /**
     * Maps each resort id to its checked-in flag. It is rebuilt from the current collection before
     * each stamp list is built.
     */
    private Map<String, Boolean> mCheckinPoiMap;   // チェックインした/していないを管理する

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.collection_icon_stamp);
    }

    @Override
    public void onBackPressed() {
        KankoApp.getDownloader().clear();
        // Clearing the handoff makes the next launch fetch fresh data, unless a caller sets the
        // field again.
        sCollection = null;
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Without extras nothing is loaded and the screen keeps its empty layout.
        if (extras == null) {
            Log.w("IconStamp", "can't get Intent Extras(collection_id)");
        } else {
            // The id is only used by the fetch below, when no handoff collection exists.
            mCollectionId = extras.getString("collection_id");
            // get collection
            if (sCollection != null) {
                // set collection
                mCollection = sCollection;

                // チェックインPOIをマップに格納
                editCheckinPoiMap();
                // Must follow editCheckinPoiMap, since the stamp list reads the map that call
                // builds.
                editIconStampInfo();
                // 表示
                dispItem();
            } else {
                // 通信で取得
                getCollectionDetail(mCollectionId);
            }

        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Replacing the stored intent lets the onResume that follows read the new collection_id
        // instead of the one the activity was started with.
        setIntent(newIntent);
    }

    /**
     * {@inheritDoc} <BR>
     * (ダイアログが消えた時に画面を終了する)
     *
     * @param dialog
     */
    @Override
    protected void onErrorDialogDismiss(DialogInterface dialog) {
        finish();
    }

    /**
     * コレクション情報取得CGI
     * <BR>
     * (collection detail get CGI)
     *
     * @param collectionId Collection Id
     */
    private void getCollectionDetail(String collectionId) {
        // Cancelling the progress dialog aborts the request and finishes the activity through
        // ExecuteCgiCancelListener.
        setCommProgressCancelListener(mExecuteCgiCancelListener);
        showDialog(DIALOG_COMM_PROGRESS);
        mExecuteCgi = new KankoCgi(this,
                new KankoCgi.KankoCgiListener() {
                    @Override
                    public void onLoadedCgiCallback(JSONObject bodyData,
                                                    JSONObject headerData) {
                        // Stays false unless the status is "0000" and both conversions succeed. A
                        // bad status, or a JSON or parse error, therefore leads to the error
                        // dialog in the finally block.
                        boolean dataReadSuccess = false;
                        try {
                            // 共通ヘッダのJSONデータ変換
                            CommHeader header =
                                    CommHeaderJsonConverter.
                                            toCommHeader(headerData);
                            String status = header.getStatus();
                            if (status.equals("0000")) {
                                // レスポンスデータのJSONデータ変換
                                mCollection = CollectionDetailJsonConverter.toCollectionDetail(
                                        bodyData);
                                // チェックインPOIの有無を調査し、マップを生成
                                editCheckinPoiMap();
                                // アイコンステッカー情報を取得
                                editIconStampInfo();

                                dispItem();
                                dataReadSuccess = true;
                            } else {
                                Log.w(toString(), "status:" + status);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        } finally {
                            // Cleared before the dialogs change, so a later cancel finds no
                            // request to cancel. On failure, dismissing the error dialog finishes
                            // the activity through onErrorDialogDismiss.
                            mExecuteCgi = null;
                            dismissDialog(
                                    2000);
                            if (!dataReadSuccess) {
                                showDialog(
                                        4000);
                            }
                        }
                    }
                });
        mExecuteCgi.getCollectionDetail(collectionId);
    }

    /**
     * チェックインPOIの有無を調査し、マップを生成<br>
     * (editor checkin poi map)
     */
    private void editCheckinPoiMap() {

        // A fresh map each time drops flags left from an earlier collection. If two resorts share
        // an id, the later resort's flag wins.
        mCheckinPoiMap = new HashMap<>();

        for (Resort res : mCollection.getResorts()) {
            mCheckinPoiMap.put(res.getId(), res.isChecked());
        }
    }

    /**
     * アイコンステッカー情報の生成<br>
     * (editor icon stamp information)
     */
    private void editIconStampInfo() {
        mIconStamp = new ArrayList<IconStampAdapter.IconStamp>();
        int index = 0;
        IconStampAdapter.Status status;
        String url;

        // Stamp ids are list positions, not resort ids. For example, resorts A (checked) and B
        // (not checked) give stamps (0, A, FULL) and (1, B, UNKNOWN).
        for (Resort poi : mCollection.getResorts()) {
            Boolean check = mCheckinPoiMap.get(poi.getId());
            // アイコンURL,ステータス設定
            if (check != null && check) {
                // チェックインPOI
                url = poi.getIconUrl();
                // Both branches take the same icon URL; only the status differs.
                status = IconStampAdapter.Status.FULL;
                // The resort's own flag is rewritten from the map, so resorts that share an id all
                // end up with the flag of the last one.
                poi.setChecked(true);
            } else {
                url = poi.getIconUrl();
                status = IconStampAdapter.Status.UNKNOWN;
                poi.setChecked(false);
            }
            IconStamp iconStamp = new IconStamp(index, poi.getName(), url, status);
            mIconStamp.add(iconStamp);
            index++;
        }
    }

    /**
     * 表示情報の構築を行う<br>
     * (build display)
     */
    private void dispItem() {
        // Each part reads mCollection, so it must be set before this runs.
        dispTitle();
        dispParticipate();
        dispIconStamp();
        dispAreaGuideButton();
    }

    /**
     * タイトル情報を表示する
     * <br>
     * (Show title information)
     */
    protected void dispTitle() {
        // 都道府県名
        TextView prefName = (TextView) findViewById(R.id.pref_name);
        prefName.setText(mCollection.getCategoryName());

        // コレクション名
        TextView collectionName = (TextView) findViewById(R.id.collection_name);
        collectionName.setText(mCollection.getName());
    }

    /**
     * 参加状況ビューの参加状況を設定・表示する<br>
     * (つづく/たずねた/クリア)の表示<br>
     * (Setup/Show CollectionParticipateView information)<br>
     */
    private void dispParticipate() {
        // コレクション参加状況データ作成
        CollectionParticipateView.Participate participate = new CollectionParticipateView.Participate();
        // コレクションID
        participate.setCollectionId(mCollection.getId());
        // コレクション全体のポイント数
        participate.setCheckPoiNum(mCollection.getResortsNum());
        // つづく
        participate.setTryNum(mCollection.getTryNum());
        // クリア
        participate.setClearNum(mCollection.getClearNum());
        // たずねた
        participate.setCheckedNum(mCollection.getCheckNum());

        // コレクション参加状況ビュー
        CollectionParticipateView cpv = (CollectionParticipateView) findViewById(
                R.id.collection_participate_block);
        cpv.init(participate);
    }

    /**
     * コレクションに含まれるアイコンステッカー一覧の構築を行う
     * <br>
     * (Show icon stamp list)
     */
    private void dispIconStamp() {
        GridView gridview = (GridView) findViewById(R.id.grid);
        IconStampAdapter adapter =
                new IconStampAdapter(this, 100) {
                    @Override
                    public void getPageData(final int page) {
                        // Answers any page request with the whole stamp list and its size as the
                        // total, so all stamps arrive in one result whatever the page number.
                        onPageDataObtained(page,
                                new PagingAdapter.PagingResult(
                                        mIconStamp.size(), mIconStamp));
                    }
                };
        gridview.setAdapter(adapter);
        // The adapter also serves as the grid's recycler listener, so it is told when rows are
        // scrapped.
        gridview.setRecyclerListener(adapter);
    }

    /**
     * 次へすすむボタンの構築<br>
     * (build nextPage button)
     */
    private void dispAreaGuideButton() {
        Button nextPage = (Button) findViewById(
                R.id.collection_stamp_next_page);
        nextPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // コレクションインスタンス渡し
                CollectionInfo.sCollection = mCollection;

                Intent cinfo = new Intent(CollectionIconStamp.this,
                        CollectionInfo.class);
                cinfo.putExtra("collection_id",
                        mCollection.getId());
                // REORDER_TO_FRONT brings an existing CollectionInfo instance forward instead of
                // stacking a new one.
                cinfo.setFlags(
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(cinfo);
            }
        });
    }

    /**
     * CancelListener of ProgressDialog(execute CGI)
     */
    private static class ExecuteCgiCancelListener implements DialogInterface.OnCancelListener {

        /** CollectionIconStamp */
        private final WeakReference<CollectionIconStamp> mIconStamp;

        /**
         * コンストラクタ<br>
         * (constructor)
         *
         * @param iconStamp CollectionIconStamp
         */
        public ExecuteCgiCancelListener(
                CollectionIconStamp iconStamp) {
            // Held weakly so the listener, which the dialog may keep, does not by itself keep the
            // activity reachable. onCancel does nothing once the activity has been collected.
            mIconStamp = new WeakReference<>(iconStamp);
        }

        /**
         * キャンセル時にコレクション情報取得CGIの通信をキャンセルする<br>
         * (cancel execute CGI)
         *
         * @param dialog ダイアログ
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            CollectionIconStamp stamp = mIconStamp.get();
            if (stamp != null) {
                if (stamp.mExecuteCgi != null) {
                    stamp.mExecuteCgi.cancel();
                    // Nulled after cancelling so that a second cancel does nothing.
                    stamp.mExecuteCgi = null;
                }
                // Cancelling the dialog always ends the screen, whether or not a request was in
                // flight.
                stamp.finish();
            }
        }
    }

    /**
     * Data of icon stamp is managed
     */
    private class IconStamp implements IconStampAdapter.IconStamp {
        /**
         * The stamp's position in the list, assigned by editIconStampInfo.
         */
        long mIconStampId;
        String mIconStampName;
        String mUrl;
        /**
         * Starts out null. The adapter stores the loaded image through setDrawableRef, and the
         * soft reference lets the image be reclaimed when memory is low.
         */
        SoftReference<Drawable> mDrawable = null;
        IconStampAdapter.Status mStatus;

        /**
         * Constructor
         *
         * @param id      アイコンステッカーId
         * @param name    アイコンステッカー名
         * @param url     アイコンステッカーURL
         * @param status  アイコンステッカーステータス
         */
        public IconStamp(long id, String name, String url, IconStampAdapter.Status status) {
            mIconStampId = id;
            mIconStampName = name;
            mUrl = url;
            mStatus = status;
        }

        /**
         * {@inheritDoc} <BR>
         * (get icon stamp id)
         */
        @Override
        public long getIconStampId() {
            return mIconStampId;
        }

        /**
         * {@inheritDoc} <BR>
         * (get icon stamp name)
         */
        @Override
        public String getIconStampName() {
            return mIconStampName;
        }

        /**
         * {@inheritDoc} <BR>
         * (get url)
         */
        @Override
        public String getIconUrl() {
            return mUrl;
        }

        /**
         * {@inheritDoc} <BR>
         * (get icon stamp status)
         */
        @Override
        public IconStampAdapter.Status getStatus() {
            return mStatus;
        }

        /**
         * {@inheritDoc} <BR>
         * (get SoftReference of drawable)
         */
        @Override
        public SoftReference<Drawable> getDrawableRef() {
            return mDrawable;
        }

        /** {@inheritDoc} <BR>
         * (set SoftReference of drawable)
         */
        @Override
        public void setDrawableRef(SoftReference<Drawable> sDr) {
            mDrawable = sDr;
        }
    }
}
