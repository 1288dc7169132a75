/*
 * Shows the user's area badge collections in a grid and opens CollectionIconStamp for the one
 * tapped. onCreate sends a single badge-area request. On status "0000" the response is turned into
 * Collection objects, and each is wrapped in an IconStamp built in the same order, so a grid
 * position indexes both lists. The same call also asks KankoDB to update the user's icons.
 * Cancelling the progress dialog or dismissing any error dialog closes the screen.
 */
package melbevel.core.english.mypage;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.collection.CollectionIconStamp;
import melbevel.core.english.database.KankoDB;
import melbevel.core.english.model.Collection;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.jsonconverter.CommHeaderJsonConverter;
import melbevel.core.english.util.jsonconverter.MyPageBadgeJSONConverter;
import melbevel.core.english.widget.IconStampAdapter;

public class MyPageStamp extends KankoActivity {
    private KankoCgi mExecuteCgi;
    private GridView mGridView;
    /**
     * Created only after a successful response; it stays null until then.
     */
    IconStampAdapter mAdapter;
    /** MyエリアバッジのCGI取得リストを保持する */
    List<? extends Collection> mCollections;

    /**
     * Built from mCollections in the same order, so position n in both lists is the same
     * collection.
     */
    List<IconStampAdapter.IconStamp> mIconStampList;

    /**
     * Dialog 地域バッチコレクション一覧取得CGIがキャンセルされた時のリスナ
     */
    private final DialogInterface.OnCancelListener mMyBadgeAreaCgiCancelListener;

