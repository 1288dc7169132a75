/*
 * Shows a map through OpenGL and stacks three lists of POI views over it. The touch listener turns
 * drags and pinches into direct translate and zoom calls on mMap, and turns double taps and flings
 * into animations. Animations go to the AnimationController thread, which runs only the newest one
 * on its own thread; clearing mAnimationFlag stops the running one. Changes to the POI lists are
 * posted to mGlHandlerQueue and run on the GL thread at the start of onDrawFrame, under
 * mPoiListLock, before the map layers and POI layers are drawn. initialize must run first, since
 * mMap is created there.
 */
package melbevel.core.english.map;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import melbevel.core.english.map.activity.MapActivity;
import melbevel.core.english.map.opengl.CompositeRenderable;
import melbevel.core.english.map.opengl.GLSprite;
import melbevel.core.english.map.opengl.GLViewGroup;
import melbevel.core.english.map.opengl.Renderable;
import melbevel.core.english.map.opengl.SectionData;
import melbevel.core.english.map.opengl.ViewRenderer;
import melbevel.core.english.map.poi.ClusterPoi;
import melbevel.core.english.map.poi.KankoPoiView;
import melbevel.core.english.map.poi.MarkerPoi;
import melbevel.core.english.map.poi.PoiView;
import melbevel.core.english.map.util.TouchMode;
import melbevel.core.english.map.zdcmap.ZdcMap;
import melbevel.core.english.map.zdcmap.ZdcTarget;
import melbevel.core.english.map.zdcmap.ZdcZoom;

/**
 * MapView displays the map with OpenGL.
 */
public class MapView extends GLViewGroup implements GLSurfaceView.Renderer, ZdcMap.PositionListener,ZdcMap.RedrawListener {

	private static final boolean DEBUG=true;
	
	/**
	 * Length of a translate animation in milliseconds, measured with SystemClock.uptimeMillis.
	 */
	private static final long TRANSLATE_ANIMATION_TIME=500L;
	
	/**
	 * Length of a zoom animation in milliseconds; the zoom scale is interpolated over this span.
	 */
	private static final long ZOOM_ANIMATION_TIME=500L;

	private static final String ANIMATION_CONTROLLER_THREAD_NAME="Animation Controller";

	
	/** map renderer */
	private ZdcMap mMap;

	/** POI layer. */
	private List<ViewRenderer> mPois = new ArrayList<ViewRenderer>();
	
	/** POI layer. */
	private List<ViewRenderer> mSelectedPois = new ArrayList<ViewRenderer>();

	
	
	
	/** POI layer. */
	private List<ViewRenderer> mTopPois = new ArrayList<ViewRenderer>();
		
	
	
	/**
	 * Work handed in through post(); drained on the GL thread at the start of every frame. It is a
	 * concurrent queue because callers post from other threads.
	 */
	private Queue<Runnable> mGlHandlerQueue = new ConcurrentLinkedQueue<Runnable>();
	
	/**
	 * Null after pause() until resume() or initialize() creates a new one; every caller checks for
	 * null, so requests made while paused are dropped.
	 */
	private AnimationController mAnimationController;
	
	/**
	 * Thread running the current animation; only the controller replaces it, after joining the
	 * previous one.
	 */
	private Thread mAnimationThread=null;
	
	/**
	 * True while an animation runs. Setting it false (on touch down, or before the controller
	 * starts a newer animation) makes the animation loops exit early.
	 */
	private volatile boolean mAnimationFlag=false;
	
	/**
	 * Sentinel: when the controller takes this runnable it leaves its loop and the thread ends.
	 */
	private static Runnable mAnimationNullRunner=new Runnable() {

		@Override
		public void run() {
			
		}
		
	};

	/**
	 * Reused on every frame for the current view size and published through Renderable.mViewport.
	 */
	private int[] mViewport = new int[4];

	/**
	 * Guards mPois, mSelectedPois and mTopPois against frame reordering, posted edits and
	 * notifyMapPosition.
	 */
	private Lock mPoiListLock = new ReentrantLock();
	
	/**
	 * Rebuilt from its list in getLayers on every frame, so the list is the only state that
	 * matters.
	 */
	private CompositeRenderable mPoiLayer = new CompositeRenderable();
	
	private CompositeRenderable mSelectedPoiLayer = new CompositeRenderable();

	private CompositeRenderable mTopPoiLayer = new CompositeRenderable();

	public MapView(Context context) {
		super(context);
	}
	
	/**
	 * Consumer loop that serialises animation requests so that at most one animation drives mMap
	 * at a time.
	 */
	private class AnimationController implements Runnable {
		
		private static final String MAP_ANIMATOR_THREAD_NAME=
				"Map Animator";

		boolean running = true;

		private final LinkedBlockingQueue<Runnable> mAnimationQueue=
				new LinkedBlockingQueue<Runnable>();

		public void add(Runnable animation) {
			mAnimationQueue.add(animation);
		}

