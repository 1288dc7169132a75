/*
 * Records the map centre, the scale and the visible corner coordinates from a MapView when a
 * request is made. checkDistance later reports whether the live map centre has left that recorded
 * area, padded on each side by 1/256 of its larger side.
 */
package melbevel.core.english.map;

import android.graphics.Rect;

import melbevel.core.english.map.zdcmap.ZdcTarget;

public class RequestParam {
	public int mScale;
	public int mLon = 0;
	public int mLat = 0;
	public int mGenCnt;
	public int mDisplayWidth;
	public int mDisplayHeight;

	public int mLdx;
	public int mLdy;
	public int mRux;
	public int mRuy;

	public void setUpRequestParam(MapView mapView, int width, int height){
		ZdcTarget center = mapView.getMapCenter();
		mScale = center.mScale;
		mLat = center.mY;
		mLon = center.mX;

		mGenCnt = -1;
		mDisplayWidth = width;
		mDisplayHeight = height;


		// The bottom-left screen pixel gives mLdx/mLdy and the top-right pixel gives mRux/mRuy.
		mLdy = mapView.calcDisplayPointLat(mDisplayHeight);
		mLdx = mapView.calcDisplayPointLon(0f);
		mRuy = mapView.calcDisplayPointLat(0f);
		mRux = mapView.calcDisplayPointLon(mDisplayWidth);
	}

	public boolean checkDistance(final MapView mapView) {
		// Example: a span of 25600 gives a margin of 100 units. Returns true when the current
		// centre lies outside the padded rectangle, following Rect.contains bounds.
		final int calc_dx = Math.max(mRux-mLdx, mRuy-mLdy);
		final int diff_dx = calc_dx >> 8;

		Rect req_region = new Rect(mLdx - diff_dx, mLdy - diff_dx, mRux
				+ diff_dx, mRuy + diff_dx);

		ZdcTarget cur_pos = mapView.getMapCenter();
		if (!req_region.contains(cur_pos.mX, cur_pos.mY)) {
			return true;
		}

		return false;
	}
}
