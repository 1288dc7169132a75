/*
 * Keeps an OpenGL map view covered with 256-pixel mesh tiles around a center target, and rebuilds
 * the visible tile sets on each pan or pinch zoom. A move goes through translate or zoom into
 * setMaps. setMaps cancels queued downloads and fills the tiles for the current scale. When in
 * range, it also fills the tiles for scale minus one and scale plus one, each with a scale matrix
 * about the screen center. It then notifies the position and redraw listeners. Tiles are shared
 * through a soft-reference cache keyed by mesh, download results return through onDownloadResult,
 * and getLayers hands the renderer the tile containers plus the route layer; initialize must run
 * before any move.
 */
package melbevel.core.english.map.zdcmap;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import melbevel.core.english.R;
import melbevel.core.english.map.opengl.CompositeRenderable;
import melbevel.core.english.map.opengl.Renderable;
import melbevel.core.english.map.opengl.RouteRenderer;
import melbevel.core.english.map.opengl.SectionData;

public class ZdcMap implements ZdcMapMeshTile.OnDownloadResult {
	public static interface RedrawListener {
		void notifyRerender(Runnable r);
	}

	public static interface PositionListener {
		void notifyMapPosition(ZdcTarget target, int w, int h);
	}

	private static String DEFAULT_COPYRIGHT_URL = "";

	private static final int MAX_LAYERS = 10;

	private Context mContext;
	private ZdcMapBase mMapBase;
	private ZdcTarget mTarget;
	private int mWidth;
	private int mHeight;

	private ZdcMapTiles mCurrentMapTiles;
	private ZdcMapTiles mLowerMapTiles;
	private ZdcMapTiles mUpperMapTiles;

	private enum Transform {
		TRANSLATE, ZOOM_IN, ZOOM_OUT,
	}

	/**
	 * Set by translate and zoom just before setMaps; only ZOOM_OUT makes setMaps fill the
	 * scale-plus-one tiles and makes getLayers draw them.
	 */
	private Transform mTransformMode = Transform.TRANSLATE;

	private static String DEFAULT_BACKGROUND_URL = "";

	private RedrawListener mListener;
	private PositionListener mPositionListener;

	private boolean mInitialized;

	/**
	 * Only stores settings and allocates one matrix per buffer slot; tiles, the route layer and
	 * the cache wait for initialize, which needs the GL context and the surface size.
	 */
	public ZdcMap(Context context, int lat, int lon, int scale,
			float pixelScale, RedrawListener listener,
			PositionListener positionListener) {
		mContext = context;

		// initialize default first
		mTarget = new ZdcTarget(lat, lon, scale, pixelScale);
		// Static, so the most recently constructed map sets the background URL that getMapBase
		// later uses for any instance.
		DEFAULT_BACKGROUND_URL = context.getResources().getString(
				R.string.DEFAULT_BACKGROUND_URL);

		mListener = listener;
		mPositionListener = positionListener;

		for (int i = 0; i < 2; i++) {
			mUpperTileMatrix[i] = new Matrix();
			mLowerTileMatrix[i] = new Matrix();
			mTileMatrix[i] = new Matrix();
		}

		mInitialized = false;
	}

	public void initialize(GL10 gl, int width, int height) {

		mWidth = width;
		mHeight = height;

		mRouteLayer = new RouteRenderer(gl);

		// Grid sizes in tiles by integer division: for a 720x1280 surface, ux = 720/256/2+2 = 3
		// and uy = 1280/256/2+2 = 4 for the scale-minus-one set, rx = 2+4 = 6 and ry = 5+4 = 9 for
		// the current and scale-plus-one sets.
		final int ux = (mWidth / 256 / 2) + 2;
		final int uy = (mHeight / 256 / 2) + 2;
		final int rx = (mWidth / 256) + 4;
		final int ry = (mHeight / 256) + 4;

		mUpperMapTiles = new ZdcMapTiles(ux, uy);
		mLowerMapTiles = new ZdcMapTiles(rx, ry);
		mCurrentMapTiles = new ZdcMapTiles(rx, ry);

		ZdcMapMeshTile.initialize(400);

		// Created once and kept if initialize runs again, so cached tiles survive a new grid size;
		// only clearCache empties it.
		if (mCache == null) {
			mCache = new HashMap<ZdcMesh, SoftReference<ZdcMapMeshTile>>();
		}

		// Builds the first tile sets for the constructor's target; the initialized flag is raised
		// only after this returns.
		setMaps(mTarget);

		mInitialized = true;
	}

