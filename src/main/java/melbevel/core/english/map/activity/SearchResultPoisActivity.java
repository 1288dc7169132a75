/*
 * Lists the POI results of a keyword search as one tab of the search results, 100 per page.
 * onCreate binds the views and then runs init, which reads the cached first result from
 * SearchResultDataRequests and the keyword from the extras before building the adapter. The
 * adapter's constructor fills page 1 from that cached result, and getPageData fetches later pages
 * through KankoCgi. Tapping a row stores that POI through SearchResultDataRequests and sets the
 * parent's result to RESULT_OK; Cancel sets RESULT_CANCELED.
 */
package melbevel.core.english.map.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.map.SearchResultDataRequests;
import melbevel.core.english.map.SearchSpot;
import melbevel.core.english.model.Resort;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.jsonconverter.SearchSpotJSONConverter;
import melbevel.core.english.widget.PagingAdapter;

public class SearchResultPoisActivity extends KankoActivity
{
  private Button mCancelBtn;
  private String mKeyword;
  private LinearLayout mNoData;
  /**
   * Page size: it is both the adapter's page count and the stride of the request offset in
   * getPageData.
   */
  private int mPageCnt = 100;
  private SearchResultPoisActivity.PoiListAdapter mPoiListAdapter;
  private ListView mPoisListView;
  private SearchSpot mSearchSpot;

