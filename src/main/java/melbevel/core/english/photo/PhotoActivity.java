/*
 * onCreate wires the footer and the switcher, then setAdapter, which runs again on each
 * onNewIntent, hands the static sPhotoAdapter to the switcher at photo_index. onResume and onPause
 * register and unregister the activity with both switcher and adapter and pause or resume a
 * running slide show; onDestroy disposes the switcher. Footer buttons open other screens through
 * static fields set just before startActivity. The header text follows each photo change reported
 * by the switcher.
 */
package melbevel.core.english.photo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.map.activity.LocationSelectionMapActivity;
import melbevel.core.english.model.PhotoAndSubject;
import melbevel.core.english.model.Resort;
import melbevel.core.english.mypage.MyPage;
import melbevel.core.english.mypage.MyPageFavorite;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.jsonconverter.ResortJSONConverter;
import melbevel.core.english.widget.CgiAdapter;
import melbevel.core.english.widget.KankoAlertDialog;
import melbevel.core.english.widget.PhotoCgiAdapter;

/**
 * Full-screen photo viewer over the adapter its starter hands in through sPhotoAdapter, or, when
 * started with photo_id, over the premium photos from that one on. Swipe, zoom, slide show, and
 * the footer: thumbnails, slide show, favourite, info, map.
 */
public class PhotoActivity extends KankoActivity implements View.OnClickListener {
    /**
     * Set by the starting screen before startActivity, or here when photo_id is given. It is read
     * only in setAdapter, so a later change reaches an open viewer only through a new intent.
     */
    public static CgiAdapter<? extends PhotoAndSubject> sPhotoAdapter;

    /**
     * This activity's own dialog id. onCreateDialog sends every other id to the superclass.
     */
    private static final int DIALOG_STOP_SLIDE_SHOW = 0;