	/**
	 * Mesh key to tile; soft references let the VM reclaim tiles under memory pressure, after
	 * which a lookup misses and setMapImages builds the tile again.
	 */
	private HashMap<ZdcMesh, SoftReference<ZdcMapMeshTile>> mCache;

	public void clearCache() {
		if (mCache != null)
			mCache.clear();
	}

	public float getPixelScale() {
		return mTarget.mPixelScale;
	}

	public ZdcTarget getTarget() {
		return mTarget;
	}

	/**
	 * The delta is applied to org rather than to the current target, so deltaX and deltaY are
	 * measured from org; the result is clamped before the tiles are rebuilt.
	 */
	public void translate(ZdcTarget org, float deltaX, float deltaY) {

		ZdcTarget next = new ZdcTarget(org, deltaX, deltaY);
		mTransformMode = Transform.TRANSLATE;

		next = ZdcTarget.clampCoordRange(next);

		setMaps(next);

	}

	/**
	 * Divides pixelscale by orgNewRatio to get the new map units per pixel, clamps it, picks the
	 * scale level for it, and moves the center so the map point under the old focus oc lands under
	 * the new focus nc.
	 */
	public void zoom(ZdcTarget org, float pixelscale, PointF oc, PointF nc,
			float orgNewRatio) {
		float px = pixelscale / orgNewRatio;

		// Clamp
		px = Math.min(px, ZdcZoom.MAX_PIXEL_SCALE);
		px = Math.max(px, ZdcZoom.MIN_PIXEL_SCALE);

		// update pixelScale
		float nPixelscale = px;
		float oldNewRatio = pixelscale / nPixelscale;

		// adjust scale
		int ns = 1;
		for (ns = 1; ns < 15
				&& !(ZdcZoom.DEF[ns].w / px < ZdcZoom.DEF[ns].limit); ns++)
			;

		// Map x under oc at the old scale, minus px times nc's offset from center: with pixelscale
		// 2, px 1, width 720 and oc.x = nc.x = 460, nx = mX + 200 - 100 = mX + 100. The y line
		// does the same with screen y flipped and both terms divided by one constant.
		int nx = (int) (org.mX + pixelscale * (oc.x - (mWidth >> 1)) - px
				* (nc.x - (mWidth >> 1)));
		int ny = (int) (org.mY + pixelscale / 1.2272727F
				* ((mHeight >> 1) - oc.y) - px / 1.2272727F
				* ((mHeight >> 1) - nc.y));
		
		ZdcTarget next = new ZdcTarget(nx, ny, ns, px);
		// A larger pixel scale shows more map per pixel, so it counts as zooming out; an equal
		// value counts as zoom in, which clears the scale-plus-one tiles.
		if (px > mTarget.mPixelScale) {
			mTransformMode = Transform.ZOOM_OUT;
		} else {
			mTransformMode = Transform.ZOOM_IN;
		}

		next = ZdcTarget.clampCoordRange(next);

		setMaps(next);
	}

	/**
	 * One matrix per buffer slot: setMaps writes the slot at sModelBufferIndexForCalc, while the
	 * container getters read the slot at sModelBufferIndexForRender.
	 */
	private Matrix[] mUpperTileMatrix = new Matrix[2];
	private Matrix[] mLowerTileMatrix = new Matrix[2];
	private Matrix[] mTileMatrix = new Matrix[2];

