/*
 * Gallery that hands each touch event and each fling to an optional listener of each kind before
 * the stock Gallery handles it. The caller can react to the user scrolling while the gallery still
 * scrolls and selects as usual. Each setter keeps one listener and replaces the last; null turns
 * reporting off.
 */
package melbevel.core.english.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * The map's photo gallery; it tells its listeners of every touch and fling.
 */
public class ThumbmGallery extends Gallery {
    public interface OnTouchEventListener {
        void onTouchEventCallback(MotionEvent event);
    }

    public interface OnFlingListener {
        void onFlingCallback(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    }

    private OnTouchEventListener mTouchListener;
    private OnFlingListener mFlingListener;

    public ThumbmGallery(Context context) {
        super(context);
    }

    public ThumbmGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchEventListener(OnTouchEventListener listener) {
        mTouchListener = listener;
    }

    public void setOnFlingListener(OnFlingListener listener) {
        mFlingListener = listener;
    }

    /**
     * The listener sees the event first, but the Gallery's own return value is what is returned,
     * so a listener cannot consume the touch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTouchListener != null) {
            mTouchListener.onTouchEventCallback(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Reported with the same events and velocities the Gallery then flings with.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (mFlingListener != null) {
            mFlingListener.onFlingCallback(e1, e2, velocityX, velocityY);
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }
}
