/*
 * Tab host that forwards options-menu creation, preparation and item selection to one activity
 * registered through the static setFrontActivity. It returns false when none is registered.
 * onPause clears that registration, so a child must register again after the host resumes. It also
 * swaps two action bar styles for their ver4 variants when SystemUtil reports isSdkMoveVer4.
 */
package melbevel.core.english;

import android.app.Activity;
import android.app.TabActivity;
import android.content.res.Resources.Theme;
import android.view.Menu;
import android.view.MenuItem;

import melbevel.core.english.model.SystemUtil;

/**
 * 前面のActivityにメニュー処理を委譲するTabActivity.
 */
public class KankoTabActivity extends TabActivity {
    private static Activity sFrontActivity;
    /**
     * Set while a delegated call runs. A nested call into any of the three menu methods during
     * that time returns false instead of forwarding again.
     */
    private boolean mMenuEditing = false;

    @Override
    protected void onPause() {
        // After this, every menu method returns false until setFrontActivity is called again.
        sFrontActivity = null;
        super.onPause();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        if (getFrontActivity() != null && !mMenuEditing) {
            mMenuEditing = true;
            result = getFrontActivity().onCreateOptionsMenu(menu);
        }
        mMenuEditing = false;
        return result;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;
        if (getFrontActivity() != null && !mMenuEditing) {
            mMenuEditing = true;
            result = getFrontActivity().onPrepareOptionsMenu(menu);
        }
        mMenuEditing = false;
        return result;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (getFrontActivity() != null && !mMenuEditing) {
            mMenuEditing = true;
            result = getFrontActivity().onOptionsItemSelected(item);
        }
        mMenuEditing = false;
        return result;
    }

    /**
     * メニュー処理を委譲するActivityを渡す.
     */
    public static void setFrontActivity(Activity child) {
        sFrontActivity = child;
    }

    private static Activity getFrontActivity() {
        return sFrontActivity;
    }

    // isSdkMoveVer4()の場合はver4用のスタイルに差し替える.
    @Override
    protected void onApplyThemeResource(Theme theme, int resid, boolean first) {
        // Replaces only the two listed styles; any other resid passes through unchanged.
        SystemUtil util = new SystemUtil(this);
        if (util.isSdkMoveVer4() && util.isSdkMoveVer4()) {
            if (resid == R.style.CustomBlackActionBar) {
                resid = R.style.CustomBlackActionBar_ver4;
            } else if (resid == R.style.CustomBlackActionBarIcon) {
                resid = R.style.CustomBlackActionBarIcon_ver4;
            }
        }
        super.onApplyThemeResource(theme, resid, first);
    }
}
