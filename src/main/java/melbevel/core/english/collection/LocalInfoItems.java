/*
 * Lists the gourmet entries of one collection, loading them a page at a time and grouping them
 * under category heading rows. onCreate reads "collection_id" and "collection_name", binds the
 * ListView and installs GtabiListAdapter. Whenever the last row is visible, the scroll listener
 * calls getNextData, which asks KankoCgi for the next page unless a request is running or every
 * entry has been read. cnvGourmetListToDispItem flattens each successful response into
 * CategoryName heading rows and Gourmet rows, and appends them to one list. Tapping a Gourmet row
 * opens LocalInfo. Cancelling the progress dialog stops the request, and it closes the screen only
 * while no response has yet been handled.
 */
package melbevel.core.english.collection;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import melbevel.core.english.model.Gourmet;
import melbevel.core.english.model.GourmetList;
import melbevel.core.english.model.Kanko;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.jsonconverter.CommHeaderJsonConverter;
import melbevel.core.english.util.jsonconverter.GetGourmetListJSONConverter;
import melbevel.core.english.widget.KankoImageView;

public class LocalInfoItems extends KankoActivity {

  private ListView mLocalInfoItems;
  private String mCollectionId;
  private String mCollectionName;
  private GtabiListAdapter mGtabiAdapter;

  private TextView mTitleName;

