/*
 * Lets the user pick one saved favorite photo to be replaced by a photo handed in beforehand
 * through putRegistPhoto. Each resume loads the favorites from KankoDB into a grid behind a
 * progress dialog. Tapping a cell records its did and photo and opens a confirmation dialog.
 * Confirming sends a delete request for that did, and only when the delete answers with status
 * 0000 is a second request sent to register the held photo. After that the DB favorites are
 * updated and the screen closes. The two requests run one after the other through mExecuteCgi,
 * which the cancel listener uses to stop whichever one is running.
 */
package melbevel.core.english.mypage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.database.KankoDB;
import melbevel.core.english.model.FavoritePhoto;
import melbevel.core.english.model.Photo;
import melbevel.core.english.model.PhotoAndSubject;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.jsonconverter.CommHeaderJsonConverter;
import melbevel.core.english.widget.FavoritePhotoCgiAdapter;
import melbevel.core.english.widget.KankoAlertDialog;

public class PhotoFavoriteOverwrite extends KankoActivity {

    /**
     * Dialog id for the overwrite confirmation, passed to showDialog and matched in both
     * onCreateDialog and onPrepareDialog.
     */
    private static final int CONFIRM_DIALOG = 0;

    /**
     * Set only while a favorites load is running and cleared by its callbacks, so the DB cancel
     * listener cancels a load only when one is still in flight.
     */
    private KankoDB mExecuteDb;
    /**
     * Holds the request in flight, first the delete and then the register that replaces it; the
     * cgi cancel listener acts only when this is non-null.
     */
    private KankoCgi mExecuteCgi;
    private GridView mGridView;
    private FavoritePhotoCgiAdapter mAdapter;
    private Photo mCurrentPhoto;
    /**
     * The did of the tapped favorite, sent with the delete request; it and mCurrentPhoto are set
     * together on each tap.
     */
    private String mDidDeletePhoto;
    /**
     * Static, so it must be stored with putRegistPhoto before the user confirms; the registration
     * request sends whatever it holds at that moment, and nothing in this class clears it.
     */
    private static PhotoAndSubject sRegistPhotoAndSubject;

    /**
     * Both listeners are created once per activity and installed with
     * setCommProgressCancelListener just before the matching progress dialog is shown.
     */
    private final DialogInterface.OnCancelListener mExecuteDbCancelListener = new ExecuteDbCancelListener(this);
    private final DialogInterface.OnCancelListener mExecuteCgiCancelListener = new ExecuteCgiCancelListener(this);

