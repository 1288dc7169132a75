/*
 * Draws a map pin that grows into a taller plate showing a start flag, a tour number and a goal
 * flag, and animates each of these three items in and out. Each setter compares the new value with
 * the PoiStatus model, copies the state before and after the change, and queues an
 * AnimationHelperWrapper on one static queue shared by all pins. A single background thread
 * started in the static block looks at the head of that queue and calls the helper's toggle once
 * it holds the pin's semaphore; the listener releases the semaphore when the animation ends.
 * Listener callbacks swap the sub view between the normal and tall layouts, and showFocus and
 * hideFocus adjust the tall plate's border and paddings.
 */
package melbevel.core.english.map.poi;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import melbevel.core.english.R;
import melbevel.core.english.map.opengl.AnimationHelper;
import melbevel.core.english.map.opengl.AnimationHelper.AnimationHelperListener;
import melbevel.core.english.map.opengl.AnimationHelper.AnimationTarget;
import melbevel.core.english.model.DpiFactory;

/**
 * 順路表示に対応したピンのView。<br />
 * {@link PoiView}を継承。<br />
 *
 */
public abstract class TourPoiView extends PinTransformablePoiView {

	private static final String ANIMATION_INVOKER_THREAD_NAME = "Animation Invoker";
	
	/** ピンの状態を保持するモデル。 */
	private PoiStatus mModelStatus = new PoiStatus();
	
	/**
	 * Pending toggles from every pin, oldest first. The queue object is also the monitor for the
	 * invoker's wait and for the notify in addPoiNameAnimationTask, and entries are added and
	 * removed under it, so the de-duplication pass and the invoker's remove see the same queue
	 * contents.
	 */
	private static BlockingQueue<AnimationHelperWrapper> sToggleAnimations =
	        new LinkedBlockingQueue<AnimationHelperWrapper>();
	
	/**
	 * While true, the invoker drops a head entry whose pin is still animating instead of waiting
	 * for it; set by clearToggleAnimationsQueue and reset by resumeToggleAnimationQueue.
	 */
	private static boolean sIsClearAnimationQueue = false;
	
	/**
	 * One permit per pin: the invoker takes it before calling toggle and each listener's
	 * onAnimationEnd gives it back, so at most one of this pin's three animations runs at a time.
	 */
	private Semaphore mAnimationsSemaphore = new Semaphore(1);
	
	/**
	 * One helper per item kind and per pin; addPoiNameAnimationTask matches queue entries by the
	 * identity of these helpers, so a match always means the same pin and the same item.
	 */
	private AnimationHelper mStartFlagAnimationHelper;
	private AnimationHelper mGoalFlagAnimationHelper;
	private AnimationHelper mNumberAnimationHelper;
	
	/**
	 * mLocatorPadding is joined to the inherited mLocatorPaddingList in initialize, so
	 * calcAndSetPadding takes it into account; the plate and border paddings are applied straight
	 * to their own images with setPadding.
	 */
	private PaddingBuf mLocatorPadding = new PaddingBuf(); 
	private PaddingBuf mPlateLocatorPadding = new PaddingBuf();
	private PaddingBuf mBorderPadding = new PaddingBuf();
	
