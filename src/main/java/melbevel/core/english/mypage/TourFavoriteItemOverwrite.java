/*
 * Lets the user pick one saved tour to be replaced by a tour handed in beforehand through putTour.
 * Each resume loads the saved tours from KankoDB into a list behind a progress dialog. Tapping a
 * row keeps that TourListItem and opens a confirmation dialog. Confirming deletes the chosen tour
 * by its did, and when the delete answers with status 0000 the held tour is registered. On a
 * successful registration the route is marked saved in TourPlanResultContens and the screen
 * closes. The tapped item is carried across configuration changes so that the restored dialog can
 * still build its message.
 */
package melbevel.core.english.mypage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.database.KankoDB;
import melbevel.core.english.map.TourPlanResultContens;
import melbevel.core.english.model.Tour;
import melbevel.core.english.model.TourListItem;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.jsonconverter.CommHeaderJsonConverter;
import melbevel.core.english.widget.KankoAlertDialog;

public class TourFavoriteItemOverwrite extends KankoActivity {

    /**
     * Static, so putTour must run before the user confirms; the registration sends whatever tour
     * it holds then, and nothing in this class clears it.
     */
    private static Tour sTour;

    public static void putTour(Tour tour) {
        sTour = tour;
    }

    /**
     * Set only while a tour load is running; the DB cancel listener cancels the load only when
     * this is non-null.
     */
    private KankoDB mExecuteDb;
    /**
     * Points at the delete request and then at the register request that replaces it.
     */
    private KankoCgi mExecuteCgi;
    private ListView mListView;
    private FavoriteTourListAdapter mAdapter;
    /**
     * Read by onPrepareDialog and by the OK button; it is set by a tap or carried over from the
     * previous instance.
     */
    private TourListItem mCurrentItem;

