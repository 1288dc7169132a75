package melbevel.core.english.widget;

import android.app.Activity;

/**
 * ダイアログ表示可能なクラスのインタフェース
 *
 */
public interface DialogShowable {
    /**
     * Activityの登録
     * @param activity ダイアログ表示をするActivity
     */
    void registerActivity(Activity activity);

    /**
     * Activityの登録解除
     * @param activity ダイアログ表示をするActivity
     */
    void unregisterActivity(Activity activity);
 }