	static {
	    // Created and started once, when the class is first initialized; this one thread serves
	    // every pin.
	    Thread animationInvoker = new Thread(new Runnable() {

	        @Override
	        public void run() {
	            // The outer loop restarts the worker after an InterruptedException from wait, so
	            // the thread keeps running.
	            while (true) {
	                try {
	                    while (true) {
	                        // peek leaves the entry in the queue until its pin's permit is taken,
	                        // so addPoiNameAnimationTask can still drop it while it waits.
	                        AnimationHelperWrapper wrapper = sToggleAnimations.peek();
	                        if (null == wrapper) {
	                            // The emptiness check is repeated under the lock; every add also
	                            // happens under this lock and is followed by notify, so a wake-up
	                            // cannot be lost between the peek and the wait.
	                            synchronized (sToggleAnimations) {
	                                if (sToggleAnimations.isEmpty()) {
	                                    sToggleAnimations.wait();
	                                }
	                            }
	                        } else {
	                            TourPoiView instance = wrapper.mInstance;
	                            AnimationHelper helper = wrapper.mHelper;
	                            Object before = wrapper.mBeforeStatus;
	                            Object after = wrapper.mAfterStatus;
	                            // A pin keeps its permit until its current animation ends, so only
	                            // then can the next toggle for that pin start.
	                            if (instance.mAnimationsSemaphore.tryAcquire()) {
	                                Log.v("TourPoiView", "Animation Semapore acquired! "
	                                        + instance.mAnimationsSemaphore);
	                                boolean removed;
	                                synchronized (sToggleAnimations) {
	                                    removed = sToggleAnimations.remove(wrapper);
	                                }
	                                // remove returns false when the de-duplication pass dropped
	                                // the entry after the peek; the permit is then given back,
	                                // since no animation will start to release it.
	                                if (removed) {
	                                    helper.toggle(before, after);
	                                } else {
	                                    instance.mAnimationsSemaphore.release();
	                                }
	                            } else {
	                                if (true == sIsClearAnimationQueue) {
	                                    // Animationが完了しないままsIsClearAnimationQueueがtrueとなっている状態は、
	                                    // ずっとAnimation済みの削除できないオブジェクトが残ってしまうため該当る場合は削除。
	                                    sToggleAnimations.remove(wrapper);
	                                }
	                                // The same head entry is tried again after yield, so while its
	                                // pin is busy the entries of other pins queued behind it wait
	                                // as well.
	                                Thread.yield();
	                            }
	                        }
	                    }
	                } catch (InterruptedException e) {
	                    e.printStackTrace();
	                }
	            }
	        }

	    });
	    animationInvoker.setName(ANIMATION_INVOKER_THREAD_NAME);
	    animationInvoker.start();
	}
	
	/**
	 * コンストラクタ。
	 * 
	 * @param context コンテキスト
	 * @see #TourPoiView(Context,AttributeSet)
	 * @see #TourPoiView(Context,AttributeSet,int)
	 */
	public TourPoiView(Context context) {
		super(context);
		initialize(context);
	}
	
