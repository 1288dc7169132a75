/*
 * Downloads one map tile image for a mesh, decodes it, and draws it as a textured sprite that
 * fades in. The constructor hands the tile to the shared downloader. The downloader's download
 * call fetches the bytes, decodes them while holding a one-permit semaphore and, if a fade is
 * pending, puts the tile on a static queue. One static animator thread, started once by
 * initialize, takes queued tiles, raises each tile's current alpha toward its target and notifies
 * the listener. initialize must run before any tile is queued. Rendering turns the decoded bitmap
 * into a sprite on first draw, then frees the bitmap.
 */
package melbevel.core.english.map.zdcmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.opengles.GL11;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import melbevel.core.english.map.opengl.GLSprite;
import melbevel.core.english.map.opengl.Renderable;
import melbevel.core.english.util.CloseableHttpClient;

public class ZdcMapMeshTile extends Renderable implements ZdcMapDownloader.Downloadable {

	/**
	 * Minimum milliseconds between fade steps; elapsed time is counted in whole intervals of this
	 * length.
	 */
	private static final int ANIMATION_INTERVAL = 20;
	private static final boolean DEBUG = false;
	private static final String MAP_ALPHA_ANIMATOR_THREAD_NAME = "Map alpha animator";

	/**
	 * Tiles still fading; the queue is built with the capacity passed to initialize, so it is null
	 * until then.
	 */
	private static BlockingQueue<ZdcMapMeshTile> mAnimationQueue;
	private static Thread mAnimationThread;

