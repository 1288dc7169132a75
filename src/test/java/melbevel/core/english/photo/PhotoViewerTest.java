/*
 * Exercises PhotoActivity opened from the top page by openFromTop. It covers moving between photos
 * with PhotoSwitcher, touches sent through the window at footer buttons, a two-finger pinch, the
 * slide show, favourites, the info dialog and the thumbnail grid. Tests find views by id and wait
 * through AppDriver for text or dialogs that appear after loading. They then read state from the
 * switcher, the activity, or Robolectric's latest dialog and toast. touchInTheFooter and fingers
 * build raw MotionEvents, so the app's own touch handling decides what a touch runs instead of a
 * direct click.
 */
package melbevel.core.english.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import melbevel.core.english.AppDriver;
import melbevel.core.english.R;
import melbevel.core.english.TopPage;
import melbevel.core.english.map.activity.LocationSelectionMapActivity;
import melbevel.core.english.model.KankoUser;
import melbevel.core.english.mypage.PhotoFavoriteOverwrite;
import melbevel.core.english.widget.KankoAlertDialog;
import melbevel.core.english.widget.PhotoInfoDialog;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The photo viewer started from the home screen's photo. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {
    /**
     * Every test here starts from this helper. The wait for text in photo_name shows that the
     * tapped photo's data has loaded.
     */
    public static PhotoActivity openFromTop(AppDriver app) {
        TopPage top = app.bootToTop();
        app.click(top.findViewById(R.id.top_photo_effect));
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
        // showNextPhoto returns true when it moves, and the name changes once the next photo's
        // data is shown.
        assertTrue(switcher.showNextPhoto());
        app.waitUntil(() -> !name.getText().toString().equals(first));
        // The position starts at 0, so one move gives 1.
        assertEquals(1, switcher.getCurrentPosition());
        // Hiding the bars must set the header to GONE, not just invisible.
        photo.setHeaderFooterVisiblity(false);
        assertEquals(View.GONE, photo.findViewById(R.id.photo_header).getVisibility());
    }

    @Test
    public void swipingReachesEachPhotoTheServerHasAndTheGridShowsJustThose() {
        AppDriver app = new AppDriver();
        final PhotoActivity photo = openFromTop(app);
        final TextView name = (TextView) photo.findViewById(R.id.photo_name);
        final PhotoSwitcher switcher = (PhotoSwitcher) photo.findViewById(R.id.photo_switcher);
        java.util.List<String> seen = new java.util.ArrayList<String>();
        seen.add(name.getText().toString());
        for (int i = 0; i < 12; i++) { // the stand-in's 12 premium photos, then on past the last
            // waitUntil retries showNextPhoto until it returns true. The next wait needs a name
            // different from the last one recorded, so each pass adds one new name: 12 moves give
            // 13 names.
            app.waitUntil(switcher::showNextPhoto);
            app.waitUntil(() -> !name.getText().toString().equals(seen.get(seen.size() - 1)));
            seen.add(name.getText().toString());
        }
        // 13 names with only 12 distinct values means exactly one name repeats, and the next
        // assertion pins that repeat to the first and last entries.
        assertEquals(12, new java.util.HashSet<String>(seen).size());
        assertEquals(seen.get(0), seen.get(12)); // past the last comes the first again
        app.click(photo, R.id.thumb_button);
        PhotoThumbnailGrid grid = app.follow(photo);
        // The thumbnail grid holds the same 12 photos reached by swiping.
        assertEquals(12, ((GridView) grid.findViewById(R.id.grid)).getAdapter().getCount());
    }

    /** A finger's tap at the middle of the view's place in the footer row, through the window. */
    private static void touchInTheFooter(AppDriver app, PhotoActivity photo, int id) {
        // at receives the target button's window position, and row receives the thumbnail button's
        // position.
        int[] at = new int[2];
        View button = photo.findViewById(id);
        button.getLocationInWindow(at);
        View thumb = photo.findViewById(R.id.thumb_button);
        int[] row = new int[2];
        thumb.getLocationInWindow(row);
        // x is the target's horizontal centre. y is the thumbnail button's vertical centre, so
        // every touch lands on the footer row's line whatever the target's own height.
        float x = at[0] + button.getWidth() / 2f;
        float y = row[1] + thumb.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        // Events go to the decor view, so the window's dispatch, not the button itself, decides
        // which view receives the touch.
        View window = photo.getWindow().getDecorView();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // An UP at the same point 50 ms after the DOWN reads as a tap, and idle lets the click it
        // posts run.
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        app.idle();
    }

    @Test
    public void aTouchAtEachFooterButtonsPlaceRunsIt() {
        AppDriver app = new AppDriver();
        final PhotoActivity photo = openFromTop(app);
        touchInTheFooter(app, photo, R.id.favorite_button);
        // This is checked without waiting, so the favourite dialog must appear at once on the
        // touch.
        assertTrue(ShadowDialog.getLatestDialog() instanceof melbevel.core.english.widget.FavoriteRegistDialog);
        ShadowDialog.getLatestDialog().dismiss();
        touchInTheFooter(app, photo, R.id.info_button);
        app.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof PhotoInfoDialog);
        ShadowDialog.getLatestDialog().dismiss();
        touchInTheFooter(app, photo, R.id.map_button);
        // The map touch starts LocationSelectionMapActivity; nextStarted only reads the intent, so
        // the viewer stays in front for the slide touch.
        assertEquals(LocationSelectionMapActivity.class.getName(), app.nextStarted(photo).getComponent().getClassName());
        touchInTheFooter(app, photo, R.id.slide_button);
        assertTrue(((PhotoSwitcher) photo.findViewById(R.id.photo_switcher)).isOnSlideShow());
    }

    @Test
    public void aPinchZoomHoldsAfterReleaseAndAfterTheLargeImageHasCome() {
        AppDriver app = new AppDriver();
        final PhotoActivity photo = openFromTop(app);
        PhotoSwitcher switcher = (PhotoSwitcher) photo.findViewById(R.id.photo_switcher);
        final PhotoView view = (PhotoView) switcher.getCurrentView();
        // The photo view must fill the content area's full height.
        assertEquals(photo.getWindow().getDecorView().findViewById(android.R.id.content).getHeight(), view.getHeight());
        // The medium image's width is kept so the wait below can tell when a wider, large image
        // has replaced it.
        final int medium = view.getDrawable().getIntrinsicWidth();
        long t = android.os.SystemClock.uptimeMillis();
        // The first finger goes down at x=100.
        view.dispatchTouchEvent(fingers(t, android.view.MotionEvent.ACTION_DOWN, 100));
        // The second finger goes down at x=140, with pointer index 1 put into the action's index
        // bits. The fingers start 40 px apart.
        view.dispatchTouchEvent(fingers(t, android.view.MotionEvent.ACTION_POINTER_DOWN
                | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 140));
        // Moving the second finger to x=300 spreads the fingers to 200 px apart, five times the
        // starting gap.
        view.dispatchTouchEvent(fingers(t, android.view.MotionEvent.ACTION_MOVE, 100, 300));
        // The second finger lifts first, then the first finger lifts, ending the gesture.
        view.dispatchTouchEvent(fingers(t, android.view.MotionEvent.ACTION_POINTER_UP
                | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300));
        view.dispatchTouchEvent(fingers(t, android.view.MotionEvent.ACTION_UP, 100));
        app.waitUntil(() -> view.getDrawable().getIntrinsicWidth() > medium); // the large image
        app.idle();
        float[] matrix = new float[9];
        view.getImageMatrix().getValues(matrix);
        // MSCALE_X times the drawable's width gives the drawn width. Exceeding twice the view's
        // width shows the zoom survived both the release and the swap to the large image.
        assertTrue(matrix[android.graphics.Matrix.MSCALE_X] * view.getDrawable().getIntrinsicWidth() > view.getWidth() * 2);
    }

    /** One touch event with a finger at each x, all at the same height. */
    private static android.view.MotionEvent fingers(long time, int action, float... xs) {
        android.view.MotionEvent.PointerProperties[] properties = new android.view.MotionEvent.PointerProperties[xs.length];
        android.view.MotionEvent.PointerCoords[] coords = new android.view.MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new android.view.MotionEvent.PointerProperties();
            // Pointer ids follow the array index, so xs[0] is pointer 0 and xs[1] is pointer 1.
            properties[i].id = i;
            coords[i] = new android.view.MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        // The arguments after the coordinates are meta state 0, button state 0, x and y precision
        // 1, then device id, edge flags, source and flags, all 0.
        return android.view.MotionEvent.obtain(time, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void slideShowHidesTheBarsAndATapAsksBeforeStopping() {
        AppDriver app = new AppDriver();
        PhotoActivity photo = openFromTop(app);
        app.click(photo, R.id.slide_button);
        PhotoSwitcher switcher = (PhotoSwitcher) photo.findViewById(R.id.photo_switcher);
        // Starting the slide show must hide the header and footer at once.
        assertTrue(switcher.isOnSlideShow());
        assertFalse(photo.getHeaderFooterVisiblity());
        // The stop confirmation is called directly rather than through a tap on the photo. Its
        // positive button must stop the show and bring the bars back.
        switcher.showDialogConfirmStopSlideShow();
        app.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(switcher.isOnSlideShow());
        assertTrue(photo.getHeaderFooterVisiblity());
    }

    @Test
    public void favouriteRegistersOnceAndOffersAReplacementAtTheLimit() throws Exception {
        AppDriver app = new AppDriver();
        final PhotoActivity photo = openFromTop(app);
        app.click(photo, R.id.favorite_button);
        app.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        app.waitUntil(() -> photo.getString(R.string.registerd_favorite).equals(ShadowToast.getTextOfLatestToast()));
        // Registering the same photo a second time gives the repeated toast instead of a second
        // entry.
        app.click(photo, R.id.favorite_button);
        app.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        app.waitUntil(() -> photo.getString(R.string.photo_msg_regist_repeated).equals(ShadowToast.getTextOfLatestToast()));

        String sid = KankoUser.getInstance().getSid();
        // The loop adds X1 to X19, 19 favourites. With the photo registered above, the stored
        // count reaches 20.
        for (int i = 1; i < 20; i++) {
            AppDriver.call("setMyPhoto", "sid", sid, "photo_id", "X" + i, "photo_url", "u", "photo_name", "n");
        }
        PhotoSwitcher switcher = (PhotoSwitcher) photo.findViewById(R.id.photo_switcher);
        // The next photo is used so its registration meets the limit rather than the repeat check.
        switcher.showNextPhoto();
        app.idle();
        app.click(photo, R.id.favorite_button);
        app.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        // The limit dialog is a KankoAlertDialog. The wait needs it showing before its positive
        // button is clicked.
        app.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof KankoAlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        app.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        Intent overwrite = app.nextStarted(photo);
        assertEquals(PhotoFavoriteOverwrite.class.getName(), overwrite.getComponent().getClassName());
    }

    @Test
    public void infoShowsThePhotoInfoAndThumbnailsOpenTheGrid() {
        AppDriver app = new AppDriver();
        final PhotoActivity photo = openFromTop(app);
        app.click(photo, R.id.info_button);
        app.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof PhotoInfoDialog);
        PhotoInfoDialog info = (PhotoInfoDialog) ShadowDialog.getLatestDialog();
        // The info dialog's title must match the name the viewer shows.
        assertEquals(((TextView) photo.findViewById(R.id.photo_name)).getText().toString(),
                ((TextView) info.findViewById(R.id.photo_title)).getText().toString());
        // Closing the info dialog comes first, so the map button is reachable.
        app.click(info.findViewById(R.id.icon_close));
        app.click(photo, R.id.map_button);
        assertEquals(LocationSelectionMapActivity.class.getName(), app.nextStarted(photo).getComponent().getClassName());
        app.click(photo, R.id.thumb_button);
        final PhotoThumbnailGrid grid = app.follow(photo);
        final GridView cells = (GridView) grid.findViewById(R.id.grid);
        // The wait needs more than two cells, so that index 2 exists to tap.
        app.waitUntil(() -> cells.getAdapter().getCount() > 2);
        app.clickItem(cells, 2);
        Intent back = app.nextStarted(grid);
        assertEquals(PhotoActivity.class.getName(), back.getComponent().getClassName());
        // The grid restarts the viewer with photo_index set to the tapped cell, here 2.
        assertEquals(2, back.getIntExtra("photo_index", -1));
    }
}