		@Override
		public void run() {
			Runnable work=null;
			while (running) {
				try {
					// Blocks until an animation or the sentinel is added.
					work=mAnimationQueue.take();
					if (work!=mAnimationNullRunner) {
						// A request starts only if nothing newer is queued behind it. For example,
						// three zoomIn calls queued before the loop wakes: the first is taken with
						// 2 behind it and dropped, the second with 1 behind it and dropped, and
						// only the third runs.
						if (mAnimationQueue.size()<=0) {
							if (mAnimationThread!=null && mAnimationThread.isAlive()) {
								// Stops the running animation and waits for it, so two animations
								// never call mMap at once.
								mAnimationFlag=false;
								mAnimationThread.join();
							}
							mAnimationThread=new Thread(work);
							mAnimationThread.setName(MAP_ANIMATOR_THREAD_NAME);
							mAnimationThread.start();
						}						
					} else {
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Requests queued after the sentinel are discarded.
			mAnimationQueue.clear();
		}
	}

	private enum TranslateAnimationType {
		TARGET,
		INERTIA;
	}
	
	/**
	 * Pans the map with constant deceleration, either toward a given point (TARGET) or as a fling
	 * from a measured velocity (INERTIA).
	 */
	private class TranslateAnimation implements Runnable {

		private TranslateAnimationType mType;

		private int mLat;
		
		private int mLon;
		
		private long mStartTime;

		private ZdcTarget mStart;

		private PointF mVelocity;

	
		/**
		 * Takes latitude first, then longitude.
		 */
		public TranslateAnimation(int lat,int lon) {
			mLat=lat;
			mLon=lon;
			mType=TranslateAnimationType.TARGET;
		}
		
		
		public TranslateAnimation(long startTime,ZdcTarget start,PointF velocity) {
			mStartTime=startTime;
			mStart=start;
			mVelocity=velocity;
			mType=TranslateAnimationType.INERTIA;
		}
		

		@Override
		public void run() {

			mAnimationFlag=true;
			

			if (mType==TranslateAnimationType.TARGET) {
				mStartTime=SystemClock.uptimeMillis();
				mStart=mMap.getTarget();
				
				// Offsets are in screen pixels, so map-unit distances are divided by pixelScale. A
				// motion that decelerates to zero covers v*T/2, hence v = 2*d/T. The y term uses
				// the same 1.2272727 factor as calcDisplayPointLat, and its sign is reversed
				// because latitude grows upward while screen y grows downward.
				mVelocity=new PointF(
						2*(mStart.mX-mLon)/(TRANSLATE_ANIMATION_TIME*mStart.mPixelScale),
						2*(mLat-mStart.mY)/(TRANSLATE_ANIMATION_TIME*mStart.mPixelScale)*1.2272727f);
			}
			
			// Deceleration so that the velocity reaches zero at the end of the animation
			final float accelX=-mVelocity.x/1000.0f;
			// The offset is (v + a*t)*t = v*t - v*t²/1000. At t = 500 this is 250*v, half of v*T,
			// which matches the 2*d/T velocity chosen for TARGET.
			final float accelY=-mVelocity.y/1000.0f;
			float diffX;
			float diffY;
			
			long now=SystemClock.uptimeMillis();
			// Each step recomputes the offset from the fixed start target instead of adding to it,
			// so uneven step timing does not build up drift.
			while (mAnimationFlag && now-mStartTime<TRANSLATE_ANIMATION_TIME) {
				final long dt=now-mStartTime;
				diffX=(mVelocity.x+dt*accelX)*dt;
				diffY=(mVelocity.y+dt*accelY)*dt;
				
				mMap.translate(mStart,diffX,diffY);
				Thread.yield();
				now=SystemClock.uptimeMillis();
			}
			// The exact end offset is applied only if nothing interrupted the animation; an
			// interrupted pan stays where its last step left it.
			if (mAnimationFlag) {
				diffX=(mVelocity.x+accelX*TRANSLATE_ANIMATION_TIME)*TRANSLATE_ANIMATION_TIME;
				diffY=(mVelocity.y+accelY*TRANSLATE_ANIMATION_TIME)*TRANSLATE_ANIMATION_TIME;
				mMap.translate(mStart,diffX,diffY);				
			}	
			
			mAnimationFlag=false;
		}
		
	}




	/**
	 * Only the first call does anything. It creates the map with this view as both listeners and
	 * starts the controller. It sets when-dirty rendering, so frames are drawn only on
	 * requestRender, which post() issues.
	 */
	public void initialize(int lon,int lat,int scale,float pixelScale) {
		if (mMap==null) {
			mMap=new ZdcMap(getContext(),lon,lat,scale,pixelScale,this,this);

			mAnimationController=new AnimationController();
			Thread t=new Thread(mAnimationController);
			t.setName(ANIMATION_CONTROLLER_THREAD_NAME);
			t.start();

			setRenderer(this);
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

			setOnTouchListener(new View.OnTouchListener() {

				// Largest gap between two touch-downs that still counts as a double tap.
				private static final long DOUBLE_TAP_THRESHOLD=250L;
				
				// A fling starts only if the finger lifts within this many milliseconds of the
				// last move.
				private static final long INERTIA_THRESHOLD=100L;
				
				// Cap on fling speed, in pixels per millisecond.
				private static final float MAX_SPEED=4.0f;
				
				private float mDownX=0.0f;
				
				private float mDownY=0.0f;
				
				private long mDownTime=0L;
				
				private PointF mZoomCenter=new PointF();
				
				private float mPrevScale;
				
				private PointF mPrevVector;
				
				private ZdcTarget mPrevTarget;
				
				private TouchMode mMode=TouchMode.NONE;

				private int mTapCount=0;

				// Velocity from the latest move sample, in pixels per millisecond.
				private float mVX1;
				private float mVY1;
				
				// Velocity from the sample before it, kept because the final sample before lift
				// can be slow.
				private float mVX2;
				private float mVY2;
				
				// Drag offset already applied, used to turn the next move into a per-sample
				// velocity.
				private float mDiffX;
				private float mDiffY;
				
				// Event time of the last move sample, or of the touch-down.
				private long mTranslateTime;
				

				
			
				private PointF multiTouchVector(MotionEvent event) {
					float x=event.getX(0)-event.getX(1);
					float y=event.getY(0)-event.getY(1);
					return new PointF(x,y);
				}
				
				private void midPoint(PointF result,MotionEvent event) {
					float x=event.getX(0)+event.getX(1);
					float y=event.getY(0)+event.getY(1);
					result.set(x/2.0f, y/2.0f);
				}
				

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					boolean ret=true;
					// Before the map is initialised, events are reported as unhandled and the
					// external listener is not called.
					if (mMap.hasInitialized()) {
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							// Any touch stops a running animation.
							mAnimationFlag=false;
							mPrevTarget=mMap.getTarget();						
							mDownX=event.getX();
							mDownY=event.getY();
							mMode=TouchMode.TRANSLATE;
							mTranslateTime=event.getEventTime();

							mDiffX=0.0f;
							mDiffY=0.0f;


							mVX1=0.0f;
							mVY1=0.0f;
							
							mVX2=0.0f;
							mVY2=0.0f;


							// A second down within 250 ms queues a zoom to half the pixel scale
							// about the tap point. Setting the flag keeps the following up event
							// from starting a fling. A tap count of 2 or more also stops moves
							// from panning.
							if (event.getEventTime()-mDownTime<DOUBLE_TAP_THRESHOLD) {
								if (mAnimationController!=null) {
									mAnimationController.add(new ZoomAnimation(
											mPrevTarget,new PointF(mDownX,mDownY),mPrevTarget.mPixelScale/2.0f));
									mAnimationFlag=true;
								}
							} else {
								mTapCount=0;
							}
							mTapCount++;
							mDownTime=event.getEventTime();
							break;
						case MotionEvent.ACTION_POINTER_DOWN:
						case MotionEvent.ACTION_POINTER_2_DOWN:
							mPrevVector=multiTouchVector(event);
							// Pinch mode needs the fingers more than 10 px apart (|dx|+|dy|), so
							// the scale ratio is never taken against a near-zero distance.
							if (Math.abs(mPrevVector.x)+Math.abs(mPrevVector.y)>10.0f) {									
								mPrevScale=mMap.getPixelScale();
								mPrevTarget=mMap.getTarget();
								midPoint(mZoomCenter,event);
								mMode=TouchMode.ZOOM;
							}
							break;
						case MotionEvent.ACTION_MOVE:
							switch (mMode) {
							case TRANSLATE:
								if (mTapCount<2) {
									float x=event.getX()-mDownX;
									float y=event.getY()-mDownY;
									// The extra 10 ms keeps the divisor above zero. For example, a
									// 20 px move 5 ms after the last sample gives 20/15 px per ms.
									float duration=event.getEventTime()-mTranslateTime+10;
									
									mVX2=mVX1;
									mVY2=mVY1;

									
									mVX1=(x-mDiffX)/(duration);
									mVY1=(y-mDiffY)/(duration);
									
									mTranslateTime=event.getEventTime();
									mDiffX=x;
									mDiffY=y;
									
									mMap.translate(mPrevTarget, x, y);
									if (mOnTouchMoveListener!=null) {
										mOnTouchMoveListener.onTouchMove();
									}
								}
								break;
							case ZOOM:
								PointF newVector=multiTouchVector(event);									
								if (Math.abs(newVector.x)+Math.abs(newVector.y)>10.0f) {
									// exp(ln|new|² - ln|prev|²) is |new|²/|prev|², and its square
									// root is the distance ratio: fingers 100 px apart that spread
									// to 200 px give a scale of 2.
									float scale=
										FloatMath.sqrt((float) Math.pow(Math.E,Math.log(newVector.x*newVector.x+newVector.y*newVector.y)
										   -Math.log(mPrevVector.x*mPrevVector.x+mPrevVector.y*mPrevVector.y)));
										   
									PointF moveCenter=new PointF();
									midPoint(moveCenter,event);
										   

									// Zooms from the state snapshotted at pinch start and moves
									// the original midpoint to the current midpoint, so pinching
									// also pans.
									mMap.zoom(mPrevTarget,mPrevScale,mZoomCenter,moveCenter,scale);
									
									if (mOnTouchZoomListener!=null) {
										mOnTouchZoomListener.onTouchZoom();
									}
								}
								break;
							}
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_POINTER_UP:
							

							switch (mMode) {
							case TRANSLATE:
								
								// No fling while an animation, such as a double-tap zoom, is
								// already running.
								if (event.getEventTime()-mTranslateTime<INERTIA_THRESHOLD && !mAnimationFlag) {									
									
									//Use VX2 instead of VX1, if VX2 is faster than VX1
									float x=mVX1;
									float y=mVY1;
									
									float vel1=FloatMath.sqrt(mVX1*mVX1+mVY1*mVY1);
									float vel2=FloatMath.sqrt(mVX2*mVX2+mVY2*mVY2);
									
									if (vel2>vel1) {
										x=mVX2;
										y=mVY2;
										vel1=vel2;
									}									

									// Scales the vector to MAX_SPEED and keeps its direction:
									// (6,8) has speed 10 and becomes (2.4,3.2).
									if (vel1>MAX_SPEED) {
										x=(MAX_SPEED/vel1)*x;
										y=(MAX_SPEED/vel1)*y;
									}
									if (mAnimationController!=null) {
										// Starting from the last move's time makes the fling's
										// elapsed time count from that move, not from the lift.
										mAnimationController.add(
											new TranslateAnimation(mTranslateTime,mMap.getTarget(),new PointF(
											x,y)));
									}
								}
								break;
							case ZOOM:
								break;
							}							
							// An up or pointer-up ends the gesture; lifting one finger after a
							// pinch does not resume panning.
							mMode=TouchMode.NONE;
							break;
						}
						// The external listener sees every event after the internal handling.
						if (mOnTouchListener!=null) {
							mOnTouchListener.onTouchCallback(event);
						}
					} else {
						ret=false;
					}
					return ret;
				}

			});
		}
	}


