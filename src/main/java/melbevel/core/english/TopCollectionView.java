/*
 * Image view for one part of the top screen's layer stack whose measured width and height both
 * come from the hosting TopPage rather than from the drawable.
 */
package melbevel.core.english;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * トップ画面レイヤー構成パーツを読み出すビューのクラス。
 * デバイスの幅・画像の高さに合わせた表示を行うためにカスタマイズ。
 */
public class TopCollectionView extends ImageView {
	public TopCollectionView(Context context) {
		super(context);
	}
	
	public TopCollectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TopCollectionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	TopPage parent = (TopPage)getContext();
        // super.onMeasure still runs first to finish the normal measure pass, and its result is
        // then replaced with TopPage's collection width and image height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(parent.getCollectionWidth(), parent.getCollectionImageHeight());
    }
}
