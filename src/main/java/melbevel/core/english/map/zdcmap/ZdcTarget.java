/*
 * Holds one map position in two forms: integer coordinates mX and mY, and a tile (mesh column and
 * row) plus a pixel shift inside that tile at a given scale. Each constructor fills one form and
 * derives the other; ll2pixel goes from coordinates to tile and shift, and pixel2ll goes back. A
 * target can also be made by moving another by a screen offset. Display offsets between two
 * targets are given in screen pixels.
 */
package melbevel.core.english.map.zdcmap;

import android.util.FloatMath;

public class ZdcTarget {
    /**
     * Bounds used by clampCoordRange, in the same units as mX and mY.
     */
    public static final int	JP_EAST		= 554351000;
    public static final int	JP_WEST		= 442561000;
    public static final int	JP_SOUTH	= 73531000;
    public static final int	JP_NORTH	= 164008000;

	public int mX;
	public int mY;
	public int mScale;
	public int mMeshX;
	public int mMeshY;
	public float mShiftX;
	public float mShiftY;
	private float mOffX;
	private float mOffY;
	/**
	 * Coordinate units per screen pixel; a value below ZdcZoom.DEF[scale].w magnifies the tiles.
	 */
	public float mPixelScale;
	
	public ZdcTarget(int x, int y, int scale) {
		// Uses the table's own units per pixel, which gives a magnification of 1.
		float pixelScale = ZdcZoom.DEF[scale].w;
		setTarget(x, y, scale, pixelScale);
	}
	
	public ZdcTarget(int x, int y, int scale, float pixelScale) {
		setTarget(x, y, scale, pixelScale);
	}
	
	private void setTarget(
			int x, int y, int scale, float pixelScale) {
		mX = x;
		mY = y;
		mScale = scale;
		mPixelScale = pixelScale;
		ll2pixel();
	}

	public ZdcTarget(int meshX, int meshY, float shiftX, float shiftY, int scale, float pixelScale) {
		setTarget(meshX, meshY, shiftX, shiftY, scale, pixelScale);
	}
	
	private void setTarget(
			int meshX, int meshY, float shiftX, float shiftY, int scale, float pixelScale) {
		mMeshX = meshX;
		mMeshY = meshY;
		mShiftX = shiftX;
		mShiftY = shiftY;
		mScale = scale;
		mPixelScale = pixelScale;
		pixel2ll();
	}

	public ZdcTarget(ZdcTarget base, float diffX, float diffY) {
		setTarget(base, diffX, diffY);
	}
	
	private void setTarget(ZdcTarget base, float diffX, float diffY) {
		mMeshX = base.mMeshX;
		mMeshY = base.mMeshY;
		mScale = base.mScale;
		mPixelScale = base.mPixelScale;
		// Screen offsets become tile pixels through the magnification. Example: mag 1, shift 250
		// and a drag of -10 give 260, which carries one tile; mesh X rises by 1 and the shift
		// becomes 4.
		float mag = ZdcZoom.DEF[mScale].w / mPixelScale;
		mShiftX = base.mShiftX - diffX / mag;
		mShiftY = base.mShiftY - diffY / mag;
		int tempX = (int) FloatMath.floor(mShiftX / ZdcZoom.PX);
		mMeshX += tempX;
		mShiftX -= tempX * ZdcZoom.PX;
		int tempY = (int) FloatMath.floor(mShiftY / ZdcZoom.PY);
		// Rows are subtracted because shift Y grows downward while mesh Y grows with mY.
		mMeshY -= tempY;
		mShiftY -= tempY * ZdcZoom.PY;
		pixel2ll();
	}

	private void ll2pixel() {

		int x = mX - ZdcZoom.OX;
		int y = mY - ZdcZoom.OY;

		// Float division followed by floor puts negative offsets in the lower tile instead of
		// truncating toward zero.
		mMeshX = (int) FloatMath.floor(x / ZdcZoom.DEF[mScale].tileLon);
	    mMeshY = (int) FloatMath.floor(y / ZdcZoom.DEF[mScale].tileLat);

		float tempX2 = mMeshX * ZdcZoom.DEF[mScale].tileLon;
		float tempY2 = mMeshY * ZdcZoom.DEF[mScale].tileLat;

		mOffX = (x - tempX2) / ZdcZoom.DEF[mScale].w;
		mOffY = (y - tempY2) / ZdcZoom.DEF[mScale].h;

	    mShiftX = mOffX;
	    // Shift Y is measured from the tile's top, opposite to the coordinate offset.
	    mShiftY = ZdcZoom.PY - mOffY;
	}
  
	private void pixel2ll() {
		mOffX = mShiftX;
		mOffY = ZdcZoom.PY - mShiftY;

	    float tempX2 = mMeshX * ZdcZoom.DEF[mScale].tileLon;
	    float tempY2 = mMeshY * ZdcZoom.DEF[mScale].tileLat;

	    // Inverse of ll2pixel; the in-tile part and the tile origin are rounded separately.
	    mX = Math.round(mOffX * ZdcZoom.DEF[mScale].w) + Math.round(tempX2) + ZdcZoom.OX;
	    mY = Math.round(mOffY * ZdcZoom.DEF[mScale].h) + Math.round(tempY2) + ZdcZoom.OY;

	}
	
	public float getDisplayX(ZdcTarget base) {
		return (mX - base.mX) / base.mPixelScale;
	}

	public float getDisplayY(ZdcTarget base) {
		// Y is scaled by LL_RATIO and reversed, so larger mY values give smaller screen offsets.
		return (base.mY - mY) / (base.mPixelScale / ZdcZoom.LL_RATIO);
	}

	public static ZdcTarget clampCoordRange(ZdcTarget target) {
		int x = target.mX;
		int y = target.mY;
		boolean rangeOut = false;
	    if (x < JP_WEST) {
	    	x = JP_WEST;
	    	rangeOut = true;
	    }
	    else if (x > JP_EAST) {
	    	x = JP_EAST;
	    	rangeOut = true;
	    }

	    if (y < JP_SOUTH) {
	    	y = JP_SOUTH;
	    	rangeOut = true;
	    }
	    else if (y > JP_NORTH) {
	    	y = JP_NORTH;
	    	rangeOut = true;
	    }
	    // Returns the same object when the point is inside the bounds; otherwise a new target at
	    // the clamped point, with the same scale and pixel scale.
	    return rangeOut ? new ZdcTarget(x, y, target.mScale, target.mPixelScale) : target;
	}

}