	/**
	 * Set center of the map.
	 * @param lat latitude of center
	 * @param lon longitude of center
	 */
	public void setCenter(int lat,int lon) {
		// Ignored while paused, because the controller is then null.
		if (mAnimationController!=null) {
			mAnimationController.add(new TranslateAnimation(lat,lon));
		}
	}
	
	public void zoomIn() {
		if (mAnimationController!=null) {
			mAnimationController.add(new ZoomAnimation(ZoomAnimationType.ZOOM_IN));
		}
	}

	public void zoomOut() {
		if (mAnimationController!=null) {
			mAnimationController.add(new ZoomAnimation(ZoomAnimationType.ZOOM_OUT));
		}
	}

	public void zoomInAndTrans(int lon, int lat, int scale, float pixelScale, int targetScale){
		// Jumps to the given centre and scale at once, then animates to the DEF level at index
		// targetScale from there.
		mMap.translate(new ZdcTarget(lon, lat, scale, pixelScale), 0F, 0F);
		if (mAnimationController!=null) {
			mAnimationController.add(new ZoomAnimation(
					ZoomAnimationType.ZOOM_TO_ARBITRARY).setArbitScale(targetScale));
		}
	}


	public ZdcTarget getTarget() {
		return mMap.getTarget();	
	}


	/**
	 * Map translation to the given target.
	 */
	public void translate(ZdcTarget target) {
		// A zero offset from the given target makes this an immediate jump, with no animation.
		mMap.translate(target,0.0f,0.0f);
	}

