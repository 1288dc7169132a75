/*
 * Host stand-in (Robolectric shadow, registered in robolectric.properties): the activities inside
 * a TabActivity. Android's LocalActivityManager launches them through the system's ActivityThread,
 * which Robolectric doesn't have; this one builds them with Robolectric, inside their parent, and
 * passes the parent's lifecycle on to the tab shown.
 */
package hoststub;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(LocalActivityManager.class)
public class ShadowTabActivities {
    private Activity mParent;
    private final Map<String, ActivityController<? extends Activity>> mTabs =
            new LinkedHashMap<String, ActivityController<? extends Activity>>();
    private String mCurrent;
    private boolean mResumed;

    @Implementation
    protected void __constructor__(Activity parent, boolean singleMode) {
        mParent = parent;
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected Window startActivity(String id, Intent intent) {
        ActivityController<? extends Activity> tab = mTabs.get(id);
        if (mCurrent != null && !mCurrent.equals(id) && mResumed) {
            mTabs.get(mCurrent).pause();
        }
        // A tab already started under this id is reused whatever the new intent holds, unlike
        // Android, which relaunches it when the intent differs.
        if (tab == null) {
            try {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                tab = Robolectric.buildActivity(cls, intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            ReflectionHelpers.setField(Activity.class, tab.get(), "mParent", mParent);
            Shadows.shadowOf(tab.get()).setParent(mParent); // what getParent() answers under Robolectric
            tab.create();
            ReflectionHelpers.setField(Activity.class, tab.get(), "mParent", mParent);
            tab.start().postCreate(null);
            mTabs.put(id, tab);
        }
        mCurrent = id;
        if (mResumed) {
            tab.resume();
        }
        return tab.get().getWindow();
    }

    @Implementation
    protected Activity getCurrentActivity() {
        return mCurrent == null ? null : mTabs.get(mCurrent).get();
    }

    @Implementation
    protected String getCurrentId() {
        return mCurrent;
    }

    @Implementation
    protected Activity getActivity(String id) {
        ActivityController<? extends Activity> tab = mTabs.get(id);
        return tab == null ? null : tab.get();
    }

    /**
     * Tab state is neither restored here nor saved (saveInstanceState always gives null), unlike
     * Android's LocalActivityManager, which restores and collects each tab's instance state.
     */
    @Implementation
    protected void dispatchCreate(Bundle state) {
    }

    @Implementation
    protected Bundle saveInstanceState() {
        return null;
    }

    @Implementation
    protected void dispatchResume() {
        mResumed = true;
        if (mCurrent != null) {
            mTabs.get(mCurrent).resume();
        }
    }

    @Implementation
    protected void dispatchPause(boolean finishing) {
        if (mCurrent != null && mResumed) {
            mTabs.get(mCurrent).pause();
        }
        mResumed = false;
    }

    @Implementation
    protected void dispatchStop() {
        for (ActivityController<? extends Activity> tab : mTabs.values()) {
            tab.stop();
        }
    }

    @Implementation
    protected void dispatchDestroy(boolean finishing) {
        for (ActivityController<? extends Activity> tab : mTabs.values()) {
            tab.destroy();
        }
        mTabs.clear();
        mCurrent = null;
    }
}