	/**
	 * Synchronized so two moves cannot fill the same calc slots at once; a null target is logged
	 * and ignored, leaving the previous target in place.
	 */
	private synchronized void setMaps(ZdcTarget target) {
		if (target == null) {
			Log.i("", "setMaps() : target == null");
			return;
		}
		mTarget = target;
		
		// Cancels downloads still queued from earlier positions before any tiles for the new
		// position are built.
		ZdcMapDownloader.getInstance(mContext.getApplicationContext()).clear();
		
		// The scale-minus-one set exists only above level 1, keeping the DEF index at 1 or more;
		// its mag is that level's DEF width over the current pixel scale, scaled about the screen
		// center.
		if (mTarget.mScale > 1) {
			mUpperMapTiles.setMapImages(new ZdcTarget(mTarget.mX, mTarget.mY,
					mTarget.mScale - 1, mTarget.mPixelScale));

			float mag = ZdcZoom.DEF[mTarget.mScale - 1].w / mTarget.mPixelScale;
			mUpperTileMatrix[Renderable.sModelBufferIndexForCalc].reset();
			mUpperTileMatrix[Renderable.sModelBufferIndexForCalc].setScale(mag,
					mag, mWidth >> 1, mHeight >> 1);
		}
		// The scale-plus-one set exists only below level 15, keeping DEF[mScale + 1] in range; it
		// is filled from cache only while zooming out, otherwise its calc slot is emptied so stale
		// tiles are not drawn.
		if (mTarget.mScale < 15) {
			switch (mTransformMode) {
			case TRANSLATE:
			case ZOOM_IN:
				mLowerMapTiles.mTiles[Renderable.sModelBufferIndexForCalc]
						.clear();
				break;
			case ZOOM_OUT:
				mLowerMapTiles.setMapImagesCacheOnly(new ZdcTarget(mTarget.mX,
						mTarget.mY, mTarget.mScale + 1, mTarget.mPixelScale));
				float mag = ZdcZoom.DEF[mTarget.mScale + 1].w
						/ mTarget.mPixelScale;
				mLowerTileMatrix[Renderable.sModelBufferIndexForCalc].reset();
				mLowerTileMatrix[Renderable.sModelBufferIndexForCalc].setScale(
						mag, mag, mWidth >> 1, mHeight >> 1);
				break;
			}
		}
		// The current set always loads, creating tiles and queueing downloads for cache misses.
		mCurrentMapTiles.setMapImages(mTarget);

		float mag = ZdcZoom.DEF[mTarget.mScale].w / mTarget.mPixelScale;
		mTileMatrix[Renderable.sModelBufferIndexForCalc].reset();
		mTileMatrix[Renderable.sModelBufferIndexForCalc].setScale(mag, mag,
				mWidth >> 1, mHeight >> 1);

		mRouteLayer.setTarget(mTarget);

		mPositionListener.notifyMapPosition(mTarget, mWidth, mHeight);

		// Called only after every calc-slot list and matrix above is written.
		Renderable.swapModelBuffer();
		mListener.notifyRerender(null);
	}


	/**
	 * Reused on every getLayers call; callers receive this same list, which the next call clears
	 * and refills.
	 */
	private List<Renderable> layers = new ArrayList<Renderable>(MAX_LAYERS);

	/**
	 * Order is scale-minus-one tiles, scale-plus-one tiles only while zooming out, current tiles,
	 * then the route; a getter returning null drops that layer.
	 */
	public List<Renderable> getLayers() {
		layers.clear();
		// instead of for loop
		Renderable renderable = getUpperTileContainer();
		if (renderable != null)
			layers.add(renderable);

		switch (mTransformMode) {
		case ZOOM_OUT:
			renderable = getLowerTileContainer();
			if (renderable != null)
				layers.add(renderable);
			break;
		default:
			break;
		}

		renderable = getTileContainer();
		if (renderable != null)
			layers.add(renderable);

		renderable = getRouteLayer();
		if (renderable != null)
			layers.add(renderable);

		return layers;
	}

	/**
	 * A grid of maxTileI by maxTileJ tile positions around the target's mesh, holding one tile
	 * list per buffer slot; mLx and mLy are the grid's center index, so a width of 6 gives mLx 3.
	 */
	private class ZdcMapTiles {
		private int mLx;
		private int mLy;

		private int mMaxTileI;
		private int mMaxTileJ;

		private List<Point> mTilePos;

		public ArrayList<ZdcMapMeshTile>[] mTiles;

		@SuppressWarnings("unchecked")
		public ZdcMapTiles(int maxTileI, int maxTileJ) {
			this.mMaxTileI = maxTileI;
			this.mMaxTileJ = maxTileJ;
			mLx = mMaxTileI >> 1;
			mLy = mMaxTileJ >> 1;

			mTilePos = optimize(mMaxTileI, mMaxTileJ);

			mTiles = new ArrayList[2];
			mTiles[0] = new ArrayList<ZdcMapMeshTile>();
			mTiles[1] = new ArrayList<ZdcMapMeshTile>();
		}

