/*
 * Lets the user pick one of their registered collections and replace it with a collection handed
 * in earlier through putCollectionList. Each resume reloads the list through a new adapter, whose
 * data-set observer closes the progress dialog and shows either an error or a tap guide. Tapping
 * an entry stores it in mCurrentItem and opens a confirm dialog. OK sends a delete request for
 * that entry, and only when the delete succeeds does the remove listener send the register request
 * for the stored item; success then finishes the activity. mExecuteCgi holds whichever request is
 * in flight, so the cancel listener of the progress dialog can stop it.
 */
package melbevel.core.english.mypage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.collection.FavoriteCollectionListAdapter;
import melbevel.core.english.model.Collection;
import melbevel.core.english.model.CollectionList;
import melbevel.core.english.model.CommHeader;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.jsonconverter.CommHeaderJsonConverter;
import melbevel.core.english.widget.KankoAlertDialog;

public class CollectionFavoriteItemOverwrite extends KankoActivity {
    
    /**
     * Dialog id shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int CONFIRM_DIALOG = 0;
    /**
     * Static, so it can be set before this activity exists; it is read only in the delete-success
     * callback, so it must be non-null by the time OK is confirmed.
     */
    private static Collection sRegistItem;
    private FavoriteCollectionListAdapter mAdapter;
    private ListView mListView;
    /**
     * Entry chosen for overwrite: onPrepareDialog reads its name for the message and the OK
     * handler reads its did for the delete request.
     */
    private CollectionList mCurrentItem;
    
    /**
     * Request currently in flight, first the delete and then the register; null when none, which
     * the update cancel listener checks before cancelling.
     */
    private KankoCgi mExecuteCgi;
    /**
     * Installed on the progress dialog while the delete and register requests run.
     */
    private final DialogInterface.OnCancelListener mCommUpdateCancelListener = new CommUpdateCancelListener(this);
    /**
     * Installed on the progress dialog while the list loads.
     */
    private final DialogInterface.OnCancelListener mGetCollectionsCancelListener = new GetCollectionsCancelListener(this);
    
    
    /**
     * Must be called before the user confirms an overwrite, because the delete-success callback
     * registers this item's id.
     */
    public static void putCollectionList(Collection item) {
        sRegistItem = item;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collection_favorite_item_overwrite);
        // The tapped entry outlives a rotation, for the confirm dialog that Android restores.
        mCurrentItem = (CollectionList) getLastNonConfigurationInstance();
        
