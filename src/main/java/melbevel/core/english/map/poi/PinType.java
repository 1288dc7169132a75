/*
 * Links each pin kind to its drawable resource and to the offsets used to place that image. Each
 * kind has one offset pair for a pixel density of exactly 2.0 and another for every other density.
 * Every constant shares the same offsets, and COLLECTION reuses the normal pin drawable.
 */
package melbevel.core.english.map.poi;

import melbevel.core.english.R;

public enum PinType {
    NORMAL(R.drawable.pin_normal, 22, 64, 28, 80),
    FAVORITE(R.drawable.pin_favorite, 22, 64, 28, 80),
    STATION(R.drawable.pin_station, 22, 64, 28, 80),
    COLLECTION(R.drawable.pin_normal, 22, 64, 28, 80),
    GIFT(R.drawable.pin_gift, 22, 64, 28, 80),
    GOURMET(R.drawable.pin_gourmet, 22, 64, 28, 80),
    AIRPORT(R.drawable.pin_plane, 22, 64, 28, 80),
    SHOT(R.drawable.pin_shoot, 22, 64, 28, 80);

    private int mResourceId;
    private int mLeftOffset;
    private int mBottomOffset;
    private int mLeftOffsetXhdpi;
    private int mBottomOffsetXhdpi;

    private PinType(int resourceId, int leftOffset, int bottomOffset, int leftOffsetXhdpi,
            int bottomOffsetXhdpi) {
        mResourceId = resourceId;
        mLeftOffset = leftOffset;
        mBottomOffset = bottomOffset;
        mLeftOffsetXhdpi = leftOffsetXhdpi;
        mBottomOffsetXhdpi = bottomOffsetXhdpi;
    }

    /**
     * 種類に紐づくリソースIDを返します。
     *
     * @return 種類に紐づくリソースID
     */
    public int getValue() {
        return mResourceId;
    }// end getValue()

    /**
     * 種類に紐づく、描画位置の左方向へのオフセットを返します。
     * @param pixelDensity 画像の解像度
     *
     * @return 種類に紐づく左方向へのオフセット
     */
    public int getLeftOffset(float pixelDensity) {
        // Uses an exact float match, so 2.0F gives 28 here, while 1.5F or 3.0F both fall back to
        // 22.
        if (2.0F == pixelDensity) {
            return mLeftOffsetXhdpi;
        } else {
            return mLeftOffset;
        }
    }

    /**
     * 種類に紐づく、描画位置の下方向へのオフセットを返します。
     * @param pixelDensity 画像の解像度
     *
     * @return 種類に紐づく下方向へのオフセット
     */
    public int getBottomOffset(float pixelDensity) {
        // Uses the same test as getLeftOffset, so 2.0F gives 80 and any other density gives 64.
        if (2.0F == pixelDensity) {
            return mBottomOffsetXhdpi;
        } else {
            return mBottomOffset;
        }
    }
}// end enum
