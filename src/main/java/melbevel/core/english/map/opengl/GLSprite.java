/*
 * Uploads a bitmap as a GL texture, padding it to power-of-two sides, and draws it with the OES
 * draw-texture extension at a chosen alpha. finalize only queues the texture name, and
 * deleteTextures, called with a live GL, frees queued names in batches. A generation counter,
 * bumped by clearDeleteTextureList, stops sprites created under an earlier generation from queuing
 * their names after the list is cleared.
 */
package melbevel.core.english.map.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLUtils;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class GLSprite {
	private final static int ONE_TIME_DELETION_MAX = 32;
	/**
	 * Static scratch arrays shared by every instance, so the constructor and deleteTextures must
	 * not run on two threads at once.
	 */
	private static int[] sTextureNameWorkspace = new int[1];
	private static int[] sCropWorkspace = new int[4];
	private static final ConcurrentLinkedQueue<Integer> mTextureDeletionCandidateList = new ConcurrentLinkedQueue<Integer>();
	private static int[] sDeletionList = new int[ONE_TIME_DELETION_MAX];
	private static int sCurrentGLContextGeneration = 0;
	private int mTextureName;
	private float mAlpha = 1.0f;
	private int mWidth;
	private int mHeight;
	private final int mCreateGLContextGeneration = sCurrentGLContextGeneration;

	public GLSprite(GL10 gl, Bitmap image) {
		Bitmap image2power = fitTo2power(image);
		gl.glActiveTexture(GL10.GL_TEXTURE0);
		gl.glGenTextures(1, sTextureNameWorkspace, 0);
		this.mTextureName = sTextureNameWorkspace[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureName);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL11.GL_REPLACE);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, image2power, 0);
		// The crop rectangle starts at the top row and has a negative height, which flips the
		// texture vertically when drawn. For a 128x64 image it is {0, 64, 128, -64}.
		sCropWorkspace[0] = 0;
		sCropWorkspace[1] = image2power.getHeight();
		sCropWorkspace[2] = image2power.getWidth();
		sCropWorkspace[3] = -image2power.getHeight();
		((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, sCropWorkspace, 0);
		int err = gl.glGetError();
		if (err != GL10.GL_NO_ERROR) {
			throw new GLException("Texture Load GLError!", err);
		}
		// These are the padded sizes, not the source bitmap's; a 100x60 source reports 128x64.
		this.mWidth = image2power.getWidth();
		this.mHeight = image2power.getHeight();
		if (image != image2power) {
			image2power.recycle();
		}
	}

	/**
	 * Maps 0–255 to 0.0–1.0; for example, 128 gives about 0.502.
	 */
	public void setAlpha(int alpha_value) {
		mAlpha = (float) alpha_value / 255.0f;
	}

	public void draw(GL10 gl, float x, float y, float z, float w, float h) {
		gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureName);
		gl.glColor4f(1.0f, 1.0f, 1.0f, mAlpha);
		((GL11Ext) gl).glDrawTexfOES(x, y, z, w, h);
		gl.glEnableClientState(GL11.GL_COLOR_ARRAY);
	}

	@Override
	protected void finalize() throws Throwable {
		// Textures can only be deleted on the GL thread, so queue the name for deleteTextures()
		if (mCreateGLContextGeneration == sCurrentGLContextGeneration)
			mTextureDeletionCandidateList.add(mTextureName);
	}

	public static void clearDeleteTextureList() {
		mTextureDeletionCandidateList.clear();
		sCurrentGLContextGeneration++;
	}

	public static void deleteTextures(GL11 gl) {
		int deletion_counter = 0;
		while (true) {
			// At most 32 names are freed per call, and the rest stay queued for later calls.
			if(deletion_counter >= ONE_TIME_DELETION_MAX) break;
			Integer i = mTextureDeletionCandidateList.poll();
			if (i == null) break;
			sDeletionList[deletion_counter] = i;
			deletion_counter++;
		}
		if (deletion_counter > 0) gl.glDeleteTextures(deletion_counter, sDeletionList, 0);
	}

	/**
	 * Rounds each side up to a power of two with a minimum of 2, so width 1 becomes 2, 100 becomes
	 * 128 and 64 stays 64. When either side changes, the source is drawn at the top-left of a new
	 * ARGB_8888 bitmap; otherwise the source itself is returned.
	 */
	private static Bitmap fitTo2power(Bitmap bmp) {
		int mySize[] = { bmp.getWidth(), bmp.getHeight() };
		int pow2Size[] = { 2, 2 };
		for (int i = 0; i < mySize.length; i++) {
			while (pow2Size[i] < mySize[i]) {
				pow2Size[i] <<= 1;
			}
		}
		if (mySize[0] != pow2Size[0] || mySize[1] != pow2Size[1]) {
			Bitmap fitedBmp = Bitmap.createBitmap(pow2Size[0], pow2Size[1], Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(fitedBmp);
			if(!bmp.isRecycled())	canvas.drawBitmap(bmp, 0.0f, 0.0f, new Paint());
			return fitedBmp;
		}
		return bmp;
	}

	public int getImageHeight() {
		return mHeight;
	}

	public int getImageWidth() {
		return mWidth;
	}
}