		/**
		 * Rebuilds the calc-slot list in center-first order, reusing cached tiles and creating new
		 * ones on a miss.
		 */
		public void setMapImages(ZdcTarget target) {
			final int length = mTilePos.size();

			final ArrayList<ZdcMapMeshTile> tempTiles = mTiles[Renderable.sModelBufferIndexForCalc];
			tempTiles.clear();
			tempTiles.ensureCapacity(length);
			int op = 0;
			for (op = 0; op < length; op++) {
				final Point p = mTilePos.get(op);
				final int i = p.x;
				final int j = p.y;

				// Mesh x grows with column i, and mesh y shrinks as row j grows. The screen
				// position is the column offset times 256, plus half the width, minus the target's
				// shift: width 720, mLx 3, i 4 and shift 40 give llx = 256 + 360 - 40 = 576.
				final int lx = target.mMeshX - mLx + i;
				final int ly = target.mMeshY + mLy - j;
				final int ls = target.mScale;
				final float llx = (((i - mLx) << 8) + (mWidth >> 1) - target.mShiftX)
						;
				final float lly = (((j - mLy) << 8) + (mHeight >> 1) - target.mShiftY)
						;

				final ZdcMesh tileKey = ZdcMesh.getKey(lx, ly, ls);

				final SoftReference<ZdcMapMeshTile> tileRef = mCache
						.get(tileKey);
				ZdcMapMeshTile tile = null;
				if (tileRef != null) {
					tile = tileRef.get();
				}
				if (tile == null) {
					// create mesh immutable
					final ZdcMesh mesh = tileKey.getImmutable();
					// Create a new tile for the mesh.
					// The mesh is automatically registered to download queue.
					// sending myself (ZdcMap) as callback class
					tile = new ZdcMapMeshTile(mContext, llx, lly, mesh,
							ZdcMap.this);
					mCache.put(mesh, new SoftReference<ZdcMapMeshTile>(tile));
				} else {
					// A cached tile may last have been placed for another target, so its position
					// is set again.
					tile.setPosition(llx, lly);
				}
				tempTiles.add(tile);
			}

		}

		/**
		 * Same layout as setMapImages, but it skips cache misses, so it never creates tiles or
		 * queues downloads and leaves gaps where nothing is cached.
		 */
		public void setMapImagesCacheOnly(ZdcTarget target) {
			final int length = mTilePos.size();

			final ArrayList<ZdcMapMeshTile> tempTiles = mTiles[Renderable.sModelBufferIndexForCalc];
			tempTiles.clear();
			int op = 0;
			for (op = 0; op < length; op++) {
				final Point p = mTilePos.get(op);
				final int i = p.x;
				final int j = p.y;

				final int lx = target.mMeshX - mLx + i;
				final int ly = target.mMeshY + mLy - j;
				final int ls = target.mScale;
				final float llx = (((i - mLx) << 8) + (mWidth >> 1) - target.mShiftX)
						;
				final float lly = (((j - mLy) << 8) + (mHeight >> 1) - target.mShiftY)
						;

				final ZdcMesh tileKey = ZdcMesh.getKey(lx, ly, ls);

				final SoftReference<ZdcMapMeshTile> tileRef = mCache
						.get(tileKey);
				ZdcMapMeshTile tile = null;
				if (tileRef != null) {
					tile = tileRef.get();
				}
				if (tile == null) {
					continue;
				} else {
					tile.setPosition(llx, lly);
				}
				tempTiles.add(tile);
			}
		}

		@SuppressWarnings("unused")
		// we use optimize(int x, int y) instead
		private List<Point> optimize2(int x, int y) {
			List<List<Point>> matrix = new ArrayList<List<Point>>();
			for (int i = 0; i < x; i++) {
				List<Point> l = new ArrayList<Point>();
				for (int j = 0; j < y; j++) {
					l.add(new Point(i, j));
				}
				matrix.add(l);
			}
			List<Point> list = reduce(matrix, new ArrayList<Point>());
			return list;
		}

		private List<Point> reduce(List<List<Point>> matrix, List<Point> list) {
			int mx = matrix.size();
			int my = matrix.get(0).size();
			if (mx > my) {
				reduceLine(matrix, list);
			} else {
				reduceColumn(matrix, list);
			}
			return list;
		}

		private void reduceLine(List<List<Point>> matrix, List<Point> list) {
			if (matrix.size() > 0) {
				List<Point> first = matrix.remove(0);
				reduceArray(first, list);
			}
			if (matrix.size() > 0) {
				List<Point> last = matrix.remove(matrix.size() - 1);
				reduceArray(last, list);
			}
			if (matrix.size() > 0) {
				reduce(matrix, list);
			}
		}

		private void reduceColumn(List<List<Point>> matrix, List<Point> list) {
			if (matrix.get(0).size() > 0) {
				List<Point> firstColumn = new ArrayList<Point>();
				for (int i = 0; i < matrix.size(); i++) {
					List<Point> line = matrix.get(i);
					firstColumn.add(line.remove(0));
				}
				reduceArray(firstColumn, list);
			}

			if (matrix.get(0).size() > 0) {
				List<Point> lastColumn = new ArrayList<Point>();
				for (int i = 0; i < matrix.size(); i++) {
					List<Point> line = matrix.get(i);
					lastColumn.add(line.remove(line.size() - 1));
				}
				reduceArray(lastColumn, list);
			}

			if (matrix.get(0).size() > 0) {
				reduce(matrix, list);
			}

		}

