/*
 * Holds the result of a tour-list query: two counts and a list of `TourListItem` entries, all
 * filled through setters. The string constants name JSON keys, but this class reads no JSON
 * itself.
 */
package melbevel.core.english.model;

import java.util.List;

/*ツアー一覧のJSONデータを保持するクラス*/
public class TourList {

	//Jsonが保持するタグ名をTourListクラスで定数化
	public static final String SEARCH_CNT = "search_cnt";
	public static final String TOUR_CNT = "tour_cnt";
	public static final String TOUR_DATA = "tour_data";
	
	public static final int MAX_REGIST_COUNT = 20;
	
	private int mSearchCount;
	private int mTourCount;
	/**
	 * Null until `setTourItems` runs. The getter returns the same list reference that was set.
	 */
	private List<TourListItem> mTourItems;

	public int getSearchCount() {
		return mSearchCount;
	}
	
	public void setSearchCount(int searchCount) {
		mSearchCount = searchCount;
	}
	
	public int getTourCount() {
		return mTourCount;
	}
	
	public void setTourCount(int tourCount) {
		mTourCount = tourCount;
	}
	
	public List<TourListItem> getTourItems() {
		return mTourItems;
	}
	
	public void setTourItems(List<TourListItem> tourItems) {
		mTourItems = tourItems;
	}
}