	/**
	 * コンストラクタ。
	 * 
	 * @param context コンテキスト
	 * @param attrs アトリビュート
	 * @see #TourPoiView(Context)
	 * @see #TourPoiView(Context,AttributeSet,int)
	 */
	public TourPoiView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	
	/**
	 * コンストラクタ。
	 * 
	 * @param context コンテキスト
	 * @param attrs アトリビュート
	 * @param defStyle デフォルトスタイル
	 * @see #TourPoiView(Context)
	 * @see #TourPoiView(Context,AttributeSet)
	 */
	public TourPoiView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}
	
	/**
	 * Empties the queue for all pins and sets the flag, so that until resumeToggleAnimationQueue
	 * is called any head entry whose pin is still animating is dropped rather than waited for.
	 */
	public static void clearToggleAnimationsQueue() {
	    sToggleAnimations.clear();
	    sIsClearAnimationQueue = true;
	}
	
	public static void resumeToggleAnimationQueue() {
	    sIsClearAnimationQueue = false;
	}
	
	/**
	 * Builds the three helpers and joins mLocatorPadding to the inherited padding list; each
	 * constructor calls it right after super, and the helpers use getContext().
	 */
	private void initialize(Context context) {
		prepareStartFlagAnimation();
		prepareGoalFlagAnimation();
		prepareNumberAnimation();

		mLocatorPaddingList.add(mLocatorPadding);
	}
	
    @Override
	protected View prepareSubView(int layout) {
		View subView = super.prepareSubView(layout);
		return subView;
	}
    
    // モデルの表示状態に関して -----

    /**
     * 順路に含まれる数字を設定します。<br />
     * すでに同じ数字が設定済みの場合は何もされません。<br />
     * 
     * @param number 順路の順番
     */
    public synchronized void setTourNumber(int number) {
    	// Each queued entry gets its own before and after copies, so later changes to mModelStatus
    	// do not alter a pending entry; the method is synchronized so the two copies differ only
    	// by this change.
    	if (mModelStatus.mNumber != number) {
    	    PoiStatus before = PoiStatus.clone(mModelStatus);
    		mModelStatus.mNumber = number;
    		PoiStatus after = PoiStatus.clone(mModelStatus);
    		toggleNumberAnimation(null, before, after);
    	}
    }
    
    /**
     * 順路に含まれる数字を取得します。<br />
     * クリアされている場合は-1を返します。<br />
     * 
     * @return 順路の順番
     */
    public int getTourNumber() {
    	// A fresh view starts at 0, as PoiStatus fields start at 0 and false; after
    	// clearTourNumber the value is -1.
    	return mModelStatus.mNumber;
    }

    /**
     * 順路の順番を表す数字をクリアします。<br />
     * もともとクリアされている場合は何もしません。<br />
     * 
     */
    public synchronized void clearTourNumber() {
        // Any value of 0 or more counts as set here, so a fresh view with number 0 also queues a
        // change to -1; only negative values skip it.
        if (0 <= mModelStatus.mNumber) {
            PoiStatus before = PoiStatus.clone(mModelStatus);
    		mModelStatus.mNumber = -1;
            PoiStatus after = PoiStatus.clone(mModelStatus);
            toggleNumberAnimation(null, before, after);
    	}
    }
    
    /**
     * 順路に含まれる数字が設定されているか否かを取得します。<br />
     * 
     * @return true:順路の数字が設定されている。 false:順路の数字が設定されていない。
     */
    public boolean hasTourNumber() {
    	// Here 0 counts as not set, the same test tallPlateRequired uses.
    	return 0 < mModelStatus.mNumber;
    }

    /**
     * 順路に含まれる始点かどうかを設定します。<br />
     * すでに同じ設定済みの場合は何もされません。<br />
     * 
     * @param flag 始点かどうかフラグ
     */
    public synchronized void setTourStart(boolean flag) {
        if (mModelStatus.mIsStart != flag) {
            PoiStatus before = PoiStatus.clone(mModelStatus);
            mModelStatus.mIsStart = flag;
            PoiStatus after = PoiStatus.clone(mModelStatus);
            toggleStartFlagAnimation(null, before, after);
        }
    }
    
    /**
     * 順路に含まれる始点かどうかを取得します。<br />
     * 
     * @return true:始点である。 false:始点ではない。
     */
    public boolean isTourStart() {
        return mModelStatus.mIsStart;
    }

    /**
     * 順路に含まれる終点かどうかを設定します。<br />
     * すでに同じ設定済みの場合は何もされません。<br />
     * 
     * @param flag 終点である可能性のあるPOIかどうかフラグ
     */
    public synchronized void setTourGoal(boolean flag) {
        if (mModelStatus.mIsGoal != flag) {
            PoiStatus before = PoiStatus.clone(mModelStatus);
            mModelStatus.mIsGoal = flag;
            PoiStatus after = PoiStatus.clone(mModelStatus);
            toggleGoalFlagAnimation(null, before, after);
        }
    }
    
    /**
     * 順路に含まれる終点である可能性があるPOIかどうかを取得します。<br />
     * 
     * @return true:終点である可能性がある。 false:終点ではない。
     */
    public boolean isTourGoal() {
        return mModelStatus.mIsGoal;
    }
    
    // 背の高いプレートへの変換 ----------------------------------------------------
    
    private void changeToTallPlate(PoiStatus before, PoiStatus after) {
        // Only the normal-to-tall transition swaps layouts; if the plate is already tall the
        // current sub view is kept, and the caller only opens the space of its own item. The
        // locator gets a top padding of 20 scaled by density, which changeToNormalPlate resets to
        // 0.
        if (!before.tallPlateRequired() && after.tallPlateRequired()) {
            removeView(mSubView);
            mSubView = (ViewGroup) prepareSubView(R.layout.map_poi_tall);
            addView(mSubView);
            updateBorderImage(mSubView);
            mSubView.setVisibility(View.VISIBLE);
            ImageView poiLocator = (ImageView) mSubView.findViewById(R.id.poiLocator);
            
            DpiFactory dpi = new DpiFactory(getContext());
            mLocatorPadding.set(0, dpi.calcDpiScale(20), 0, 0);
            calcAndSetPadding(poiLocator, mLocatorPaddingList);
        }
    }

    /**
     * Runs after regenerateView in each postTransform: when the last item goes away, the sub view
     * is rebuilt again as the normal layout, this time with updateBorderImage, which
     * regenerateView's normal branch does not call.
     */
    private void changeToNormalPlate(PoiStatus before, PoiStatus after) {
        if (before.tallPlateRequired() && !after.tallPlateRequired()) {
            removeView(mSubView);
            mSubView = (ViewGroup) prepareSubView(R.layout.map_poi_normal);
            addView(mSubView);
            updateBorderImage(mSubView);
            mSubView.setVisibility(View.VISIBLE);
            ImageView poiLocator = (ImageView) mSubView.findViewById(R.id.poiLocator);

            mLocatorPadding.set(0, 0, 0, 0);
            calcAndSetPadding(poiLocator, mLocatorPaddingList);
        }
    }
    
    /**
     * Rebuilds the sub view from the after state alone, whatever was shown before: the tall layout
     * with each item of after made visible, or the normal layout. It uses the same 20-scaled
     * locator padding as changeToTallPlate, so both paths leave the locator in the same place.
     */
    private void regenerateView(PoiStatus before, PoiStatus after) {
        if (after.tallPlateRequired()) {
            removeView(mSubView);
            
            mSubView = (ViewGroup) prepareSubView(R.layout.map_poi_tall);
            addView(mSubView);
            updateBorderImage(mSubView);
            mSubView.setVisibility(View.VISIBLE);
            ImageView poiLocator = (ImageView) mSubView.findViewById(R.id.poiLocator);
            
            DpiFactory dpi = new DpiFactory(getContext());
            mLocatorPadding.set(0, dpi.calcDpiScale(20), 0, 0);
            calcAndSetPadding(poiLocator, mLocatorPaddingList);

            if (after.mIsStart) {
                // 始点フラグあり
                View space = mSubView.findViewById(R.id.poiStartFlagSpaceView);
                space.setVisibility(View.VISIBLE);
                View flag = mSubView.findViewById(R.id.poiStartFlagView);
                flag.setVisibility(View.VISIBLE);
            }
            // Same test as tallPlateRequired, so 0 and -1 show no number sign.
            if (0 < after.mNumber) {
                // 数字あり
                NumberSignImageView number = (NumberSignImageView) mSubView.findViewById(R.id.poiNumberView);
                number.setNumber(after.mNumber);
                
                View space = mSubView.findViewById(R.id.poiNumberSpaceView);
                space.setVisibility(View.VISIBLE);
                View sign = mSubView.findViewById(R.id.poiNumberView);
                sign.setVisibility(View.VISIBLE);
            }
            if (after.mIsGoal) {
                // 終点フラグあり 
                View space = mSubView.findViewById(R.id.poiGoalFlagSpaceView);
                space.setVisibility(View.VISIBLE);
                View flag = mSubView.findViewById(R.id.poiGoalFlagView);
                flag.setVisibility(View.VISIBLE);

            }
        } else {
            removeView(mSubView);
            mSubView = (ViewGroup) prepareSubView(R.layout.map_poi_normal);
            addView(mSubView);
            mSubView.setVisibility(View.VISIBLE);
            ImageView poiLocator = (ImageView) mSubView.findViewById(R.id.poiLocator);

            mLocatorPadding.set(0, 0, 0, 0);
            calcAndSetPadding(poiLocator, mLocatorPaddingList);
        }
        Log.e("TourPoiView", "regenerateView end.");
    }
    
    // --------
    private void addPoiNameAnimationTask(AnimationHelper helper, Object before, Object after) {
        if (mShowName) {
            // 地図上でPOI名称が表示されている場合のみTOUR用アニメーションの対象とする。
            synchronized (sToggleAnimations) {
                AnimationHelperWrapper added = new AnimationHelperWrapper(this, helper, before, after);
                sToggleAnimations.add(added);
                
                // Queued entries of the same helper are dropped in pairs from the head, but a pair
                // that holds the entry just added is kept, so the newest change always runs.
                Iterator<AnimationHelperWrapper> ite = sToggleAnimations.iterator();
                // Example with entries A1 and A2 of this helper already queued and A3 just added:
                // A1 is held, A2 pairs with it and both are deleted, then A3 is held and stays.
                // With only A1 queued and A2 just added, A2 is the added entry, so both stay and
                // run in order.
                AnimationHelperWrapper prevObj = null;
                ArrayList<AnimationHelperWrapper> deleteObjList = new ArrayList<AnimationHelperWrapper>();
                while (ite.hasNext()) {
                    AnimationHelperWrapper obj = ite.next();
                    if (obj.mHelper == helper) {
                        // helper == objで比較するのがmBeforeStatus,mAfterStatusがObject型で
                        // 比較できないため（まあインスタンス自体を見ていてもいいと思うが）。
                        if (null == prevObj) {
                            prevObj = obj;
                        } else if (obj != added) {
                            deleteObjList.add(prevObj);
                            deleteObjList.add(obj);
                            prevObj = null;
                        }
                    }
                }
                ite = deleteObjList.iterator();
                while (ite.hasNext()) {
                    sToggleAnimations.remove(ite.next());
                }
                // Wakes the invoker thread if it is waiting on an empty queue.
                sToggleAnimations.notify();
            }
        }
    }

    // 始点フラグを表示する際のアニメーション --------

    /**
     * 始点フラグの移動アニメーションを準備します。<br />
     *
     */
    private void prepareStartFlagAnimation() {
    	// preTransform makes sure the tall plate is in place and opens the start flag's space.
    	// postTransform rebuilds the view for the final state, and the start and end callbacks set
    	// the flag image's visibility and give back this pin's permit.
    	mStartFlagAnimationHelper = new AnimationHelper(getContext(), new AnimationHelperListener() {

			@Override
			public void preTransform(Context context, ViewGroup parent, View target, Object before, Object after) {
				changeToTallPlate((PoiStatus) before, (PoiStatus) after);
				mSubView.findViewById(R.id.poiStartFlagSpaceView).setVisibility(View.VISIBLE);
			}

			@Override
			public void postTransform(Context context, ViewGroup parent, View target, Object before, Object after) {
				regenerateView((PoiStatus) before, (PoiStatus) after);
				changeToNormalPlate((PoiStatus) before, (PoiStatus) after);
			}

			@Override
			public void onAnimationStart(Animation animation) {
				 // A false direction hides the flag as soon as the animation begins; a true one
				 // shows it only in onAnimationEnd, after the space animation.
				 if (!mStartFlagAnimationHelper.getDirection()) {
					 post(new Runnable() {

						@Override
						public void run() {
							mSubView.findViewById(R.id.poiStartFlagView).setVisibility(View.GONE);
							measureAndLayoutImmediately();
							invalidate();
						}
					 });
   	 			}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The direction is read before posting, so the runnable acts on the value seen
				// when this animation ended.
				final boolean direction = mStartFlagAnimationHelper.getDirection();
				post(new Runnable() {

					@Override
					public void run() {
						 if (direction) {
							 mSubView.findViewById(R.id.poiStartFlagView).setVisibility(View.VISIBLE);
							 measureAndLayoutImmediately();
							 invalidate();
						 }
					
						Log.v("TourPoiView", "Semaphore released.(start flag) "+ mAnimationsSemaphore);
						// The permit goes back only after the visibility change has been applied,
						// so the next toggle for this pin starts from the flag's final visibility.
						mAnimationsSemaphore.release();
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
    		
    	});

    	DpiFactory dpiFactory = new DpiFactory(getContext());
    	// A getCurDpi() of exactly 2 selects the xhdpi shift animations, and any other density
    	// uses the default ones. The start flag's space is scaled, and the number space, goal
    	// space and right image all get the shift animation.
    	if (2f == dpiFactory.getCurDpi()) {
    		// xhdpi
    		AnimationTarget[] startAnimationTargets = new AnimationTarget[] {
    			new AnimationTarget(R.id.poiStartFlagSpaceView, R.anim.anim_poi_horizontal_scale),
    			new AnimationTarget(R.id.poiNumberSpaceView, R.anim.anim_poi_horizontal_right_xhdpi),
    			new AnimationTarget(R.id.poiGoalFlagSpaceView, R.anim.anim_poi_horizontal_right_xhdpi),
    			new AnimationTarget(R.id.poiRightImageView, R.anim.anim_poi_horizontal_right_xhdpi),
    		};
    		mStartFlagAnimationHelper.setAnimationTargets(startAnimationTargets, this, this);
    	} else {
    		// その他の密度
    		AnimationTarget[] startAnimationTargets = new AnimationTarget[] {
    			new AnimationTarget(R.id.poiStartFlagSpaceView, R.anim.anim_poi_horizontal_scale),
    			new AnimationTarget(R.id.poiNumberSpaceView, R.anim.anim_poi_horizontal_right),
    			new AnimationTarget(R.id.poiGoalFlagSpaceView, R.anim.anim_poi_horizontal_right),
    			new AnimationTarget(R.id.poiRightImageView, R.anim.anim_poi_horizontal_right),
    		};
    		mStartFlagAnimationHelper.setAnimationTargets(startAnimationTargets, this, this);
    	}
	}
    
    private void toggleStartFlagAnimation(Runnable task, PoiStatus beforeStatus, PoiStatus afterStatus) {
    	// Queues the change only; the entry is dropped there unless mShowName is set.
    	addPoiNameAnimationTask(mStartFlagAnimationHelper, beforeStatus, afterStatus);
    }

    // 終点フラグを表示する際のアニメーション --------
    
    /**
     * 終点フラグの移動アニメーションを準備します。<br />
     *
     */
    private void prepareGoalFlagAnimation() {
    	// Same pattern as the start flag listener, applied to the goal flag image and its space.
    	mGoalFlagAnimationHelper = new AnimationHelper(getContext(), new AnimationHelperListener() {

			@Override
			public void preTransform(Context context, ViewGroup parent, View target, Object before, Object after) {
				changeToTallPlate((PoiStatus) before, (PoiStatus) after);
				mSubView.findViewById(R.id.poiGoalFlagSpaceView).setVisibility(View.VISIBLE);
			}

			@Override
			public void postTransform(Context context, ViewGroup parent, View target, Object before, Object after) {
				regenerateView((PoiStatus) before, (PoiStatus) after);
				changeToNormalPlate((PoiStatus) before, (PoiStatus) after);
			}

			@Override
			public void onAnimationStart(Animation animation) {
				 if (!mGoalFlagAnimationHelper.getDirection()) {
					 post(new Runnable() {

						@Override
						public void run() {
							View sub = mSubView.findViewById(R.id.poiGoalFlagView);
							sub.setVisibility(View.GONE);
							measureAndLayoutImmediately();
							invalidate();
						}
					 });
	 			}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				final boolean direction = mGoalFlagAnimationHelper.getDirection();
				post(new Runnable() {

					@Override
					public void run() {
						 if (direction) {
							 View sub = mSubView.findViewById(R.id.poiGoalFlagView);
							 sub.setVisibility(View.VISIBLE);
							 measureAndLayoutImmediately();
							 invalidate();
						 }
						mAnimationsSemaphore.release();
						Log.v("TourPoiView", "Semaphore released.(end flag) "+ mAnimationsSemaphore);
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
    		
    	});
    	
    	DpiFactory dpiFactory = new DpiFactory(getContext());
    	// Only the goal space is scaled and only the right image is shifted, since the goal flag
    	// comes last before it.
    	if (2f == dpiFactory.getCurDpi()) {
    		// xhdpi
    		AnimationTarget[] goalAnimationTargets = new AnimationTarget[] {
    			new AnimationTarget(R.id.poiGoalFlagSpaceView, R.anim.anim_poi_horizontal_scale),
    			new AnimationTarget(R.id.poiRightImageView, R.anim.anim_poi_horizontal_right_xhdpi),
    		};
    		mGoalFlagAnimationHelper.setAnimationTargets(goalAnimationTargets, this, this);
    	} else {
    		// その他の密度
    		AnimationTarget[] goalAnimationTargets = new AnimationTarget[] {
    			new AnimationTarget(R.id.poiGoalFlagSpaceView, R.anim.anim_poi_horizontal_scale),
    			new AnimationTarget(R.id.poiRightImageView, R.anim.anim_poi_horizontal_right),
    		};
    		mGoalFlagAnimationHelper.setAnimationTargets(goalAnimationTargets, this, this);
    	}
    }

    private void toggleGoalFlagAnimation(Runnable task, PoiStatus beforeStatus, PoiStatus afterStatus) {
    	// Queues the change only; nothing is queued unless mShowName is set.
    	addPoiNameAnimationTask(mGoalFlagAnimationHelper, beforeStatus, afterStatus);
    }
    
    // 順位を表示する際のアニメーション --------
    
    /**
     * 順位の文字オブジェクトの移動アニメーションを準備します。<br />
     *
     */
    private void prepareNumberAnimation() {
    	mNumberAnimationHelper = new AnimationHelper(getContext(), new AnimationHelperListener() {

			@Override
			public void preTransform(Context context, ViewGroup parent, View target, Object before, Object after) {
				changeToTallPlate((PoiStatus) before, (PoiStatus) after);
				// The new number is written into the sign before its space opens, so the animation
				// shows the new value rather than the old one.
				NumberSignImageView number = (NumberSignImageView) mSubView.findViewById(R.id.poiNumberView);
				number.setNumber(((PoiStatus) after).mNumber);
				mSubView.findViewById(R.id.poiNumberSpaceView).setVisibility(View.VISIBLE);
			}

			@Override
			public void postTransform(Context context, ViewGroup parent, View target, Object before, Object after) {
				regenerateView((PoiStatus) before, (PoiStatus) after);
				changeToNormalPlate((PoiStatus) before, (PoiStatus) after);
			}

			@Override
			public void onAnimationStart(Animation animation) {
				 if (!mNumberAnimationHelper.getDirection()) {
					 post(new Runnable() {

						@Override
						public void run() {
							View sub = mSubView.findViewById(R.id.poiNumberView);
							sub.setVisibility(View.GONE);
							measureAndLayoutImmediately();
							invalidate();
						}

					 });
	 			}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Read before posting for the same reason as in the start flag listener; the
				// permit is released only after the number sign's visibility is set.
				final boolean direction = mNumberAnimationHelper.getDirection();
				post(new Runnable() {

					@Override
					public void run() {
						 if (direction) {
							 View sub = mSubView.findViewById(R.id.poiNumberView);
							 sub.setVisibility(View.VISIBLE);
							 measureAndLayoutImmediately();
							 invalidate();
						 }
						mAnimationsSemaphore.release();
						Log.v("TourPoiView", "Semaphore released.(number flag) "+ mAnimationsSemaphore);
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
    		
    	});
    	
    	DpiFactory dpiFactory = new DpiFactory(getContext());
    	// Number animations use their own number variants; the goal space and right image shift
    	// with the number space, while the start flag space is not animated.
    	if (2f == dpiFactory.getCurDpi()) {
    		// xhdpi
    		AnimationTarget[] numberAnimationTargets = new AnimationTarget[] {
    			new AnimationTarget(R.id.poiNumberSpaceView, R.anim.anim_poi_horizontal_scale_number),
    			new AnimationTarget(R.id.poiGoalFlagSpaceView, R.anim.anim_poi_horizontal_right_number_xhdpi),
    			new AnimationTarget(R.id.poiRightImageView, R.anim.anim_poi_horizontal_right_number_xhdpi),
    		};
    		mNumberAnimationHelper.setAnimationTargets(numberAnimationTargets, this, this);
    	} else {
    		// その他の密度
    		AnimationTarget[] numberAnimationTargets = new AnimationTarget[] {
    			new AnimationTarget(R.id.poiNumberSpaceView, R.anim.anim_poi_horizontal_scale_number),
    			new AnimationTarget(R.id.poiGoalFlagSpaceView, R.anim.anim_poi_horizontal_right_number),
    			new AnimationTarget(R.id.poiRightImageView, R.anim.anim_poi_horizontal_right_number),
    		};
    		mNumberAnimationHelper.setAnimationTargets(numberAnimationTargets, this, this);
    	}
    }

    private void toggleNumberAnimation(Runnable task, PoiStatus beforeStatus, PoiStatus afterStatus) {
    	// Queues the change only; nothing is queued unless mShowName is set.
    	addPoiNameAnimationTask(mNumberAnimationHelper, beforeStatus, afterStatus);
    }
    
    // 背の高いプレートのフォーカス --------
    
	@Override
	protected void hideFocus() {
		// Tall plates handle focus here and normal plates use the inherited version. This branch
		// undoes showFocus: the border is hidden and untinted, the three paddings and mAdjustX and
		// mAdjustY go back to 0, and the plate is measured and laid out again.
		if (mModelStatus.tallPlateRequired()) {
			ImageView border = (ImageView) mSubView.findViewById(R.id.poiPinBorderImageView);
			if (null != border) {
				border.clearColorFilter();
				border.setVisibility(View.GONE);
			}

			ImageView poiLocator = (ImageView) mSubView.findViewById(R.id.poiLocator);
			if (null != poiLocator) {
				mLocatorPadding.setLeft(0);
				calcAndSetPadding(poiLocator, mLocatorPaddingList);
			}
            ImageView poiPlateLocator = (ImageView) mSubView.findViewById(R.id.poiPlateLocator);
            if (null != poiPlateLocator) {
                mPlateLocatorPadding.setLeft(0);
                mPlateLocatorPadding.setPadding(poiPlateLocator);
            }
            ImageView borderLocator = (ImageView) mSubView.findViewById(R.id.poiBorderLocator);
            if (null != borderLocator) {
                mBorderPadding.set(0, 0, 0, 0);
                mBorderPadding.setPadding(borderLocator);
            }

			measureAndLayout();
			
			mAdjustX = 0;
			mAdjustY = 0;
		} else {
			super.hideFocus();
		}
	}

	@Override
	protected void showFocus() {
		if (mModelStatus.tallPlateRequired()) {
			// Moves the locator and plate locator right by a left padding of 5 scaled units and
			// gives the border locator a top padding of scaled 20 minus scaled 4, so the border
			// starts 4 scaled units above the locator's 20. The border is tinted with a fixed
			// colour through SRC_IN, which keeps the image's shape and replaces its colours.
			DpiFactory dpi = new DpiFactory(getContext());
			View border = mSubView.findViewById(R.id.poiPinBorderImageView);
			if (null != border) {
				border.setVisibility(View.VISIBLE);
				((ImageView) border).setColorFilter(0xff21c7ef, PorterDuff.Mode.SRC_IN);
			}
			ImageView poiLocator = (ImageView) mSubView.findViewById(R.id.poiLocator);
			if (null != poiLocator) {
				mLocatorPadding.setLeft(dpi.calcDpiScale(5));
				calcAndSetPadding(poiLocator, mLocatorPaddingList);
			}
			ImageView poiPlateLocator = (ImageView) mSubView.findViewById(R.id.poiPlateLocator);
			if (null != poiPlateLocator) {
				mPlateLocatorPadding.setLeft(dpi.calcDpiScale(5));
				mPlateLocatorPadding.setPadding(poiPlateLocator);
			}
			ImageView borderLocator = (ImageView) mSubView.findViewById(R.id.poiBorderLocator);
			if (null != borderLocator) {
				mBorderPadding.set(0, dpi.calcDpiScale(20) - dpi.calcDpiScale(4), 0, 0);
				mBorderPadding.setPadding(borderLocator);
			}

			measureAndLayout();
			
			// Records the same offsets used above, 5 across and 4 down, as unscaled numbers.
			mAdjustX = 5;
			mAdjustY = 4;
		} else {
			super.showFocus();
		}
	}

	/**
	 * Snapshot of a pin's tour state; the listener callbacks cast the before and after objects
	 * back to this type.
	 */
	private static class PoiStatus implements Cloneable {
		
		int mNumber;
		boolean mIsStart;
		boolean mIsGoal;

		@Override
		protected Object clone() {
			// Copies the three fields into a new object, so a snapshot never shares state with the
			// live model.
			PoiStatus clone = new PoiStatus();
			clone.mNumber = mNumber;
			clone.mIsStart = mIsStart;
			clone.mIsGoal = mIsGoal;
			return clone;
		}
		
		boolean tallPlateRequired() {
			// Example: number 3 with no flags needs the tall plate, number 0 or -1 with no flags
			// does not, and either flag alone does.
			return mIsStart || mIsGoal || 0 < mNumber;
		}
		
		static PoiStatus clone(PoiStatus status) {
			return (PoiStatus) status.clone();
		}
		
		@Override
		public String toString() {
			// Used for log output; it starts with the default Object text and adds the derived
			// tallPlateRequired value.
			StringBuilder builder = new StringBuilder(super.toString());
			builder.append("(").append("tallPlateRequired=").append(tallPlateRequired()).append(" : ");
			builder.append("s=").append(mIsStart).append(" ");
			builder.append("g=").append(mIsGoal).append(" ");
			builder.append("num=").append(mNumber);
			builder.append(")");
			return builder.toString();
		}
	}
	
	/**
	 * Queue entry for the invoker thread: the pin whose permit must be taken, the helper to
	 * toggle, and the before and after snapshots passed to toggle.
	 */
	private static class AnimationHelperWrapper {
	    TourPoiView mInstance;
	    AnimationHelper mHelper;
	    Object mBeforeStatus;
	    Object mAfterStatus;
	    
	    AnimationHelperWrapper(TourPoiView instance, AnimationHelper helper, Object before, Object after) {
	        mInstance = instance;
	        mHelper = helper;
	        mBeforeStatus = before;
	        mAfterStatus = after;
	    }
	}
}