	@Override
	public void onDrawFrame(GL10 device) {
    	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    	
		Runnable work=null;

		// Runs all posted work, including work posted while draining, so list edits land between
		// frames and never during drawing.
		do {
			work=mGlHandlerQueue.poll();
			if (work!=null) {
				work.run();
			}
		} while (work!=null);



		device.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		mViewport[0] = 0;
		mViewport[1] = 0;
		mViewport[2] = getWidth();
		mViewport[3] = getHeight();
		Renderable.mViewport = mViewport;

		mPoiListLock.lock();
		try {
			// Proper ordering of POiView
			
			List<ViewRenderer> tmp=new ArrayList<ViewRenderer>();
			// Takes out KankoPoiViews whose checkRelocate reports true and inserts them again at
			// their sorted position, keeping mPois ordered for the binary searches elsewhere.
			Iterator<ViewRenderer> itr=mPois.iterator();
			while (itr.hasNext()) {
				ViewRenderer renderer=itr.next();
				View view=renderer.getView();
				if (view instanceof KankoPoiView) {
					KankoPoiView kankoView=(KankoPoiView) view;
					if (kankoView.checkRelocate()) {
						tmp.add(renderer);
						itr.remove();
					}
				}
			}

			itr=tmp.iterator();
			while (itr.hasNext()) {
				ViewRenderer renderer=itr.next();
				int index=Collections.binarySearch(mPois, renderer);
				if (index<0) {
					// A missing key yields -(insertion point)-1, so -3 means insert at index 2.
					index=-index-1;
				}
				mPois.add(index,renderer);
				if (renderer.getView()!=null) {
					renderer.getView().invalidate();
				}
			}
			
		} finally {
			mPoiListLock.unlock();
		}

		// The shared read lock is held while every layer renders.
		Renderable.sReadLock.lock();
		List<Renderable> layers = getLayers();
		int len = layers.size();

		for (int i = 0; i < len; i++) {
			Renderable renderer = layers.get(i);
			renderer.render((GL11) device);
		}
		Renderable.sReadLock.unlock();
	}