  private final DialogInterface.OnCancelListener mExecuteCgiCancelListener =
          new ExecuteCgiCancelListener(this);

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.localinfo_list);

    Bundle bnd = this.getIntent().getExtras();
    // Without extras there is no collection to list, so the screen closes at once.
    if (bnd == null) {
      Log.w("LocalInfoItems", "can't get Intent Extras(ID,Category,Name)");
      finish();
    } else {
      mCollectionId = bnd.getString("collection_id");
      mCollectionName = bnd.getString("collection_name");

        bindViews();
        init();
    }
  }
  @Override
  protected void onErrorDialogDismiss(DialogInterface dialog) {
    finish();
  }

  private void bindViews() {
      mLocalInfoItems = (ListView)findViewById(R.id.local_info_items);
  }

  private void init() {

    // The title is the collection name followed by the local_gourmet string resource.
    this.setTitle(mCollectionName + getResources().getString(R.string.local_gourmet));

    // Each request asks for up to 100 entries.
    mGtabiAdapter = new GtabiListAdapter(this, 100);
    mLocalInfoItems.setAdapter(mGtabiAdapter);
    mLocalInfoItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // クリックされたアイテム取得
            String GtabiId = ((GtabiListAdapter)mGtabiAdapter).getItem(position).getId();

            // Only Gourmet rows get here, because isEnabled returns false for heading rows; the
            // two extras are the ones LocalInfo reads in onCreate.
            Intent intent = new Intent(LocalInfoItems.this, LocalInfo.class);
            intent.putExtra("gtabi_id", GtabiId);
            intent.putExtra("collection_id", mCollectionId);
            startActivity(intent);
        }
    });
    mLocalInfoItems.setOnScrollListener(new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // With an empty list 0 + 0 >= 0 holds, so the first call already requests page one.
            // Later, with 100 rows, first visible 92 and 8 visible, 92 + 8 >= 100 triggers the
            // next page. This fires on many scroll callbacks, and the guards in getNextData keep
            // it from sending duplicate requests.
            if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                ((GtabiListAdapter)mGtabiAdapter).getNextData();
            }
        }
    });
  }



  private class GtabiListAdapter extends BaseAdapter {

      /**
       * Total count reported by the server; it starts at Integer.MAX_VALUE so the first request
       * passes the read-count check before the total is known.
       */
      private int mGtabiCnt;
      /**
       * Entries received so far; it is also the offset of the next page.
       */
      private int mGtabiReadCnt;
      private int mPageCnt;
      /**
       * True from the moment a request is sent until its callback ends; getNextData sends nothing
       * while it is set.
       */
      private boolean mCgiRunning;
      private Context mContext;
      private LayoutInflater mInflater;
      private KankoCgi mExecuteCgi;
      /**
       * Stays true until the first response has been handled, whatever its outcome; the cancel
       * listener uses it to decide whether to close the screen.
       */
      private boolean mDataRead1st;
      /**
       * The category of the last heading emitted. It is kept across pages so that a category
       * continuing onto the next page does not get a second heading.
       */
      private String mLastItemCategory;
      /**
       * Holds CategoryName heading rows mixed with Gourmet rows, in display order.
       */
      private List<Kanko> mItemList;

      public GtabiListAdapter(final Context context, final int pageCount) {
          mCgiRunning = false;
          mExecuteCgi = null;
          mGtabiReadCnt = 0;
          mGtabiCnt = Integer.MAX_VALUE;
          mDataRead1st = true;

          mContext = context;
          mInflater = (LayoutInflater) LocalInfoItems.this.getSystemService(LAYOUT_INFLATER_SERVICE);
          mPageCnt = pageCount;
          mLastItemCategory = "";
          mItemList = new ArrayList<Kanko>();
      }
      @Override
      public final long getItemId(int position) {
          return position;
      }

      @Override
      public final int getCount() {
          return mItemList.size();
      }

      @Override
      public final Kanko getItem(int position) {
          return mItemList.get(position);
      }

      @Override
      public final boolean isEnabled(int position) {
          // Heading rows are disabled, so they cannot be selected or clicked.
          Kanko item = getItem(position);
          return (item instanceof Gourmet) ? true : false;
      }

      @Override
      public final View getView(int position, View convertView, ViewGroup parent) {

          Kanko item = getItem(position);

          // The row type is chosen by the item's runtime class: Gourmet gets the entry layout, and
          // anything else is drawn as a category heading.
          View view = (item instanceof Gourmet) ?
                  getViewGourmet((Gourmet)item, convertView, parent)
                  : getViewCategoryLine(item, convertView, parent);

          return view;
      }

      private View getViewGourmet(Gourmet item, View convertView, ViewGroup parent) {

          ViewHolder vh;

          // Heading views are never tagged, so a recycled heading view, or no view at all, leads
          // to a fresh entry layout with a new ViewHolder.
          if (convertView == null || convertView.getTag() == null) {

              convertView = mInflater.inflate(R.layout.collection_list_item, parent, false);

              vh = new ViewHolder();
              vh.mGtabiImage = (KankoImageView)convertView.findViewById(R.id.collection_thumbnail);
              vh.mNoLoadImage = (ImageView)convertView.findViewById(R.id.image_not_load);
              vh.mGtabiName =  (TextView)convertView.findViewById(R.id.collection_title);
              vh.mGtabiDescription =  (TextView)convertView.findViewById(R.id.collection_description);

              convertView.setTag(vh);

          } else {
              vh = (ViewHolder)convertView.getTag();
          }

        convertView.requestLayout();

        // The thumbnail uses the URL from KankoCgi.toSSizeUrl, and the placeholder is hidden on
        // load success and failure alike.
        String url = KankoCgi.toSSizeUrl(item.getRepresentativePhotoUrl());
        final ViewHolder holder = vh;
        vh.mGtabiImage.setImageURI(url, new KankoImageView.LoadListener() {
          public void onSuccess() {
            holder.mNoLoadImage.setVisibility(View.GONE);
            holder.mGtabiImage.setVisibility(View.VISIBLE);
          }
          public void onFailed() {
            holder.mNoLoadImage.setVisibility(View.GONE);
            holder.mGtabiImage.setVisibility(View.VISIBLE);
          }
        });

        vh.mGtabiName.setText(item.getName());
        vh.mGtabiDescription.setText(item.getIntroduction());

          return convertView;
      }

      private class ViewHolder {
          public KankoImageView mGtabiImage;
          public ImageView mNoLoadImage;
          public TextView mGtabiName;
          public TextView mGtabiDescription;
      }

      // タイトル用ラインの表示
      private View getViewCategoryLine(Kanko item, View convertView, ViewGroup parent) {

          // Heading rows ignore convertView and always inflate a new view, made non-focusable and
          // non-clickable.
          View view = mInflater.inflate(R.layout.localinfo_list_category_line, parent, false);

          TextView tv = (TextView)view.findViewById(R.id.category_name);
          tv.setText(item.getName());

          view.setFocusable(false);
          view.setClickable(false);

          return view;
      }

      public void getNextData() {
          // Two guards: stop once the read count reaches the server total, and never start a
          // second request while one is running.
          if(mGtabiReadCnt < mGtabiCnt) {
              if(mCgiRunning == false) {
                  // ProgressBar表示 & CGI通信
                  setCommProgressCancelListener(mExecuteCgiCancelListener);
                  showDialog(DIALOG_COMM_PROGRESS);
                  mExecuteCgi = new KankoCgi(mContext, new KankoCgi.KankoCgiListener() {
                      public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
                          boolean isSuccess = false;
                          try {

                              // A null header skips all processing and counts as a failure.
                              if(header != null) {

                                  CommHeader hdr = CommHeaderJsonConverter.toCommHeader(header);
                                  String status = hdr.getStatus();

                                  if (status.equals("0000")) {

                                      GourmetList gourmetList = GetGourmetListJSONConverter.toGourmetList(body);

                                      // 全体ピース数
                                      mGtabiCnt = gourmetList.getGtabiCnt();
                                      // 出力ピース数
                                      mGtabiReadCnt += gourmetList.getGtabiGetCnt();

                                      // 表示データ作成・リスト追加
                                      mItemList.addAll(cnvGourmetListToDispItem(gourmetList));

                                      isSuccess = true;

                                      GtabiListAdapter.this.notifyDataSetChanged();

                                  } else {
                                      Log.w(toString(), "status:" + status);
                                  }
                              }
                          } catch (JSONException e) {
                              e.printStackTrace();
                          } catch (ParseException e) {
                              e.printStackTrace();
                          }

                          if( !isSuccess) {
                              // エラーダイアログ表示
                              showDialog(DIALOG_COMM_ERROR);
                          }
                          // ProgressBar解除
                          dismissDialog(DIALOG_COMM_PROGRESS);

                          // 以降の制御
                          mDataRead1st = false;
                          // The request reference and running flag are reset whatever the outcome,
                          // so a later scroll can request again.
                          mExecuteCgi = null;
                          mCgiRunning = false;
                      }
                  });
                  // Set before the request goes out, so onScroll calls that arrive meanwhile
                  // return without sending another.
                  mCgiRunning = true;
                  // The start position is 1-based. With a total of 250 and a page size of 100,
                  // requests start at 1, 101 and 201; after the third, the read count is 250 and
                  // no more are sent.
                  mExecuteCgi.getGourmetList(mCollectionId, mGtabiReadCnt+1, mPageCnt);
              }
          }
      }

      // グルメリストデータ表示用に変換
      private List<Kanko> cnvGourmetListToDispItem(final GourmetList gourmetList){
          // A heading is added only when the category changes from mLastItemCategory. If page one
          // ends in category A and page two starts with A and then moves to B, page two adds only
          // a B heading.
          List<Kanko> dispList = new ArrayList<Kanko>();

          for(GourmetList.CategoryInfo catInfo:gourmetList.getGtabiData()) {

              // カテゴリー単位で表示
              if (catInfo.getCategory().equals(mLastItemCategory) == false) {

                  // カテゴリー行データに変換
                  CategoryName cat = new CategoryName();
                  cat.setId(catInfo.getCategory());
                  cat.setName(catInfo.getCategoryName());
                  // カテゴリー表示行を追加
                  dispList.add(cat);
                  // カテゴリーIDを最終出力としてセット
                  mLastItemCategory = catInfo.getCategory();
              }

              // グルメリストを追加
              dispList.addAll(catInfo.getGourmetList());
          }

          return dispList;
      }

  }
    // カテゴリー見出し行用のデータ
    private class CategoryName extends Kanko{
    }


  private static class ExecuteCgiCancelListener implements
          DialogInterface.OnCancelListener {
      private final WeakReference<LocalInfoItems> mLocalinfoItems;

      public ExecuteCgiCancelListener(final LocalInfoItems localInfoItems) {
          mLocalinfoItems = new WeakReference<LocalInfoItems>(localInfoItems);
      }

      @Override
      public void onCancel(DialogInterface dialog) {
          LocalInfoItems localinfoItems = mLocalinfoItems.get();
          if (localinfoItems != null) {
              if (localinfoItems.mGtabiAdapter != null) {
                  GtabiListAdapter  adapter = localinfoItems.mGtabiAdapter;
                  if (adapter != null) {
                      // Stops the running request and clears the running flag, so the adapter no
                      // longer treats a request as in flight.
                      if (adapter.mExecuteCgi != null) {
                          adapter.mExecuteCgi.cancel();
                          adapter.mExecuteCgi = null;
                          adapter.mCgiRunning = false;
                      }
                      // The screen closes only if no response has been handled yet; once a page
                      // has been handled, cancelling leaves the list open.
                      if (adapter.mDataRead1st == true) {
                          localinfoItems.finish();
                      }
                  }
              }
          }
      }
  }
}