    private static final int CONFIRM_DIALOG = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tour_favorite_item_overwrite);
        // The tapped entry outlives a rotation, for the confirm dialog that Android restores.
        mCurrentItem = (TourListItem) getLastNonConfigurationInstance();
        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is rebuilt on every load, so the position refers to the latest list.
                mCurrentItem = (TourListItem)mAdapter.getItem(position);
                showDialog(CONFIRM_DIALOG);
            }
        });
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Returns the tapped item, or null if nothing was tapped, for onCreate of the next
        // instance to pick up.
        return mCurrentItem;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded on every resume, including on return from another screen.
        getTourList();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case CONFIRM_DIALOG:
                // The OK listener is a placeholder that onPrepareDialog replaces on every show, so
                // the button works on the row tapped last.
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
                // CHECKSTYLE:ON MagicNumber
                dlg = dialog;
                break;
            default:
                // No break is needed because this is the last case.
                dlg = super.onCreateDialog(id);
        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case CONFIRM_DIALOG:
                KankoAlertDialog confirmDialog = (KankoAlertDialog) dialog;
                // Example: tapping a tour named Harbour Walk fills R.string.confirm_overwrite with
                // Harbour Walk.
                confirmDialog.setMessage(getString(R.string.confirm_overwrite, mCurrentItem.getTourName()));
                confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The progress dialog shown here spans both requests; it is
                                // dismissed by the register callback or by a failed delete.
                                setCommProgressCancelListener(mExecuteCgiCancelListener);
                                showDialog(DIALOG_DELETE_PROGRESS);
                                mExecuteCgi = new KankoCgi(TourFavoriteItemOverwrite.this, mRemoveCgiListener);
                                // The did is read when OK is pressed, from whichever row
                                // mCurrentItem holds at that moment.
                                mExecuteCgi.deleteMyTourList(mCurrentItem.getDid());
                            }
                        });
                break;
            default:
                break;
        }
        super.onPrepareDialog(id, dialog);
    }


    /**
     * Loads the saved tours from the DB and shows them in the list.
     */
    private void getTourList() {
        // Installed before the progress dialog, so cancelling that dialog stops the load and
        // closes the screen.
        setCommProgressCancelListener(mExecuteDbCancelListener);
        showDialog(DIALOG_COMM_PROGRESS);
        mExecuteDb = KankoDB.getInstance(this);
        // The tour-updated flag is raised before getMyTours is called, so the load sees it set.
        mExecuteDb.setMyTourUpdated(true);
        mExecuteDb.getMyTours(this, new KankoDB.MyTourLoadListener() {
            @Override
            public void onSuccess(List<TourListItem> tours, boolean updated) {
                // Cleared first, so the DB cancel listener no longer tries to cancel a finished
                // load.
                mExecuteDb = null;
                dismissDialog(DIALOG_COMM_PROGRESS);
                mAdapter = new FavoriteTourListAdapter(TourFavoriteItemOverwrite.this, tours);
                mListView.setAdapter(mAdapter);
                Toast toast = Toast.makeText(getApplicationContext(), R.string.tap_overwrite_tour, Toast.LENGTH_LONG);
                //CHECKSTYLE:OFF MagicNumber
                toast.setGravity(Gravity.CENTER, 0, 0);
                //CHECKSTYLE:ON
                toast.show();
            }

            @Override
            public void onFailed(boolean isCancel) {
                mExecuteDb = null;
                dismissDialog(DIALOG_COMM_PROGRESS);
                // Both a cancelled and a failed load land here, because isCancel is not read.
                showDialog(DIALOG_MY_DATA_ERROR);
            }
        });
    }

    private final DialogInterface.OnCancelListener mExecuteDbCancelListener
            = new ExecuteDbCancelListener(this);

    private static class ExecuteDbCancelListener implements DialogInterface.OnCancelListener {

        private final WeakReference<TourFavoriteItemOverwrite> mTourFavoriteItemOverwrite;

        public ExecuteDbCancelListener(TourFavoriteItemOverwrite tourFavoriteItemOverwrite) {
            mTourFavoriteItemOverwrite = new WeakReference<TourFavoriteItemOverwrite>(tourFavoriteItemOverwrite);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // The weak reference lets the dialog keep this listener without keeping the activity
            // alive; if the activity has been collected, nothing happens.
            TourFavoriteItemOverwrite tourFavoriteItemOverwrite = mTourFavoriteItemOverwrite.get();
            if (tourFavoriteItemOverwrite != null) {
                if (tourFavoriteItemOverwrite.mExecuteDb != null) {
                    tourFavoriteItemOverwrite.mExecuteDb.cancelGetMyTours();
                    tourFavoriteItemOverwrite.mExecuteDb = null;
                }
                // The activity finishes whether or not a load was still running.
                tourFavoriteItemOverwrite.finish();
            }
        }
    }

    private final DialogInterface.OnCancelListener mExecuteCgiCancelListener
            = new ExecuteCgiCancelListener(this);

    private static class ExecuteCgiCancelListener implements DialogInterface.OnCancelListener {

        private final WeakReference<TourFavoriteItemOverwrite> mTourFavoriteItemOverwrite;

        public ExecuteCgiCancelListener(TourFavoriteItemOverwrite tourFavoriteItemOverwrite) {
            mTourFavoriteItemOverwrite = new WeakReference<TourFavoriteItemOverwrite>(tourFavoriteItemOverwrite);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            TourFavoriteItemOverwrite tourFavoriteItemOverwrite = mTourFavoriteItemOverwrite.get();
            if (tourFavoriteItemOverwrite != null) {
                if (tourFavoriteItemOverwrite.mExecuteCgi != null) {
                    // Stops whichever request is current, and the screen then closes.
                    tourFavoriteItemOverwrite.mExecuteCgi.cancel();
                    tourFavoriteItemOverwrite.mExecuteCgi = null;
                }
                tourFavoriteItemOverwrite.finish();
            }
        }
    }

    private KankoCgi.KankoCgiListener mRemoveCgiListener = new KankoCgi.KankoCgiListener() {

        @Override
        public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
            try {
                String stat= CommHeaderJsonConverter.toCommHeader(header).getStatus();
                // Only status 0000 starts registration. Other statuses, or a header that cannot be
                // converted, dismiss the progress dialog and show the data error dialog.
                if ("0000".equals(stat)) {
                    KankoDB.getInstance(TourFavoriteItemOverwrite.this).setMyTourUpdated(true);
                    // Replacing mExecuteCgi hands cancellation over to the register request while
                    // the progress dialog stays shown.
                    mExecuteCgi = new KankoCgi(TourFavoriteItemOverwrite.this, mRegistrCgiListener);
                    mExecuteCgi.setMyTour(sTour);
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
            }
        }
    };

    private KankoCgi.KankoCgiListener mRegistrCgiListener = new KankoCgi.KankoCgiListener() {

        @Override
        public void onLoadedCgiCallback(JSONObject body, JSONObject header) {

            // If the activity is already finishing, the reply is dropped before any dialog or
            // toast is touched.
            if (isFinishing()) {
                return;
            }

            // Dismissed before the status check, so every outcome below leaves no progress dialog.
            dismissDialog(DIALOG_DELETE_PROGRESS);
            try {
                String stat = CommHeaderJsonConverter.toCommHeader(header).getStatus();
                if ("0000".equals(stat)) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.registerd_favorite),
                            Toast.LENGTH_LONG);

                    //CHECKSTYLE:OFF MagicNumber
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    //CHECKSTYLE:ON
                    toast.show();

                    // Set only on a successful registration, so a failed overwrite leaves the
                    // saved-route flag as it was.
                    TourPlanResultContens.getInstance().setSavedRoute(true);
                    finish();
                } else {
                    showDialog(DIALOG_MY_DATA_ERROR);
                }
            } catch (JSONException e) {
                showDialog(DIALOG_MY_DATA_ERROR);
            } catch (ParseException e) {
                showDialog(DIALOG_MY_DATA_ERROR);
            } finally {
                // Cleared on every outcome, so a later cancel finds no request to stop.
                mExecuteCgi = null;
            }
        }
    };
}
