/*
 * A GLSurfaceView that keeps its own locked list of child views, which must implement
 * RenderableView, and routes touch events to them itself. Each event is hit-tested against every
 * visible or animating child. On ACTION_DOWN, two or more hits go to the overlap listener if one
 * is set. Otherwise the most recently added hit child gets the event in its own coordinates and,
 * if it accepts, becomes the target for the rest of the gesture. Events with no target fall back
 * to GLSurfaceView's own dispatch.
 */
package melbevel.core.english.map.opengl;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import melbevel.core.english.map.poi.KankoPoiView;

/*
 * GLSurfaceView that dispatches touch events to its renderable child views.
 */
public class GLViewGroup extends GLSurfaceView {
	protected final static int CLIP_TO_PADDING_MASK = 0x22;

	public final static int PERSISTENT_NO_CACHE = 0x0;

	public final static int PERSISTENT_ANIMATION_CACHE = 0x1;

	public final static int PERSISTENT_SCROLLING_CACHE = 0x2;

	public final static int PERSISTENT_ALL_CACHES = 0x3;

	private final static int CHILD_LEFT_INDEX = 0;
	private final static int CHILD_TOP_INDEX = 1;

	private static final int FLAG_MASK_FOCUSABILITY = 0x60000;

	public static final int FOCUS_BEFORE_DESCENDANTS = 0x20000;

	public static final int FOCUS_AFTER_DESCENDANTS = 0x40000;

	public static final int FOCUS_BLOCK_DESCENDANTS = 0x60000;

	private static final int[] DESCENDANT_FOCUSABILITY_FLAGS = new int[] { FOCUS_BEFORE_DESCENDANTS,
			FOCUS_AFTER_DESCENDANTS, FOCUS_BLOCK_DESCENDANTS, };

	protected static final int FLAG_USE_CHILD_DRAWING_ORDER = 0x400;
	protected static final int FLAG_SUPPORT_STATIC_TRANSFORMATIONS = 0x800;
	private static final int FLAG_CLIP_CHILDREN = 0x1;
	private static final int FLAG_CLIP_TO_PADDING = 0x2;
	private static final int FLAG_INVALIDATE_REQUIRED = 0x4;
	private static final int FLAG_RUN_ANIMATION = 0x8;
	private static final int FLAG_ANIMATION_DONE = 0x10;

	private static final int FLAG_NOTIFY_CHILDREN_ON_DRAWABLE_STATE_CHANGE = 0x10000;

	protected int mGroupFlags;

	protected int mPersistentDrawingCache;

	private final static int FLAG_PADDING_NOT_NULL = 0x20;
	private final static int FLAG_ANIMATION_CACHE = 0x40;
	private final static int FLAG_OPTIMIZE_INVALIDATE = 0x80;
	private final static int FLAG_CLEAR_TRANSFORMATION = 0x100;
	private final static int FLAG_NOTIFY_ANIMATION_LISTENER = 0x200;

	private final static int FLAG_ALPHA_LOWER_THAN_ONE = 0x1000;

	private final static int FLAG_ADD_STATES_FROM_CHILDREN = 0x2000;
	private final static int FLAG_ALWAYS_DRAWN_WITH_CACHE = 0x4000;
	private final static int FLAG_CHILDREN_DRAWN_WITH_CACHE = 0x8000;

	private final static int FLAG_DISALLOW_INTERCEPT = 0x80000;

	/**
	 * Every access holds the list's own lock, which a synchronized list needs during iteration.
	 */
	private List<View> mChildren;
	private RectF mInvalidateRegion;
	private View mFocused;
	private final Rect mTempRect = new Rect();
	private final Paint mCachePaint = new Paint();

	private int mScrollX = 0;
	private int mScrollY = 0;

	public GLViewGroup(Context context) {
		super(context);
		initViewGroup();
	}

