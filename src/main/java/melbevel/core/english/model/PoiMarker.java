/*
 * Holds a single Coordinate for a spot marker, and it stays null until setCoordinate runs.
 */
package melbevel.core.english.model;

/**
 * スポットマーカーとして表示されるマーカーの情報を保持します。
 * 
 */
public class PoiMarker {
	private Coordinate mCoordinate;
	
	public Coordinate getCoordinate() {
		return mCoordinate;
	}
	
	public void setCoordinate(Coordinate coordinate) {
		mCoordinate = coordinate;
	}
}
