/*
 * Draws a route as coloured line strips, with a cross-shaped marker at each point, from
 * fixed-point vertex arrays. setRouteData installs the sections. setTarget allocates buffers on
 * first use and converts every target to screen coordinates in the calculation slot, while render
 * draws from the render slot, so swapModelBuffer must run between them before new positions
 * appear. setRouteData, setTarget and render all lock on the current mRouteData array.
 */
package melbevel.core.english.map.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import melbevel.core.english.map.zdcmap.ZdcTarget;

public class RouteRenderer extends Renderable {

	/**
	 * 1.0 in 16.16 fixed point, the layout GL_FIXED vertex data uses.
	 */
	private static final int ONE = 65536;
	private SectionData[] mRouteData;
	private ZdcTarget mBase;
	/**
	 * Indexed by model slot, then section; each buffer holds 2 ints (x, y) per point.
	 */
	private IntBuffer[][] mLines = new IntBuffer[MODEL_BUFFER_SIZE][];
	/**
	 * Per slot and section, four marker buffers, each holding 4 ints per point: the two endpoints
	 * of one short segment.
	 */
	private IntBuffer[][][] mPoints = new IntBuffer[MODEL_BUFFER_SIZE][][];
	private int mMaxLineWidth;
	
	private volatile boolean mDoneInitBuffer = false;
	
	public RouteRenderer(GL10 gl) {
		IntBuffer intBuffer = IntBuffer.allocate(2);
		// GL_ALIASED_LINE_WIDTH_RANGE returns min then max, so index 1 is the widest line the
		// driver allows; marker sizes are clamped to it.
		gl.glGetIntegerv(GL10.GL_ALIASED_LINE_WIDTH_RANGE, intBuffer);
		mMaxLineWidth = intBuffer.get(1);
	}
	
	public void setRouteData(SectionData[] routeData) {
		if (mRouteData != null) {
			// Locks the array that render and setTarget synchronize on, then clears
			// mDoneInitBuffer so the next setTarget rebuilds buffers sized for the new sections.
			synchronized(mRouteData)
			{
				mDoneInitBuffer = false;
				mRouteData = routeData;
			}
		}
		else {
			mRouteData = routeData;
		}
		
		if (!hasRouteData()) {
		}	
	}
	
	/**
	 * Allocates direct, native-order buffers for both slots, as glVertexPointer needs, and sizes
	 * the staging arrays to the longest section. Example: a 100-point section gets 800-byte line
	 * buffers (100 × 2 ints × 4 bytes) and 1600-byte marker buffers.
	 */
	private void initBuffer() {
		mLines[0] = new IntBuffer[mRouteData.length];
		mLines[1] = new IntBuffer[mRouteData.length];
		mPoints[0] = new IntBuffer[mRouteData.length][4];
		mPoints[1] = new IntBuffer[mRouteData.length][4];
		
		int maxCapacity = 0;
		for (int i = 0; i < mRouteData.length; i++) {
			SectionData section = mRouteData[i];
			// A null section ends allocation with mDoneInitBuffer still false, so setTarget
			// returns before converting and render draws nothing.
			if (section == null) return;
			
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(section.mNumPoint * 2 * 4);
			byteBuffer.order(ByteOrder.nativeOrder());
			mLines[0][i] = byteBuffer.asIntBuffer();
			byteBuffer = ByteBuffer.allocateDirect(section.mNumPoint * 2 * 4);
			byteBuffer.order(ByteOrder.nativeOrder());
			mLines[1][i] = byteBuffer.asIntBuffer();
			byteBuffer = ByteBuffer.allocateDirect(section.mNumPoint * 2 * 4 * 2);
			byteBuffer.order(ByteOrder.nativeOrder());
			mPoints[0][i][0] = byteBuffer.asIntBuffer();
			byteBuffer = ByteBuffer.allocateDirect(section.mNumPoint * 2 * 4 * 2);
			byteBuffer.order(ByteOrder.nativeOrder());
			mPoints[0][i][1] = byteBuffer.asIntBuffer();
			byteBuffer = ByteBuffer.allocateDirect(section.mNumPoint * 2 * 4 * 2);
			byteBuffer.order(ByteOrder.nativeOrder());
			mPoints[0][i][2] = byteBuffer.asIntBuffer();
			byteBuffer = ByteBuffer.allocateDirect(section.mNumPoint * 2 * 4 * 2);
			byteBuffer.order(ByteOrder.nativeOrder());
			mPoints[0][i][3] = byteBuffer.asIntBuffer();
			byteBuffer = ByteBuffer.allocateDirect(section.mNumPoint * 2 * 4 * 2);
			byteBuffer.order(ByteOrder.nativeOrder());
			mPoints[1][i][0] = byteBuffer.asIntBuffer();
			byteBuffer = ByteBuffer.allocateDirect(section.mNumPoint * 2 * 4 * 2);
			byteBuffer.order(ByteOrder.nativeOrder());
			mPoints[1][i][1] = byteBuffer.asIntBuffer();
			byteBuffer = ByteBuffer.allocateDirect(section.mNumPoint * 2 * 4 * 2);
			byteBuffer.order(ByteOrder.nativeOrder());
			mPoints[1][i][2] = byteBuffer.asIntBuffer();
			byteBuffer = ByteBuffer.allocateDirect(section.mNumPoint * 2 * 4 * 2);
			byteBuffer.order(ByteOrder.nativeOrder());
			mPoints[1][i][3] = byteBuffer.asIntBuffer();
			
			maxCapacity = Math.max(maxCapacity, section.mNumPoint);
		}
		// convertTargets reuses these staging arrays for every section, so they must fit the
		// largest point count.
		arrLines = new int[maxCapacity * 2];
		arrPoints0 = new int[maxCapacity * 4];
		arrPoints1 = new int[maxCapacity * 4];
		arrPoints2 = new int[maxCapacity * 4];
		arrPoints3 = new int[maxCapacity * 4];
		mDoneInitBuffer = true;
	}
	