	public GLViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViewGroup();
	}

	private void initViewGroup() {
		mGroupFlags |= FLAG_CLIP_CHILDREN;
		mGroupFlags |= FLAG_CLIP_TO_PADDING;
		mGroupFlags |= FLAG_ANIMATION_DONE;
		mGroupFlags |= FLAG_ANIMATION_CACHE;
		mGroupFlags |= FLAG_ALWAYS_DRAWN_WITH_CACHE;
		setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
		// 多少DECORATE Renderable 的 ArrayList會乘載
		int mArrayCapacity = 12;
		mChildren = Collections.synchronizedList(new ArrayList<View>(mArrayCapacity));
		mCachePaint.setDither(false);
		mPersistentDrawingCache = PERSISTENT_SCROLLING_CACHE;
	}

	/**
	 * Set how descendants of a ViewGroup interact with focus
	 */
	public void setDescendantFocusability(int focusability) {
		switch (focusability) {
		case FOCUS_BEFORE_DESCENDANTS:
		case FOCUS_AFTER_DESCENDANTS:
		case FOCUS_BLOCK_DESCENDANTS:
			break;
		default:
			throw new IllegalArgumentException("must be one of FOCUS_BEFORE_DESCENDANTS, "
					+ "FOCUS_AFTER_DESCENDANTS, FOCUS_BLOCK_DESCENDANTS");
		}
		// Clears both focusability bits before setting the new value; for example,
		// FOCUS_BLOCK_DESCENDANTS, 0x60000, fills the whole mask.
		mGroupFlags &= ~FLAG_MASK_FOCUSABILITY;
		mGroupFlags |= (focusability & FLAG_MASK_FOCUSABILITY);
	}

	private View mMotionTarget;
	private List<View> mMotionTargets;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = false;

		int actionMasked = ev.getAction();

		float xf = ev.getX();
		float yf = ev.getY();
		// Nothing in this class changes the scroll offsets from 0, so the scrolled coordinates
		// equal the raw ones.
		float scrolledXf = xf + mScrollX;
		float scrolledYf = yf + mScrollY;
		final Rect frame = mTempRect;
		// 重疊的東西才會將自己加入 list
		ArrayList<View> overlaped = new ArrayList<View>();
		int xi = (int) scrolledXf;
		int yi = (int) scrolledYf;
		synchronized (mChildren) {
			int count = mChildren.size();
			// Walking backwards puts the most recently added hit child first in the overlap list,
			// and single-target dispatch picks that child.
			for (int i = count - 1; i >= 0; i--) {
				final View child = mChildren.get(i);
				// Hidden children still take hits while an animation is attached. A KankoPoiView's
				// delegate rectangle, when set, replaces its hit rect.
				if (child.getVisibility() == VISIBLE || child.getAnimation() != null) {
					if(child instanceof KankoPoiView && ((KankoPoiView) child).getDelegateRect() != null) {
						frame.set(((KankoPoiView) child).getDelegateRect());
					} else {
						child.getHitRect(frame);
					}
					if (frame.contains(xi, yi)) {
						overlaped.add(child);
					}
				}
			}
		}

		// Each new gesture drops the targets left from the previous one.
		if (actionMasked == MotionEvent.ACTION_DOWN) {
			if (mMotionTarget != null)
				mMotionTarget = null;
			if (mMotionTargets != null) {
				mMotionTargets = null;
			}
			ev.setAction(MotionEvent.ACTION_DOWN);
			// The listener gets parent coordinates. mMotionTargets stays set, so later events in
			// this gesture also go to the listener until the next ACTION_DOWN.
			if (mOverlapListener != null && overlaped.size() >= 2) {
				mMotionTargets = overlaped;
				ev.setLocation(scrolledXf, scrolledYf);
				return mOverlapListener.onOverlapTouch(overlaped, ev);
			} else {
				if (overlaped.size() >= 1) {
					final View child = overlaped.get(0);
					// A touch at (120, 80) on a child whose left and top are (100, 50) arrives as
					// (20, 30). If the child declines, handling continues below with no target.
					float xc = scrolledXf - child.getLeft();
					float yc = scrolledYf - child.getTop();
					ev.setLocation(xc, yc);
					if (child.dispatchTouchEvent(ev)) {
						mMotionTarget = child;
						return true; // consume
					}
				}
			}
		}

		boolean isUpOrCancel = (actionMasked == MotionEvent.ACTION_UP) || (actionMasked == MotionEvent.ACTION_CANCEL);

		if (isUpOrCancel) {
			mGroupFlags &= ~FLAG_DISALLOW_INTERCEPT;
		}

		View target = mMotionTarget;
		List<View> ts = mMotionTargets;
		// Without a target, or with overlap targets but no listener, GLSurfaceView handles the
		// event with the original location restored.
		if (target == null && (ts == null || mOverlapListener == null)) {
			ev.setLocation(xf, yf);
			handled = super.dispatchTouchEvent(ev);
		}
		// this is for OverlapTouchEventListener
		else if (mOverlapListener != null && ts != null) {
			// The listener gets the overlap list recomputed for this event, not the one saved at
			// ACTION_DOWN; if it returns false, handled stays false.
			ev.setLocation(scrolledXf, scrolledYf);
			if (mOverlapListener.onOverlapTouch(overlaped, ev)) {
				return true; // consume
			}
		}
		// if no OverlapTouchEventListener is set
		else {
			// 如果現在已經不在 list 中，需要通知 ACTION_CANCEL
			if (overlaped.size() == 0 || overlaped.get(0) != target) {
				// If the pointer has left the target, or another child is now the first hit, the
				// target gets ACTION_CANCEL and is released.
				ev.setAction(MotionEvent.ACTION_CANCEL);
				isUpOrCancel = true;
			}
			if (isUpOrCancel) {
				mMotionTarget = null;
			}
			// target is non-null here, because the earlier branches cover every case where it is
			// null.
			float xc = scrolledXf - target.getLeft();
			float yc = scrolledYf - target.getTop();
			ev.setLocation(xc, yc);
			handled = target.dispatchTouchEvent(ev);
		}

		return handled;
	}

	/**
	 * Only RenderableView implementers are accepted, and duplicates are not checked, so adding a
	 * view twice lists it twice.
	 */
	public void addView(View child) {
		if(!(child instanceof RenderableView)) {
			throw new RuntimeException("Child view should implement RenderableView");
		}
		synchronized (mChildren) {
			mChildren.add(child);
		}
	}
	
	public void clearView() {
		synchronized (mChildren) {
			mChildren.clear();
		}
	}
	
	public void clearView(View child) {
		if(!(child instanceof RenderableView)) {
			throw new RuntimeException("Child view should implement RenderableView");
		}
		synchronized (mChildren) {
			mChildren.remove(child);
		}
	}

	private OverlapTouchEventListener mOverlapListener;

	public void setOverlapTouchEventListener(OverlapTouchEventListener listener) {
		mOverlapListener = listener;
	}

	/**
	 * Returning true consumes the event; on ACTION_DOWN the return value becomes
	 * dispatchTouchEvent's result directly.
	 */
	public static interface OverlapTouchEventListener {
		<E extends View> boolean onOverlapTouch(List<E> overlaped, MotionEvent ev);
	}

}
