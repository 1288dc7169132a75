/*
 * Shows an image from a URL through an app-wide bitmap cache and download queue, center-cropping
 * to a square in thumbnail mode and scaling before display. Each setImageURI call cancels the
 * previous download and takes a new sequence number. Download results are posted back through a
 * Handler and applied only if no later call has happened since. They are also dropped while the
 * host Activity is finishing or an owner dialog is hidden. getError reports the outcome of the
 * latest load.
 */
package melbevel.core.english.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import melbevel.core.english.R;
import melbevel.core.english.app.KankoApp;
import melbevel.core.english.util.ImageDownloader;

/**
 * 画像表示に特化したImageViewの拡張クラスです。
 */
public class KankoImageView extends ImageView {
	
	private Dialog mOwnerDialog;
	private ImageDownloader.Error mLastError = null;
	/**
	 * Scale factors applied to every bitmap shown; 1 by 1 shows the bitmap as it is.
	 */
	private float mScaleWidth = 1;
	private float mScaleHeight = 1;
	/** サムネイルとして扱う指定の場合 */
	private boolean mThumbnailFlag = false;
	
	/**
	 * Created in the constructor, so posted runnables run on the thread that built the view.
	 */
	private Handler mHandler;
	
	/** setImageURIの呼び出しごとに増える番号 */
	private int mLoadSeq = 0;
	
	public interface LoadListener {
		void onSuccess();
		void onFailed();
	}
	
	private ImageDownloader mImageDownloader = null;
	
	public KankoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.KankoImageView);
		String s = ta.getString(0);
		ta.recycle();
		// The first attribute of the KankoImageView styleable, when set to "thumbnail", turns on
		// square cropping of downloads.
		if ("thumbnail".equals(s)) {
			mThumbnailFlag = true;
		}
		mHandler = new Handler();
	}
	
	/**
	 * 画像の横と縦の拡大率を指定します。
	 * @param scaleW
	 * @param scaleH
	 */
	public void setScale(float scaleW, float scaleH){
		mScaleWidth = scaleW;
		mScaleHeight = scaleH;
	}

	/**
	 * URLから画像をセットします。
	 * ダウンロード中の画像があればキャンセルしてから読み込みます。
	 * @param uri 画像のURI
	 * @param loadListener 読み込み完了時のリスナ
	 */
	public void setImageURI(final String uri, final LoadListener loadListener) {
		// The sequence number is raised even for null or empty URIs, so a pending result from an
		// earlier call is discarded.
		final int seq = ++mLoadSeq;
		if (mImageDownloader != null) {
			mImageDownloader.cancel();
		}
		if (uri == null) {
			return;
		}
		// An empty URI shows no_image and records BAD_URL only when a listener is given; with no
		// listener the view is left as it was.
		if (uri.length() == 0) {
			if (loadListener != null) {
				mLastError = ImageDownloader.Error.BAD_URL;
				setImageResource(R.drawable.no_image);
				loadListener.onFailed();
			}
			return;
		}
		final Bitmap cache = KankoApp.getImageCache().get(uri);
		if (cache == null) {
			setImageResource(R.drawable.blank);
			mImageDownloader = new ImageDownloader(uri, new ImageDownloader.LoadListener() {
				@Override
				public void onSuccess(
						Bitmap bitmap,
						final boolean canceled) {
					if (canceled) {
						return;
					}
					Bitmap b = bitmap;
					if (mThumbnailFlag) {
						if (bitmap.getWidth() != bitmap.getHeight()) {
							// Center crop example: a 300x200 bitmap gives size 200 and a crop
							// starting at x 50, y 0, leaving a 200x200 square.
							int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
							b = Bitmap.createBitmap(bitmap,
									(bitmap.getWidth() - size) / 2,
									(bitmap.getHeight() - size) / 2,
									size, size);
							if (b != bitmap && bitmap != null) {
								try {
									if(!bitmap.isRecycled()){
										bitmap.recycle();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
					// The bitmap is cached even if it is not displayed below, so a later request
					// for the same URI skips the download.
					KankoApp.getImageCache().put(uri, b);
					mLastError = ImageDownloader.Error.NO_ERROR;

					Context c = getContext();
					// Nothing is posted while the host Activity is finishing or the owner dialog
					// is hidden, and the listener is not called then either.
					if ((!(c instanceof Activity)
									|| !((Activity) getContext()).isFinishing()) &&
							(mOwnerDialog == null || mOwnerDialog.isShowing())) {
						final Bitmap bitmapToShow = b;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (!canceled && seq == mLoadSeq) {
									setExpandImageBitmap(bitmapToShow, mScaleWidth, mScaleHeight);
									if (loadListener != null) {
										loadListener.onSuccess();
									}
								}
							}
						});
					}
				}
				
				@Override
				public void onFailed(
						final boolean canceled,
						final ImageDownloader.Error error) {
					mLastError = error;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (!canceled && seq == mLoadSeq) {
								if (error == ImageDownloader.Error.NO_IMAGE) {
									setImageResource(R.drawable.no_image);
								} else {
									setImageResource(R.drawable.dl_failed);
								}
								if (loadListener != null) {
									loadListener.onFailed();
								}
							}
						}
					});
				}
			});
			KankoApp.getDownloader().add(mImageDownloader);
		} else {
			mLastError = ImageDownloader.Error.NO_ERROR;
			setExpandImageBitmap(cache, mScaleWidth, mScaleHeight);
			if (loadListener != null) {
				loadListener.onSuccess();
			}
		}
	}

	public Dialog getOwnerDialog() {
		return mOwnerDialog;
	}

	public void setOwnerDialog(Dialog ownerDialog) {
		this.mOwnerDialog = ownerDialog;
	}
	
	/**
	 * ダウンロード中の画像があれば停止します。
	 */
	public void cancelLoadImage() {
		if (mImageDownloader != null) {
			mImageDownloader.cancel();
		}
	}
	
	/**
	 * 自身で設定したBitmapを取得します。
	 * @return Bitmap
	 */
	public Bitmap getOwnBitmap() {
		BitmapDrawable bitmapDrawable = (BitmapDrawable) getDrawable();
		Bitmap b = null;
		if (bitmapDrawable != null) {
			b = bitmapDrawable.getBitmap();
		}
		return b;
	}
	
	public ImageDownloader.Error getError() {
		return mLastError;
	}
	
	/**
	 * 指定したビットマップを指定した拡大率で設定します。
	 * @param bmp
	 * @param scaleW
	 * @param scaleH
	 */
	void setExpandImageBitmap(Bitmap bmp, float scaleW, float scaleH) {
		if(scaleW == 1 && scaleH ==1) { //拡大率が1ならデフォルト設定
			setImageBitmap(bmp);
		} else  {
			Matrix matrix = new Matrix();
			matrix.postScale((float)scaleW, (float)scaleH);
			// Scales the whole bitmap into a new one: factors 2 by 1.5 turn a 100x80 bitmap into
			// 200x120. With both factors at 1 the bitmap is set with no copy.
			Bitmap expandImg = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			setImageBitmap(expandImg);
		}
	}
}
