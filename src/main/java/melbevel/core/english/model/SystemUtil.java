/*
 * Wraps an Android Context to read the app type from an integer resource and to check whether the
 * device runs API level 14 or later.
 */
package melbevel.core.english.model;

import android.content.Context;
import android.os.Build;

import melbevel.core.english.R;

/**
 *アプリケーション共通定義クラス
 */
public class SystemUtil {
    public final static int APP_TYPE_PHONE = 0;
    public final static int APP_TYPE_TABLET = 1;
    public final static int APP_TYPE_3_TABLET = 10;
    Context mContext = null;

    public SystemUtil(Context context) {
        mContext = context;
    }

    /**
     * App種別を取得
     */
    public int getAppType() {
        // Needs the non-null Context passed to the constructor; otherwise it throws
        // NullPointerException.
        return mContext.getResources().getInteger(R.integer.app_type);
    }
    
    public boolean isSdkMoveVer4() {
        return (Build.VERSION.SDK_INT >= 14);
    }
}
