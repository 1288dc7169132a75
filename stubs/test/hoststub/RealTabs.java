/*
 * Host stand-in (Robolectric shadows, registered in robolectric.properties): tabs as Android runs
 * them. Robolectric's own shadows of TabActivity, ActivityGroup, TabHost and TabSpec replace the
 * real classes with records that never create the tab's activity; these shadows implement
 * nothing, so the real classes run, with LocalActivityManager starting each tab's activity.
 */
package hoststub;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

public class RealTabs {
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowManagedDialogs {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowManagedDialogs {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
