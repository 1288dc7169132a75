package melbevel.core.english.map.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TabHost;

import melbevel.core.english.KankoTabActivity;
import melbevel.core.english.R;
import melbevel.core.english.widget.KankoTabButtonView;

/**
 * Tab host for search results, with one tab for spots and one for POIs.
 */
public class SearchResultActivity extends KankoTabActivity
{
  private static final String TAB_INDEX_POIS = "poiss";
  private static final String TAB_INDEX_SPOTS = "spots";

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.map_search_result);
    bindViews();
    TabHost tabhost = getTabHost();
    Intent intent = getIntent();
    // The caller's Intent, carrying extras such as the keyword, is copied for the spots tab and
    // reused for the POI tab. Only its target class changes before each tab is added.
    intent.setClass(this, SearchResultSpotsActivity.class);
    TabHost.TabSpec tab1 = tabhost.newTabSpec("spots");
    tab1.setIndicator(new KankoTabButtonView(this, R.drawable.icon_cell_here_n, R.string.map_result_traffic));
    tab1.setContent(new Intent(intent));
    tabhost.addTab(tab1);
    intent.setClass(this, SearchResultPoisActivity.class);
    TabHost.TabSpec tab2 = tabhost.newTabSpec("poiss");
    tab2.setIndicator(new KankoTabButtonView(this, R.drawable.icon_dlg_category, R.string.map_result_resort));
    tab2.setContent(intent);
    tabhost.addTab(tab2);
    // Opens on the spots tab. The tag must match the one given to tab1.
    tabhost.setCurrentTabByTag("spots");
  }

  private void bindViews()
  {
  }
}
