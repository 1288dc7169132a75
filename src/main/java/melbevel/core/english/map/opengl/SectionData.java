/*
 * Holds one route section for RouteRenderer: point count, map targets, stroke and marker pixel
 * sizes, and per-vertex fixed-point colour buffers. mId and mImageUrl are only stored.
 */
package melbevel.core.english.map.opengl;

import java.nio.IntBuffer;

import melbevel.core.english.map.zdcmap.ZdcTarget;

public class SectionData {
	int mId;
	/**
	 * Must not exceed mTargets.length, since convertTargets reads this many targets.
	 */
	int mNumPoint;
	ZdcTarget[] mTargets;
	String mImageUrl;
	int mStrokeSize; // in pixel
	int mPointSize; // in pixel
	IntBuffer mStrokeColors4x;
	IntBuffer mPointColors4x;
	
	@Deprecated
	public SectionData() {}
	
	public SectionData(int numPoint, ZdcTarget[] targets, int strokeSize, int pointSize, IntBuffer strokeColors, IntBuffer pointColors) {
		mNumPoint = numPoint;
		mTargets = targets;
		mStrokeSize = strokeSize;
		mPointSize = pointSize;
		
		mStrokeColors4x = strokeColors;
		mPointColors4x = pointColors;
	}
	
	public void setId(int id) {
		mId = id;
	}
	
	public void setImageUrl(String url) {
		mImageUrl = url;
	}
}
