package melbevel.core.english;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TopCollectionEffectView extends TopEffectView {
/**
     * コンストラクタ
     * 
     * @param context コンテキスト
     */
    public TopCollectionEffectView(Context context) {
        super(context);
    }

    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     * @param attrs 属性セット
     */
    public TopCollectionEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     * @param attrs 属性セット
     * @param defStyle デフォルト
     */
    public TopCollectionEffectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The cast requires this view to live in a TopPage. Any other context throws
        // ClassCastException.
        TopPage toppage = (TopPage)getContext();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // super.onMeasure runs first. Its size is then replaced by TopPage's collection width and
        // image height, whatever the measure specs ask.
        setMeasuredDimension(toppage.getCollectionWidth(), toppage.getCollectionImageHeight());
    }

	/**
	 * Clicks are ignored in this view.
	 */
	@Override
	public void onClick(View v) {
	}

}
