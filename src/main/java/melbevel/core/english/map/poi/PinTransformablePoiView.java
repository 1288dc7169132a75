/*
 * Replaces the pin image of a POI view with a caller-supplied bitmap scaled by the DPI factor, and
 * also stores a check-in flag. setTransformBitmap stores the bitmap and rewrites the current
 * sub-view. prepareSubView repeats the rewrite for any sub-view built later, so a stored bitmap
 * carries over. Each rewrite also moves the name plate right, uses the scaled image as the focus
 * border and hides the shadow.
 */
package melbevel.core.english.map.poi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import melbevel.core.english.R;
import melbevel.core.english.map.opengl.GLRelativeLayout;
import melbevel.core.english.model.DpiFactory;

public class PinTransformablePoiView extends MarkablePoiView {

    /**
     * Unscaled source bitmap. It stays null until setTransformBitmap gets a non-null bitmap, and
     * while it is null the pin keeps the image from its layout.
     */
    private Bitmap mImage3D;
    private boolean mIsCheckedIn;

    public PinTransformablePoiView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PinTransformablePoiView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinTransformablePoiView(Context context) {
        super(context);
    }

    @Override
    protected View prepareSubView(int resId) {
        View subView = super.prepareSubView(resId);
        // The PoiView constructor calls this override before this class's fields are assigned. At
        // that point mImage3D is still null, so transformPin does nothing on that first call.
        transformPin(subView);
        return subView;
    }

    /**
     * チェックイン状態を設定します。
     * 
     * @param isCheckedIn チェックイン済みの場合true、チェックインしていない場合false
     */
    public void setCheckedIn(boolean isCheckedIn) {

        mIsCheckedIn = isCheckedIn;
    }

    /**
     * チェックイン状態を返します。
     * 
     * @return チェックイン済みならtrue、チェックインしていない場合false
     */
    public boolean getCheckeIn() {
        return mIsCheckedIn;
    };

    /**
     * Pinを設定します。
     * 
     * @param bitmap 設定する画像
     */
    public void setTransformBitmap(Bitmap bitmap) {

        // A null bitmap is ignored, so an earlier image is kept rather than cleared.
        if (null != bitmap) {
            mImage3D = bitmap;
            transformPin(mSubView);
        }
    }

    /**
     * Pinの画像を変更します。
     * 
     * @param subView 画像を変更する対象のView
     */
    private void transformPin(View subView) {

        if (null != mImage3D) {
            ImageView pinView = (ImageView)subView.findViewById(R.id.poiPinImageView);
            // 描画領域ジャストに合っていない画像ファイルの対応。
            DpiFactory dpiFactory = new DpiFactory(getContext());
            // DPIによって拡大、縮小。
            Matrix matrix = new Matrix();
            // Scales equally on both axes, for example a 40x60 source with a scale of 1.5 gives a
            // 60x90 copy; the filter flag smooths the result.
            matrix.postScale(dpiFactory.getDpiScale(), dpiFactory.getDpiScale());
            Bitmap imageTmp = Bitmap.createBitmap(mImage3D, 0, 0, mImage3D.getWidth(),
                    mImage3D.getHeight(), matrix, true);
            pinView.setImageBitmap(imageTmp);
            GLRelativeLayout namePlate = (GLRelativeLayout)subView
                    .findViewById(R.id.poiNamePlateView);
            if (null != namePlate) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)namePlate.getLayoutParams();
                // Replaces all four margins of the name plate, leaving only a left margin of
                // calcDpiScale(20).
                params.setMargins(dpiFactory.calcDpiScale(20), 0, 0, 0);
                namePlate.setLayoutParams(params);
            }

            // The scaled pin also becomes the bitmap behind the superclass's focus outline layers.
            setBorderImage(subView, imageTmp);
            // 影は消す。
            ImageView ImageView = (ImageView)subView.findViewById(R.id.poiShadowImageView);
            if (null != ImageView) {
                ImageView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
