/*
 * Base view for a map marker that inflates a sub-view, measures it off-screen and hands its
 * drawing cache to a renderer as a bitmap. Map position updates fill two-slot GL coordinates that
 * are read back through getGLX, getGLY and getHitRect. Every invalidate, post and postDelayed goes
 * to a redraw listener. The rerender task also sets the flag that lets getRenderBitmap return the
 * cache until onEndRender clears it. Focus changes tint a border built from layered copies of a
 * bitmap and shift the padding, and compareTo orders views by priority and then by position.
 */
package melbevel.core.english.map.poi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import melbevel.core.english.R;
import melbevel.core.english.map.opengl.Renderable;
import melbevel.core.english.map.opengl.RenderableView;
import melbevel.core.english.map.zdcmap.ZdcMap;
import melbevel.core.english.map.zdcmap.ZdcTarget;

public abstract class PoiView extends FrameLayout implements ZdcMap.PositionListener, RenderableView {

	protected static final int FOCUS_FILTER_COLOR = 0xFF21C7EF;
	/**
	 * Shared by all instances. It is decoded once from R.drawable.pin_blue in initialize and only
	 * assigned there.
	 */
	private static Bitmap sDefaultBorderBitmap;
	private static final int BORDER_IMAGE_LAYER_COUNT = 8;
	protected static final int FOCUS_ADJUST_X = 5;
	protected static final int FOCUS_ADJUST_Y = 4;
	/**
	 * Length limit for getShortenedName. A name is cut only when it is longer than this limit plus
	 * one.
	 */
	private static final int NOT_OMMITED_MAX_CHARACTERS = 5;
	
	/**
	 * Ranks returned by getPriority. compareTo subtracts them, so a larger value sorts after a
	 * smaller one, and PRIORITY_HIGH_LIGHT comes last at 11.
	 */
	protected static final int PRIORITY_MIN = 0;
	protected static final int PRIORITY_MARKER = PRIORITY_MIN + 1;
	protected static final int PRIORITY_CLUSTER = PRIORITY_MARKER + 1;
	protected static final int PRIORITY_SOUVENIR = PRIORITY_CLUSTER + 1;
	protected static final int PRIORITY_GOURMET = PRIORITY_SOUVENIR + 1;
	protected static final int PRIORITY_AIRPORT = PRIORITY_GOURMET + 1;
	protected static final int PRIORITY_STATION = PRIORITY_AIRPORT + 1;
	protected static final int PRIORITY_NORMAL = PRIORITY_STATION + 1;
	protected static final int PRIORITY_BADGE_NO_CHCEK = PRIORITY_NORMAL + 1;
	protected static final int PRIORITY_BADGE_CHECKD_IN = PRIORITY_BADGE_NO_CHCEK + 1;
	protected static final int PRIORITY_SHOOT_POINT = PRIORITY_BADGE_CHECKD_IN + 1;
	protected static final int PRIORITY_HIGH_LIGHT = PRIORITY_SHOOT_POINT + 1;
	

	/** POI の名前として表示できる文字数の上限 @see {@link #getSuitableName(String)} */
	private static final int MAX_POI_CHARACTERS = 100;

	public static final int INVALID_INDEX = -1;

	/**
	 * Hit rectangle in map pixels, rewritten on each getHitRect call.
	 */
	public float mDispX1;
	public float mDispX2;
	public float mDispY1;
	public float mDispY2;

	/**
	 * One padding contribution. calcAndSetPadding adds up a list of these, so several sources can
	 * each own an entry.
	 */
	protected static class PaddingBuf {
		int mLeft;
		int mTop;
		int mRight;
		int mBottom;

		public void setLeft(int left) {
			mLeft = left;
		}

		public void setTop(int top) {
			mTop = top;
		}

		public void setRight(int right) {
			this.mRight = right;
		}

		public void setBottom(int bottom) {
			this.mBottom = bottom;
		}

		public void set(int left, int top, int right, int bottom) {
			mLeft = left;
			mTop = top;
			mRight = right;
			mBottom = bottom;
		}
		
		public void setPadding(View view) {
			view.setPadding(mLeft, mTop, mRight, mBottom);
		}
	} // end PaddingBuf

