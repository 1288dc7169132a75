/*
 * Tab activity with two tabs: condition search, which starts SearchCondition, and keyword search,
 * which starts SearchKeyword. Each tab has an icon and a label, and the host opens on the
 * condition tab.
 */
package melbevel.core.english.search;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TabHost;

import melbevel.core.english.KankoTabActivity;
import melbevel.core.english.R;
import melbevel.core.english.widget.KankoTabButtonView;

public class Search extends KankoTabActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	        
		setContentView(R.layout.search);
        
		TabHost tabhost = getTabHost();
    
		TabHost.TabSpec tab1 = tabhost.newTabSpec("condition");
		tab1.setIndicator(new KankoTabButtonView(this, R.drawable.list, R.string.search_condition));
		tab1.setContent(new Intent().setClass(this, SearchCondition.class));
		tabhost.addTab(tab1);
        
		TabHost.TabSpec tab2 = tabhost.newTabSpec("keyword");
		tab2.setIndicator(new KankoTabButtonView(this, R.drawable.magnifier, R.string.search_keyword));
		tab2.setContent(new Intent().setClass(this, SearchKeyword.class));
		tabhost.addTab(tab2);
    
		// Index 0 is the first tab added, the "condition" tab.
		tabhost.setCurrentTab(0);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}	
}
