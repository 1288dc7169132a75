/*
 * Shows photos from a paging adapter one at a time. It flips between two PhotoView children with
 * slide animations, driven by flings, taps and a timer-based slide show. mImageIndex selects the
 * adapter item, and setPhotoCgiAdapter registers a data-set observer and loads that item.
 * showNextPhoto and showPreviousPhoto move the index, pick the animations and call showNext, which
 * loads the off-screen view and prefetches neighbouring photos. While an item's photo is still
 * null, a progress dialog blocks switching until the observer sees the photo arrive. Dialogs go
 * through the activity given to registerActivity, and the tap and slide-show paths cast getContext
 * to PhotoActivity.
 */
package melbevel.core.english.photo;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import java.util.Timer;
import java.util.TimerTask;

import melbevel.core.english.R;
import melbevel.core.english.model.KankoPreferences;
import melbevel.core.english.model.Photo;
import melbevel.core.english.model.PhotoAndSubject;
import melbevel.core.english.widget.DialogShowable;
import melbevel.core.english.widget.PagingAdapter;
import melbevel.core.english.widget.PhotoCgiAdapter;

public class PhotoSwitcher extends ViewSwitcher implements DialogShowable {
	
	/**
	 * 一回で保持する画像の数
	 */
	public static final int NUM_PREFETCH = 4;
	
	/**
	 * 未設定時のスライドショーで画像が切り替わるまでの時間
	 */
	private static final int DEFAULT_SLIDE_SHOW_INTERVAL = 5000;
	
	/**
	 * フリック速度のしきい値
	 */
	private static final double FLING_THRESHOLD = 1000.0;
	
	private boolean mIsOnSlideShow;
	/**
	 * Set when a fast fling is absorbed on a zoomed image, so the next fast fling switches anyway;
	 * showNext clears it.
	 */
	private boolean mIsFlicked = false;
	private boolean mIsSwitchable = true;
	private Timer mSlideShowTimer;
	private Photo mPhoto;
	
	private PhotoImageDownloader mDownloader;

	private int mImageIndex = 0;
	private PagingAdapter<? extends PhotoAndSubject> mPhotoCgiAdapter;
	/**
	 * True from the moment the progress dialog (id 2000) is requested until its posted dismiss
	 * runs; while true, both switch methods refuse.
	 */
	private boolean mIsShowProgress;
	private OnPhotoChangeListener mOnPhotoChangeListener;

	/**
	 * Null means every dialog request is dropped by showDialogForRegisteredActivity.
	 */
	private Activity mDialogActivity;
	private GestureDetector mGestureDetector;
	