	protected ViewGroup mSubView;
	private ZdcTarget position;
	/**
	 * initialize adds mLocatorPadding as the first entry. Focus changes edit that entry and then
	 * sum the list again.
	 */
	protected List<PaddingBuf> mLocatorPaddingList = new ArrayList<PoiView.PaddingBuf>();
	private PaddingBuf mLocatorPadding = new PaddingBuf();
	protected String mNameEllipsis;
	private ZdcMap.RedrawListener mRedrawListener;
	/**
	 * Gate for getRenderBitmap. It is true at construction, set again by the task queued in
	 * notifyRerender, and cleared by onEndRender.
	 */
	boolean mIsRender = true;

	/**
	 * Two slots per axis. notifyMapPosition writes the slot at sModelBufferIndexForCalc, while
	 * getGLX, getGLY and getHitRect read the slot at sModelBufferIndexForRender.
	 */
	public float[] mGLX = new float[2];
	public float[] mGLY = new float[2];

	/**
	 * Subtracted from the GL coordinates; it is 5 and 4 while focused, otherwise 0.
	 */
	protected int mAdjustX;

	protected int mAdjustY;

	protected int mMapHeight;

	/**
	 * Number of frames left to skip in discardFrame. Any negative value, such as INVALID_INDEX,
	 * means none.
	 */
	protected int mDiscardFrame = INVALID_INDEX;

	/**
	 * Bitmap behind the current border layers. setBorderImage compares it by reference to skip
	 * rebuilding the layers.
	 */
	private Bitmap mBorderBitmap;

    /**
     * Pixel offsets of the pin within the view. The left offset moves the GL x coordinate and the
     * bottom offset moves the hit rectangle.
     */
    protected abstract int getLeftOffset();
    protected abstract int getBottomOffset();
    
	public PoiView(Context context) {
		super(context);
		initialize(context);
	} // end PoiView()

