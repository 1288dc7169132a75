/*
 * Plays a group of XML view animations on views found inside one container, alternating forward
 * and reversed runs on successive toggles, and keeps the container repainting while they run. A
 * single static worker thread holds a queue of running helpers. onAnimationStart enqueues the
 * helper and wakes that thread, which then invalidates the helper's parent view until the helper
 * stops animating. The listener gets preTransform before each forward run and postTransform after
 * each reversed run, and each call is followed by a forced measure and layout. setAnimationTargets
 * must come before toggle or setDirection, because both use the parent view.
 */
package melbevel.core.english.map.opengl;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AnimationHelper {

	private final static String ANIMATION_EXECUTOR_THREAD_NAME = "Animation Executor";
	private final static long ANIMATION_INTERVAL = 20L;

	/**
	 * Shared by all helpers and visited round-robin with a 20 ms sleep per visit, so with three
	 * running helpers each parent is invalidated roughly every 60 ms.
	 */
	private final static BlockingQueue<AnimationHelper> sAnimationUpdateQueue;
	static {
		sAnimationUpdateQueue = new LinkedBlockingQueue<AnimationHelper>();

		Thread animation_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						AnimationHelper animation;
						synchronized (sAnimationUpdateQueue) {
							// The peek and the wait happen under the queue's monitor, so a notify
							// from onAnimationStart cannot slip in between them. A re-add after
							// the sleep needs no notify, because this loop peeks again.
							while ((animation = sAnimationUpdateQueue.peek()) == null) {
								sAnimationUpdateQueue.wait();
							}
						}
						sAnimationUpdateQueue.remove(animation);
						if (animation.isAnimating()) {
							animation.mParentView.invalidate();
							try {
								Thread.sleep(ANIMATION_INTERVAL);
							}
							catch (InterruptedException e) {
								e.printStackTrace();
							}
							sAnimationUpdateQueue.add(animation);
						}
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		animation_thread.setName(ANIMATION_EXECUTOR_THREAD_NAME);
		animation_thread.start();
	}

	public interface AnimationHelperListener extends Animation.AnimationListener {
		public void preTransform(Context context, ViewGroup parent, View animationView, Object extra, Object extra2);

		public void postTransform(Context context, ViewGroup parent, View animationView, Object extra, Object extra2);

	}

	private Context mContext;
	private AnimationHelperListener mListener;
	private AnimationTarget[] mAnimationTargets;
	private boolean mAnimationDirection = true; // true is normal animation. false is reverse animation.
	private View mAnimationView;
	private boolean mIsAnimating;
	private ViewGroup mParentView;

	public AnimationHelper(Context context, AnimationHelperListener listener) {
		mContext = context;
		mListener = listener;
	}

	public static class AnimationTarget {
		private int mAnimationId;
		private int mViewId;

		public AnimationTarget(int id, int aid) {
			mViewId = id;
			mAnimationId = aid;
		}

		public int getViewId() {
			return mViewId;
		}

		public int getAnimationId() {
			return mAnimationId;
		}

	}

	/**
	 * Must be called before the first toggle, since toggleInternal, measureAndLayout and checkView
	 * all dereference these views.
	 */
	public void setAnimationTargets(AnimationTarget[] myanm, ViewGroup myparent, View animView) {
		mParentView = myparent;
		mAnimationTargets = myanm;
		mAnimationView = animView;
	}

	/**
	 * Posting to the parent view runs the animation start on the UI thread, whatever thread calls
	 * this.
	 */
	public void toggle(final Object extra1, final Object extra2) {
		mParentView.post(new Runnable() {
			@Override
			public void run() {
				toggleInternal(extra1, extra2);
			}
		});
	}

	public void toggleInternal(final Object extra1, final Object extra2) {

		// Calls are ignored while mIsAnimating is set, and that flag is only set once
		// onAnimationStart fires.
		if (!mIsAnimating) {
			int length = mAnimationTargets.length;
			View[] view = new View[length];
			Animation[] anm = new Animation[length];

			// Any layout change preTransform makes is measured and laid out before the views are
			// looked up by id and animated.
			if (mAnimationDirection == true && mListener != null) {
				Log.e("AnimationHelper", "preTransform calling.");
				mListener.preTransform(mContext, mParentView, mAnimationView, extra1, extra2);
				measureAndLayout();
				Log.e("AnimationHelper", "preTransform done.");
			}
			for (int i = 0; i < length; i++) {
				AnimationTarget anm1 = mAnimationTargets[i];
				view[i] = mAnimationView.findViewById(anm1.getViewId());
				checkView(anm1.getViewId(), view[i]);
				anm[i] = AnimationUtils.loadAnimation(mContext, anm1.getAnimationId());
				if (mAnimationDirection == false)
					anm[i] = reverse(anm[i]);

				// Only the last target's animation gets this listener, so the animating flag,
				// queue registration and direction flip all follow that one animation.
				if (i == length - 1)
					anm[i].setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationRepeat(Animation animation) {
							if (mListener != null)
								mListener.onAnimationRepeat(animation);
						}

						@Override
						public void onAnimationStart(Animation animation) {
							mIsAnimating = true;
							if (mListener != null)
								mListener.onAnimationStart(animation);
							synchronized (sAnimationUpdateQueue) {
								sAnimationUpdateQueue.add(AnimationHelper.this);
								sAnimationUpdateQueue.notify();
							}
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							mIsAnimating = false;
							if (mAnimationDirection == false && mListener != null) {
								Log.e("AnimationHelper", "postTransform calling.");
								mListener.postTransform(mContext, mParentView, mAnimationView, extra1, extra2);
								measureAndLayout();
								Log.e("AnimationHelper", "postTransform done.");
							}
							if (mListener != null)
								mListener.onAnimationEnd(animation);
							// The direction flips when the last animation ends. For example, after
							// a forward run ends the direction becomes false, so the next toggle
							// loads and reverses the same animations.
							mAnimationDirection = !mAnimationDirection;
						}
					});
				view[i].startAnimation(anm[i]);
			}
			mParentView.invalidate();
		}
	}

	/**
	 * Jumps to the given direction without animating and applies the state change the skipped run
	 * would have made. Moving to reverse calls preTransform, and moving back to forward calls
	 * postTransform. Nothing happens if the direction already matches.
	 */
	public void setDirection(boolean direction, Object extra1, Object extra2) {
		if (mAnimationDirection != direction) {
			if (direction == true) {
				if (mListener != null) {
					mListener.postTransform(mContext, mParentView, mAnimationView, extra1, extra2);
					measureAndLayout();
				}
			}
			else {
				if (mListener != null) {
					mListener.preTransform(mContext, mParentView, mAnimationView, extra1, extra2);
					measureAndLayout();
				}
			}
			mAnimationDirection = direction;
		}
	}

	public boolean getDirection() {
		return mAnimationDirection;
	}

	public boolean isAnimating() {
		return mIsAnimating;
	}

	/**
	 * Wraps the animation in a set whose shared interpolator mirrors the original. With a linear
	 * base, progress 0.25 maps to 0.75, so the animation plays from its end state back to its
	 * start. Null input returns null.
	 */
	public static Animation reverse(Animation inputAnimation) {
		final AnimationSet outputAnimation;
		if (inputAnimation == null)
			outputAnimation = null;
		else {
			final Interpolator base = inputAnimation.getInterpolator();
			Interpolator reverseInterpolator = new Interpolator() {
				@Override
				public float getInterpolation(float input) {
					return (base == null) ? 1 - input : 1 - base.getInterpolation(input);
				}
			};

			outputAnimation = new AnimationSet(true);
			outputAnimation.addAnimation(inputAnimation);
			outputAnimation.setInterpolator(reverseInterpolator);
		}
		return outputAnimation;
	}

	/**
	 * UNSPECIFIED in both dimensions lets the parent report its own desired size. The parent is
	 * then laid out at the origin with that size, so listener changes get positions without
	 * waiting for a layout pass.
	 */
	private void measureAndLayout() {
		mParentView.setDrawingCacheEnabled(true);
		mParentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		int width = mParentView.getMeasuredWidth();
		int height = mParentView.getMeasuredHeight();
		mParentView.layout(0, 0, width, height);
	}

	/**
	 * A missing view throws. A parent that is not one of the GL layouts only prints a warning, and
	 * the animation is still started.
	 */
	private void checkView(int id, View view) {
		if (view == null)
			throw new IllegalArgumentException("Specified view (id=" + id + ") not found for animation!");

		ViewParent parent = view.getParent();
		boolean parent_is_gl_frame_layout = parent instanceof GLFrameLayout;
		boolean parent_is_gl_linear_layout = parent instanceof GLLinearLayout;
		boolean parent_is_gl_relative_layout = parent instanceof GLRelativeLayout;
		if (!(parent_is_gl_frame_layout || parent_is_gl_linear_layout || parent_is_gl_relative_layout)) {
			String parent_str = "null";
			if (parent != null) {
				parent_str = parent.toString();
			}
			System.err.println("Animation parent is not GL*Layout, animation not work! " + parent_str
					+ " mAnimationView=" + mAnimationView.toString() + " target view=" + view.toString()
					+ "( id =" + id + ")");
		}
	}

	/**
	 * Drops every queued helper; the worker then waits until a later onAnimationStart enqueues
	 * one.
	 */
	public static void clearAnimationUpdateQueue() {
		sAnimationUpdateQueue.clear();
	}
}
