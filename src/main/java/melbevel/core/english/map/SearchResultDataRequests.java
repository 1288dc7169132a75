/*
 * Static holders shared by every caller for the last spot search result and the selected Resort;
 * values persist until overwritten, and clearSearchSpotResult resets only the search result.
 */
package melbevel.core.english.map;

import melbevel.core.english.model.Resort;

public class SearchResultDataRequests {

	private static SearchSpot mSpot = null;
	private static Resort mSelectedSpot = null;
	
	public static void setSearchSpotResult(SearchSpot spot){
		mSpot = spot;
	}

	public static SearchSpot getSearchSpotResult(){
		return mSpot;
	}

	public static void clearSearchSpotResult(){
		mSpot = null;
	}

	public static void setSelectedSpot(Resort selectedSpot) {
		mSelectedSpot = selectedSpot;
	}

	public static Resort getSelectedSpot() {
		return mSelectedSpot;
	}
}
