/*
 * Displays one photo in an ImageView through a Matrix, with drag, pinch and double-tap zoom, a
 * horizontal swipe to the neighbouring photo through a PhotoSwitcher, and a swap from the medium
 * to the large image. Raw touches go to mTouchState, a small state object (idle, drag, zoom,
 * no-operation, error). That object feeds a GestureDetector whose callbacks return to whichever
 * state is current at that moment. All geometry lives in mMatrix, with mSavedMatrix holding the
 * start of a gesture, and is clamped between mCenterInsideScale, mCenterCropScale and the 2.5
 * maximum. Image bytes come from PhotoImageDownloader futures; a slow first wait is retried in the
 * background, which later re-enters setPhotoUrl or changeLargeImage.
 */
package melbevel.core.english.photo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import melbevel.core.english.R;
import melbevel.core.english.model.DbgUtil;
import melbevel.core.english.widget.DialogShowable;

public class PhotoView extends ImageView implements DialogShowable{

  private static final String TAG = PhotoView.class.getSimpleName();

  private static final int MIDDLE_IMAGE = 0;               // 中画像(Largeダウンロード前)
  private static final int LARGE_IMAGE = 1;        // 大画像

  private static final float MAGNIFICATION_ON_DOUBLETAP = 2.0F; // ダブルタップ時の拡大率
  private static final float MAGNIFICATON_MINMAM_LARGE = 0.8F;   // 最小全体表示時の拡大率
  private static final float MAGNIFICATON_MAXIMUM_LARGE = 2.5F; // Large拡大時の最大拡大率。

  private static final float CHANGE_PHOTO_DRAG_SCALE = 0.6F; // 写真切り替えジェスチャ処理の最小スクロール距離を画面サイズに対する比で規定。

  /**
   * Lower than MAGNIFICATION_CHANGE_LARGE, so the large image is already being fetched before
   * zooming reaches the point where it replaces the medium one.
   */
  private static final float MAGNIFICATION_PREPARE_LARGE = 1.5F;  // Large画像のプリダウンロードを開始する画像拡大率。
  private static final float MAGNIFICATION_CHANGE_LARGE = 2.1F;  // 中画像から大画像に切り替える画像拡大率

  private static final int FIT_X = 0;                      // 写真全体表示状態(拡大率一律切り替え後の画像が「X軸いっぱいに入っている状態」を表す)
  private static final int FIT_Y = 1;                      // 写真全体表示状態(拡大率一律切り替え後の画像が「Y軸いっぱいに入っている状態」を表す)

  private static final long TIME_OUT = 30L;            // 2回目のトライのタイムアウト(秒)
  private static final long TIME_OUT_FIRST_TRY = 1L;          // 1回目のトライのタイムアウト(秒)

  /**
   * Both scales are derived in setScales from the view and photo sizes, and they split every zoom
   * level into three bands that dragPhoto, zoomPhoto and fitWindow each treat differently.
   */
  private float mCenterInsideScale;               // Ｘ軸、Ｙ軸いずれかが画面いっぱいに入った時の拡大率
  private float mCenterCropScale;           // Ｘ軸、Ｙ軸両方が画面を覆う時の拡大率
  /**
   * Holds FIT_X or FIT_Y and tells which axis overflows the view when the scale lies between the
   * center-inside and center-crop scales.
   */
  private float mCenterInsideOrientation;
  private PhotoSwitcher mSwitcher;
  private PhotoImageDownloader mDownloader;

  private PhotoViewTouchState mTouchState = new PhotoTouchIni();  //画像の操作状態。初期状態は未操作状態で生成。
  private Matrix mMatrix = new Matrix();        // 画像操作・表示のためのマトリクス
  private Matrix mSavedMatrix = new Matrix();     // 現在状態を退避するマトリクス
  /**
   * Finger vector from the previous pinch step, so each calcZoomRatio call gives only the change
   * since the last step.
   */
  private PointF mOldVector = null;         // ズーム時の2点タッチの前回の座標情報を退避
  private PointF mMidPoint = new PointF();       // ズーム時の2点タッチの中心点
  private int mImageSize = MIDDLE_IMAGE;        // 中画像、大画像どちらを扱っているか判定
  private boolean mHaveLarge = true;          // Large画像の有無
  /**
   * Set while a background retry for the large image runs, so needChangeImage does not start a
   * second request for it.
   */
  private boolean mLargePending = false;      // Large画像のダウンロード待ち中か
  /**
   * Replaced with the real large-to-medium width ratio each time a large image is loaded in
   * changeLargeImage.
   */
  private float mRatioLargeToMiddle = 2.4F;
  private boolean mImageEnable = true;         // 画像表示有効/無効切替
  private boolean mbProgresShow = true; // ダウンロード初回時のプログレス表示をするかのフラグ
  private GestureDetector mGestureDetector;

