/*
 * Lists the spot results of a keyword search as one tab of the search results, 100 per page.
 * onCreate runs bindViews and then init, which takes the cached first result and the keyword
 * before building the adapter, whose constructor loads page 1 from that result. Later pages come
 * from KankoCgi through getPageData. Choosing a row stores that spot in SearchResultDataRequests
 * and sets the parent's result to RESULT_OK; Cancel sets RESULT_CANCELED.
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
import melbevel.core.english.model.Kanko;
import melbevel.core.english.model.Resort;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.jsonconverter.SearchSpotJSONConverter;
import melbevel.core.english.widget.PagingAdapter;

public class SearchResultSpotsActivity extends KankoActivity
{
  private Button mCancelBtn;
  private String mKeyword;
  private LinearLayout mNoData;
  /**
   * Page size for the adapter and the offset stride in getPageData.
   */
  private int mPageCnt = 100;
  private SearchSpot mSearchSpot;
  private SearchResultSpotsActivity.SpotListAdapter mSpotListAdapter;
  private ListView mSpotsListView;

  /**
   * Runs before init, which relies on the list view and cancel button found here.
   */
  private void bindViews()
  {
    this.mNoData = ((LinearLayout)findViewById(R.id.layout_search_no_data));
    this.mSpotsListView = ((ListView)findViewById(R.id.spots_list));
    this.mCancelBtn = ((Button)findViewById(R.id.cancel));
    this.mCancelBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The hosting tab activity receives the result; 0 is RESULT_CANCELED.
        SearchResultSpotsActivity.this.getParent().setResult(0);
        SearchResultSpotsActivity.this.finish();
      }
    });
  }

  private void init()
  {
    // Cached result of the search; its spot count decides below whether the list or the no-data
    // layout is shown.
    this.mSearchSpot = SearchResultDataRequests.getSearchSpotResult();
    Bundle extras = getIntent().getExtras();
    if (extras != null)
      this.mKeyword = extras.getString("keyword");
    // Must follow the mSearchSpot assignment, since the adapter's constructor reads that result.
    this.mSpotListAdapter = new SpotListAdapter(this, this.mPageCnt);
    this.mSpotsListView.setAdapter(this.mSpotListAdapter);
    this.mSpotsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        Resort spot = (Resort)SearchResultSpotsActivity.this.mSpotListAdapter.getItem(position);
        SearchResultDataRequests.setSelectedSpot(spot);
        // -1 is RESULT_OK; the picked spot itself was handed over through setSelectedSpot.
        SearchResultSpotsActivity.this.getParent().setResult(-1);
        SearchResultSpotsActivity.this.finish();
      }
    });
    if (this.mSearchSpot.getSpotsCnt() > 0)
    {
      this.mCancelBtn.setText(R.string.cancel);
      return;
    }
    // Reached when the spot count is zero or less: VISIBLE (0) for the no-data layout, GONE (8)
    // for the list.
    this.mNoData.setVisibility(0);
    this.mSpotsListView.setVisibility(8);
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
    // The static front-activity slot in SearchResultActivity is shared with the POI tab and names
    // this tab only while it is resumed.
    SearchResultActivity.setFrontActivity(null);
    this.mSpotListAdapter.unregisterActivity(this);
    super.onPause();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Cleared and rebuilt from KankoActivity's onCreateOptionsMenu each time the menu is prepared;
    // this class's override adds no items.
    menu.clear();
    super.onCreateOptionsMenu(menu);
    return true;
  }

  @Override
  protected void onResume()
  {
    SearchResultActivity.setFrontActivity(this);
    this.mSpotListAdapter.registerActivity(this);
    super.onResume();
  }

  private class SpotListAdapter extends PagingAdapter<Resort>
  {
    private Context mContext;
    private LayoutInflater mInflater;

    public SpotListAdapter(Context context, int pageCount)
    {
      super(context, pageCount, new Resort());
      this.mContext = context;
      this.mInflater = ((LayoutInflater)SearchResultSpotsActivity.this.getSystemService("layout_inflater"));
      // Page 1 comes from the cached result together with the total spot count.
      onPageDataObtained(1, new PagingAdapter.PagingResult(SearchResultSpotsActivity.this.mSearchSpot.getSpotsCnt(), SearchResultSpotsActivity.this.mSearchSpot.getSpotList()));
    }

    /**
     * The request asks for results from a 1-based start index: page 2 with 100 per page starts at
     * 1 + 1 * 100 = 101. The listener stores the page on success.
     */
    @Override
    public void getPageData(final int page)
    {
      new KankoCgi(this.mContext, new KankoCgi.KankoCgiListener()
      {
        @Override
        public void onLoadedCgiCallback(JSONObject body, JSONObject header)
        {
          // Left false when the header is null, the status is not "0000", the body is null or
          // parsing throws, so the finally block reports each of these as a failed page.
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
                  SpotListAdapter.this.onPageDataObtained(page, SpotListAdapter.this.new PagingResult(spot.getSpotsCnt(), spot.getSpotList()));
                  dataReadSuccess = true;
                }
              }
              else
                Log.w("SearchResultSpot", "error status:" + status);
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
              SpotListAdapter.this.onPageDataNoObtained(page);
              if (SpotListAdapter.this.mDialogActivity != null)
                SpotListAdapter.this.mDialogActivity.showDialog(DIALOG_COMM_ERROR);
            }
          }
        }
      }).searchSpot(SearchResultSpotsActivity.this.mKeyword, "1", 1 + (page - 1) * SearchResultSpotsActivity.this.mPageCnt);
    }

    @Override
    public long getItemId(int position)
    {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      TextView tv;
      // Recycled rows keep their name TextView as the tag, so only new rows are inflated and
      // searched.
      if (convertView == null)
      {
        convertView = this.mInflater.inflate(R.layout.map_search_result_spot_item, parent, false);
        tv = (TextView)convertView.findViewById(R.id.spot_name);
        convertView.setTag(tv);
      }
      else
      {
        tv = (TextView)convertView.getTag();
      }
      // Only the name is shown, and the item is read through the Kanko type.
      Kanko spot = (Kanko)getItem(position);
      tv.setText(spot.getName());
      return convertView;
    }
  }
}
