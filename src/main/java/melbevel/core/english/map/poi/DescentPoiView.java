/*
 * Adds a rise/descend animation on the named part of a tour map marker, driven by AnimationHelper.
 * Before the animation, preTransform wraps mSubView in a raised wrapper layout. Afterwards,
 * postTransform unwraps it and points mSubView back at the named view. When an animation ends, the
 * marker is hidden if the helper's direction is true, and any stored task is posted.
 * toggleDescentAnimation starts the animation only while the name is shown.
 */
package melbevel.core.english.map.poi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import melbevel.core.english.R;
import melbevel.core.english.map.opengl.AnimationHelper;

public class DescentPoiView extends TourPoiView {

	
	protected AnimationHelper mDescentAnimationHelper;

	/**
	 * Set only by toggleDescentAnimation and never cleared here, so it is posted again at every
	 * later animation end until a new toggle replaces it.
	 */
	private Runnable mAfterAnimationTask;
	
	public DescentPoiView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	public DescentPoiView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public DescentPoiView(Context context) {
		super(context);
		initialize(context);
	}

	private void initialize(Context context) {
		prepareDescentAnimation();
	}
	
	
	private void prepareDescentAnimation() {
		mDescentAnimationHelper = new AnimationHelper(getContext(), new AnimationHelper.AnimationHelperListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// A true direction ends with the marker hidden.
				if (mDescentAnimationHelper.getDirection()) {
					setVisibility(INVISIBLE);
				}
				DescentPoiView.this.invalidate(); // to erase image when turn visibility off
				if (mAfterAnimationTask != null) {
					post(mAfterAnimationTask);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			
			// Moves mSubView into poiRaisedWrapper and attaches the wrapper to orgBaseView.
			// mSubView now points at the wrapper, which postTransform relies on to find both
			// pieces.
			@Override
			public void preTransform(Context context, ViewGroup orgBaseView, View useNull, Object useNull2, Object useNull3) {
				ViewGroup baseView = (ViewGroup)DescentPoiView.inflate(context, R.layout.map_poi_raised_wrapper, null);
				ViewGroup orgPoiRaisedWrapper = (ViewGroup)baseView.findViewById(R.id.poiRaisedWrapper);
				orgBaseView.removeView(mSubView);
				orgPoiRaisedWrapper.addView(mSubView);
				orgBaseView.addView(baseView);
				mSubView = baseView;
			}


			// Reverses preTransform by detaching the wrapper, taking poiNamedView out of it and
			// making that view mSubView again.
			@Override
			public void postTransform(Context context, ViewGroup orgBaseView, View useNull, Object useNull2, Object useNull3) {
				orgBaseView.removeView(mSubView);
				ViewGroup baseView = (ViewGroup)mSubView.findViewById(R.id.poiNamedView);
				ViewGroup poiRaisedWrapper = (ViewGroup)mSubView.findViewById(R.id.poiRaisedWrapper);
				poiRaisedWrapper.removeView(baseView);
				orgBaseView.addView(baseView);
				mSubView = baseView;
			}

			
		});
		

		// Only poiNamedView is animated, using the rise animation.
		AnimationHelper.AnimationTarget[] descentAnimationTargets = {
				new AnimationHelper.AnimationTarget(R.id.poiNamedView, R.anim.anim_poi_rise),
		};
		mDescentAnimationHelper.setAnimationTargets(descentAnimationTargets, this, this);

	}

	/**
	 * Does nothing when mShowName is false. When the direction is false, the marker is made
	 * visible before toggling so the animation can be seen; the task may be null.
	 */
	public void toggleDescentAnimation(Runnable afterAnimationTask) {
		if (mShowName) {
			if (!mDescentAnimationHelper.getDirection()) {
				mDiscardFrame = 2;
				setVisibility(VISIBLE);
			}
			mAfterAnimationTask = afterAnimationTask;
			mDescentAnimationHelper.toggle(null, null);
		}
	}

	/**
	 * Posted, so the new direction takes effect on the view's thread after calls already queued
	 * there.
	 */
	public void setDescentAnimationDirection(final boolean direction) {
		post(new Runnable() {
			public void run() {
				mDescentAnimationHelper.setDirection(direction, null, null);
			}
		});
	}
	

}
