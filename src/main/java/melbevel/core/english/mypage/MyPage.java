/*
 * Builds the my-page tab screen from five tabs, each hosting its own activity and tagged with one
 * of the string constants. The tab named by the DEFAULT_TAB_NAME extra is selected first, with the
 * favorite tab as the fallback. When the activity is already running, onNewIntent repeats that
 * selection for the new intent, and for the favorite tab it passes the photo_index extra on to the
 * hosted favorite activity.
 */
package melbevel.core.english.mypage;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import melbevel.core.english.KankoTabActivity;
import melbevel.core.english.R;
import melbevel.core.english.collection.CollectionListItems;
import melbevel.core.english.widget.KankoTabButtonView;

public class MyPage extends KankoTabActivity {
	
	/**
	 * Intent extra key whose value should be one of the tab tags below.
	 */
	public static final String DEFAULT_TAB_NAME = "default_tab_name";
	public static final String FAVORITE = "favorite";
	public static final String AREA = "area";
	public static final String STAMP = "stamp";
	public static final String LOG = "log";
	public static final String TOUR = "tour";
	
	private TabHost mTabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_page);
		mTabHost = getTabHost();
		TabHost.TabSpec tabSpec;
		Intent intent;
		
		intent = new Intent().setClass(this, MyPageFavorite.class);
		tabSpec =  mTabHost.newTabSpec(FAVORITE);
	    tabSpec.setIndicator(new KankoTabButtonView(this, R.drawable.icon_fav, R.string.photo));
		tabSpec.setContent(intent);
		mTabHost.addTab(tabSpec);

		intent = new Intent().setClass(this, CollectionListItems.class);
		// The area tab reuses the collection list screen, configured through these extras.
		intent.putExtra("pref_code", "99");
		intent.putExtra("pref_name", getString(R.string.registed_collection));
		tabSpec =  mTabHost.newTabSpec(AREA);
		tabSpec.setIndicator(new KankoTabButtonView(this, R.drawable.icon_select, R.string.my_page_area));
		tabSpec.setContent(intent);
		mTabHost.addTab(tabSpec);
		
		intent = new Intent().setClass(this, MyPageStamp.class);
		tabSpec =  mTabHost.newTabSpec(STAMP);
	    tabSpec.setIndicator(new KankoTabButtonView(this, R.drawable.icon_stamp, R.string.stamp));
		tabSpec.setContent(intent);
		mTabHost.addTab(tabSpec);

		intent = new Intent().setClass(this, MyPageVisitLog.class);
		tabSpec =  mTabHost.newTabSpec(LOG);
		tabSpec.setIndicator(new KankoTabButtonView(this, R.drawable.icon_history, R.string.log));
		tabSpec.setContent(intent);
		mTabHost.addTab(tabSpec);
		
		intent = new Intent().setClass(this, MyPageRegisteredTour.class);
		tabSpec =  mTabHost.newTabSpec(TOUR);
		tabSpec.setIndicator(new KankoTabButtonView(this, R.drawable.icon_tour, R.string.route));
		tabSpec.setContent(intent);
		mTabHost.addTab(tabSpec);
		
		mTabHost.setCurrentTabByTag(getTabFromIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// マイページのTabActivityが起動状態の場合、newIntentで呼ばれる。
		super.onNewIntent(intent);
		setIntent(intent); // Activityのgetintentが同じ値を返すようにする。
		// Comes after setIntent because getTabFromIntent reads getIntent().
		mTabHost.setCurrentTabByTag(getTabFromIntent());
		String tabName = intent.getStringExtra(DEFAULT_TAB_NAME);
		if (tabName != null && tabName.equals(FAVORITE)) {
			// Defaults to 0 when the extra is missing.
			int index = intent.getIntExtra("photo_index", 0);
			// After the selection above, the current activity is the favorite tab's
			// MyPageFavorite, which is what the cast relies on.
			final MyPageFavorite mpf = (MyPageFavorite)this.getCurrentActivity();
			mpf.setSelectedItem(index);
		}
	}
	
	/**
	 * Returns the tag from the DEFAULT_TAB_NAME extra, or FAVORITE when the extra is absent.
	 */
	private String getTabFromIntent() {
		String tabName = this.getIntent().getStringExtra(DEFAULT_TAB_NAME);
		if (tabName == null) {
			tabName = FAVORITE;
		}
		return tabName;
	}
}
