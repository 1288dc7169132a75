package melbevel.core.english.map.poi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.util.AttributeSet;
import android.widget.ImageView;

import melbevel.core.english.model.DpiFactory;

/**
 * 丸数字の付いたPinを表示するImageViewのクラスです。
 */
public class NumberSignImageView extends ImageView {

	/** 数字 */
	private int mNumber;
	/** 描画に使用するペイント */
	private Paint mPaint = new Paint();

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public NumberSignImageView(Context context) {
		super(context);
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs 属性
	 */
	public NumberSignImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs 属性
	 * @param defStyle スタイル
	 */
	public NumberSignImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Pinの上に表示する数字を設定します。
	 *
	 * @param number 数字
	 */
	public void setNumber(int number) {
		// Nothing is invalidated here, so the new number appears on the next draw. Zero or a
		// negative number draws no digits.
		mNumber = number;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The image is drawn first so the number lands on top of the pin.
		super.onDraw(canvas);

		// 0より大きい場合のみ描画
		if (mNumber > 0) {
			/* 事前準備 */
			// ペイントの作成
			mPaint.setAntiAlias(true);
			mPaint.setColor(Color.WHITE);
			DpiFactory dpiFactory = new DpiFactory(getContext());
			mPaint.setTextSize(dpiFactory.calcDpiScale(20));
			FontMetrics fontMetrics = mPaint.getFontMetrics();
			String num = String.valueOf(mNumber);
			// Centres the text. x is half the width minus half the text width. Ascent is negative,
			// so subtracting (ascent + descent) / 2 from half the height moves the baseline down
			// until the glyphs sit in the middle.
			float textLength = mPaint.measureText(num);

			/* 文字の描画 */
			canvas.drawText(num,
				    getWidth() / 2 - textLength / 2,
				    getHeight() / 2 - (fontMetrics.ascent + fontMetrics.descent) / 2,
				    mPaint);
		} // end if
	} // end onDraw()

} // end class
