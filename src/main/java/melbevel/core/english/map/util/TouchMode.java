package melbevel.core.english.map.util;

/**
 *  タッチモードの定義.
 *
 *
 */
public enum TouchMode {
    /**
     * モードなし.
     */
    NONE,
    /**
     * 平行移動モード.
     */
    TRANSLATE,
    /**
     * ズームモード.
     */
    ZOOM,
    /**
     * 回転モード.
     */
    ROTATION
}