	private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			if(Math.abs(velocityX) < FLING_THRESHOLD) {
				return false;
			} else if((((PhotoView)getCurrentView()).getScaleState() == ImageView.ScaleType.CENTER_INSIDE) || mIsFlicked) {
				if(velocityX < 0) {
					// 次の画像を表示
					return showNextPhoto();
				} else {
					// 前の画像を表示
					return showPreviousPhoto();
				}
			} else {
				// The first fast fling on a zoomed image only arms mIsFlicked, so the user must
				// fling again to leave it.
				mIsFlicked = true;
			}
			return false;
		}
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// スライドショー実行中なら停止確認ダイアログを表示
			if(mIsOnSlideShow) {
				showDialogConfirmStopSlideShow();
			} else {
				PhotoActivity activity = (PhotoActivity)getContext();
				activity.setHeaderFooterVisiblity(!activity.getHeaderFooterVisiblity());
			}
			return true;
		}
	};

	private DataSetObserver observer = new DataSetObserver() {
		// A null item or a search error shows dialog 4000. Otherwise, if no photo was loaded yet
		// and the item's photo has now arrived, it closes the progress dialog, loads the photo and
		// prefetches. Once mPhoto is set, later changes do nothing here.
		public void onChanged() {
			synchronized (this) {
				PhotoAndSubject pas =
					mPhotoCgiAdapter.getItem(mImageIndex);
				if (pas == null) {
					dismissDialogCommunicateProgress();
					showDialogForRegisteredActivity(4000);
				} else {
					if (mPhotoCgiAdapter instanceof PhotoCgiAdapter &&
							((PhotoCgiAdapter<? extends PhotoAndSubject>) mPhotoCgiAdapter)
							.isSearchPhotoError()) {
						dismissDialogCommunicateProgress();
						showDialogForRegisteredActivity(4000);
					} else if (mPhoto == null) {
						mPhoto = pas.getPhoto();
						if (mPhoto != null) {
							dismissDialogCommunicateProgress();
							setPhoto();
							prefetchPhoto();
						}
					}
				}
			}
		}
	};
	

	public PhotoSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, mGestureListener);
		mDownloader = PhotoImageDownloader.getInstance();
	}
	
	public void setPhotoCgiAdapter(
			PagingAdapter<? extends PhotoAndSubject> adapter) {
		// Detach from the old adapter first so its changes stop reaching this view.
		if (mPhotoCgiAdapter != null) {
			mPhotoCgiAdapter.unregisterDataSetObserver(observer);
		}
		if (adapter == null) {
			mPhotoCgiAdapter = null;
		} else {
			mPhotoCgiAdapter = adapter;
			mPhotoCgiAdapter.registerDataSetObserver(observer);
			setPhoto();
			prefetchPhoto();
		}
	}

	public void setOnPhotoChangeListener(OnPhotoChangeListener listener) {
		mOnPhotoChangeListener = listener;
	}
	
	/**
	 * Only the visible PhotoView is registered; showNext moves the registration to the incoming
	 * view.
	 */
	public void registerActivity(Activity activity) {
		mDialogActivity = activity;
		((PhotoView)getCurrentView()).registerActivity(activity);
	}
	
	public void unregisterActivity(Activity activity) {
		mDialogActivity = null;
		((PhotoView)getCurrentView()).unregisterActivity(null);
	}
	
	public void disposeView() {
		((PhotoView)getCurrentView()).recycleImage();
	}
	
	public boolean isOnSlideShow() {
		return mIsOnSlideShow;		
	}
	
	public boolean isSwitchable() {
		return mIsSwitchable;		
	}
	public void setSwitchable(boolean p) {
		mIsSwitchable = p;
	}
	
	public int getCurrentPosition() {
		return mImageIndex;
	}
	
	/**
	 * Only stores the index; call it before setPhotoCgiAdapter to choose the first photo, since
	 * that setter is what loads the current index.
	 */
	public void setCurrentPosition(int index) {
		mImageIndex = index;
	}
	
	public void startSlideShow() {
		PhotoActivity activity = (PhotoActivity)getContext();
		mIsOnSlideShow = true;
		activity.setHeaderFooterVisiblity(false);
		// Keeps the display awake while the timer turns pages.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		resumeSlideShow();
	}
	public void stopSlideShow() {
		PhotoActivity activity = (PhotoActivity)getContext();
		activity.setHeaderFooterVisiblity(true);
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mIsOnSlideShow = false;
		pauseSlideShow();
	}
	public void showDialogConfirmStopSlideShow() {
		// The timer is stopped while dialog 0 asks the user; the slide show continues only if
		// resumeSlideShow is called again.
		pauseSlideShow();
		showDialogForRegisteredActivity(0);
	}
	
	public void pauseSlideShow() {
		// A cancelled Timer cannot be scheduled again, which is why resumeSlideShow creates a new
		// one each time.
		mSlideShowTimer.cancel();
		mSlideShowTimer.purge();
	}
	public void resumeSlideShow() {
		// スライドショーのタイミングを取得
		KankoPreferences pref = new KankoPreferences(getContext());
		int slideInterval =
			pref.getInt(
					KankoPreferences.PreferenceKey.SET_SLIDE_SHOW_SWITCH_TIME,
					DEFAULT_SLIDE_SHOW_INTERVAL);
		
		mSlideShowTimer = new Timer();
		mSlideShowTimer.schedule(new SlideShowTask(), slideInterval, slideInterval);
	}
	
	private class SlideShowTask extends TimerTask {
		@Override
		public void run() {
			// TimerTask runs on the timer's own thread, and post moves the switch onto the UI
			// thread where views may be changed.
			post(new Runnable() {
				public void run() {
					showNextPhoto();
				}});
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {
		// When the detector returns true the event is intercepted from the child PhotoView.
		return mGestureDetector.onTouchEvent(event);
	}
	
	/**
	 * A null item shows dialog 4000 and reports null to the listener. A null photo shows the
	 * progress dialog, which the observer clears later. The URL is set in a posted runnable that
	 * re-reads the adapter and skips if it was cleared meanwhile.
	 */
	private void setPhoto() {
		synchronized (this) {
			PhotoAndSubject pas =
				mPhotoCgiAdapter.getItem(mImageIndex);
			if (pas == null) {
				dismissDialogCommunicateProgress();
				showDialogForRegisteredActivity(4000);
				if (mOnPhotoChangeListener != null) {
					mOnPhotoChangeListener.OnPhotoChanged(pas);
				}
			} else {
				mPhoto = pas.getPhoto();
				if (mPhoto != null) {
					post(new Runnable() {
						public void run() {
							if (mPhotoCgiAdapter == null) return;
							PhotoView pv = ((PhotoView)getCurrentView());
							pv.setSwitcher(PhotoSwitcher.this);
							PhotoAndSubject pas = mPhotoCgiAdapter.getItem(mImageIndex);
							pv.setPhotoUrl(pas.getPhoto().getPhotoUrl());
							if (mOnPhotoChangeListener != null) {
								mOnPhotoChangeListener.OnPhotoChanged(pas);
							}
						}
					});
				} else {
					showDialogCommunicateProgress();
				}
			}
		}
	}
	public boolean showNextPhoto() {
		if(!mIsSwitchable || mIsShowProgress) {
			return false;
		}
		// No upper bound here; showNext wraps with modulo the adapter count, e.g. index 10 with 8
		// items shows item 2, while mImageIndex itself keeps growing.
		mImageIndex++;
		setInAnimation(getContext(), R.anim.photo_slide_left_in);
		setOutAnimation(getContext(), R.anim.photo_slide_left_out);
		showNext();
		return true;
	}
	public boolean showPreviousPhoto() {
		if(!mIsSwitchable || mIsShowProgress) {
			return false;
		}
		// At index 0 there is no backward wrap, so the fling returns false.
		if(mImageIndex != 0) {
			mImageIndex--;
			setInAnimation(getContext(), R.anim.photo_slide_right_in);
			setOutAnimation(getContext(), R.anim.photo_slide_right_out);
			// Both directions use showNext because the two children simply alternate; only the
			// animations differ.
			showNext();
		} else {
			return false;
		}
		return true;
	}
	@Override
	public void showNext() {
		// Moves the dialog activity registration to the incoming view and loads its photo before
		// super.showNext flips. The outgoing view's image is recycled only once its out-animation
		// ends.
		final PhotoView currentView = ((PhotoView)getCurrentView());
		currentView.unregisterActivity(mDialogActivity);
		
		final PhotoView nextView = ((PhotoView)getNextView());
		nextView.setSwitcher(PhotoSwitcher.this);
		nextView.registerActivity(mDialogActivity);
		nextView.setImageEnable(true);
		getOutAnimation().setAnimationListener(
				new Animation.AnimationListener() {
			public void onAnimationStart(Animation anim) {
			}
			public void onAnimationRepeat(Animation anim) {
			}
			public void onAnimationEnd(Animation anim) {
				currentView.setImageEnable(false);
				currentView.recycleImage();
			}
		});

		prefetchPhoto();

		synchronized (this) {
			mIsFlicked = false;
			// Wraps the growing index into the adapter's range.
			int imageIndex = mImageIndex % mPhotoCgiAdapter.getCount();
			PhotoAndSubject pas =
				mPhotoCgiAdapter.getItem(imageIndex);
			if (pas != null) {
				mPhoto = pas.getPhoto();
				if (mPhoto != null) {
					nextView.setPhotoUrl(mPhoto.getPhotoUrl());
					if (mOnPhotoChangeListener != null) {
						mOnPhotoChangeListener.OnPhotoChanged(pas);
					}
				} else {
					// Clears the URL in the incoming view while the photo is still awaited.
					nextView.setPhotoUrl(null);
					showDialogCommunicateProgress();
				}
			} else {
				nextView.setPhotoUrl(null);
				dismissDialogCommunicateProgress();
				showDialogForRegisteredActivity(4000);
				if (mOnPhotoChangeListener != null) {
					mOnPhotoChangeListener.OnPhotoChanged(pas);
				}
			}
			super.showNext();
		}
	}

	/**
	 * Requests medium images for items from mImageIndex-4 to mImageIndex+4, skipping negative
	 * indices and wrapping by modulo. For example, index 2 with 10 items fetches items 0 to 6. It
	 * stops at the first null item and skips items without a photo or URL.
	 */
	private void prefetchPhoto() {
		final int numPhoto = mPhotoCgiAdapter.getCount();
		if (numPhoto == 0) return;
		for (int i = mImageIndex - NUM_PREFETCH; i <= mImageIndex + NUM_PREFETCH; i++) {
			if (i >= 0) {
				PhotoAndSubject pt = mPhotoCgiAdapter.getItem(i % numPhoto);
				if (pt == null) return;
				if (pt.getPhoto() == null ||
						pt.getPhoto().getPhotoUrl() == null) {
					continue;
				}
				mDownloader.prefetchImage(pt.getPhoto().getPhotoUrl(), "medium");
			}
		}
	}

	/**
	 * Dropped when no activity is registered or it is finishing.
	 */
	private void showDialogForRegisteredActivity(int id) {
		if (mDialogActivity != null &&
				!mDialogActivity.isFinishing()) {
			mDialogActivity.showDialog(id);
		}
	}

	private void dismissDialogForRegisteredActivity(int id) {
		if (mDialogActivity != null &&
				!mDialogActivity.isFinishing()) {
			mDialogActivity.dismissDialog(id);
		}
	}
		

	private void showDialogCommunicateProgress() {
		if (mIsShowProgress == false) {
			// Set at once, before the posted show runs, so switching blocks immediately and repeat
			// calls post only one show.
			mIsShowProgress = true;
			this.post(new Runnable() {
				public void run() {
					showDialogForRegisteredActivity(2000);
				}
			});
		}
	}

	private void dismissDialogCommunicateProgress() {
		if (mIsShowProgress == true) {
			this.post(new Runnable() {
				public void run() {
					dismissDialogForRegisteredActivity(2000);
					// Cleared only after the dismiss runs on the UI thread, so switching stays
					// blocked until then.
					mIsShowProgress = false;
				}
			});
		}
	}

	/**
	 * Receives the item now displayed, or null when the index has no item.
	 */
	public static interface OnPhotoChangeListener {
		public void OnPhotoChanged(PhotoAndSubject pt);
	}
}
