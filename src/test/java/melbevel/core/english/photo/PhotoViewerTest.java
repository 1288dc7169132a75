package melbevel.core.english.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import melbevel.core.english.AppDriver;
import melbevel.core.english.R;
import melbevel.core.english.TopPage;

/** The photo viewer started from the home screen's photo. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {
    static PhotoActivity openFromTop(AppDriver app) {
        TopPage top = app.bootToTop();
        top.findViewById(R.id.top_photo_effect).performClick();
        final PhotoActivity photo = app.follow(top);
        app.waitUntil(() -> ((TextView) photo.findViewById(R.id.photo_name)).getText().length() > 0);
        return photo;
    }

    @Test
    public void viewerShowsTheTappedPhotoThenTheNextOne() {
        AppDriver app = new AppDriver();
        final PhotoActivity photo = openFromTop(app);
        final TextView name = (TextView) photo.findViewById(R.id.photo_name);
        String first = name.getText().toString();
        PhotoSwitcher switcher = (PhotoSwitcher) photo.findViewById(R.id.photo_switcher);
        assertTrue(switcher.showNextPhoto());
        app.waitUntil(() -> !name.getText().toString().equals(first));
        assertEquals(1, switcher.getCurrentPosition());
        photo.setHeaderFooterVisiblity(false);
        assertEquals(View.GONE, photo.findViewById(R.id.photo_header).getVisibility());
    }
}
