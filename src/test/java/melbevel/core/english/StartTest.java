/*
 * Boots to the home screen and waits until its main photo has a drawable. It then checks that
 * RootActivity.sAppBootStatus is 2 and that the photo title has text set.
 */
package melbevel.core.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: start from the launcher, boot through RootActivity and show the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartBootsToTheFilledHomeScreen() {
        AppDriver app = new AppDriver();
        final TopPage top = app.bootToTop();
        app.waitUntil(() -> ((ImageView) top.findViewById(R.id.photo_image_main)).getDrawable() != null);
        assertEquals(2, RootActivity.sAppBootStatus);
        assertNotNull(((TextView) top.findViewById(R.id.photo_title)).getText());
    }
}