    /**
     * The cancel listener is final and needs this instance, so it is created in the constructor.
     */
    public MyPageStamp() {
        mMyBadgeAreaCgiCancelListener = new MyBadgeAreaCgiCancelListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_page_stamp);
        // CGI取得 my_bagde_area
        this.setCommProgressCancelListener(mMyBadgeAreaCgiCancelListener);
        // The cancel listener is set before the dialog is shown, so cancelling stops the request
        // and closes the screen.
        showDialog(DIALOG_COMM_PROGRESS);
        mExecuteCgi = new KankoCgi(this, new KankoCgi.KankoCgiListener() {

            @Override
            public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
                // The progress dialog is dismissed first, so it closes whatever the status or
                // parse result.
                dismissDialog(DIALOG_COMM_PROGRESS);
                try {
                    if (CommHeaderJsonConverter.toCommHeader(header).getStatus()
                            .equals("0000")) {
                        mCollections = MyPageBadgeJSONConverter.toMyAreaBagde(body);
                        mIconStampList = toStampData(mCollections);
                        // 配置する
                        mAdapter = new IconStampAdapter(MyPageStamp.this,mIconStampList){

                            // Does nothing here; every item comes from the one badge-area
                            // response.
                            @Override
                            public void getPageData(int page) {
                                // pageAction無
                            }

                        };
                        mGridView = (GridView) MyPageStamp.this.findViewById(R.id.grid);
                        mGridView.setAdapter(mAdapter);
                        // The adapter also serves as the grid's recycler listener.
                        mGridView.setRecyclerListener(mAdapter);
                        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long iconStampId) {
                                // IDの取得及びモデルで処理する
                                Collection collection = mCollections.get(position);

                                // The tapped position indexes mCollections directly, which works
                                // because toStampData keeps the order of that list.
                                Intent i = new Intent(MyPageStamp.this,CollectionIconStamp.class);
                                i.putExtra("collection_id", collection.getId());
                                startActivity(i);
                            }
                        });
                    } else {
                        showDialog(DIALOG_COMM_ERROR);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showDialog(DIALOG_COMM_ERROR);
                } catch (ParseException e) {
                    e.printStackTrace();
                    showDialog(DIALOG_COMM_ERROR);
                } finally {
                    // Cleared on every path so the cancel listener no longer finds a request to
                    // stop.
                    mExecuteCgi = null;
                }
            }
        });
        mExecuteCgi.getMyBadgeAreaList();
        // update DBs
        KankoDB.getInstance(this).updateMyIcons(this);
    }

    /*
     * (non-Javadoc)
     * @see melbevel.core.english.KankoActivity#onResume()
     */
    @Override
    protected void onResume() {
        // Registers this screen as the MyPage front activity before the base onResume runs;
        // onPause clears it before the base onPause.
        MyPage.setFrontActivity(this);

        super.onResume();
    }

    /*
     * (non-Javadoc)
     * @see melbevel.core.english.KankoActivity#onPause()
     */
    @Override
    protected void onPause() {
        MyPage.setFrontActivity(null);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onErrorDialogDismiss(DialogInterface dialog) {
        // Any error dialog closes the screen, because the grid is only built after a successful
        // response.
        finish();
    }

    /**
     * ダイアログがキャンセルされた時のリスナ
     *
     */
    private static class MyBadgeAreaCgiCancelListener implements DialogInterface.OnCancelListener {

        private final WeakReference<MyPageStamp> mMyPageStamp;

        public MyBadgeAreaCgiCancelListener(MyPageStamp myPageStamp) {
            mMyPageStamp = new WeakReference<MyPageStamp>(myPageStamp);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            MyPageStamp myPageStamp = mMyPageStamp.get();
            if (myPageStamp != null) {
                if (myPageStamp.mExecuteCgi != null) {
                    myPageStamp.mExecuteCgi.cancel();
                    myPageStamp.mExecuteCgi = null;
                }
                // Closes the screen on cancel even when no request is pending.
                myPageStamp.finish();
            }
        }
    }

    /**
     * Collection型のデータをIconStamp型に変換する
     */
    private List<IconStampAdapter.IconStamp> toStampData(List<? extends Collection> collections) {
        // Gives each stamp its position in the list as its id, e.g. the third collection gets id
        // 2.
        List<IconStampAdapter.IconStamp> itemList =
                new ArrayList<IconStampAdapter.IconStamp>();
        int index = 0;
        for (melbevel.core.english.model.Collection colleciton : collections) {
            IconStamp stamp = new IconStamp(index, colleciton);
            itemList.add(stamp);
            index++;
        }
        return itemList;

    }

    /**
     * Collectionの表示用アイコン情報（名前・URL・状態）を保持する
     */
    private class IconStamp implements IconStampAdapter.IconStamp {
        /**
         * Cache slot for the icon image, filled through setDrawableRef; it starts null, and a soft
         * reference lets the image be reclaimed under memory pressure.
         */
        SoftReference<Drawable> mDrawable = null;
        long mIconStampId;
        String mIconStampName;
        String mIconUrl;
        IconStampAdapter.Status mStatus;
        public IconStamp(int index, Collection collection) {
            mIconStampId = index;
            mIconStampName = collection.getName();
            mIconUrl = collection.getRepresentativeIconUrl();
            // tryStatus 1 maps to TRANS and 2 to COMPLETE; any other value, 0 included, shows the
            // stamp as GRAY.
            switch(collection.getTryStatus()) {
                case 1:
                    mStatus = IconStampAdapter.Status.TRANS;
                    break;
                case 2:
                    mStatus = IconStampAdapter.Status.COMPLETE;
                    break;
                default:
                    mStatus = IconStampAdapter.Status.GRAY;
            }
        }

        @Override
        public long getIconStampId() {
            return mIconStampId;
        }

        @Override
        public String getIconStampName() {
            return mIconStampName;
        }

        @Override
        public String getIconUrl() {
            return mIconUrl;
        }

        @Override
        public IconStampAdapter.Status getStatus() {
            return mStatus;
        }


        @Override
        public SoftReference<Drawable> getDrawableRef() {
            return mDrawable;
        }
        @Override
        public void setDrawableRef(SoftReference<Drawable> drawable) {
            mDrawable = drawable;
        }
    }
}
