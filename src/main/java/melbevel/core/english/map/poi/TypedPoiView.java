/*
 * Shows a POI view whose sub view carries a pin image chosen by a PinType. prepareSubView or
 * setPinType fixes the type and its image, and the left and bottom offsets asked for by the parent
 * class are then read from that type at the current screen density.
 */
package melbevel.core.english.map.poi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import melbevel.core.english.R;
import melbevel.core.english.model.DpiFactory;

/**
 * 位置追加画像付きのPOIビュー
 *
 *
 */
public class TypedPoiView extends PoiView {

    // 位置追加用画像セット.
    private PinType mPinType;

    public TypedPoiView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TypedPoiView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TypedPoiView(Context context) {
        super(context);
    }
    @Override
    protected View prepareSubView(int id) {
        View v = super.prepareSubView(id);
        ImageView mPinImageView = (ImageView)v.findViewById(R.id.poiPinImageView);
        // An unset type falls back to NORMAL here, so the later offset calls have a type to read.
        if(mPinType == null) {
        mPinType = PinType.NORMAL;
        }
        mPinImageView.setImageResource(mPinType.getValue());
        return v;
    }

    public void setPinType(PinType pType) {
        this.mPinType = pType;
        // This needs mSubView to exist already, and a null pType fails at getValue below.
        ImageView mPinImageView = (ImageView)mSubView.findViewById(R.id.poiPinImageView);
        mPinImageView.setImageResource(mPinType.getValue());
        invalidate();
    }

    public PinType getPinType() {
        return mPinType;
    }
    @Override
    protected int getLeftOffset() {
        // A new DpiFactory is built on each call, and mPinType must already be set by
        // prepareSubView or setPinType.
        DpiFactory d = new DpiFactory(getContext());
        return mPinType.getLeftOffset(d.getCurDpi());
    }
    @Override
    protected int getBottomOffset() {
        DpiFactory d = new DpiFactory(getContext());
        return mPinType.getBottomOffset(d.getCurDpi());
    }

}