		private void reduceArray(List<Point> array, List<Point> list) {
			int index = -1;
			boolean first = true;
			while (true) {
				int s = array.size();
				if (s <= 0)
					break;
				index = first ? 0 : s - 1;
				Point p = array.remove(index);
				list.add(0, p);
				first = !first;
			}
		}

		/**
		 * Lists every grid cell sorted by squared distance from the grid's center, so center tiles
		 * are created and queued first. For 3 by 3, (1,1) comes first, then the four side cells at
		 * distance 1, then the corners at 2. The sort is stable, so ties keep column-by-column
		 * order.
		 */
		private List<Point> optimize(int x, int y) {
			List<Point> list = new ArrayList<Point>();
			for (int i = 0; i < x; i++) {
				for (int j = 0; j < y; j++) {
					list.add(new Point(i, j));
				}
			}

			final float cx = (x - 1) / 2f;
			final float cy = (y - 1) / 2f;
			Collections.sort(list, new Comparator<Point>() {
				@Override
				public int compare(Point p1, Point p2) {
					float d1 = (p1.x - cx) * (p1.x - cx) + (p1.y - cy)
							* (p1.y - cy);
					float d2 = (p2.x - cx) * (p2.x - cx) + (p2.y - cy)
							* (p2.y - cy);
					return d1 > d2 ? 1 : d1 < d2 ? -1 : 0;
				}
			});
			return list;
		}

	}

	private CompositeRenderable mUpperTileLayer = new CompositeRenderable();

	private CompositeRenderable mLowerTileLayer = new CompositeRenderable();

	private CompositeRenderable mTileLayer = new CompositeRenderable();
	
	private RouteRenderer mRouteLayer = null;

	/**
	 * Ignored until initialize creates the route layer.
	 */
	public void setRouteData(SectionData[] routeData) {
		if(mRouteLayer != null) mRouteLayer.setRouteData(routeData);
	}
	
	/**
	 * Returns the route layer only once it holds route data; before initialize it returns the
	 * still-null field.
	 */
	public Renderable getRouteLayer() {
		return (mRouteLayer == null || mRouteLayer.hasRouteData()) ? mRouteLayer : null;
	}

	/**
	 * Reads the render slot; null at level 1 or before initialize, and getLayers then skips it.
	 */
	public CompositeRenderable getUpperTileContainer() {
		if (mTarget.mScale > 1 && mUpperMapTiles != null) {
			mUpperTileLayer
					.set(mUpperMapTiles.mTiles[Renderable.sModelBufferIndexForRender],
							mUpperTileMatrix[Renderable.sModelBufferIndexForRender],
							128);
			return mUpperTileLayer;
		} else {
			return null;
		}
	}

	/**
	 * Null at level 15 or before initialize.
	 */
	public CompositeRenderable getLowerTileContainer() {
		if (mTarget.mScale < 15 && mLowerMapTiles != null) {
			mLowerTileLayer
					.set(mLowerMapTiles.mTiles[Renderable.sModelBufferIndexForRender],
							mLowerTileMatrix[Renderable.sModelBufferIndexForRender],
							128);
			return mLowerTileLayer;
		} else {
			return null;
		}
	}

	/**
	 * Null only before initialize has built the tile sets.
	 */
	public CompositeRenderable getTileContainer() {
		if (mCurrentMapTiles == null) {
			return null;
		} else {
			mTileLayer
					.set(mCurrentMapTiles.mTiles[Renderable.sModelBufferIndexForRender],
							mTileMatrix[Renderable.sModelBufferIndexForRender],
							255);
			return mTileLayer;
		}
	}

	public ZdcMapBase getMapBase() {
		// Made on first use, so a map that never draws its base downloads no background.
		if (mMapBase == null) {
			mMapBase = new ZdcMapBase(DEFAULT_BACKGROUND_URL);
		}
		// tryImageDownload runs on every call, not only when the base is first made.
		mMapBase.tryImageDownload();
		return mMapBase;
	}

	/**
	 * After a failure the next setMaps covering that mesh misses the cache and builds a fresh
	 * tile.
	 */
	@Override
	public void onDownloadResult(ZdcMesh mesh, boolean result) {
		// direct us to redraw GLSurfaceView
		if (result) {

			// Download successful
			mListener.notifyRerender(null);
		} else {
			// failed
			// remove the cached object in Map, so we can try downloading again
			// later.
			mCache.remove(mesh);
		}
	}

	// clear map downloader.
	public void clearDownloader() {
		ZdcMapDownloader.getInstance(mContext.getApplicationContext()).clear();
	}

	public boolean hasInitialized() {
		return mInitialized;
	}

}
