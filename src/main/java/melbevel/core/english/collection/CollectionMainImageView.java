/*
 * Image view that takes its size from its bitmap and from the display status of the CollectionInfo
 * activity hosting it. It gives the chosen width to that activity's left_side layout. Without a
 * bitmap it keeps the base class's measured size.
 */
package melbevel.core.english.collection;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import melbevel.core.english.R;
import melbevel.core.english.widget.KankoImageView;

public class CollectionMainImageView extends KankoImageView {
	
	/**
	 * Width used for display status -100; the height is then scaled to keep the bitmap's aspect
	 * ratio.
	 */
	private final int WIDTH_854x480 = 400;

	public CollectionMainImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final Bitmap bitmap = getOwnBitmap();
		if (bitmap == null) {
			setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
		} else {
			// The context must be a CollectionInfo holding a CollectionRightSideLayout with id
			// left_side, or the casts fail. That layout gets the same width before this view sets
			// its own size.
			final CollectionInfo cinfo = (CollectionInfo)getContext();
			final CollectionRightSideLayout leftSide = (CollectionRightSideLayout)cinfo.findViewById(R.id.left_side);
			leftSide.setLayoutWidth(getViewWidth());
			setMeasuredDimension(getViewWidth(), getViewHeight());  
		}
	}

	private int getViewWidth() {
		final CollectionInfo cinfo = (CollectionInfo)getContext();
		final Bitmap bitmap = getOwnBitmap();
		int width;

		switch (cinfo.getDisplayStatus()) {
		case -100:
			width = WIDTH_854x480;
			break;
		case -200:
			width = cinfo.getCurrentDisplayWidth();
			break;
		case -300:
			// scale to half the display height, keeping the aspect ratio
			double rate = (cinfo.getCurrentDisplayHeight() / 2) / (double)bitmap.getHeight();
			width = (int) (bitmap.getWidth() * rate);
			break;
		default:
			width = bitmap.getWidth();
			break;
		}
		return width;
	}

	private int getViewHeight() {
		final CollectionInfo cinfo = (CollectionInfo)getContext();
		final Bitmap bitmap = getOwnBitmap();
		int height;
		double rate;

		switch (cinfo.getDisplayStatus()) {
		case -100:
			// Scales the height by the fixed width: a 200x100 bitmap gives rate 2.0 and height
			// 200.
			rate = WIDTH_854x480 / (double)bitmap.getWidth();
			height = (int) (bitmap.getHeight() * rate);
			break;
		case -200:
			rate = cinfo.getCurrentDisplayWidth() / (double)bitmap.getWidth();
			height = (int) (bitmap.getHeight() * rate);
			break;
		case -300:
			height = cinfo.getCurrentDisplayHeight() / 2;
			break;
		default:
			// Any other status keeps the bitmap's own size.
			height = bitmap.getHeight();
			break;
		}
		return height;
	}
}
