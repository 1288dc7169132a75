/*
 * Scales pixel sizes and bitmaps to screen density, using HDPI (1.5) as the base. The constructor
 * reads the display metrics once and stores the density and the screen's short and long sides.
 * Scaling applies only when the density is at least XHDPI (2.0). Below that, sizes pass through
 * unchanged and the scale is 1.
 */
package melbevel.core.english.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

/**
 * DPI スケールの補正
 * <br/>
 * {@code HDPI} をベースにして {@code XHDPI} 用の調整をする.
 */
public class DpiFactory {
	public final static float LDPI = 0.75f;
	public final static float MDPI = 1.0f;
	public final static float HDPI = 1.5f;
	public final static float XHDPI = 2.0f;

	/** 基本とするDPI 比率 */
	private final float BASE_DPI = HDPI;

	/**
	 * DPI 比率
	 */
	private float mDesity;

	/** 画面の短辺ピクセル数 */
	private int mWidthPx;
	/** 画面の長辺ピクセル数 */
	private int mHeightPx;

	/**
	 * Sorts the display sides so that mWidthPx always holds the shorter side and mHeightPx the
	 * longer, whatever the orientation. For example, a 1920x1080 landscape screen stores width
	 * 1080 and height 1920.
	 */
	public DpiFactory(Context context) {
		Resources res = context.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		mDesity = metrics.density;
		if (metrics.widthPixels > metrics.heightPixels) {
			mWidthPx = metrics.heightPixels;
			mHeightPx = metrics.widthPixels;
		} else {
			mWidthPx = metrics.widthPixels;
			mHeightPx = metrics.heightPixels;
		}
	}

	public float getCurDpi() {
		return mDesity;
	}

	/**
	 * Returns density / 1.5 when the density is at least 2.0, and 1 otherwise. For example,
	 * density 3.0 gives 2.0, density 2.0 gives about 1.333, and density 1.5 gives 1.
	 */
	public float getDpiScale() {
		return (mDesity >= XHDPI) ? mDesity / BASE_DPI : 1.f;
	}

	/**
	 * XHDPI のときにDPI 補正する.
	 * <br/>
	 * {@code BASE_DPI} と {@code XHDPI} との比率を乗算する.
	 * @see #BASE_DPI
	 * @param px DPI 補正値
	 */
	public int calcDpiScale(int px) {
		// Adding 0.5 before the int cast rounds to the nearest whole number. For example, px = 30
		// at density 2.0 gives 30 × 1.333 = 40.0, and 40.5 truncates to 40.
		return (mDesity >= XHDPI) ? (int)((px * (mDesity / BASE_DPI)) + 0.5f) : px;
	}
	/**
	 * Builds a new bitmap scaled by getDpiScale on both axes, with filtering. At a scale of 1 the
	 * result has the same size as the input.
	 */
	public Bitmap createDpiBitmap(Bitmap bmp) {
		Matrix matrix = new Matrix();
		matrix.postScale(getDpiScale(), getDpiScale());
		return Bitmap.createBitmap(bmp, 0, 0,
				bmp.getWidth(), bmp.getHeight(), matrix, true);
	}
	/**
	 * Decodes the resource, then applies the same density scaling as the overload above.
	 */
	public Bitmap createDpiBitmap(Resources res, int id) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPurgeable = true;
		Bitmap bmpOrg = BitmapFactory.decodeResource(res, id, opt);

		return createDpiBitmap(bmpOrg);
	}
	/**
	 * Scales the decoded resource to exactly the given width and height, ignoring the density
	 * scale. For example, a 100x50 bitmap asked for 200 by 100 uses factors 2 and 2.
	 */
	public Bitmap createDpiBitmap(Resources res, int id, float dpWidth, float dpHeight) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPurgeable = true;
		Bitmap bmpOrg = BitmapFactory.decodeResource(res, id, opt);
		Matrix matrix = new Matrix();

		matrix.postScale(dpWidth/bmpOrg.getWidth(),dpHeight/bmpOrg.getHeight());

		return Bitmap.createBitmap(bmpOrg, 0, 0,
				bmpOrg.getWidth(), bmpOrg.getHeight(), matrix, true);
	}

}