  /**
   * Must run before init, which uses the list view and cancel button found here.
   */
  private void bindViews()
  {
    this.mNoData = ((LinearLayout)findViewById(R.id.layout_search_no_data));
    this.mPoisListView = ((ListView)findViewById(R.id.spots_list));
    this.mCancelBtn = ((Button)findViewById(R.id.cancel));
    this.mCancelBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The result goes to the hosting tab activity rather than to this child; 0 is
        // RESULT_CANCELED.
        SearchResultPoisActivity.this.getParent().setResult(0);
        SearchResultPoisActivity.this.finish();
      }
    });
  }

  private void init()
  {
    this.mSearchSpot = SearchResultDataRequests.getSearchSpotResult();
    Bundle extras = getIntent().getExtras();
    // Without extras the keyword stays null and is passed as null to every later page request.
    if (extras != null)
      this.mKeyword = extras.getString("keyword");
    // Built only after mSearchSpot is set, since the adapter's constructor reads its count and
    // list.
    this.mPoiListAdapter = new PoiListAdapter(this, this.mPageCnt);
    this.mPoisListView.setAdapter(this.mPoiListAdapter);
    this.mPoisListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        Resort poi = (Resort)SearchResultPoisActivity.this.mPoiListAdapter.getItem(position);
        // The choice travels through SearchResultDataRequests, not an Intent; -1 below is
        // RESULT_OK.
        SearchResultDataRequests.setSelectedSpot(poi);
        SearchResultPoisActivity.this.getParent().setResult(-1);
        SearchResultPoisActivity.this.finish();
      }
    });
    // With at least one POI the list stays and the button is relabelled; a count of zero or less
    // shows the no-data layout (0 is VISIBLE) and removes the list (8 is GONE).
    if (this.mSearchSpot.getPoisCnt() > 0)
    {
      this.mCancelBtn.setText(R.string.cancel);
      return;
    }
    this.mNoData.setVisibility(0);
    this.mPoisListView.setVisibility(8);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.map_search_result_spots);
    bindViews();
    init();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    return true;
  }

  @Override
  protected void onErrorDialogDismiss(DialogInterface dialog)
  {
    super.onErrorDialogDismiss(dialog);
    finish();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause()
  {
    // This static slot in SearchResultActivity is shared by both tabs and names this tab only
    // between onResume and onPause.
    SearchResultActivity.setFrontActivity(null);
    this.mPoiListAdapter.unregisterActivity(this);
    super.onPause();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // The menu is rebuilt from KankoActivity's onCreateOptionsMenu each time it is prepared; this
    // class's own onCreateOptionsMenu adds nothing.
    menu.clear();
    super.onCreateOptionsMenu(menu);
    return true;
  }

  @Override
  protected void onResume()
  {
    SearchResultActivity.setFrontActivity(this);
    this.mPoiListAdapter.registerActivity(this);
    super.onResume();
  }

  private class PoiListAdapter extends PagingAdapter<Resort>
  {
    private Context mContext;
    private LayoutInflater mInflater;

    public PoiListAdapter(Context context, int pageCount)
    {
      super(context, pageCount, new Resort());
      this.mContext = context;
      this.mInflater = ((LayoutInflater)SearchResultPoisActivity.this.getSystemService("layout_inflater"));
      // Fills page 1 from the cached first result, passing the total POI count with it.
      onPageDataObtained(1, new PagingAdapter.PagingResult(SearchResultPoisActivity.this.mSearchSpot.getPoisCnt(), SearchResultPoisActivity.this.mSearchSpot.getPoiList()));
    }

    /**
     * Requests one page with a 1-based start index: with 100 per page, page 1 starts at 1 and page
     * 3 at 1 + 2 * 100 = 201. The listener stores the page on success.
     */
    @Override
    public void getPageData(final int page)
    {
      new KankoCgi(this.mContext, new KankoCgi.KankoCgiListener()
      {
        @Override
        public void onLoadedCgiCallback(JSONObject body, JSONObject header)
        {
          // Stays false on every path that stores nothing (a null header, a status other than
          // "0000", a null body or a JSONException), so the finally block handles them all in one
          // place.
          boolean dataReadSuccess = false;
          try
          {
            if (header != null)
            {
              String status = header.getString("status");
              if (status.equals("0000"))
              {
                if (body != null)
                {
                  SearchSpot spot = SearchSpotJSONConverter.toSearchSpot(body);
                  PoiListAdapter.this.onPageDataObtained(page, PoiListAdapter.this.new PagingResult(spot.getPoisCnt(), spot.getPoiList()));
                  dataReadSuccess = true;
                }
              }
              else
                Log.w("SearchResultPoi", "error status:" + status);
            }
          }
          catch (JSONException e)
          {
            e.printStackTrace();
          }
          finally
          {
            // report the failed page and show the error dialog
            if (!dataReadSuccess)
            {
              PoiListAdapter.this.onPageDataNoObtained(page);
              if (PoiListAdapter.this.mDialogActivity != null)
                PoiListAdapter.this.mDialogActivity.showDialog(DIALOG_COMM_ERROR);
            }
          }
        }
      }).searchSpot(SearchResultPoisActivity.this.mKeyword, "2", 1 + (page - 1) * SearchResultPoisActivity.this.mPageCnt);
    }

    @Override
    public long getItemId(int position)
    {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      SearchResultPoisActivity.PoiListAdapter.ViewHolder holder;
      // A new row is inflated and its two text views are cached in a ViewHolder tag; recycled rows
      // reuse that tag instead of looking the views up again.
      if (convertView == null)
      {
        convertView = this.mInflater.inflate(R.layout.map_search_result_poi_item, parent, false);
        holder = new SearchResultPoisActivity.PoiListAdapter.ViewHolder();
        holder.mPoiName = ((TextView)convertView.findViewById(R.id.poi_name));
        holder.mPoiAddress = ((TextView)convertView.findViewById(R.id.poi_address));
        convertView.setTag(holder);
      }
      else
      {
        holder = (SearchResultPoisActivity.PoiListAdapter.ViewHolder)convertView.getTag();
      }
      Resort poi = (Resort)getItem(position);
      holder.mPoiName.setText(poi.getName());
      holder.mPoiAddress.setText(poi.getAddress());
      return convertView;
    }

    private class ViewHolder
    {
      public TextView mPoiAddress;
      public TextView mPoiName;

      private ViewHolder()
      {
      }
    }
  }
}