  private String mPhotoUrl;           // 現在表示中の写真URL
  private Activity mDialogActivity;         // DialogShow用のアクティビティ
  private int mViewWidth;
  private int mViewHeight;
  private int mPhotoHeight;
  private int mPhotoWidth;

  /**
   * Sends every raw touch event to the current state object, which decides whether the event also
   * goes on to the GestureDetector.
   */
  private View.OnTouchListener mTouchEventDispacher = new View.OnTouchListener() {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      return mTouchState.onTouch(v, event);
    }
  };

  /**
   * The detector's callbacks read mTouchState at call time, so a state change made during onTouch
   * already applies to the callbacks of that same event.
   */
  private GestureDetector.SimpleOnGestureListener mGestureEventDispacher
      = new GestureDetector.SimpleOnGestureListener() {
    @Override
    public boolean onDown(MotionEvent e) {
      return mTouchState.onDown(e);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      return mTouchState.onSingleTapUp(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      return mTouchState.onDoubleTap(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
      return mTouchState.onScroll(e1, e2, distanceX, distanceY);
    }
  };


  public PhotoView(Context context, AttributeSet attrs) {
    super(context, attrs);

    init(context);
  }

  public void setShowProgress(boolean bEnable) {
    this.mbProgresShow = bEnable;
  }

  private void init(Context context) {
    setClickable(true);
    setScaleType(ScaleType.MATRIX);

    // Above SDK 7 the four-argument constructor is looked up by reflection so the boolean flag can
    // be passed; any reflection exception is only printed and leaves mGestureDetector unset.
    if (Build.VERSION.SDK_INT > 7) {
      try {
        Class<?> superClass = GestureDetector.class;
        Class<?>[] argTypes = {Context.class, GestureDetector.OnGestureListener.class,
          Handler.class, boolean.class};
        Constructor<GestureDetector> constructor =
            (Constructor<GestureDetector>) superClass.getConstructor(argTypes);

        Object[] argments = {context, mGestureEventDispacher, null, false};
        mGestureDetector = constructor.newInstance(argments);
      } catch (SecurityException e) {
        e.printStackTrace();
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (InstantiationException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      }
    } else {
      mGestureDetector = new GestureDetector(context, mGestureEventDispacher);
    }

    setOnTouchListener(mTouchEventDispacher);

    mDownloader = PhotoImageDownloader.getInstance();
  }

  public void setSwitcher(PhotoSwitcher switcher) {
    mSwitcher = switcher;
  }

  /**
   * 画像表示しないか否かのフラグを設定
   */
  public void setImageEnable(boolean flag) {
    mImageEnable = flag;
  }

  /**
   * Compares floats exactly, so CENTER_INSIDE or CENTER_CROP is reported only when the matrix
   * scale equals the stored value exactly, as it does right after fitCenterInside; anything else
   * is MATRIX.
   */
  public ScaleType getScaleState() {
    float scale = getScale();

    ScaleType curStateType = ScaleType.MATRIX;

    if (scale == mCenterInsideScale) {
      curStateType = ScaleType.CENTER_INSIDE;
    } else if (scale == mCenterCropScale) {
      curStateType = ScaleType.CENTER_CROP;
    }

    return curStateType;
  }

  /**
   * Loads the medium image for the URL. If the first one-second wait times out, getJpeg returns
   * null, a blank placeholder is shown, and the background retry later calls this method again
   * with the URL that is current at that moment.
   */
  public void setPhotoUrl(String photoUrl) {
    mPhotoUrl = photoUrl;

        /*
         * 表示中の画像のBitmapを開放する。
         */
    recycleImage();

    // With mImageEnable false, only the old bitmap is released and the view keeps no image.
    if (mPhotoUrl != null && mImageEnable == true) {

      try {
        byte[] jpeg = getJpeg("medium");

        if (jpeg != null) {
          Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);

          if (bmp != null) {
            setImageBitmap(bmp);
          } else {
            // Bytes that do not decode switch the view to the error image and error touch state;
            // the return skips the reset below, which would otherwise put the idle state back.
            setErrorImage();
            return;
          }
        } else {
          setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.blank));
        }

        // Photo size and scales must be refreshed before initOperationParam and fitCenterInside,
        // because the fit uses the new mCenterInsideScale.
        setPhotoSize();
        mImageSize = MIDDLE_IMAGE;
        mHaveLarge = true;
        mLargePending = false;
        initOperationParam();
        fitCenterInside();
      } catch (InterruptedException e) {
        e.printStackTrace();
        setErrorImage();
      } catch (ExecutionException e) {
        e.printStackTrace();
        setErrorImage();
      }
    }

  }

  /**
   * Drawableクラス内で保持する画像のBitmapデータを開放
   */
  public void recycleImage() {
    // The bitmap is detached from the view before it is recycled, so the view never draws a
    // recycled bitmap.
    final Drawable drawable = getDrawable();
    if (drawable != null && drawable instanceof BitmapDrawable) {
      if (((BitmapDrawable) drawable).getBitmap() != null) {
        setImageBitmap(null);
        ((BitmapDrawable) drawable).getBitmap().recycle();
      }
    }
  }

  @Override
  public void registerActivity(Activity activity) {
    mDialogActivity = activity;
  }

  @Override
  public void unregisterActivity(Activity activity) {
    mDialogActivity = null;
  }

  // 写真の平行移動メソッド
  protected void dragPhoto(MotionEvent e1, MotionEvent e2) {

    // The band is chosen from the scale at the gesture start: above center-crop the photo moves on
    // both axes, between the two scales only along the overflowing axis, and at or below
    // center-inside it does not move.
    float scale = getScale();

    // Each scroll restarts from the matrix saved at touch-down and applies the total distance from
    // e1, so steps never accumulate.
    mMatrix.set(mSavedMatrix);
    if (scale > mCenterCropScale) {
      float distanceX = e2.getX() - e1.getX();
      float distanceY = e2.getY() - e1.getY();

      distanceX = limitNoBoundingX(distanceX);
      distanceY = limitNoBoundingY(distanceY);

      mMatrix.postTranslate(distanceX, distanceY);

    } else if (scale > mCenterInsideScale) {

      if (mCenterInsideOrientation == FIT_X) {
        float distanceX = e2.getX() - e1.getX();
        distanceX = limitNoBoundingX(distanceX);
        mMatrix.postTranslate(distanceX, 0);
      } else {
        float distanceY = e2.getY() - e1.getY();
        distanceY = limitNoBoundingY(distanceY);
        mMatrix.postTranslate(0, distanceY);
      }
    }

    setImageMatrix(mMatrix);
  }

  /**
   * 写真のズームメソッド
   */
  protected void zoomPhoto(float pX, float pY, float scale, float zoom, PointF newVector) {

    mMatrix.set(mSavedMatrix);

    float futureScale = scale * zoom;

    if (futureScale > mCenterCropScale) {
      if (futureScale > MAGNIFICATON_MAXIMUM_LARGE) {

        zoom = MAGNIFICATON_MAXIMUM_LARGE / scale;

        futureScale = scale * zoom;
      }

      mMatrix.postScale(zoom, zoom, pX, pY);
      fitWindowEdge();
    } else if (futureScale > mCenterInsideScale) {
      // In the middle band the pivot is the view center, and the overflowing axis is edge-fitted
      // while the other axis stays centered.
      mMatrix.postScale(zoom, zoom, mViewWidth / 2, mViewHeight / 2);

      if (mCenterInsideOrientation == FIT_X) {
        fitWindowEdgeX();
        fitCenterVertical();
      } else {
        fitWindowEdgeY();
        fitCenterHorizontal();
      }

    } else {
      // Below center-inside the zoom is replaced so that the scale lands exactly on
      // mCenterInsideScale.
      zoom = mCenterInsideScale / scale;
      futureScale = scale * zoom;
      mMatrix.postScale(zoom, zoom, mViewWidth / 2, mViewHeight / 2);
    }

    // Saving both the vector and the matrix makes the next pinch step relative to this one, since
    // calcZoomRatio and zoomPhoto both start from them.
    mOldVector = newVector;
    mSavedMatrix.set(mMatrix);
    setImageMatrix(mMatrix);

    // Runs on every zoom step while the medium image is shown and the scale exceeds 1.5, so the
    // downloader may receive repeated prefetch requests for the same URL.
    if (needPrepareLargeImage()) {
      prepareLargeImage();
    }
    if (needChangeImage()) {
      changeLargeImage();
    }

  }

  /**
   * 写真の切り替え
   *
   * @param distanceX
   * @return 切り替えを行ったか否かのフラグ
   */
  protected boolean shiftPhoto(float distanceX) {
    // Swiping is judged from where the photo's left edge would be after the drag, using the saved
    // matrix from touch-down, and only the visible width is compared with the view width.
    boolean showNewPhoto = false;

    if (distanceX != 0) {
      float scale = getScale();
      float[] values = new float[9];
      mSavedMatrix.getValues(values);
      float mPstX = values[2];

      float disX = mPstX + distanceX;

      // Left edge dragged into view: the part of the view still covered is width minus edge. With
      // a 480-wide view and the edge at 200, 280/480 is about 0.58, which is below 0.6, so the
      // previous photo is requested.
      if (disX >= 0) {
        disX = mViewWidth - disX;

        if (disX / mViewWidth < CHANGE_PHOTO_DRAG_SCALE) {
          if (mSwitcher.showPreviousPhoto()) {
            showNewPhoto = true;
          }
        }

      } else {
        // Otherwise the right edge lands at photo width times scale plus the new left edge; if
        // that is under 60 percent of the view width, the next photo is requested.
        disX = mPhotoWidth * scale + disX;

        if (disX / mViewWidth < CHANGE_PHOTO_DRAG_SCALE) {
          if (mSwitcher.showNextPhoto()) {
            showNewPhoto = true;
          }
        }
      }
    }
    return showNewPhoto;
  }

  /**
   * Centers the unscaled photo and then scales it about the view center. For a 480x800 view and a
   * 640x480 photo, translating by (-80, 160) and scaling 0.75 puts the photo at (0, 220), sized
   * 480x360.
   */
  protected void fitCenterInside() {
    Matrix calcmatrix = new Matrix();
    mMatrix.set(calcmatrix);

    mMatrix.postTranslate((mViewWidth - mPhotoWidth) / 2, (mViewHeight - mPhotoHeight) / 2);
    mMatrix.postScale(mCenterInsideScale, mCenterInsideScale, mViewWidth / 2, mViewHeight / 2);
    setImageMatrix(mMatrix);
  }

  /**
   * Moves the scaled photo so that its horizontal midpoint sits at the view center;
   * fitCenterVertical does the same for the vertical axis.
   */
  protected void fitCenterHorizontal() {

    float[] values = new float[9];
    mMatrix.getValues(values);

    float scale = values[Matrix.MSCALE_X];

    float mTx = values[Matrix.MTRANS_X];

    float mDx = mTx + mPhotoWidth * scale / 2F;

    mMatrix.postTranslate(mViewWidth / 2 - mDx, 0);
  }

  protected void fitCenterVertical() {

    float[] values = new float[9];
    mMatrix.getValues(values);

    float scale = values[Matrix.MSCALE_X];

    float mTy = values[Matrix.MTRANS_Y];

    float mDy = mTy + mPhotoHeight * scale / 2F;

    mMatrix.postTranslate(0, mViewHeight / 2 - mDy);
  }

  /**
   * Snaps the current matrix back into the band its scale falls in and applies it; called when a
   * drag ends or a second finger lands.
   */
  protected void fitWindow() {
    float scale = getScale();

    if (scale > mCenterCropScale) {
      fitWindowEdge();
    } else if (scale > mCenterInsideScale) {
      if (mCenterInsideOrientation == FIT_X) {
        fitWindowEdgeX();
        fitCenterVertical();
      } else {
        fitWindowEdgeY();
        fitCenterHorizontal();
      }
    } else {
      fitCenterInside();
    }

    setImageMatrix(mMatrix);
  }

  protected void fitWindowEdge() {
    fitWindowEdgeX();
    fitWindowEdgeY();
  }

  /**
   * Pins the photo so that no gap appears at either side. With a view width of 480 and a scaled
   * width of 640 at translation -200, the right edge would end at 440, so the photo shifts by 40
   * to -160. A photo narrower than the view is pinned to the left.
   */
  protected void fitWindowEdgeX() {

    float[] values = new float[9];
    mMatrix.getValues(values);

    float scale = values[Matrix.MSCALE_X];

    float mTx = values[Matrix.MTRANS_X];

    float now = mPhotoWidth * scale;

    if (mTx > 0) {
      mMatrix.postTranslate(-mTx, 0);
    } else if (mTx < mViewWidth - now) {
      mMatrix.postTranslate(-(now - mViewWidth + mTx), 0);
    }
  }

  protected void fitWindowEdgeY() {

    float[] values = new float[9];
    mMatrix.getValues(values);

    float scale = values[Matrix.MSCALE_X];

    float mTy = values[Matrix.MTRANS_Y];

    float now = mPhotoHeight * scale;

    if (mTy > 0) {
      mMatrix.postTranslate(0, -mTy);
    } else if (mTy < mViewHeight - now) {
      mMatrix.postTranslate(0, -(now - mViewHeight + mTy));
    }
  }


  // 再downloadして、大画像に表示を切り替える必要があるかを判定する
  private boolean needChangeImage() {
    // The pending flag stops repeated large requests while a background retry waits; mHaveLarge
    // false, set by an empty response or by the error image, turns the swap off for good.
    return mImageSize == MIDDLE_IMAGE && mHaveLarge == true && !mLargePending
        && getScale() > MAGNIFICATION_CHANGE_LARGE;
  }

  private void changeLargeImage() {
    if (mImageEnable == true) {
      try {
        byte[] jpeg = getJpeg("large");
        // null means the first wait timed out and the background retry will call this method
        // again; an empty array means no large image exists.
        mLargePending = (jpeg == null);

        if (jpeg != null) {
          if (jpeg.length == 0) {
            mHaveLarge = false;
          } else {
            recycleImage();

            setImageBitmap(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));

            final Drawable d = getDrawable();
            // Measured against the medium width before setPhotoSize overwrites mPhotoWidth with
            // the large width.
            mRatioLargeToMiddle = (float) d.getIntrinsicWidth() / (float) mPhotoWidth;

            setPhotoSize();
            mImageSize = LARGE_IMAGE;

            float[] values = new float[9];
            mMatrix.getValues(values);

            // 中画像での拡大率を大画像での拡大率に換算
            final float smallToLargeScale = values[Matrix.MSCALE_X] / mRatioLargeToMiddle;

            final float mTx = values[Matrix.MTRANS_X];
            final float mTy = values[Matrix.MTRANS_Y];

            // The reset leaves an identity matrix, so the scale about the origin followed by the
            // old translation rebuilds the same on-screen placement with the new scale.
            initOperationParam();

            mMatrix.postScale(smallToLargeScale, smallToLargeScale);
            mMatrix.postTranslate(mTx, mTy);

            setImageMatrix(mMatrix);
          }
        }

      } catch (InterruptedException e) {
        e.printStackTrace();
      } catch (ExecutionException e) {
        e.printStackTrace();
      }
    }
  }

  // 大画像の先読み要求が必要かを判定する
  private boolean needPrepareLargeImage() {
    return mImageSize == MIDDLE_IMAGE && getScale() > MAGNIFICATION_PREPARE_LARGE
        ;
  }

  private void prepareLargeImage() {
    mDownloader.prefetchImage(mPhotoUrl, "large");
  }


  /**
   * Must run after every image change, because the scale bands and the edge fits all read
   * mPhotoWidth and mPhotoHeight.
   */
  private void setPhotoSize() {
    final Drawable d = getDrawable();
    mPhotoWidth = d.getIntrinsicWidth();
    mPhotoHeight = d.getIntrinsicHeight();

    //ズーム率の更新
    setScales();
  }

  /**
   * The smaller of the two view-to-photo ratios fits the whole photo and the larger one fills the
   * view. For a 480x800 view and a 640x480 photo: 0.75 and about 1.67, giving FIT_X.
   */
  private void setScales() {
    float centerInsideX = (float) mViewWidth / (float) mPhotoWidth;
    float centerInsideY = (float) mViewHeight / (float) mPhotoHeight;

    if (centerInsideX < centerInsideY) {
      mCenterInsideScale = centerInsideX;
      mCenterCropScale = centerInsideY;
      mCenterInsideOrientation = FIT_X;
    } else {
      mCenterInsideScale = centerInsideY;
      mCenterCropScale = centerInsideX;
      mCenterInsideOrientation = FIT_Y;
    }
  }


  /**
   * Difference of the first two pointers; both calcVector and calcMidPoint need at least two
   * pointers in the event.
   */
  private PointF calcVector(MotionEvent event) {

    float x = event.getX(0) - event.getX(1);
    float y = event.getY(0) - event.getY(1);
    return new PointF(x, y);
  }

  private void calcMidPoint(PointF point, MotionEvent event) {
    float x = event.getX(0) + event.getX(1);
    float y = event.getY(0) + event.getY(1);
    point.set(x / 2, y / 2);
  }

  /**
   * Equal to the square root of the ratio of squared lengths, that is, the ratio of vector
   * lengths: from (100,0) to (150,0) it gives 1.5.
   */
  public float calcZoomRatio(PointF v2, PointF v1) {

    return (float) FloatMath
        .sqrt((float) Math
            .exp((Math.log(v2.x * v2.x + v2.y * v2.y) - (Math.log(v1.x * v1.x + v1.y * v1.y))) / 1));
  }

  /**
   * Only uniform scaling is ever applied, so MSCALE_X stands for the scale on both axes.
   */
  private float getScale() {
    float[] values = new float[9];
    mMatrix.getValues(values);
    float scale = values[Matrix.MSCALE_X];

    return scale;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {

    // Scales are recomputed from the new view size and the last known photo size, and the photo is
    // re-centered, which drops any zoom or pan.
    mViewWidth = w;
    mViewHeight = h;

    //ズーム率の更新
    setScales();

    fitCenterInside();
  }

  /**
   * @param size (medium|large)
   * @return 1回目のトライで取得できた画像データ。取得できなかった場合はnull。
   */
  private byte[] getJpeg(final String size) throws InterruptedException, ExecutionException {
    byte[] jpeg = null;
    // URL at the time of the request, compared in onPostExecute so that a failure for a photo no
    // longer shown does not replace the current one.
    final String url = mPhotoUrl;
    final Future<byte[]> future = mDownloader.getImageFuture(mPhotoUrl, size);

    try {
      jpeg = future.get(TIME_OUT_FIRST_TRY, TimeUnit.SECONDS);
    } catch (TimeoutException e) {

      // The future is passed to the task, which only waits on it; the bytes are fetched again by
      // the re-entered load method.
      new AsyncTask<Future<byte[]>, Void, Throwable>() {

        private DialogMement mDialogMement;               // ダイアログを閉じるRunnable

        @Override
        protected void onPreExecute() {
          // ダイアログ表示先があり、プログレス表示が有効な場合のみ表示
          if (mDialogActivity != null && mbProgresShow == true) {
            // Dialog id 2000 is dismissed later by DialogMement through post, so the dismissal
            // runs on the UI thread after this callback finishes.
            mDialogActivity.showDialog(2000);

            mDialogMement = new DialogMement(mDialogActivity);
          }
        }

        @Override
        protected Throwable doInBackground(Future<byte[]>[] param) {

          Throwable error = null;
          Future<byte[]> future = param[0];

          try {
            future.get(TIME_OUT, TimeUnit.SECONDS);
          } catch (InterruptedException e) {
            error = e;
            e.printStackTrace();
          } catch (ExecutionException e) {
            error = e;
            e.printStackTrace();
          } catch (TimeoutException e) {
            error = e;
          }

          return error;
        }

        @Override
        protected void onPostExecute(Throwable throwable) {
          if (size.equals("large")) {
            // Cleared before changeLargeImage runs, so that call is not blocked and may set the
            // flag again if its own one-second wait times out.
            mLargePending = false;
          }

          if (throwable == null) {
            if (size.equals("medium")) {
              setPhotoUrl(mPhotoUrl);
            } else {
              changeLargeImage();
            }
          } else {
            // A failed large download leaves the middle image shown. Only a failed middle download
            // of the photo still shown switches to the error image.
            if (size.equals("medium") && url.equals(mPhotoUrl)) {
              setErrorImage();
            }
          }

          if (mDialogMement != null) {
            post(mDialogMement);
          }
        }

      }.execute(future);
    }

    return jpeg;
  }


  /**
   * Shows the bundled error image, marks that no large image exists and installs PhotoTouchError,
   * which still allows dragging and swiping to another photo.
   */
  private void setErrorImage() {
    setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.no_image_large));

    setPhotoSize();
    mImageSize = MIDDLE_IMAGE;
    mHaveLarge = false;
    initOperationParam();
    mTouchState = new PhotoTouchError();
    fitCenterInside();
  }


  /**
   * Returns to identity matrices and the idle touch state, which also ends any zoom, drag or
   * reduce animation state.
   */
  private void initOperationParam() {
    mTouchState = new PhotoTouchIni();

    mMatrix.reset();
    mSavedMatrix.reset();

    mOldVector = new PointF(0, 0);
    mMidPoint = new PointF();
  }


  private abstract class PhotoViewTouchState extends PhotoTouchState {
  }


  private class PhotoTouchIni extends PhotoViewTouchState {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      boolean flag = mGestureDetector.onTouchEvent(event);
      return flag;
    }

    /**
     * Saves the matrix as the drag origin and switches to PhotoTouchDrag, which then handles the
     * rest of this touch sequence.
     */
    @Override
    public boolean onDown(MotionEvent e) {

      mSavedMatrix.set(mMatrix);
      PointF down = new PointF(e.getX(), e.getY());

      mTouchState = new PhotoTouchDrag(down);

      return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

      mTouchState = new PhotoTouchIni();

      return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {

      float adjustX, adjustY;
      // When the 2.5 cap lies above center-crop, the double tap zooms about the tapped point;
      // otherwise about the view center.
      if (MAGNIFICATON_MAXIMUM_LARGE > mCenterCropScale) {
        adjustX = e.getX();
        adjustY = e.getY();
      } else {
        adjustX = mViewWidth / 2;
        adjustY = mViewHeight / 2;
      }

      zoomPhoto(adjustX, adjustY, getScale(), MAGNIFICATION_ON_DOUBLETAP, new PointF(0, 0));

      final float nowScale = getScale();

      // Can only happen in zoomPhoto's middle band, which has no 2.5 cap; for example center-crop
      // 3.0 and scale 1.5 doubles to 3.0, which is then eased back toward 2.5.
      if (nowScale > MAGNIFICATON_MAXIMUM_LARGE && nowScale > mCenterInsideScale) {

        final float x = adjustX;
        final float y = adjustY;

        new AsyncTask<Void, Double, Void>() {

          /**
           * ダブルタップによる拡大後、最大拡大率を超えた分を徐々に縮小する
           */

          // 縮小の総拡大率を計算
          double GetReducedRatio() {
            // Total factor for the reduction, for example 2.5 / 3.0, which is about 0.83;
            // stepRatio is its tenth root.
            double ratio = Math.max(MAGNIFICATON_MAXIMUM_LARGE, mCenterInsideScale) / nowScale;
            return ratio;
          }

          // 縮小を行う時間の幅(ミリ秒)
          static final long duration = 300L;

          static final long reduceStepNum = 10L;  //  縮小の総回数

          // 1回あたりの縮小割合
          final double stepRatio = Math.exp(Math.log(GetReducedRatio()) / reduceStepNum);

          // 1回あたりの縮小を行う時間間隔
          final long stepTime = duration / reduceStepNum;

          // 縮小中は操作を受け付けない
          @Override
          protected void onPreExecute() {
            // Touches are swallowed until onPostExecute restores the idle state.
            mTouchState = new PhotoTouchNoOperation();
          }

          @Override
          protected Void doInBackground(Void... params) {

            double stepCount;
            long currentTime;
            long lastTime = System.currentTimeMillis();
            long endTime = lastTime + duration;

            // Busy-loops for 300 ms and publishes elapsed time in units of the 30 ms step, so a
            // late step is published as a larger exponent instead of being dropped.
            for (currentTime = lastTime; currentTime < endTime; ) {
              currentTime = System.currentTimeMillis();
              long elapsed = currentTime - lastTime;

              if (elapsed >= stepTime) {
                lastTime = currentTime;
                stepCount = (double) elapsed / (double) stepTime;

                // invoke onProgressUpdate
                publishProgress(stepCount);
              }
            }

            return null;
          }

          @Override
          protected void onProgressUpdate(Double... values) {
            double factor = values[0];
            final float zoomRatio = (float) Math.pow(stepRatio, factor);

            mMatrix.postScale(zoomRatio, zoomRatio, x, y);
            setImageMatrix(mMatrix);
          }

          @Override
          protected void onPostExecute(Void result) {

            // Elapsed-time exponents need not add up to exactly 10, so the final scale is set
            // exactly to the target.
            float adjustZoomRatio = Math.max(MAGNIFICATON_MAXIMUM_LARGE, mCenterInsideScale) /
                getScale();
            mMatrix.postScale(adjustZoomRatio, adjustZoomRatio, x, y);
            setImageMatrix(mMatrix);

            mTouchState = new PhotoTouchIni();
          }
        }.execute();
      }

      return true;
    }
  }


  /**
   * Active only during the double-tap reduce animation; touches are consumed and never reach the
   * gesture detector.
   */
  private class PhotoTouchNoOperation extends PhotoViewTouchState {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      return true;
    }
  }


  private class PhotoTouchError extends PhotoViewTouchState {

    private PointF mDown;

    @Override
    public boolean onTouch(View v, MotionEvent event) {

      // On finger lift, the swipe is checked first; only when no photo change happened is the
      // matrix snapped back.
      if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
        if (mDown != null && shiftPhoto(event.getX() - mDown.x)) {
          return true;
        }
        fitWindow();
      }

      return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {

      mSavedMatrix.set(mMatrix);
      mDown = new PointF(e.getX(), e.getY());

      return true;
    }


    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      dragPhoto(e1, e2);

      return true;
    }


  }


  private class PhotoTouchDrag extends PhotoViewTouchState {
    private PointF mDown;

    private PhotoTouchDrag(PointF down) {

      mDown = down;
    }

    /**
     * Handles lift and second-finger events itself; all other events reach the gesture detector,
     * whose onScroll drags the photo.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      boolean flag = false;
      switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_UP:

          if (mDown == null) {

          } else {
            flag = shiftPhoto(event.getX() - mDown.x);
          }

          // When the swipe switched photos, the state is left unchanged here.
          if (!flag) {
            fitWindow();
            mTouchState = new PhotoTouchIni();
          }
          break;

        case MotionEvent.ACTION_POINTER_DOWN:
          // Snaps the drag into bounds, then records the start matrix, finger vector and midpoint
          // that PhotoTouchZoom measures against.
          fitWindow();
          mSavedMatrix.set(mMatrix);

          mOldVector = calcVector(event);
          calcMidPoint(mMidPoint, event);

          mTouchState = new PhotoTouchZoom();
          flag = true;

          break;
      }

      if (!flag) {

        flag = mGestureDetector.onTouchEvent(event);
      }

      return flag;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

      mTouchState = new PhotoTouchIni();

      return true;
    }


    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      dragPhoto(e1, e2);

      return true;
    }


  }


  private class PhotoTouchZoom extends PhotoViewTouchState {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      boolean flag = false;
      // At the first finger lift, a scale above 2.5 is brought back down to the allowed maximum,
      // and a scale at or below center-inside is re-centered.
      if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
        final float nowScale = getScale();
        if (nowScale > MAGNIFICATON_MAXIMUM_LARGE) {

          // 記憶している2点の中心を中心に最大倍率に合わせる
          if (MAGNIFICATON_MAXIMUM_LARGE > mCenterCropScale) {
            // Scales back to exactly 2.5 about the pinch midpoint recorded when the second finger
            // went down.
            final float adjustZoom = MAGNIFICATON_MAXIMUM_LARGE / nowScale;
            mMatrix.postScale(adjustZoom, adjustZoom, mMidPoint.x, mMidPoint.y);
            setImageMatrix(mMatrix);
          } else if (MAGNIFICATON_MAXIMUM_LARGE > mCenterInsideScale) {
            // 画面一杯に合わせた後、画面中央を中心に最大倍率まで拡大
            final float adjustZoom = mCenterCropScale / nowScale;
            mMatrix.postScale(adjustZoom, adjustZoom, mMidPoint.x, mMidPoint.y);
            if (mCenterInsideOrientation == FIT_X) {
              fitWindowEdgeY();
            } else {
              fitWindowEdgeX();
            }

            final float zoomTemp = MAGNIFICATON_MAXIMUM_LARGE / mCenterCropScale;
            mMatrix.postScale(zoomTemp, zoomTemp, mViewWidth / 2, mViewHeight / 2);
            if (mCenterInsideOrientation == FIT_X) {
              fitWindowEdgeX();
            } else {
              fitWindowEdgeY();
            }
            setImageMatrix(mMatrix);
          } else {
            // 中央表示
            fitCenterInside();
          }

        } else if (nowScale <= mCenterInsideScale) {
          // 中央表示
          fitCenterInside();
        }

        mTouchState = new PhotoTouchIni();
        flag = true;
      }

      if (!flag) {
        flag = mGestureDetector.onTouchEvent(event);
      }

      return flag;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

      // Each scroll compares the current finger vector with the previous step; zoomPhoto then
      // stores the new vector and matrix.
      PointF newVector = calcVector(e2);
      float zoomRatio = calcZoomRatio(newVector, mOldVector);
      zoomPhoto(mMidPoint.x, mMidPoint.y, getScale(), zoomRatio, newVector);

      return true;

    }


    @Override
    public boolean onSingleTapUp(MotionEvent e) {

      mTouchState = new PhotoTouchIni();

      return true;
    }


  }


  /**
   * Runnable that dismisses dialog 2000 on the activity that showed it, skipped when that activity
   * is finishing.
   */
  private class DialogMement implements Runnable {

    private Activity mActivity;

    private DialogMement(Activity acti) {
      mActivity = acti;
    }

    @Override
    public void run() {
      if (mActivity.isFinishing() == false) {
        mActivity.dismissDialog(2000);
      }
    }
  }

  /**
   * Prints the translation and scale of a matrix through DbgUtil.
   */
  private void logMatrix(Matrix matrix) {
    float[] values = new float[9];
    matrix.getValues(values);

    DbgUtil.println(TAG, "MTRANS_X: " + values[Matrix.MTRANS_X]);
    DbgUtil.println(TAG, "MTRANS_Y: " + values[Matrix.MTRANS_Y]);

    DbgUtil.println(TAG, "MSCALE_X: " + values[Matrix.MSCALE_X]);

  }

  /**
   * Clamps a horizontal drag so that the translation stays between minus the overflow and zero.
   * With a scaled width of 960, a view width of 480 and a start at -100, the result stays within
   * -380 to 100.
   */
  private float limitNoBoundingX(float distanceX) {
    float[] values = new float[9];
    mMatrix.getValues(values);

    final float mScaleX = values[Matrix.MSCALE_X];
    float mTransX = values[Matrix.MTRANS_X];

    float adjustDx;

    final float limit = mPhotoWidth * mScaleX - mViewWidth;

    adjustDx = Math.max(distanceX, -mTransX - limit);
    adjustDx = Math.min(adjustDx, -mTransX);

    return adjustDx;
  }

  /**
   * Same clamp as limitNoBoundingX for the vertical axis, using MSCALE_Y and MTRANS_Y of the
   * matrix reset to the saved start.
   */
  private float limitNoBoundingY(float distanceY) {
    float[] values = new float[9];
    mMatrix.getValues(values);

    final float mScaleY = values[Matrix.MSCALE_Y];
    float mTransY = values[Matrix.MTRANS_Y];

    float adjustDy;

    final float limit = mPhotoHeight * mScaleY - mViewHeight;

    adjustDy = Math.max(distanceY, -mTransY - limit);
    adjustDy = Math.min(adjustDy, -mTransY);

    return adjustDy;
  }

}
