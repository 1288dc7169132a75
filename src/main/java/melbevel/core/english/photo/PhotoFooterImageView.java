/*
 * Image view whose measured height follows the thumb_button view in the hosting PhotoActivity,
 * while its width is the size from the width spec. It therefore works only with a PhotoActivity
 * context, and it measures zero height until that button has been laid out.
 */
package melbevel.core.english.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import melbevel.core.english.R;

public class PhotoFooterImageView extends ImageView {

	public PhotoFooterImageView(Context context) {
		super(context);
	}

	public PhotoFooterImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoFooterImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		PhotoActivity activity = (PhotoActivity)getContext();

		ImageView thumbBtn = (ImageView) activity.findViewById(R.id.thumb_button);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), thumbBtn.getHeight());
	}
}