	@Override
	public void onSurfaceChanged(GL10 device, int w, int h) {
		// The map is sized first; then an orthographic projection with the origin at bottom left
		// and one unit per pixel is set.
		mMap.initialize(device, w, h);

		device.glViewport(0, 0, w, h);
		device.glMatrixMode(GL10.GL_PROJECTION);
		device.glLoadIdentity();
		device.glOrthof(0f, w, 0f, h, 0f, 1f);

		device.glShadeModel(GL10.GL_FLAT);
		device.glEnable(GL10.GL_BLEND);
		device.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		// 0x10000 is 1.0 in 16.16 fixed point, so the current colour is opaque white and textures
		// are drawn unmodulated.
		device.glColor4x(0x10000, 0x10000, 0x10000, 0x10000);
		
		device.glEnable(GL10.GL_TEXTURE_2D);

	}

	@Override
	public void onSurfaceCreated(GL10 device, EGLConfig arg1) {
		// A new GL context has lost all textures, so the map cache and the pending texture
		// deletions are cleared and every layer rebuilds its resources.
		mMap.clearCache();
		GLSprite.clearDeleteTextureList();

		List<Renderable> layers = getLayers();
		int len = layers.size();

		for (int i = 0; i < len; i++) {
			Renderable renderer = layers.get(i);
			renderer.rebuildRenderResource((GL11) device);
		}

		device.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

		device.glClearColor(0.5f, 0.5f, 0.5f, 1f);
		device.glShadeModel(GL10.GL_FLAT);

		device.glDisable(GL10.GL_DEPTH_TEST);
		device.glEnable(GL10.GL_TEXTURE_2D);

		device.glDisable(GL10.GL_DITHER);
		device.glDisable(GL10.GL_LIGHTING);

		device.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		device.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		device.glEnableClientState(GL10.GL_COLOR_ARRAY);

		if (mOnSurfaceCreatedListener!=null) {
			mOnSurfaceCreatedListener.onCreated();
		}		
	}
	


	@Override
	public boolean post(Runnable runnable) {
		boolean success=false;
		if (runnable!=null) {
			success=mGlHandlerQueue.add(runnable);
		}
		requestRender();
		return success;
	}

	@Override
	public void notifyMapPosition(ZdcTarget center, int width, int height) {
		mPoiListLock.lock();

		try {
			for (int i = 0, m = mPois.size(); i < m; i++) {
				PoiView view = (PoiView) mPois.get(i).getView();
				view.notifyMapPosition(center, width, height);
			}
			
			for (int i = 0, m = mSelectedPois.size(); i < m; i++) {
				PoiView view = (PoiView) mSelectedPois.get(i).getView();
				view.notifyMapPosition(center, width, height);
			}
			
			for (int i = 0, m = mTopPois.size(); i < m; i++) {
				PoiView view = (PoiView) mTopPois.get(i).getView();
				view.notifyMapPosition(center, width, height);
			}

		} finally {
			mPoiListLock.unlock();
		}
	}


	@Override
	public void notifyRerender(Runnable runnable) {
		post(runnable);
		requestRender();
	}


	/**
	 * The position and listener are set right away on the caller's thread; the sorted insertion
	 * and addView wait for the GL thread.
	 */
	public void addPoi(final PoiView poi) {
		poi.setMapPosition(mMap.getTarget(), getWidth(), getHeight());
		poi.setRedrawListener(this);

		post(new Runnable() {
			@Override
			public void run() {
				mPoiListLock.lock();
				try {
					ViewRenderer renderer = new ViewRenderer(poi);
					int index = Collections.binarySearch(mPois, renderer);
					if (index < 0) {
						index = -index - 1;
					}
					mPois.add(index, renderer);
					addView(poi);
				} finally {
					mPoiListLock.unlock();
				}
			}
		});
	}




	/**
	 * Removes each main-list POI whose kind is in the set; cluster POIs are matched by their type
	 * as well. clearPoiHighlight only posts, so its work runs after this removal.
	 */
	public void clearPoi(final EnumSet<MapActivity.DeleteType> type) {
		post(new Runnable() {
			@Override
			public void run() {
				mPoiListLock.lock();
				try {
					clearPoiHighlight();
					Iterator<ViewRenderer> itr = mPois.iterator();
					while (itr.hasNext()) {
						ViewRenderer renderer = itr.next();
						View poi = renderer.getView();
						if (type.contains(MapActivity.DeleteType.KankoPoi) && poi instanceof KankoPoiView) {
							clearView(poi);
							itr.remove();
						} else if (type.contains(MapActivity.DeleteType.MarkerPoi) && poi instanceof MarkerPoi) {
							clearView(poi);
							itr.remove();
						} else if (type.contains(MapActivity.DeleteType.ClusterPref) && poi instanceof ClusterPoi && ((ClusterPoi) poi).getType() == ClusterPoi.Type.Prefecture) {
							clearView(poi);
							itr.remove();
						} else if (type.contains(MapActivity.DeleteType.ClusterArea) && poi instanceof ClusterPoi && ((ClusterPoi) poi).getType() == ClusterPoi.Type.Area) {
							clearView(poi);
							itr.remove();
						}
					}
				} finally {
					mPoiListLock.unlock();
				}
			}
		});
	}