    public static void putRegistPhoto(PhotoAndSubject photo) {
        sRegistPhotoAndSubject = photo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_favorite_overwrite);
        mGridView = (GridView) findViewById(R.id.grid);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {
                // The adapter is rebuilt on every load, so position indexes the list from the most
                // recent load.
                mDidDeletePhoto = ((FavoritePhoto) mAdapter.getItem(position)).getDid();
                mCurrentPhoto = ((FavoritePhoto) mAdapter.getItem(position)).getPhoto();
                // The dialog is created once but prepared on every show, which is where this tap's
                // photo name and did reach the message and the OK button.
                showDialog(CONFIRM_DIALOG);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPhotos();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
        case CONFIRM_DIALOG:
            {
            // The OK listener set here is a placeholder; onPrepareDialog replaces it on every show
            // so that it acts on the photo tapped last.
            KankoAlertDialog dialog = new KankoAlertDialog(this);
            dialog.setTitle(R.string.confirm);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                //CHECKSTYLE:OFF MagicNumber
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                    getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            // CHECKSTYLE:ON
            dlg = dialog;
            break;
            }
        default:
            dlg = super.onCreateDialog(id);
            break;
        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case CONFIRM_DIALOG: {
            KankoAlertDialog confirmDialog = (KankoAlertDialog) dialog;
            // Example: tapping a photo named Lake fills R.string.confirm_overwrite with Lake.
            // mCurrentPhoto must already be set by a tap, as nothing else assigns it.
            confirmDialog.setMessage(getString(R.string.confirm_overwrite,
                    mCurrentPhoto.getName()));
            confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The progress dialog opened here stays up through both the delete and
                            // the register request; only the register callback or a failed delete
                            // dismisses it.
                            setCommProgressCancelListener(mExecuteCgiCancelListener);
                            showDialog(DIALOG_DELETE_PROGRESS);
                            // A new KankoCgi is made for each request, and mExecuteCgi is pointed
                            // at the one a cancel should stop.
                            mExecuteCgi = new KankoCgi(PhotoFavoriteOverwrite.this, mRemoveCgiListener);
                            mExecuteCgi.delMyPhoto(mDidDeletePhoto);
                        }
                    });
            //CHECKSTYLE:ON MagicNumber
            break;
        }
        default:
            break;
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Loads the favorite photos from the DB and shows them in the grid.
     */
    private void getPhotos() {
        // The DB cancel listener must be installed before the progress dialog shows, because
        // cancelling that dialog stops the load and finishes the activity.
        setCommProgressCancelListener(mExecuteDbCancelListener);
        showDialog(DIALOG_COMM_PROGRESS);
        mExecuteDb = KankoDB.getInstance(this);
        // The favorite-updated flag is raised before getFavoritePhotos is called, so the load sees
        // it set.
        mExecuteDb.setFavoritePhotoUpdated(true);
        mExecuteDb.getFavoritePhotos(this, new KankoDB.FavoritePhotoLoadListener() {
            @Override
            public void onSuccess(List<FavoritePhoto> photos, boolean updated) {
                // Cleared first, so a later cancel of the progress dialog finds no load to cancel.
                mExecuteDb = null;
                dismissDialog(DIALOG_COMM_PROGRESS);
                // A fresh adapter replaces the old one on every resume, built from the list the DB
                // returned.
                mAdapter = new FavoritePhotoCgiAdapter(PhotoFavoriteOverwrite.this, photos);
                mGridView.setAdapter(mAdapter);
                Toast toast = Toast.makeText(getApplicationContext(), R.string.tap_overwrite_photo,
                        Toast.LENGTH_LONG);

                //CHECKSTYLE:OFF MagicNumber
                toast.setGravity(Gravity.CENTER, 0, 0);
                //CHECKSTYLE:ON
                toast.show();
            }

            @Override
            public void onFailed(boolean isCancel) {
                mExecuteDb = null;
                dismissDialog(DIALOG_COMM_PROGRESS);
                // isCancel is not read, so a cancelled load and a failed one both end with the
                // communication error dialog.
                showDialog(DIALOG_COMM_ERROR);
            }
        });
    }

    /**
     * Cancels the running DB load and closes the screen.
     */
    private static class ExecuteDbCancelListener implements DialogInterface.OnCancelListener {

        private final WeakReference<PhotoFavoriteOverwrite> mPhotoFavoriteOverwrite;

        public ExecuteDbCancelListener(PhotoFavoriteOverwrite photoFavoriteOverwrite) {
            mPhotoFavoriteOverwrite = new WeakReference<PhotoFavoriteOverwrite>(photoFavoriteOverwrite);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // The weak reference lets the dialog hold this listener without keeping the activity
            // alive; if the activity has been collected, the cancel does nothing.
            PhotoFavoriteOverwrite photoFavoriteOverwrite = mPhotoFavoriteOverwrite.get();
            if (photoFavoriteOverwrite != null) {
                if (photoFavoriteOverwrite.mExecuteDb != null) {
                    photoFavoriteOverwrite.mExecuteDb.cancelGetFavoritePhotos();
                    photoFavoriteOverwrite.mExecuteDb = null;
                }
                // The screen closes on cancel whether or not a load was still running.
                photoFavoriteOverwrite.finish();
            }
        }
    }

    private static class ExecuteCgiCancelListener implements DialogInterface.OnCancelListener {

        private final WeakReference<PhotoFavoriteOverwrite> mPhotoFavoriteOverwrite;

        public ExecuteCgiCancelListener(PhotoFavoriteOverwrite photoFavoriteOverwrite) {
            mPhotoFavoriteOverwrite = new WeakReference<PhotoFavoriteOverwrite>(photoFavoriteOverwrite);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            PhotoFavoriteOverwrite photoFavoriteOverwrite = mPhotoFavoriteOverwrite.get();
            if (photoFavoriteOverwrite != null) {
                if (photoFavoriteOverwrite.mExecuteCgi != null) {
                    // Stops whichever of the two requests is current; unlike the DB listener, this
                    // one leaves the screen open.
                    photoFavoriteOverwrite.mExecuteCgi.cancel();
                    photoFavoriteOverwrite.mExecuteCgi = null;
                }
            }
        }
    }

    private KankoCgi.KankoCgiListener mRemoveCgiListener = new KankoCgi.KankoCgiListener() {

        @Override
        public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
            // Stays false unless the register request is started, so the finally block knows
            // whether mExecuteCgi now belongs to a new request.
            boolean didRegist = false;
            try {
                String stat= CommHeaderJsonConverter.toCommHeader(header).getStatus();
                // Only status 0000 moves on to registration. Any other status, or a header that
                // fails to convert, ends the flow with the data error dialog.
                if ("0000".equals(stat)) {
                    KankoDB.getInstance(PhotoFavoriteOverwrite.this).setFavoritePhotoUpdated(true);
                    didRegist = true;
                    // Reassigning mExecuteCgi hands cancellation over to the register request
                    // while the delete progress dialog stays shown.
                    mExecuteCgi = new KankoCgi(PhotoFavoriteOverwrite.this, mRegistrCgiListener);
                    mExecuteCgi.setMyPhoto(sRegistPhotoAndSubject);
                } else {
                    dismissDialog(DIALOG_DELETE_PROGRESS);
                    showDialog(DIALOG_MY_DATA_ERROR);
                }
            } catch (JSONException e) {
                dismissDialog(DIALOG_DELETE_PROGRESS);
                showDialog(DIALOG_MY_DATA_ERROR);
            } catch (ParseException e) {
                dismissDialog(DIALOG_DELETE_PROGRESS);
                showDialog(DIALOG_MY_DATA_ERROR);
            } finally {
                // keep the running registration request
                if (!didRegist) {
                    mExecuteCgi = null;
                }
            }
        }
    };

    private KankoCgi.KankoCgiListener mRegistrCgiListener = new KankoCgi.KankoCgiListener() {

        @Override
        public void onLoadedCgiCallback(JSONObject body, JSONObject header) {

            // Dismissed first, so every outcome below, whether success or error, leaves no
            // progress dialog behind.
            dismissDialog(DIALOG_DELETE_PROGRESS);
            try {
                String stat = CommHeaderJsonConverter.toCommHeader(header).getStatus();
                if (stat.equals("0000")) {
                    // KankoDB is asked to update its favorites before the screen closes; the
                    // delete callback had already raised the updated flag.
                    KankoDB.getInstance(PhotoFavoriteOverwrite.this).updateFavoritePhotos(PhotoFavoriteOverwrite.this);
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.registerd_favorite,
                            Toast.LENGTH_LONG);

                    //CHECKSTYLE:OFF MagicNumber
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    //CHECKSTYLE:ON
                    toast.show();
                    finish();
                } else {
                    showDialog(DIALOG_MY_DATA_ERROR);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showDialog(DIALOG_MY_DATA_ERROR);
            } catch (ParseException e) {
                e.printStackTrace();
                showDialog(DIALOG_MY_DATA_ERROR);
            } finally {
                // Cleared on every outcome, so a later cancel finds no request to stop.
                mExecuteCgi = null;
            }
        }
    };
}