	/**
	 * Reads the whole response body into memory, or returns null when the response has no entity.
	 */
	private static ResponseHandler<byte[]> mResponseHandler = new ResponseHandler<byte[]>() {
		public byte[] handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				return EntityUtils.toByteArray(entity);
			}
			else {
				return null;
			}
		}
	};
	private static boolean mInitialized = false;
	private static final Semaphore mDecodeSemaphore = new Semaphore(1); // Only one thread at a time.

	private final String mUrl;
	private HttpGet mHttpGet;
	private GLSprite mSprite;
	private Bitmap mBitmap;
	private byte[] mByteData;

	private long mPreviousTime;

	private int mAlpha; // target alpha
	int width, height;

	int imageWidth, imageHeight;
	/**
	 * Alpha added per elapsed interval; set to 15 when setAlpha starts a fade to 255.
	 */
	private int mAlphaAnimationStep;

	private int mCurrentAlpha;

	private OnDownloadResult mListener;

	/**
	 * Two slots per coordinate: setPosition writes the slot chosen by sModelBufferIndexForCalc,
	 * while render reads the one chosen by sModelBufferIndexForRender.
	 */
	private float[] mLeft = new float[2];
	private float[] mTop = new float[2];

	private Status status = Status.CREATED;

	private static final int DECODER_THREAD_COUNT = 1;
	
	/**
	 * Scratch array reused by render to read the nine matrix values.
	 */
	private float[] matrixValues = new float[9];

	private ZdcMesh mMesh;

	/**
	 * Creates the queue and starts the animator thread once; later calls do nothing, and the
	 * capacity of the first call wins.
	 */
	public static synchronized void initialize(final int queCapacity) {
		if (!mInitialized) {
			mAnimationQueue = new ArrayBlockingQueue<ZdcMapMeshTile>(queCapacity);
			startAnimationThread();
			mInitialized = true;
		}
	}

	/**
	 * @param context
	 * @param left X position of the tile's left edge
	 * @param top Y position of the tile's top edge
	 * @param mesh
	 * @param listener
	 */
	public ZdcMapMeshTile(Context context, final float left, final float top, ZdcMesh mesh, OnDownloadResult listener) {
		if (mesh == null) {
			status = Status.ERROR;
			throw new IllegalArgumentException("mesh == null");
		}

		mMesh = mesh;
		// Resolving the URL makes a blocking HTTP request while no base path has been fetched yet.
		mUrl = mMesh.getImageUrl(context);
		// Both slots start at the same position, so render places the tile correctly before any
		// setPosition call.
		mLeft[0] = left;
		mLeft[1] = left;
		mTop[0] = top;
		mTop[1] = top;
		mListener = listener;

		status = Status.INITIALIZED;
		// Queued only after mesh, URL and listener are set, because download reads all three.
		ZdcMapDownloader.getInstance().add(this);
		status = Status.QUEUED;

		mMatrix = new Matrix();
	}

	public void setPosition(final float left, final float top) {
		// A tile that has not succeeded and is not mid-request, including a canceled or failed
		// one, is queued for download again on each move.
		if (status != Status.SUCCESS && status != Status.COMMUNICATING) {
			ZdcMapDownloader.getInstance().add(this);
			status = Status.QUEUED;
		}
		mLeft[sModelBufferIndexForCalc] = left;
		mTop[sModelBufferIndexForCalc] = top;
	}

	public void cancel() {
		status = Status.CANCELED;
	}

	/**
	 * SUCCESS is set as soon as bytes arrive, before decoding. A null URL or any HTTP failure
	 * reports false to the listener and rethrows the IOException.
	 */
	public void download(CloseableHttpClient http) throws IOException {
		status = Status.COMMUNICATING;
		try {
			if (mUrl != null) {
				mHttpGet = new HttpGet(mUrl);
				mByteData = http.execute(mHttpGet, mResponseHandler);
				status = Status.SUCCESS;
			}
			else {
				throw new IOException("URL is null");
			}
			try {
				// If this wait is interrupted, the tile is marked CANCELED and false is reported,
				// with no rethrow.
				mDecodeSemaphore.acquire();
				try {
					decode();
					// Enqueues only if a fade is pending. setAlpha calls made before SUCCESS skip
					// the queue, so this call is what starts their fade.
					addToAnimationQueue();
				}
				finally {
					mDecodeSemaphore.release();
				}
			}
			catch (InterruptedException e) {
				status = Status.CANCELED;
				mListener.onDownloadResult(mMesh, false);
			}
		}
		catch (IOException e) {
			status = Status.COMMUNICATION_ERROR;
			mListener.onDownloadResult(mMesh, false);
			throw e;
		}
	}

	private void decode() {
		Thread.yield();
		// Decodes once: the byte array is dropped after use, so a second call finds a bitmap or no
		// data and does nothing.
		if (mBitmap == null) {
			if (mByteData != null) {
				mBitmap = BitmapFactory.decodeByteArray(mByteData, 0, mByteData.length);
				mByteData = null;
				mListener.onDownloadResult(mMesh, true);
			}
		}
	}

	private static void startAnimationThread() {
		mAnimationThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						// Blocks until a tile needs fading. A tile still fading goes back to the
						// tail, so all fading tiles advance in turn.
						ZdcMapMeshTile tile = mAnimationQueue.take();
						if (tile.progressAnimation()) {
							// If the queue is full the tile is not requeued; it jumps straight to
							// its target alpha rather than stopping mid-fade.
							if (!mAnimationQueue.offer(tile)) {
								tile.mCurrentAlpha = tile.mAlpha;
							}
						}
						Thread.yield();
					}
					catch (InterruptedException e) {
					}
				}
			}
		});
		mAnimationThread.setName(MAP_ALPHA_ANIMATOR_THREAD_NAME);
		mAnimationThread.start();
	}

	/**
	 * @return true if another animation is necessary, false otherwise.
	 */
	protected boolean progressAnimation() {
		// Example: with a step of 15 and 45 ms since the last step, step is 2 and alpha rises by
		// 30. A call less than 20 ms after the last step changes nothing and returns true, so the
		// tile stays queued.
		long now = System.currentTimeMillis();
		long diff = now - mPreviousTime;
		if (diff >= ANIMATION_INTERVAL) {
			int step = (int) (diff / ANIMATION_INTERVAL);
			// Only upward fades are animated. The step that reaches the target clamps to it and
			// returns true; the next call returns false and the tile leaves the queue.
			if (mCurrentAlpha < mAlpha) {
				mCurrentAlpha += mAlphaAnimationStep * step;
				if (mCurrentAlpha >= mAlpha) {
					mCurrentAlpha = mAlpha;
				}
				mPreviousTime = now;
				mListener.onDownloadResult(mMesh, true);
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public void rebuildRenderResource(final GL11 gl) {
	}

	@Override
	public void render(final GL11 gl) {

		GLSprite.deleteTextures(gl);

		if (mBitmap == null) { // Still loading or failed to load.
			if (mSprite == null) {
				return;
			}
		}
		else {
			// Dimensions are read only while the bitmap exists; after it is recycled, the last
			// values keep positioning the sprite.
			imageWidth = mBitmap.getWidth();
			imageHeight = mBitmap.getHeight();
			if (mSprite == null) {
				mSprite = new GLSprite(gl, mBitmap);
				// The bitmap is freed once the sprite is built, so later frames draw from the
				// sprite alone.
				mBitmap.recycle();
				mBitmap = null;
			}
		}

		width = mViewport[2];
		height = mViewport[3];
		mSprite.setAlpha(mCurrentAlpha);

		final float x = mLeft[sModelBufferIndexForRender];
		// Flips Y from a top-left origin to GL's bottom-left origin, using viewport height and
		// image height.
		final float y = height - mTop[sModelBufferIndexForRender] - imageHeight;

		if (mMatrix != null) {
			mMatrix.getValues(matrixValues);
		}
		// Applies the scale, skew and translation entries by hand. Without a matrix, whatever
		// matrixValues last held is used.
		final float x2 = matrixValues[Matrix.MSCALE_X] * x + matrixValues[Matrix.MSKEW_X] * y + matrixValues[Matrix.MTRANS_X];
		final float y2 = matrixValues[Matrix.MSKEW_Y] * x + matrixValues[Matrix.MSCALE_Y] * y + matrixValues[Matrix.MTRANS_Y];
		// Drawn 256 units square before matrix scaling, the same as ZdcZoom.PX and PY.
		mSprite.draw(gl, x2, y2, 0f, 256f * matrixValues[Matrix.MSCALE_X], 256f * matrixValues[Matrix.MSCALE_Y]);
	}

	private synchronized void addToAnimationQueue() {
		// Queues only when the target differs from the current alpha and the bytes have arrived.
		// It restarts the step clock so the first step is measured from now. add throws
		// IllegalStateException if the queue is full.
		if (mCurrentAlpha != mAlpha && status == Status.SUCCESS) {
			mPreviousTime = System.currentTimeMillis();
			mAnimationQueue.add(this);
		}
	}

	@Override
	public void setAlpha(final int alpha) {
		// Only a change to exactly 255 starts a fade, from 0 in steps of (255 - 0) >> 4 = 15; any
		// other change is applied at once.
		final boolean animate = mAlpha != alpha;
		mAlpha = alpha;
		if (animate) {
			if (alpha == 255) {
				mCurrentAlpha = 0;
				mAlphaAnimationStep = (int) ((mAlpha - mCurrentAlpha) >> 4);
				addToAnimationQueue();
			}
			else {
				mCurrentAlpha = mAlpha;
			}
		}
	}

	/**
	 * Key text has the form x:y:scale, from ZdcMesh.toString.
	 */
	public String getKeyString() {
		return mMesh.toString();
	}

	/**
	 * Called with false on failure or cancel, and with true after a decode and after each fade
	 * step.
	 */
	public interface OnDownloadResult {
		void onDownloadResult(final ZdcMesh mesh, final boolean result);
	}

	private enum Status {
		CREATED, INITIALIZED, QUEUED, CANCELED, RESTARTED, COMMUNICATING, SUCCESS, COMMUNICATION_ERROR, ERROR
	}

}