	public boolean hasRouteData() {
		if (mRouteData == null) {
			return false;
		}
		else {
			synchronized(mRouteData)
			{
				return mRouteData.length > 0;
			}
		}
	}
	
	public void setTarget(ZdcTarget base) {
		mBase = base;
		
		if (mRouteData != null) {
			synchronized(mRouteData)
			{
				// Buffers are built lazily here rather than in setRouteData, so the first
				// setTarget after new data pays the allocation.
				if (!mDoneInitBuffer) {
					initBuffer();
				}
				
				if (mLines == null) return;
				if (mPoints == null) return;
				if (!mDoneInitBuffer) return;
				
				for (int i = 0; i < mRouteData.length; i++) {
					SectionData section = mRouteData[i];
					// Only the calc slot is written; the render slot keeps the previous positions
					// until swapModelBuffer.
					convertTargets(section, base, mLines[sModelBufferIndexForCalc][i], mPoints[sModelBufferIndexForCalc][i]);
				}
			}
		}
	}
	private int arrLines[];
	private int arrPoints0[];
	private int arrPoints1[];
	private int arrPoints2[];
	private int arrPoints3[];
	/**
	 * Maps each target to pixels relative to mBase, with the origin moved to the viewport centre
	 * and y negated around it, then to 16.16 fixed point in the staging arrays, which are copied
	 * into the given buffers. Example: viewport width 800 and getDisplayX 10 give x = 410, stored
	 * as 410 × 65536 = 26869760.
	 */
	private void convertTargets(SectionData section, ZdcTarget base, IntBuffer lines, IntBuffer[] points) {
		int pointSize = section.mPointSize;
		// Clamped the same way as in renderRoute, so segment lengths match the line widths drawn.
		if (pointSize > mMaxLineWidth) {
			pointSize = mMaxLineWidth;
		}
		for (int i = 0; i < section.mNumPoint; i++) {
			ZdcTarget target = section.mTargets[i];
			float x = target.getDisplayX(mBase) + (mViewport[2] >> 1);
			float y = (mViewport[3] >> 1) - target.getDisplayY(mBase);
			
			// to 16.16 fixed point
			x *= ONE; y *= ONE;
			
			arrLines[(i * 2) + 0] = (int)x;
			arrLines[(i * 2) + 1] = (int)y;
			
			arrPoints0[(i * 4) + 0] = (int)x;
			// With pointSize 10, half is 5, so arrPoints0 and arrPoints1 span ±4 pixels vertically
			// and horizontally, and arrPoints2 and arrPoints3 span ±3. Each pair of ints is one
			// endpoint.
			arrPoints0[(i * 4) + 1] = (int)(y - ((pointSize >> 1) - 1) * ONE);
			arrPoints0[(i * 4) + 2] = (int)x;
			arrPoints0[(i * 4) + 3] = (int)(y + ((pointSize >> 1) - 1) * ONE);
			
			arrPoints1[(i * 4) + 0] = (int)(x - ((pointSize >> 1) - 1) * ONE);
			arrPoints1[(i * 4) + 1] = (int)(y);
			arrPoints1[(i * 4) + 2] = (int)(x + ((pointSize >> 1) - 1) * ONE);
			arrPoints1[(i * 4) + 3] = (int)(y);
			
			arrPoints2[(i * 4) + 0] = (int)x;
			arrPoints2[(i * 4) + 1] = (int)(y - ((pointSize >> 1) - 2) * ONE);
			arrPoints2[(i * 4) + 2] = (int)x;
			arrPoints2[(i * 4) + 3] = (int)(y + ((pointSize >> 1) - 2) * ONE);
			
			arrPoints3[(i * 4) + 0] = (int)(x - ((pointSize >> 1) - 2) * ONE);
			arrPoints3[(i * 4) + 1] = (int)(y);
			arrPoints3[(i * 4) + 2] = (int)(x + ((pointSize >> 1) - 2) * ONE);
			arrPoints3[(i * 4) + 3] = (int)(y);
		}
			// Each position is reset before and after put, so GL reads every buffer from its
			// start.
			lines.position(0);
			lines.put(arrLines, 0, section.mNumPoint * 2);
			lines.position(0);
			
			points[0].position(0);
			points[0].put(arrPoints0, 0, section.mNumPoint * 4);
			points[0].position(0);
			points[1].position(0);
			points[1].put(arrPoints1, 0, section.mNumPoint * 4);
			points[1].position(0);
			points[2].position(0);
			points[2].put(arrPoints2, 0, section.mNumPoint * 4);
			points[2].position(0);
			points[3].position(0);
			points[3].put(arrPoints3, 0, section.mNumPoint * 4);
			points[3].position(0);
	}

