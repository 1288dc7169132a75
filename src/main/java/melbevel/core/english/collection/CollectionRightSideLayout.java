/*
 * Linear layout whose measured width is the value last given to setLayoutWidth; its height is
 * measured normally. CollectionMainImageView sets that width while it is measured.
 */
package melbevel.core.english.collection;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CollectionRightSideLayout extends LinearLayout {

	private int mLayoutWidth;
	public CollectionRightSideLayout(Context context) {
		super(context);
	}

	public CollectionRightSideLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLayoutWidth(final int layoutWidth) {
		mLayoutWidth = layoutWidth;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Until setLayoutWidth is called, the width is 0.
		setMeasuredDimension(mLayoutWidth, getMeasuredHeight());  
	}
}