	/**
	 * Removes only the first entry equal to poi.
	 */
	public void clearPoi(final PoiView poi) {
		post(new Runnable() {
			@Override
			public void run() {
				mPoiListLock.lock();
				try {
					Iterator<ViewRenderer> itr = mPois.iterator();
					while (itr.hasNext()) {
						ViewRenderer renderer = itr.next();
						if (renderer.getView() instanceof PoiView) {
							PoiView p = (PoiView) renderer.getView();
							if (p.equals(poi)) {
								clearView(p);
								itr.remove();
								return;
							}
						}
					}
				} finally {
					mPoiListLock.unlock();
				}
			}
		});
	}

	/**
	 * Deselects every selected main-list POI and shortens the names of Kanko views.
	 */
	public void clearPoiHighlight() {
		post(new Runnable() {
			@Override
			public void run() {
				mPoiListLock.lock();
				try {
					for (ViewRenderer renderer: mPois){
						PoiView p = (PoiView) renderer.getView();
						if (p.isSelected()) {
							p.setSelected(false);

							if (p instanceof KankoPoiView) {
								((KankoPoiView)p).setShortenedName();
							}
						}
					}
				} finally {
					mPoiListLock.unlock();
				}
			}
		});
	}
	
	/**
	 * Sets the raw name even when focus is false; focus false does not deselect.
	 */
	public void setPoiHighlight(final PoiView poi, final boolean focus) {
		post(new Runnable() {
			@Override
			public void run() {
				mPoiListLock.lock();
				try {
					if (poi instanceof KankoPoiView) {
						((KankoPoiView) poi).setRawName();
					}
					
					if (focus) {
						poi.setSelected(true);
						poi.measureAndLayout();
					}
				} finally {
					mPoiListLock.unlock();
				}
			}
		});
	}
	
	/**
	 * Applies to the main and top lists, not the selected list.
	 */
	public void setPoiName(final boolean isShow) {
		post(new Runnable() {
			@Override
			public void run() {
				mPoiListLock.lock();
				try {
					for (ViewRenderer renderer: mPois){
						if (renderer.getView() instanceof KankoPoiView) {
							KankoPoiView p = (KankoPoiView) renderer.getView();
							
							p.setShowName(isShow);
						}
					}
					for (ViewRenderer renderer: mTopPois){
						if (renderer.getView() instanceof KankoPoiView) {
							KankoPoiView p = (KankoPoiView) renderer.getView();
							
							p.setShowName(isShow);
						}
					}
				} finally {
					mPoiListLock.unlock();
				}
			}
		});
	}


	/**
	 * Adds to the selected layer at once; the call to clearPoi posts a separate removal from the
	 * main list, which runs later.
	 */
	public void addSelectedPoi(final PoiView poi) {
		poi.setMapPosition(mMap.getTarget(), getWidth(), getHeight());
		poi.setRedrawListener(this);

		post(new Runnable() {
			@Override
			public void run() {
				mPoiListLock.lock();
				try {
					synchronized (mSelectedPois) {
						ViewRenderer viewRenderer = new ViewRenderer(poi);
						mSelectedPois.add(viewRenderer);
						addView(poi);
						clearPoi(poi);
					}
				} finally {
					mPoiListLock.unlock();
				}
			}
		});
	}

	public void clearSelectedPoi() {
		post(new Runnable() {
			@Override
			public void run() {
				mPoiListLock.lock();
				try {
					synchronized (mSelectedPois) {
						for (ViewRenderer renderer: mSelectedPois){
							clearView(renderer.getView());
						}
						mSelectedPois.clear();
					}
				} finally {
					mPoiListLock.unlock();
				}
			}
		});
	}

	public void clearSelectedPoi(final PoiView poi) {
		post(new Runnable() {
			@Override
			public void run() {
				mPoiListLock.lock();
				try {
					Iterator<ViewRenderer> itr = mSelectedPois.iterator();
					while (itr.hasNext()) {
						ViewRenderer renderer = itr.next();
						if (renderer.getView() instanceof PoiView) {
							PoiView p = (PoiView) renderer.getView();
							if (p.equals(poi)) {
								clearView(p);
								itr.remove();
								return;
							}
						}
					}
				} finally {
					mPoiListLock.unlock();
				}
			}
		});
	}

	/**
	 * Moves every selected renderer back into mPois at its sorted position and empties the
	 * selected list without clearing the views.
	 */
	public void toggleSelectedPoi() {
		post(new Runnable() {
			@Override
			public void run() {
				mPoiListLock.lock();
				try {
					synchronized (mSelectedPois) {
						// move all selected POIs back to the POI list
						for (ViewRenderer renderer: mSelectedPois) {
							int index = Collections.binarySearch(mPois, renderer);
							mPois.add(index < 0 ? -index - 1 : index, renderer);
						}
						mSelectedPois.clear();
					}
				} finally {
					mPoiListLock.unlock();
				}
			}
		});
	}
	
	
	/**
	 * After adding to the top layer, removes from mPois any entry equal to the new renderer under
	 * ViewRenderer equality.
	 */
	public void addTopPoi(final PoiView poi) {
		poi.setMapPosition(mMap.getTarget(), getWidth(), getHeight());
		poi.setRedrawListener(this);

		post(new Runnable() {
			@Override
			public void run() {
				mPoiListLock.lock();
				try {
					ViewRenderer renderer = new ViewRenderer(poi);
					mTopPois.add(renderer);
					addView(poi);
					mPois.remove(renderer);
				} finally {
					mPoiListLock.unlock();
				}
			}
		});
	}

