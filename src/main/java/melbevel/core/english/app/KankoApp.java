/*
 * Holds one ImageCache and one Downloader in static fields created at class load, so every caller
 * of the getters shares the same instances while the process lives.
 */
package melbevel.core.english.app;

import melbevel.core.english.util.Downloader;
import melbevel.core.english.util.ImageCache;

/**
 * アプリケーションクラス。<br/>
 * アプリ終了まで保持する必要があるデータを管理する。
 */
public class KankoApp {
    /** 画像キャッシュ */
    private static ImageCache mImgCache = new ImageCache();
    /** ダウンローダ */
    private static Downloader mDownloader = new Downloader();

    public static ImageCache getImageCache() {
        return mImgCache;
    }

    public static Downloader getDownloader() {
        return mDownloader;
    }
}
