/*
 * Base for objects drawn with OpenGL ES 1.1. Subclasses implement rebuildRenderResource and
 * render, and shared statics hold the viewport and a two-slot model buffer index. Model data is
 * filled into the slot named by sModelBufferIndexForCalc while drawing reads
 * sModelBufferIndexForRender, and swapModelBuffer exchanges the two.
 */
package melbevel.core.english.map.opengl;

import android.graphics.ColorFilter;
import android.graphics.Matrix;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.microedition.khronos.opengles.GL11;

public abstract class Renderable {
	public float x;
	public float y;
	public float z;
	public float width;
	public float height;
	
	protected int mAlpha = 255;
	protected Matrix mMatrix = null;
	
	/**
	 * Viewport as x, y, width, height; RouteRenderer reads entries 2 and 3 to centre route points
	 * on screen.
	 */
	static public int mViewport[] = new int[4];
	
	public static final int MODEL_BUFFER_0 = 0;
	public static final int MODEL_BUFFER_1 = 1;
	public static final int MODEL_BUFFER_SIZE = 2;
	public static int sModelBufferIndexForRender = 0;
	public static int sModelBufferIndexForCalc = 1;
	private static ReadWriteLock sLock = new ReentrantReadWriteLock();
	public static Lock sReadLock = sLock.readLock();
	public static Lock sWriteLock = sLock.writeLock();
	
	/**
	 * The swap happens under the write lock, so no holder of the read lock sees the indices
	 * mid-change; the two indices only ever trade values, so they stay distinct.
	 */
	public static void swapModelBuffer() {
		sWriteLock.lock();
		int temp = sModelBufferIndexForCalc;
		sModelBufferIndexForCalc = sModelBufferIndexForRender;
		sModelBufferIndexForRender = temp;
		sWriteLock.unlock();
	}
	
	public Renderable() {
		
	}
	
	public int getOpacity() {
		throw new RuntimeException("NotImplemented");
	}
	
	public void setAlpha(int value) {
		mAlpha = value;
	}
	
	public void setColorFilter(ColorFilter filter) {
		throw new RuntimeException("NotImplemented");
	}
	
	public void setMatrix(Matrix matrix) {
		mMatrix = matrix;
	}
	
	public abstract void rebuildRenderResource(GL11 gl);
	public abstract void render(GL11 gl);
}
