/*
 * Holds a nearby-spot search result: a top Resort, separate spot and POI lists, and declared
 * counts stored apart from the list sizes. Static string keys and division codes 0 to 2 are
 * defined for callers.
 */
package melbevel.core.english.map;

import java.util.ArrayList;
import java.util.List;

import melbevel.core.english.model.Resort;

/**
 * 周辺スポットの検索結果。
 * 
 */
public class SearchSpot {

	public static final String KEYWORD = "keyword";
	public static final String LTTD = "lttd";
	public static final String LGTD = "lgtd";
	public static final String SEARCH_CNT = "search_cnt";
	public static final String POSSIBLY_DIV = "possibly_div";
	public static final String TOP_POI_DATA = "top_poi_data";
	public static final String POSSIBLY_ST_CNT = "possibly_st_cnt";
	public static final String POSSIBLY_ST_GET_CNT = "possibly_st_get_cnt";
	public static final String POSSIBLY_POI_CNT = "possibly_poi_cnt";
	public static final String POSSIBLY_POI_GET_CNT = "possibly_poi_get_cnt";
	public static final String POSSIBLY_ST_DATA = "possibly_st_data";
	public static final String POSSIBLY_POI_DATA = "possibly_poi_data";
	
	public static final String POI_NAME = "poi_name";
	
	/** Division=0 */
	public static final String POSSIVLY_DIV_ALL  = "0";
	/** Division=1 */
	public static final String POSSIVLY_DIV_SPOT = "1";
	/** Division=2 */
	public static final String POSSIVLY_DIV_POI  = "2";
	
	private int mAllCnt;
	
	private int mSpotsCnt;
	private List<Resort> mSpots = null;
	private int mPoisCnt;
	private List<Resort> mPois = null;
	
	/** 最適なスポット */
	private Resort mTopPoi = null;

	/**
	 * Calling clear here means the lists and the top POI are never null after construction.
	 */
	public SearchSpot() {
		clear();
	}
	
	/**
	 * Installs new lists, so lists returned earlier keep their old contents. mAllCnt is not reset.
	 */
	public void clear() {
		setTopPoi( new Resort() );
		setSpotsCnt( 0 );
		setPoisCnt( 0 );
		mSpots = new ArrayList<Resort>();
		mPois = new ArrayList<Resort>();
	}
	
	public int getAllCnt() {
		return mAllCnt;
	}

	public void setAllCnt(int allCnt) {
		mAllCnt = allCnt;
	}
	
	public Resort getTopPoi() {
		return mTopPoi;
	}

	public void setTopPoi(Resort topPoi) {
		mTopPoi = topPoi;
	}
	
	/** Spot追加 */
	public void AddSpot( Resort spot ) {
		mSpots.add( spot );
	}
	/** Spotを取得 */
	public Resort getSpot( int idx ) {
		// Throws IndexOutOfBoundsException for an index outside the list.
		return mSpots.get( idx );
	}
	/** Spotリストを取得 */
	public List<Resort> getSpotList( ) {
		return mSpots;
	}
	/** Spot個数を取得 */
	public int getSpotSize( ) {
		// Actual list length; it can differ from getSpotsCnt, which returns whatever was set.
		return mSpots.size();
	}
	
	/** Spot個数取得 */
	public int getSpotsCnt() {
		return mSpotsCnt;
	}

	public void setSpotsCnt(int spotsCnt) {
		mSpotsCnt = spotsCnt;
	}
	
	/** Poi追加 */
	public void AddPoi( Resort poi ) {
		mPois.add( poi );
	}
	/** Poiを取得 */
	public Resort getPoi( int idx ) {
		// Throws IndexOutOfBoundsException for an index outside the list.
		return mPois.get( idx );
	}
	/** PoiListを取得 */
	public List<Resort> getPoiList( ) {
		return mPois;
	}
	/** Poi個数を取得 */
	public int getPoiSize( ) {
		// Actual list length; it can differ from getPoisCnt, which returns whatever was set.
		return mPois.size();
	}

	/** Poi個数取得 */
	public int getPoisCnt() {
		return mPoisCnt;
	}

	public void setPoisCnt(int poisCnt) {
		mPoisCnt = poisCnt;
	}

}