	public void clearTopPoi() {
		post(new Runnable() {
			@Override
			public void run() {
				mPoiListLock.lock();
				try {
					synchronized (mTopPois) {
						for (ViewRenderer renderer: mTopPois){
							clearView(renderer.getView());
						}
						mTopPois.clear();
					}
				} finally {
					mPoiListLock.unlock();
				}
			}
		});
	}

	/**
	 * Unlike clearPoi(PoiView), removes every matching entry.
	 */
	public void clearTopPoi(final PoiView poi) {
		post(new Runnable() {
			@Override
			public void run() {
				mPoiListLock.lock();
				try {
					synchronized (mTopPois) {
						Iterator<ViewRenderer> itr = mTopPois.iterator();
						while (itr.hasNext()) {
							ViewRenderer r=itr.next();
							if (r.getView().equals(poi)) {
								clearView(poi);
								itr.remove();
							}
						}
					}
				} finally {
					mPoiListLock.unlock();
				}
			}
		});
	}
	
	

	/**
	 * Sets the draw order: map layers first, then the POI, selected and top layers, so top POIs
	 * are drawn over everything. The list returned by mMap gets these layers added on every call.
	 */
	private List<Renderable> getLayers() {
		List<Renderable> layers = mMap.getLayers();
		// add the POI layers on top of the map layers.
		mPoiLayer.set(mPois);
		
		mSelectedPoiLayer.set(mSelectedPois);
		
		mTopPoiLayer.set(mTopPois);

		layers.add(mPoiLayer);
		layers.add(mSelectedPoiLayer);
		
		layers.add(mTopPoiLayer);
		

		return layers;
	}

	/**
	 * 
	 * @return 0.024448 * pixel scale
	 */
	public float getPixelMeter() {
		return mMap.getPixelScale() * 0.024448f;
	}

	/**
	 * A smaller pixel scale is closer in; this is true within 1% of the minimum.
	 */
	public boolean isScaleMaximized() {
		return mMap.getPixelScale() < ZdcZoom.MIN_PIXEL_SCALE * 1.01f;
	}

	/**
	 * True within 1% of the maximum pixel scale.
	 */
	public boolean isScaleMinimized() {
		return mMap.getPixelScale() > ZdcZoom.MAX_PIXEL_SCALE * 0.99f;
	}
	
	private enum ZoomAnimationType {
		ZOOM_IN,
		ZOOM_OUT,
		ZOOM_IN_X2,
		ZOOM_TO_ARBITRARY;
	}
	

	/*
	 * Zoom animation; ZOOM_IN_X2 is used for a double tap.
	 */
	private class ZoomAnimation implements Runnable {
		
		private ZoomAnimationType mType;
		
		private ZdcTarget mTarget;

		private PointF mCenter;

		private float mPixelScale;
		
		private int mArbitScale;

		/**
		 * ZOOM_IN_X2 needs a target, centre and scale, which only the other constructor provides.
		 */
		public ZoomAnimation(ZoomAnimationType type) {
			if (type==ZoomAnimationType.ZOOM_IN_X2) {
				throw new IllegalArgumentException("DO NOT use ZoomAnimationType.ZOOM_IN_X2 for this constructor.");
			}
			mType=type;
		}
		
		public ZoomAnimation(ZdcTarget target, PointF center, float pixelScale) {
			mTarget=target;
			mCenter=center;
			mPixelScale=pixelScale;
			mType=ZoomAnimationType.ZOOM_IN_X2;
		}
			
		@Override
		public void run() {
			mAnimationFlag=true;
			
			long start=SystemClock.uptimeMillis();
			
			if (mType==ZoomAnimationType.ZOOM_IN) {
				mTarget=mMap.getTarget();
				mCenter=new PointF(getWidth()/2, getHeight()/2);
				
				// Find the next zoom level
				int i;
				// Picks the first level from index 1 whose width is under 1.49 times the current
				// pixel scale and targets width/1.5. The 1.49 versus 1.5 margin keeps a scale
				// already on a level from matching that same level. If no level matches by index
				// 15, the minimum pixel scale is used.
				for (i = 1; i <= 15; i++) {
					if (ZdcZoom.DEF[i].w < mTarget.mPixelScale * 1.49f)
						break;
				}
				if (i > 15)
					mPixelScale = ZdcZoom.MIN_PIXEL_SCALE;
				else
					mPixelScale = ZdcZoom.DEF[i].w / 1.5f;
				
			} else if (mType==ZoomAnimationType.ZOOM_OUT) {
				mTarget=mMap.getTarget();
				mCenter=new PointF(getWidth()/2, getHeight()/2);
				
				// Find the previous zoom level
				int i;
				// Scans down from 15 for a width above 1.51 times the current scale; if none is
				// found, the loop stops at index 1 and that level is used.
				for (i = 15; i > 1; i--) {
					if (ZdcZoom.DEF[i].w > mTarget.mPixelScale * 1.51f)
						break;
				}
				mPixelScale = ZdcZoom.DEF[i].w / 1.5f;
			} else if (mType == ZoomAnimationType.ZOOM_TO_ARBITRARY) {
				mTarget=mMap.getTarget();
				mCenter=new PointF(getWidth()/2, getHeight()/2);
				// mArbitScale indexes DEF directly, as set by setArbitScale.
				mPixelScale = ZdcZoom.DEF[mArbitScale].w / 1.5f;
			}
			
			// base = start/end pixel scale, and scale = base^(t/T) interpolates geometrically.
			// With base 4, halfway through gives a scale of 2.
			float base=(float) mTarget.mPixelScale/mPixelScale;
			float scale;
			
			long now=SystemClock.uptimeMillis();
			while (mAnimationFlag && now-start<ZOOM_ANIMATION_TIME) {
				scale=(float) Math.pow(base, (now-start)/(float) ZOOM_ANIMATION_TIME);
				mMap.zoom(mTarget, mTarget.mPixelScale, mCenter, mCenter, scale);
				Thread.yield();
				now=SystemClock.uptimeMillis();
			}
			
			// The final zoom is applied even after an interruption, so a zoom always ends on its
			// target. The end listener is then called on the animation thread.
			mMap.zoom(mTarget, mTarget.mPixelScale, mCenter, mCenter, base);
			mAnimationFlag=false;

			if (mZoomAnimEndListener!=null) {
				mZoomAnimEndListener.zoomAnimEnd();
			}
		}
		