	public PoiView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	} // end PoiView()

	public PoiView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	} // end PoiView()

	/**
	 * Runs inside every constructor, so a subclass override of prepareSubView executes before that
	 * subclass's own fields are initialised.
	 */
	private void initialize(Context context) {
		// ネームプレートを追加
		mSubView = (ViewGroup)prepareSubView(R.layout.map_poi_normal);
		addView(mSubView);
		if (null == sDefaultBorderBitmap) {
			Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.pin_blue);
			// The decoded resource is copied as a mutable ARGB_8888 bitmap and the source is
			// recycled, so only the copy is kept.
			sDefaultBorderBitmap = src.copy(Bitmap.Config.ARGB_8888, true);
			src.recycle();
		} // end if
		setBorderImage(mSubView, sDefaultBorderBitmap);
		// prepareSubView leaves the sub-view GONE, and it is made visible only after the border is
		// set.
		mSubView.setVisibility(View.VISIBLE);

		// 描画品質 DRAWING_CACHE_QUALITY_HIGH を適用します。
		setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
		// Suffix appended by getShortenedName when it cuts a name.
		mNameEllipsis = context.getString(R.string.map_poi_name_ellipsis);
		mLocatorPaddingList.add(mLocatorPadding);
	} // end initialize()

	protected View prepareSubView(int resId) {
		// Inflates without a parent and returns the view GONE. Subclass overrides call this first
		// and then adjust the result.
		View subView = inflate(getContext(), resId, null);
		subView.setVisibility(View.GONE);
		return subView;
	} // end prepareSubView()

	/**
	 * POIViewの実際の描画領域を保持できるよう、
	 * onMeasure()やonLayout()を呼び出します。
	 * <br />
	 * 呼び出し元とは別のスレッドから呼び出されることを想定しています。
	 */
	public void measureAndLayout() {
		// Defers the work through this class's post, which goes to the redraw listener rather than
		// the view's message queue. With no listener, nothing runs.
		post(new Runnable() {
			@Override
			public void run() {
				measureAndLayoutImmediately();
			} // end run()
		});
	} // end measureAndLayout()

	/**
	 * POIViewの実際の描画領域を保持できるよう、
	 * onMeasure()やonLayout()を呼び出します。
	 * <br />
	 * このメソッドは呼び出し元と同じスレッドで実行されることを想定しています。
	 */
	public void measureAndLayoutImmediately() {
		// ドローイングキャッシュを有効にします。
		setDrawingCacheEnabled(true);
		measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int measuredWidth = getMeasuredWidth();
		int measuredHeight = getMeasuredHeight();
		// Lays the view out at the origin with its measured size, so the drawing cache enabled
		// above covers exactly the content.
		layout(0, 0, measuredWidth, measuredHeight);
	} // end measureAndLayoutImmediately()
	

	/**
	 * POI に対してマッピング位置を設定します。
	 * @param x マッピング位置X座標
	 * @param y マッピング位置Y座標
	 */
	public void setPosition(int x, int y) {
		position = new ZdcTarget(x, y, 1);
	} // end SetPosition()


	/**
	 * POIのマッピング位置 を取得します。
	 */
	public ZdcTarget getPosition() {
		return position;
	} // end getPosition()


	/**
	 * 選択時の状態を設定します。
	 */
	@Override
	public void setSelected(boolean selected) {
		// Acts only when the state really changes, so repeated calls do not redo focus work. The
		// focus look is applied before super records the new state.
		if (isSelected() != selected) {
			if (selected) {
				showFocus();
			} else {
				hideFocus();
			}
			super.setSelected(selected);
		}
	}

	protected void hideFocus() {
		View pinBorder = (ImageView) mSubView.findViewById(R.id.poiPinBorderImageView);
		if (null != pinBorder) {
			((ImageView) pinBorder).clearColorFilter();
			pinBorder.setVisibility(View.GONE);
		}
		ImageView locator = (ImageView) mSubView.findViewById(R.id.poiLocator);
		if (null != locator) {
			// Clearing only this entry removes the focus inset but keeps any other entries in the
			// sum.
			mLocatorPadding.set(0,0,0,0);
			calcAndSetPadding(locator, mLocatorPaddingList);
		}
		measureAndLayout();
		mAdjustX = 0;
		mAdjustY = 0;
	} // end hideFocus()

	protected void showFocus() {
		View pinBorder = mSubView.findViewById(R.id.poiPinBorderImageView);
		if (null != pinBorder) {
			pinBorder.setVisibility(View.VISIBLE);
			((ImageView) pinBorder).setColorFilter(FOCUS_FILTER_COLOR,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView locator = (ImageView) mSubView.findViewById(R.id.poiLocator);
		if (null != locator) {
			// Pads the locator by 5 on the left and 4 on top. With no other entries, the applied
			// padding is (5,4,0,0).
			mLocatorPadding.set(FOCUS_ADJUST_X,FOCUS_ADJUST_Y,0,0);
			calcAndSetPadding(locator, mLocatorPaddingList);
		}
		measureAndLayout();
		// The renderer reads coordinates reduced by the same amounts as the padding, so a GLX of
		// 478 becomes 473 and a GLY of 250 becomes 246.
		mAdjustX = FOCUS_ADJUST_X;
		mAdjustY = FOCUS_ADJUST_Y;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The press state is set through post, so it waits for the redraw listener. Returning
			// true keeps the rest of the gesture coming to this view.
			post(new Runnable() {
				
				@Override
				public void run() {
					setPressed(true);
					Log.e("PoiView", "onTouchEvent ACTION_DOWN");
				}
			});
			handled = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Unpressing is delayed by 100 ms, so the pressed look stays visible briefly after
			// release or cancel.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					setPressed(false);
					Log.e("PoiView", "onTouchEvent ACTION_UP");
				}
			}, 100);
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}
	
	
	@Override
	public void setPressed(boolean pressed) {
		Log.e("PoiView", "setPressed = " + String.valueOf(pressed));
		super.setPressed(pressed);
		// This invalidate also calls notifyRerender, so the pressed look reaches the render
		// bitmap.
		invalidate();
	}
	
	/**
	 * 再描画を通知するリスナを設定します。
	 * 
	 * @param redrawListener 再描画を通知するリスナ
	 */
	public void setRedrawListener(ZdcMap.RedrawListener redrawListener) {
		this.mRedrawListener = redrawListener;
	} //end setRedrawListener()

	@Override
	public float getGLX() {
		return mGLX[Renderable.sModelBufferIndexForRender] - mAdjustX;
	} // end getGLX()

	@Override
	public float getGLY() {
		return mGLY[Renderable.sModelBufferIndexForRender] - mAdjustY;
	} // end getGLY()

	@Override
	public boolean discardFrame() {
		boolean discard;
		// Counts down. With mDiscardFrame at 2, the calls return true three times (2 to 1, 1 to 0,
		// 0 to -1) and then false.
		if(mDiscardFrame < 0){
			discard = false;
		}else{
			mDiscardFrame--;
			discard = true;
		}
		return discard;
	} // end discardFrame()
	
	@Override
	public void notifyMapPosition(ZdcTarget target, int width, int height) {
		ZdcTarget position = getPosition();
		// Moves the origin to the centre and flips y. For width 800, height 600, display point
		// (100,50) and left offset 22, GLX is 100+400-22 = 478 and GLY is 600-50-300 = 250. Only
		// the calc slot is written.
		mGLX[Renderable.sModelBufferIndexForCalc] = position.getDisplayX(target) + (width >> 1) - getLeftOffset();
		mGLY[Renderable.sModelBufferIndexForCalc] = height - position.getDisplayY(target) - (height >> 1);
		mMapHeight = height;
	} // en notifyMapPosition()
	
	public void setMapPosition(ZdcTarget target, int width, int height) {
		ZdcTarget position = getPosition();
		// Uses the same arithmetic as notifyMapPosition but fills both slots, so readers of the
		// render slot see the new position at once.
		mGLX[Renderable.sModelBufferIndexForCalc] = position.getDisplayX(target) + (width >> 1) - getLeftOffset();
		mGLX[Renderable.sModelBufferIndexForRender] = position.getDisplayX(target) + (width >> 1) - getLeftOffset();
		mGLY[Renderable.sModelBufferIndexForCalc] = height - position.getDisplayY(target) - (height >> 1);
		mGLY[Renderable.sModelBufferIndexForRender] = height - position.getDisplayY(target) - (height >> 1);
		mMapHeight = height;
	} // end setMapPosition()

    @Override
    public void getHitRect(Rect hitRect) {
        // Converts back to top-left map coordinates. With height 600, GLY 250 and a bottom offset
        // of 64, the top is 600-250-64 = 286, and the size comes from the last layout.
        mDispX1 = mGLX[Renderable.sModelBufferIndexForRender];
        mDispY1 = mMapHeight - mGLY[Renderable.sModelBufferIndexForRender] - getBottomOffset();
        mDispX2 = mDispX1 + getWidth();
        mDispY2 = mDispY1 + getHeight();
        hitRect.set((int) mDispX1, (int) mDispY1, (int) mDispX2, (int) mDispY2);
    } // end getHitRect()
    
	@Override
	public void invalidate(Rect dirty) {
		super.invalidate(dirty);
		// Each invalidate variant also queues a rerender, which reopens the getRenderBitmap gate.
		notifyRerender();
	}
	
	@Override
	public void invalidate(int left, int top, int right, int bottom) {
		super.invalidate(left, top, right, bottom);
		notifyRerender();
	}
	
	@Override
	public void invalidate() {
		super.invalidate();
		notifyRerender();
	}
	
	private void notifyRerender() {
		if (mRedrawListener != null) {
			mRedrawListener.notifyRerender(new Runnable() {
				@Override
				public void run() {
					mIsRender = true;
				}
			});
		}
	} // end notifyRerender()
	
	/**
	 * 表示内容の更新のため、再度描画処理を行ってくれる要求を出します。
	 * @param task タスク
	 * @return タスクを受け付けた場合 true
	 */
	@Override
	public boolean post(Runnable task) {
		// Replaces View.post, so tasks go to the redraw listener. True is returned even when there
		// is no listener and the task does not run.
		if (mRedrawListener != null) {
			mRedrawListener.notifyRerender(task);
		} // end if
		return true;
	} // end post()

	@Override
	public boolean postDelayed(final Runnable task, long delayMillis) {
		// The task is handed to the listener after the delay, scheduled on the main looper
		// without blocking the calling thread. With no listener, nothing is scheduled.
		final ZdcMap.RedrawListener listener = mRedrawListener;
		// The listener is read once at call time, so a later setRedrawListener does not redirect
		// this task.
		if (listener != null) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					listener.notifyRerender(task);
				}
			}, delayMillis);
		} // end if
		return true;
	} // end postDelayed()
	
	/**
	 * PoiView のバッファ間の比較を行います。
	 * @param another もう一つのPoiView
	 */
	@Override
	public int compareTo(RenderableView another) {
		int result;
		// A view that is not a PoiView compares equal. Ties in priority fall back to position,
		// larger y first and then larger x, so a view at y 300 sorts before one at y 200.
		if (!(another instanceof PoiView)) {
			result = 0;
		} else {
			int priorityResult
				= getPriority() - ((PoiView) another).getPriority();
			if(priorityResult == 0){
				ZdcTarget thisPosition = position;
				ZdcTarget anotherPosition = ((PoiView)another).position;
				int yResult = anotherPosition.mY - thisPosition.mY;
				if(yResult != 0){
					result = yResult;
				}else{
					int xResult = anotherPosition.mX - thisPosition.mX;
					result = xResult;
				}
			}else{
				result = priorityResult;
			} // end if / else
		} // end if / else
		return result;
	} // end compareTo()
	
	/**
	 * PoiViewのクラス毎に描画の優先順位を取得します。
	 * 本メソッドがそのまま使用されることはなく、小クラスで実装された場合、そのクラスでの描画の優先順位を返します。
	 * @return 各クラスでの描画の優先順位
	 */
	public int getPriority(){
		return PRIORITY_MIN;
	} // end getPriority()
	
	/**
	 * 短縮された文字列を返します。短縮されなかった場合は元の文字列をそのまま返します。
	 * 
	 * @param sourceName 短縮前の文字列
	 * @return 短縮された文字列
	 * @see #NOT_OMMITED_MAX_CHARACTERS
	 */
	protected String getShortenedName(String sourceName) {
		return getShortenedName(sourceName, NOT_OMMITED_MAX_CHARACTERS);
	} // end getShortenedName()

	protected String getSuitableName(String sourceName) {
		// Allows up to 100 characters plus the ellipsis, and a 101-character name is kept whole.
		return  getShortenedName(sourceName, MAX_POI_CHARACTERS);
	} // end getSuitableName()
	
	private String getShortenedName(String sourceName, int maxCharNum) {
		String result = sourceName;
		// Cuts only when the name is longer than the limit plus one. With a limit of 5, "ABCDEF"
		// is kept and "ABCDEFG" becomes "ABCDE" plus the ellipsis text; null passes through.
		if (sourceName != null && result.length() > maxCharNum + 1) {
			StringBuilder builder = new StringBuilder();
			builder.append(sourceName.substring(0, maxCharNum)).append(mNameEllipsis);
			result = builder.toString();
		}
		return result;
	} // end getShortenedName()
	

	/**
	 * Sums each side over all entries and applies the totals, replacing the view's previous
	 * padding.
	 */
	protected void calcAndSetPadding(View view, List<PaddingBuf> paddings) {
		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;
		for (PaddingBuf buf : paddings) {
			left += buf.mLeft;
			top += buf.mTop;
			right += buf.mRight;
			bottom += buf.mBottom;
		} // end for
		view.setPadding(left, top, right, bottom);
	} // end calcAndSetPadding()

	protected void setBorderImage(View subView, Bitmap borderBitmap) {
		// Compares by reference, so passing the same bitmap again does not rebuild the layers.
		if (mBorderBitmap != borderBitmap) {
			mBorderBitmap = borderBitmap;
			updateBorderImage(subView);
		}
	}

	protected void updateBorderImage(View subView) {
		ImageView pinBorder = (ImageView) subView
				.findViewById(R.id.poiPinBorderImageView);
		if (null != pinBorder && null != mBorderBitmap) {
			// Eight copies at insets of 0, 4 or 8 on each axis, covering every combination except
			// (4,4). The SRC_IN filter in showFocus then tints all of them with
			// FOCUS_FILTER_COLOR.
			Drawable[] layers = new Drawable[BORDER_IMAGE_LAYER_COUNT];
			for (int i = 0; i < BORDER_IMAGE_LAYER_COUNT; i++) {
				layers[i] = new BitmapDrawable(getResources(), mBorderBitmap);
			}
			LayerDrawable drawable = new LayerDrawable(layers);
			// 左上
			drawable.setLayerInset(0, 0, 0, 0, 0);
			// 右上
			drawable.setLayerInset(1, 8, 0, 0, 0);
			// 中上
			drawable.setLayerInset(2, 4, 0, 0, 0);
			// 左中
			drawable.setLayerInset(3, 0, 4, 0, 0);
			// 右中
			drawable.setLayerInset(4, 8, 4, 0, 0);
			// 左下
			drawable.setLayerInset(5, 0, 8, 0, 0);
			// 右下
			drawable.setLayerInset(6, 8, 8, 0, 0);
			// 中下
			drawable.setLayerInset(7, 4, 8, 0, 0);
			pinBorder.setImageDrawable(drawable);
		}
	}

	@Override
	public Bitmap getRenderBitmap() {
		// Returns the cache only between construction or a rerender notice and the next
		// onEndRender, and returns null otherwise.
		return mIsRender ? getDrawingCache() : null;
	} // end getRenderBitmap()
	
	@Override
	public void onEndRender() {
		// Drops the caches of every view in the tree before closing the gate.
		destroyDrawingCacheView(this);
		mIsRender = false;
	} // end onEndRender()
	
	private void destroyDrawingCacheView(View vievGroup) {
		vievGroup.destroyDrawingCache();
		if (vievGroup instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) vievGroup;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				destroyDrawingCacheView(child);
			}
		}
	}
} // end class