        mListView = (ListView)findViewById(R.id.collection_list_items);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long photoId) {
                // Stored before showDialog, because onPrepareDialog builds the message from this
                // field.
                mCurrentItem = (CollectionList)mAdapter.getItem(position);
                showDialog(CONFIRM_DIALOG);
            }
        });
        
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Handed back by getLastNonConfigurationInstance in the next onCreate, so the restored
        // confirm dialog still has its item.
        return mCurrentItem;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the list is fetched again after returning from another screen
        // or after a rotation.
        getCollections();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch(id) {
            case CONFIRM_DIALOG:
                KankoAlertDialog dialog = new KankoAlertDialog(this);
                dialog.setTitle(R.string.confirm);
                // The OK handler set here is replaced in onPrepareDialog each time the dialog is
                // shown, so the handler that runs always uses the current mCurrentItem.
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), 
                        new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), 
                        new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                dlg = dialog;
                break;
            default:
                // The progress and error dialog ids used elsewhere in this class fall through to
                // the base activity.
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
            case CONFIRM_DIALOG:
                KankoAlertDialog confirmDialog = (KankoAlertDialog)dialog;
                confirmDialog.setMessage(getString(R.string.confirm_overwrite, mCurrentItem.getName()));
                confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), 
                        new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Swaps the progress dialog's cancel action from stopping the list
                                // load to stopping the update requests.
                                setCommProgressCancelListener(mCommUpdateCancelListener);
                                showDialog(DIALOG_DELETE_PROGRESS);
                                // Remove the selected collection first, then register the new one
                                mExecuteCgi = new KankoCgi(CollectionFavoriteItemOverwrite.this, mRemoveCgiListener);
                                mExecuteCgi.delMyCollection(mCurrentItem.getDid());
                            }
                        });
                break;
            default:
                
                break;
        }
        // Lets the base class prepare the dialogs it owns.
        super.onPrepareDialog(id, dialog);
    }    
    
    /**
     * Handles the delete reply. With status "0000" it starts the register request and leaves the
     * progress dialog open for it. Any other status, or a header that fails to parse, closes the
     * dialog and shows the data error.
     */
    private KankoCgi.KankoCgiListener mRemoveCgiListener = new KankoCgi.KankoCgiListener() {
        
        @Override
        public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
            // Decides in the finally block whether mExecuteCgi keeps the new register request or
            // is cleared.
            boolean useNextCgi = false;
            try {
                CommHeader commHeader = CommHeaderJsonConverter.toCommHeader(header);
                String status = commHeader.getStatus();
                if("0000".equals(status)) {
                    mExecuteCgi = new KankoCgi(CollectionFavoriteItemOverwrite.this, mRegistrCgiListener);
                    mExecuteCgi.setMyCollection(sRegistItem.getId());
                    useNextCgi = true;
                }
                else {
                    dismissDialog(DIALOG_DELETE_PROGRESS);
                    showDialog(DIALOG_MY_DATA_ERROR);
                }
                // The finally block still runs after this return.
                return;
            }
            catch (JSONException e) {
                dismissDialog(DIALOG_DELETE_PROGRESS);
                showDialog(DIALOG_MY_DATA_ERROR);
            }
            catch (ParseException e) {
                dismissDialog(DIALOG_DELETE_PROGRESS);
                showDialog(DIALOG_MY_DATA_ERROR);
            }
            finally {
                // Clears mExecuteCgi on failure only; on success it already points at the register
                // request.
                if(!useNextCgi) {
                    mExecuteCgi = null;
                }
            }
            
        }
    };
    
    /**
     * Handles the register reply, the last step of an overwrite. Status "0000" shows a centred
     * toast and finishes; anything else shows the data error.
     */
    private KankoCgi.KankoCgiListener mRegistrCgiListener = new KankoCgi.KankoCgiListener() {
        
        @Override
        public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
            // Once the activity is finishing, the dialog and toast calls below are skipped.
            if (isFinishing()) {
                return;
            }
            // Dismissed before parsing, so every branch below leaves the progress dialog closed.
            dismissDialog(DIALOG_DELETE_PROGRESS);
            try {
                CommHeader commHeader = CommHeaderJsonConverter.toCommHeader(header);
                String status = commHeader.getStatus();
                if("0000".equals(status)) {
                    Toast toast = Toast.makeText(getApplicationContext(), 
                            getString(R.string.registerd_favorite), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    finish();
                }
                else {
                    showDialog(DIALOG_MY_DATA_ERROR);
                }
            }
            catch (JSONException e) {
                showDialog(DIALOG_MY_DATA_ERROR);
            } catch (ParseException e) {
                showDialog(DIALOG_MY_DATA_ERROR);
            } finally {
                // Both requests are done at this point, so nothing remains to cancel.
                mExecuteCgi = null;
            }
        }
    };

    /**
     * Shows the progress dialog, then attaches a freshly built adapter to the list; the adapter's
     * first data-set change signals that loading has ended and closes the dialog.
     */
    private void getCollections() {
        // Cancelling this progress dialog stops the page load and leaves the screen.
        setCommProgressCancelListener(mGetCollectionsCancelListener);
        showDialog(DIALOG_COMM_PROGRESS);
        mAdapter = new FavoriteCollectionListAdapter(this, 100);
        // onChanged is treated as the end of the load, whether it ended in an error or with data.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (isFinishing()) {
                    return;
                }
                dismissDialog(DIALOG_COMM_PROGRESS);
                // The adapter's error flag decides between the error dialog and the
                // tap-to-overwrite guide.
                if(mAdapter.isDataReadError()) {
                    showDialog(DIALOG_COMM_ERROR);
                }
                else {
                    Toast toast = Toast.makeText(getApplicationContext(), 
                            R.string.tap_overwrite_guide, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
        mListView.setAdapter(mAdapter);
        mListView.invalidate();
    }
    
    /**
     * Static nested class holding the activity through a weak reference, so the listener carries
     * no strong reference to it; on cancel it stops the request in flight and clears mExecuteCgi.
     */
    private static class CommUpdateCancelListener implements DialogInterface.OnCancelListener {
        private final WeakReference<CollectionFavoriteItemOverwrite> mCollectionFavoriteItemOverwrite;
        
        public CommUpdateCancelListener (CollectionFavoriteItemOverwrite collectionFavoriteItemOverwrite) {
            mCollectionFavoriteItemOverwrite = new WeakReference<CollectionFavoriteItemOverwrite>(collectionFavoriteItemOverwrite);
        }
        
        @Override
        public void onCancel(DialogInterface dialog) {
            final CollectionFavoriteItemOverwrite overWriteActivity = mCollectionFavoriteItemOverwrite.get();
            if (overWriteActivity.mExecuteCgi != null) {
                overWriteActivity.mExecuteCgi.cancel();
                overWriteActivity.mExecuteCgi = null;
            }
        }
        
    }
    
    /**
     * Static nested class with a weak reference to the activity; on cancel it stops the adapter's
     * page load and finishes the activity, so the user does not stay on a screen with no list.
     */
    private static class GetCollectionsCancelListener implements DialogInterface.OnCancelListener {
        private final WeakReference<CollectionFavoriteItemOverwrite> mCollectionFavoriteItemOverwrite;
        
        public GetCollectionsCancelListener (CollectionFavoriteItemOverwrite collectionFavoriteItemOverwrite) {
            mCollectionFavoriteItemOverwrite = new WeakReference<CollectionFavoriteItemOverwrite>(collectionFavoriteItemOverwrite);
        }
        
        @Override
        public void onCancel(DialogInterface dialog) {
            final CollectionFavoriteItemOverwrite overWriteActivity = mCollectionFavoriteItemOverwrite.get();
            // The referent is null once the activity has been collected, and then nothing is done.
            if (overWriteActivity != null) {
                if (overWriteActivity.mAdapter != null) {
                    overWriteActivity.mAdapter.cancelGetPageData();
                }
                overWriteActivity.finish();
            }
            
        }
        
    }

}