	@Override
	public void rebuildRenderResource(GL11 gl) {
	}

	@Override
	public void render(GL11 gl) {
		// Disable texture mapping
		gl.glDisable(GL10.GL_TEXTURE_2D);
		
		if (mRouteData != null) {
			synchronized(mRouteData)
			{
				// Nothing is drawn until buffers exist for the current data. Holding mRouteData
				// keeps setRouteData from replacing sections mid-frame.
				if (mDoneInitBuffer)
				synchronized(mLines)
				{
					synchronized(mPoints)
					{
						for (int i = 0; i < mRouteData.length; i++) {
							SectionData section = mRouteData[i];
							
							renderRoute(gl, section, mLines[sModelBufferIndexForRender][i], mPoints[sModelBufferIndexForRender][i]);
						}
						
					}
				}
			}
		}

		// Enable texture mapping
		gl.glEnable(GL10.GL_TEXTURE_2D);
	}
	/**
	 * Draws the stroke as one line strip through all points, then four GL_LINES passes of
	 * mNumPoint*2 vertices. The longer segments use 0.34 of pointSize as width, the shorter ones
	 * 0.67. Each colour pointer reads 4 fixed-point components per vertex, so mStrokeColors4x
	 * needs 4 values per point and mPointColors4x needs 4 per marker vertex.
	 */
	private void renderRoute(GL10 gl, SectionData section, IntBuffer lines, IntBuffer[] points) {
		int pointSize = section.mPointSize;
		if (pointSize > mMaxLineWidth) {
			pointSize = mMaxLineWidth;
		}
			gl.glVertexPointer(2, GL10.GL_FIXED, 0, lines);
			gl.glColorPointer(4, GL10.GL_FIXED, 0, section.mStrokeColors4x);
			gl.glLineWidth(section.mStrokeSize);
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, section.mNumPoint);
			
			gl.glVertexPointer(2, GL10.GL_FIXED, 0, points[0]);
			gl.glColorPointer(4, GL10.GL_FIXED, 0, section.mPointColors4x);
			gl.glLineWidth(pointSize * 0.34f);
			gl.glDrawArrays(GL10.GL_LINES, 0, section.mNumPoint * 2);
			gl.glVertexPointer(2, GL10.GL_FIXED, 0, points[1]);
			gl.glColorPointer(4, GL10.GL_FIXED, 0, section.mPointColors4x);
			gl.glLineWidth(pointSize * 0.34f);
			gl.glDrawArrays(GL10.GL_LINES, 0, section.mNumPoint * 2);
			gl.glVertexPointer(2, GL10.GL_FIXED, 0, points[2]);
			gl.glColorPointer(4, GL10.GL_FIXED, 0, section.mPointColors4x);
			gl.glLineWidth(pointSize * 0.67f);
			gl.glDrawArrays(GL10.GL_LINES, 0, section.mNumPoint * 2);
			
			gl.glVertexPointer(2, GL10.GL_FIXED, 0, points[3]);
			gl.glColorPointer(4, GL10.GL_FIXED, 0, section.mPointColors4x);
			gl.glLineWidth(pointSize * 0.67f);
			gl.glDrawArrays(GL10.GL_LINES, 0, section.mNumPoint * 2);
	}
}