    private PhotoSwitcher mSwitcher;
    private View mHeader;
    private View mFooter;
    private CgiAdapter<? extends PhotoAndSubject> mAdapter;
    /**
     * Starts true, matching the header and footer shown by the layout.
     */
    private boolean mHeaderFooterVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo);
        mSwitcher = (PhotoSwitcher) findViewById(R.id.photo_switcher);
        mHeader = findViewById(R.id.photo_header);
        mFooter = findViewById(R.id.photo_footer);
        for (int id : new int[] {R.id.thumb_button, R.id.slide_button, R.id.favorite_button, R.id.info_button,
                R.id.map_button}) {
            findViewById(id).setOnClickListener(this);
        }
        // The other footer buttons measure to the thumb button's height (PhotoFooterImageView), which is
        // known only once the thumb button is laid out: after each change they measure again.
        findViewById(R.id.thumb_button).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
                // Only a change in height triggers the re-measure. It is posted so it runs after
                // the current layout pass rather than during it.
                if (b - t != oldB - oldT) {
                    mFooter.post(new Runnable() {
                        public void run() {
                            for (int id : new int[] {R.id.slide_button, R.id.favorite_button, R.id.info_button,
                                    R.id.map_button}) {
                                findViewById(id).requestLayout();
                            }
                        }
                    });
                }
            }
        });
        mSwitcher.setOnPhotoChangeListener(new PhotoSwitcher.OnPhotoChangeListener() {
            public void OnPhotoChanged(PhotoAndSubject pt) {
                showHeader(pt);
            }
        });
        // With photo_id the static adapter is replaced by a premium-photo adapter starting at that
        // photo, and premium_flg defaults to 0.
        String photoId = getIntent().getStringExtra("photo_id");
        if (photoId != null) {
            sPhotoAdapter = new PhotoCgiAdapter(this, PhotoCgiAdapter.DEFAULT_NUM_IN_PAGE, photoId,
                    PhotoCgiAdapter.NO_SEARCH_LIMIT, getIntent().getIntExtra("premium_flg", 0));
            setTitle(R.string.pickup_viewer);
        }
        setAdapter();
    }

    private void setAdapter() {
        // The info button is disabled only when the extra is true. It is set again on each new
        // intent.
        findViewById(R.id.info_button).setEnabled(!getIntent().getBooleanExtra("PARAM_DISABLE_PHOTO_INFO_BTN", false));
        mAdapter = sPhotoAdapter;
        // photo_index defaults to 0, the adapter's first photo.
        mSwitcher.setCurrentPosition(getIntent().getIntExtra("photo_index", 0));
        mSwitcher.setPhotoCgiAdapter(mAdapter);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A route-clear intent closes the viewer. Otherwise the new intent replaces getIntent, so
        // setAdapter and every later extra lookup read the new one.
        if (intent.getBooleanExtra("PARAM_ROUTE_CLEAR", false)) {
            finish();
            return;
        }
        setIntent(intent);
        setAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These registrations are undone in onPause in the same pairs.
        mSwitcher.registerActivity(this);
        mAdapter.registerActivity(this);
        if (mSwitcher.isOnSlideShow()) {
            mSwitcher.resumeSlideShow();
        }
    }

    @Override
    protected void onPause() {
        // The show is only paused here, and onResume resumes it when isOnSlideShow is true.
        if (mSwitcher.isOnSlideShow()) {
            mSwitcher.pauseSlideShow();
        }
        mSwitcher.unregisterActivity(this);
        mAdapter.unregisterActivity(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mSwitcher.disposeView();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Opened from the favourite tab: MyPage is brought to front on that tab with the current
        // index before the normal back closes this viewer.
        if (MyPageFavorite.class.getName().equals(getIntent().getStringExtra("PARAM_CALLER"))) {
            Intent intent = new Intent(this, MyPage.class);
            intent.putExtra("default_tab_name", "favorite");
            intent.putExtra("photo_index", mSwitcher.getCurrentPosition());
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    public void setHeaderFooterVisiblity(boolean visible) {
        // An unchanged state returns early, so no animation restarts.
        if (visible == mHeaderFooterVisible) {
            return;
        }
        mHeaderFooterVisible = visible;
        int anim = visible ? R.anim.photo_header_footer_show : R.anim.photo_header_footer_hide;
        for (View view : new View[] {mHeader, mFooter}) {
            view.startAnimation(AnimationUtils.loadAnimation(this, anim));
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public boolean getHeaderFooterVisiblity() {
        return mHeaderFooterVisible;
    }

    private void showHeader(PhotoAndSubject pt) {
        // A missing photo leaves the previous header text in place.
        if (pt == null || pt.getPhoto() == null) {
            return;
        }
        ((TextView) findViewById(R.id.photo_name)).setText(pt.getPhoto().getName());
        ((TextView) findViewById(R.id.photo_tags_area_text)).setText(pt.getPhoto().getAreaName());
        ((TextView) findViewById(R.id.photo_tags_genre_text)).setText(pt.getPhoto().getGenreCategory());
    }

    private PhotoAndSubject currentPhoto() {
        return mAdapter.getItem(mSwitcher.getCurrentPosition());
    }

    public void onClick(View v) {
        int id = v.getId();
        // The thumbnail and slide buttons work without a current photo. The other three return
        // when the current item or its photo is null.
        if (id == R.id.thumb_button) {
            // The grid gets the same adapter instance, so pages already loaded carry over along
            // with the current index.
            PhotoThumbnailGrid.sAdapter = mAdapter;
            Intent intent = new Intent(this, PhotoThumbnailGrid.class);
            intent.putExtra("show_region", getIntent().getBooleanExtra("show_region", false));
            intent.putExtra("photo_index", mSwitcher.getCurrentPosition());
            intent.putExtra("PARAM_CALLED_MAP_DRAWN_ROUTE",
                    getIntent().getBooleanExtra("PARAM_CALLED_MAP_DRAWN_ROUTE", false));
            startActivity(intent);
        } else if (id == R.id.slide_button) {
            mSwitcher.startSlideShow();
        } else if (currentPhoto() == null || currentPhoto().getPhoto() == null) {
            return;
        } else if (id == R.id.favorite_button) {
            setFavoritePhoto(currentPhoto());
            showDialog(DIALOG_FAVORITE_REGIST);
        } else if (id == R.id.info_button) {
            showPhotoInfo(currentPhoto());
        } else if (id == R.id.map_button) {
            // The map screen always gets a one-element list holding the current photo.
            List<PhotoAndSubject> list = new ArrayList<PhotoAndSubject>();
            list.add(currentPhoto());
            LocationSelectionMapActivity.sPhotoAndSubjects = list;
            Intent intent = new Intent(this, LocationSelectionMapActivity.class);
            intent.putExtra("PrimaryNameIsShootPoint", true);
            intent.putExtra("displayShootingLocation", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    /** The photo's spot from getSpotDetail.php, then its photo info (5002). */
    private void showPhotoInfo(final PhotoAndSubject pas) {
        // The progress dialog is dismissed first in the callback, whatever the result.
        showDialog(DIALOG_COMM_PROGRESS);
        new KankoCgi(this, new KankoCgi.KankoCgiListener() {
            public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
                dismissDialog(DIALOG_COMM_PROGRESS);
                try {
                    // A missing header or a status other than "0000" gives the communication
                    // error. A parse failure gives the resort data error instead.
                    if (header == null || !"0000".equals(header.getString("status"))) {
                        showDialog(DIALOG_COMM_ERROR);
                        return;
                    }
                    Resort resort = ResortJSONConverter.toResort(body);
                    setResortInfo(resort, pas.getPhoto().getId());
                    showDialog(DIALOG_PHOTO_INFO);
                } catch (Exception e) {
                    e.printStackTrace();
                    showDialog(DIALOG_RESORT_DATA_ERROR);
                }
            }
        }).getResort(pas.getInformation().getId(), pas.getInformation().getContentDivision());
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Every id but the slide-show one is built by the superclass.
        if (id != DIALOG_STOP_SLIDE_SHOW) {
            return super.onCreateDialog(id);
        }
        KankoAlertDialog dialog = new KankoAlertDialog(this);
        dialog.setTitle(R.string.confirm);
        dialog.setMessage(R.string.confirm_finish_slideshow);
        // Only OK stops the show. Cancel and a back-press cancel both resume it.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                mSwitcher.stopSlideShow();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                mSwitcher.resumeSlideShow();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {
                mSwitcher.resumeSlideShow();
            }
        });
        return dialog;
    }
}