		public ZoomAnimation setArbitScale(int scale) {
			mArbitScale = scale;
			return this;
		}
		
	}
	
	public interface ZoomAnimEndListener {
		void zoomAnimEnd();
	}
	
	public void setZoomAnimEndListener(ZoomAnimEndListener listener) {
		mZoomAnimEndListener = listener;
	}
	
	public interface OnTouchZoomListener {
		public void onTouchZoom();
	}

	private OnTouchZoomListener mOnTouchZoomListener;

	public void setOnTouchZoomListener(OnTouchZoomListener listener) {
		mOnTouchZoomListener=listener;
	}
	
	public interface OnTouchListener {
		public void onTouchCallback(MotionEvent event);
	}
	
	private OnTouchListener mOnTouchListener;
	
	
	public void setOnTouchDownListener(OnTouchListener listener) {
		mOnTouchListener=listener;
	}
	
	
	public interface OnTouchMoveListener {
		public void onTouchMove();
	}
	
	private OnTouchMoveListener mOnTouchMoveListener;

	public void setOnTouchMoveListener(OnTouchMoveListener listener) {
		mOnTouchMoveListener=listener;
	}
	

	
	public interface OnSurfaceCreatedListener {
		public void onCreated();
	}
	
	private OnSurfaceCreatedListener mOnSurfaceCreatedListener;
	
	public void setOnSurfaceCreatedListener(OnSurfaceCreatedListener listener) {
		mOnSurfaceCreatedListener=listener;
	}
	

	private ZoomAnimEndListener mZoomAnimEndListener;


	public ZdcTarget getMapCenter() {
		return mMap.getTarget();
	}

	/**
	 * 
	 * @param pointX Display axis x
	 * @return  coordinate (Longitude) value of display
	 */
	public int calcDisplayPointLon(float pointX) {
		// Offset from the screen centre times pixelScale. With width 480 and x = 340, that is 100
		// px, or +100*pixelScale map units.
		return mMap.getTarget().mX+(int)((pointX-(getWidth()>>1)) * mMap.getTarget().mPixelScale);
	}

	/**
	 * 
	 * @param pointY Display axis Y
	 * @return coordinate (Latitude) value of display
	 */
	public int calcDisplayPointLat(float pointY) {
		// Screen y grows downward, so the offset is subtracted, and it is divided by the same
		// 1.2272727 factor the pan animation uses.
		return mMap.getTarget().mY-(int)((pointY-(getHeight()>>1)) * mMap.getTarget().mPixelScale/ 1.2272727f);
	}
	
	/**
	 * Set the route data shown on the map.
	 * @param data  array of SectionData.
	 */
	public void setRouteData(SectionData[] data) {
		mMap.setRouteData(data);
	}
	
	public boolean hasZdcMapInitialized() {
		return mMap.hasInitialized();
	}
		
	public void resume(){
		super.onResume();
		// Recreates the controller that pause() released.
		if (mAnimationController==null) {
			mAnimationController=new AnimationController();
			Thread t=new Thread(mAnimationController);
			t.setName(ANIMATION_CONTROLLER_THREAD_NAME);
			t.start();
		}

		invalidate();
	}
	
	public void pause() {
		if (mAnimationController!=null) {
			// The controller thread ends when it reaches the sentinel; nulling the field makes
			// later animation requests no-ops until resume().
			mAnimationController.add(mAnimationNullRunner);
			mAnimationController = null;
		}
		super.onPause();
	}
	
	public void clearDownloader(){
		mMap.clearDownloader();
	}
	
	/**
	 * Marks every main-list POI view to skip the drawing cache and drops all listener references.
	 */
	public void destroy(){
		for (int i = 0;i < mPois.size();i++){
			mPois.get(i).getView().setWillNotCacheDrawing(true);
		}
		mZoomAnimEndListener = null;
		mOnTouchZoomListener = null;
		mOnTouchListener = null;
		mOnTouchMoveListener = null;
		mOnSurfaceCreatedListener = null;
	}
}
