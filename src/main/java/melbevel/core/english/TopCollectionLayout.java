/*
 * Sizes the top screen's layer-collection container so its width comes from the hosting TopPage,
 * while its height stays what LinearLayout measured for its children.
 */
package melbevel.core.english;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * トップ画面のレイヤー構成一式（マスク用）のレイアウト。
 * デバイスの幅・画像の高さに合わせた表示を行うためにカスタマイズ。
 */
public class TopCollectionLayout extends LinearLayout {

	public TopCollectionLayout(Context context) {
		super(context);
	}

	public TopCollectionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// The view's context must be a TopPage; any other context makes this cast throw
    	// ClassCastException.
    	TopPage parent = (TopPage)getContext();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(parent.getCollectionWidth(), getMeasuredHeight());
    }
}
