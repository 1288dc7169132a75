/*
 * Shows the user's favorite photos in a grid or a list and lets them delete a selection of them.
 * The photos load asynchronously from KankoDB behind a progress dialog. Both views share one
 * FavoritePhotoCgiAdapter, and the first visible position is copied between them when the view
 * mode switches. A delete sends the selected ids through KankoCgi; on a success status it flags
 * the database data as changed and reloads it without a dialog. Cancel listeners on the progress
 * dialogs stop whichever request is pending, found through the mExecuteDb and mExecuteCgi fields.
 */
package melbevel.core.english.mypage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.database.KankoDB;
import melbevel.core.english.model.CommHeader;
import melbevel.core.english.model.FavoritePhoto;
import melbevel.core.english.photo.PhotoActivity;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.ToastWithTimer;
import melbevel.core.english.util.jsonconverter.CommHeaderJsonConverter;
import melbevel.core.english.widget.FavoritePhotoCgiAdapter;
import melbevel.core.english.widget.KankoAlertDialog;
import melbevel.core.english.widget.MyPageMsgBox;

public class MyPageFavorite extends KankoActivity {

    /**
     * Picks which of the two views is visible; both stay bound to the same adapter, so switching
     * needs no reload.
     */
    private enum ViewMode {
        GRID,
        LIST
    }

    private GridView              mGridView;
    private ListView               mListView;
    private FavoritePhotoCgiAdapter mAdapter;
    private LinearLayout           mDeleteMenu;
    private MenuItem               mMenuItemViewMode;
    private MenuItem               mMenuItemDeleteMode;
    private ViewMode               mViewMode = ViewMode.GRID;
    private boolean                mDeleteMode = false;
    private TextView               mMsgBox;
    /**
     * First visible position, written by the scroll listener of either view and by
     * setSelectedItem, and reapplied by setViewMode so the newly shown view opens near the same
     * photo.
     */
    private int                    mSelectecItem = 0;
    /**
     * Non-null only while a favorites load is pending; both load callbacks and the cancel listener
     * clear it, so a cancel never touches a finished load.
     */
    private KankoDB             mExecuteDb;
    /**
     * Stays true until the first successful load; cancelling the load while it is still true
     * closes the screen, because there is no list to show.
     */
    private boolean                mDataRead1st = true;
    /**
     * Starts true so taps before onResume do nothing. onResume clears it, and a tap sets it again
     * before launching PhotoActivity, so a quick double tap opens the photo only once.
     */
    private boolean                mIsNextShowing = true;
    /**
     * Non-null only while a delete request is pending, so the cancel listener knows whether there
     * is a request to cancel.
     */
    private KankoCgi          mExecuteCgi;

    /**
     * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private final int DIALOG_DATA_DELETE_CONFIRM_ID = 0;
    private final int DIALOG_DATA_DELETE_ERROR_ID   = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_page_favorite);

        mGridView = (GridView)findViewById(R.id.grid);
        mListView = (ListView)findViewById(R.id.list);
        // The delete menu and message box must exist before updateViewData, because the load
        // callback (which may run at once) uses mMsgBox, and setDeleteMode uses mDeleteMenu.
        initDeleteMenu();
        initNoDataMsgBox();

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MyPageFavorite mypage = MyPageFavorite.this;
                // In delete mode a tap toggles the photo's selection instead of opening it.
                if (mDeleteMode) {
                    mAdapter.toggleItemSelected(position);
                } else {
                    if (mIsNextShowing == false) {
                        mIsNextShowing = true;
                        // PhotoActivity reads the photos through this static adapter field, not
                        // through the intent; "photo_index" is a position in that adapter.
                        PhotoActivity.sPhotoAdapter = mAdapter;
                        Intent intent = new Intent(mypage, PhotoActivity.class);
                        intent.putExtra("photo_index", position);
                        intent.putExtra("PARAM_CALLER", MyPageFavorite.class.getName());
                        // Brings an existing PhotoActivity to the front instead of stacking a new
                        // one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        mypage.startActivity(intent);
                    }
                }
            }
        };

        AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { 
                mSelectecItem = firstVisibleItem;
            }
        };

        mGridView.setOnItemClickListener(itemClickListener);
        mListView.setOnItemClickListener(itemClickListener);
        mGridView.setOnScrollListener(scrollListener);
        mListView.setOnScrollListener(scrollListener);
        // Until the load callback runs, mAdapter is null, so the setDeleteMode call below has no
        // effect; the callback repeats it once the adapter exists.
        updateViewData(true);

        setViewMode(mViewMode);
        setDeleteMode(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyPage.setFrontActivity(this);
        mIsNextShowing = false;
    }

    @Override
    protected void onPause() {
        MyPage.setFrontActivity(null);
        super.onPause();
    }

    public void setSelectedItem(int index) {
        mSelectecItem = index;
    }

    ////////////////////////////////////////////////
    // menu process
    ////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added here; onPrepareOptionsMenu rebuilds them each time the menu is shown,
        // so titles and visibility match the current modes.
        return true;
    }        

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        super.onCreateOptionsMenu(menu);

        mMenuItemViewMode = menu.findItem(R.id.menu_view_mode);
        mMenuItemViewMode.setVisible(true); // reset
        // The item offers the other mode: while in GRID it is titled and iconed as the list view,
        // and the reverse in LIST.
        switch (mViewMode) {
            case GRID:
                mMenuItemViewMode.setTitle(R.string.list_view);
                mMenuItemViewMode.setIcon(R.drawable.menuicon_list_scale);
                break;
            case LIST:
                mMenuItemViewMode.setTitle(R.string.grid_view);
                mMenuItemViewMode.setIcon(R.drawable.menuicon_grid_scale);
                break;
        }

        mMenuItemDeleteMode = menu.findItem(R.id.menu_delete_mode);
        // Reapplying delete mode hides the delete item again while a selection is in progress.
        setDeleteMode(mDeleteMode); // reset

        return true;
    }        

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();

        if (itemId == R.id.menu_view_mode) {
            if (mViewMode == ViewMode.LIST) {
                setViewMode(ViewMode.GRID);
            } else {
                setViewMode(ViewMode.LIST);
            }
            // Changing the layout always leaves delete mode and drops the selection state.
            setDeleteMode(false);
        } else if (itemId == R.id.menu_delete_mode) {
            if (mAdapter.isEmpty() == false) {
                setDeleteMode(true);
                Toast.makeText(getApplicationContext(),
                               R.string.how_to_delete_photo,
                               Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(),
                               R.string.my_page_no_data_photo_to_delete,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves delete mode; only a second press closes the screen.
        if (mDeleteMode) {
            setDeleteMode(false);
        } else {
            super.onBackPressed();
        }
    }

    ////////////////////////////////////////////////
    // dialog box
    ////////////////////////////////////////////////
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_DATA_DELETE_CONFIRM_ID:
                KankoAlertDialog deleteConfirmDialog = new KankoAlertDialog(this);
                deleteConfirmDialog.setTitle(R.string.confirm);
                // The message is the selected count followed by the confirm text, e.g. 3 selected
                // gives "3" plus R.string.confirm_delete.
                deleteConfirmDialog.setMessage(mAdapter.getSelectItemCount() + getString(R.string.confirm_delete));
                deleteConfirmDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick (DialogInterface dialog, int which) {
                                // Hides the delete menu before the request starts, so the buttons
                                // cannot be pressed again during the delete.
                                mDeleteMenu.setVisibility(View.GONE);
                                setResult(RESULT_OK);
                                requestPhotoDelete(getApplicationContext());
                            }
                        });
                deleteConfirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                                       getString(R.string.cancel),
                                       new DialogInterface.OnClickListener() {
                                            public void onClick (DialogInterface dialog, int which) {
                                                setResult(RESULT_OK);
                                            }
                                       });
                dialog = deleteConfirmDialog;
                break;

            case DIALOG_DATA_DELETE_ERROR_ID:
                KankoAlertDialog deleteErrorDialog = new KankoAlertDialog(this);
                deleteErrorDialog.setTitle(R.string.error);
                deleteErrorDialog.setMessage(R.string.tour_favorite_delete_error);
                deleteErrorDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        getString(R.string.ok),
                        (DialogInterface.OnClickListener)null);
                dialog = deleteErrorDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        switch (id) {
        case DIALOG_DATA_DELETE_CONFIRM_ID:
            final AlertDialog alertDialog = (AlertDialog)dialog;
            // onCreateDialog builds each dialog once and caches it, so the count in the message is
            // refreshed here every time the confirm dialog is shown.
            alertDialog.setMessage(mAdapter.getSelectItemCount() +
                    getResources().getText(R.string.confirm_delete).toString());
            break;

        default:
            break;
        }

        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected void onErrorDialogDismiss(DialogInterface dialog) {
        // Closes the screen when the base class's error dialog is dismissed, e.g. after the failed
        // first load in updateViewData.
        finish();
    }

    ////////////////////////////////////////////////
    // private method
    ////////////////////////////////////////////////
    private void setViewMode(ViewMode mode) {
        mViewMode = mode;
        switch (mViewMode) {
            case GRID:
                mListView.setVisibility(View.GONE);
                mGridView.setVisibility(View.VISIBLE);
                // setSelection restores the position recorded from the other view's scrolling.
                mGridView.setSelection(mSelectecItem);
                break;
            case LIST:
                mGridView.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                mListView.setSelection(mSelectecItem);
                break;
        }
    }

    private void setDeleteMode(boolean delete) {
        // Before the first load there is no adapter, and mDeleteMode is left unchanged.
        if (mAdapter != null) {
            mDeleteMode = delete;
            mAdapter.setSelectable(mDeleteMode);
            if (mDeleteMode) {
                mDeleteMenu.setVisibility(View.VISIBLE);
                // The menu item is null until onPrepareOptionsMenu has run once.
                if (mMenuItemDeleteMode != null) {
                    mMenuItemDeleteMode.setVisible(false);
                }
            } else {
                mDeleteMenu.setVisibility(View.GONE);
                if (mMenuItemDeleteMode != null) {
                    mMenuItemDeleteMode.setVisible(true);
                }
            }
        }
    }

    private void updateViewData(final boolean isShowDialog) {
        if (isShowDialog) {
            // The cancel listener is set before showing the dialog, so cancelling the progress
            // dialog stops this load (see ExecuteDbCancelListener).
            setCommProgressCancelListener(mExecuteDbCancelListener);
            showDialog(DIALOG_COMM_PROGRESS);
        }
        mExecuteDb = KankoDB.getInstance(this);
        mExecuteDb.getFavoritePhotos(this, new KankoDB.FavoritePhotoLoadListener() {
            @Override
            public void onSuccess(List<FavoritePhoto> photoList, boolean isImmediate) {
                // Cleared first so a later cancel does not try to stop a finished load.
                mExecuteDb = null;
                mDataRead1st = false;
                if (isShowDialog) {
                    dismissDialog(DIALOG_COMM_PROGRESS);
                }
                // Each load builds a new adapter, so any earlier selection is discarded.
                mAdapter = new FavoritePhotoCgiAdapter(MyPageFavorite.this, photoList);
                if (mAdapter.isEmpty()) {
                    mMsgBox.setVisibility(View.VISIBLE);
                } else {
                    mMsgBox.setVisibility(View.GONE);
                }
                mGridView.setAdapter(mAdapter);
                mListView.setAdapter(mAdapter);
                // Rebinding the adapters resets the scroll, so the saved position is applied
                // again.
                setViewMode(mViewMode);
                // Every reload, including the one after a delete, ends in normal mode.
                setDeleteMode(false);
            }

            @Override
            public void onFailed(boolean isImmediate) {
                mExecuteDb = null;
                // The error dialog appears only for a load that showed progress; a failed silent
                // reload after a delete keeps the old list and shows nothing.
                if (isShowDialog) {
                    dismissDialog(DIALOG_COMM_PROGRESS);
                    showDialog(DIALOG_COMM_ERROR);
                }
            }
        });
    }

    private void initDeleteMenu() {
        mDeleteMenu = (LinearLayout)findViewById(R.id.delete_menu);

        Button button = (Button)mDeleteMenu.findViewById(R.id.delete);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With nothing selected, only a short toast appears, and no request is sent.
                if (mAdapter.getSelectItemCount() == 0) {
                    ToastWithTimer.show(getApplicationContext(), R.string.no_data_to_delete_error, Toast.LENGTH_SHORT);
                } else {
                    showDialog(DIALOG_DATA_DELETE_CONFIRM_ID);
                }
            }
        });

        button = (Button)mDeleteMenu.findViewById(R.id.cancel);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setDeleteMode(false);
            }
        });
    }

    private void initNoDataMsgBox() {
        mMsgBox = new MyPageMsgBox(this);
        // The message string is parsed as HTML, so the resource may carry markup.
        mMsgBox.setText(Html.fromHtml(getString(R.string.my_page_no_data_photo)));
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.main);
        // The box is added only when the layout has a RelativeLayout with id main.
        if (layout != null) {
            layout.addView(mMsgBox);
        }
    }

    void requestPhotoDelete(final Context context) {

        // The CGI cancel listener replaces the database one, so cancelling this progress dialog
        // stops the delete request.
        setCommProgressCancelListener(mExecuteCgiCancelListener);
        showDialog(DIALOG_DELETE_PROGRESS);

        // event listener
        KankoCgi.KankoCgiListener cgiListener = 
            new KankoCgi.KankoCgiListener() {
            @Override
            public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
                boolean success = true;
                try {
                    CommHeader commHeader = CommHeaderJsonConverter.toCommHeader(header);
                    // Only status "0000" counts as success; any other status, or a header that
                    // fails to convert, leads to the error dialog.
                    if (commHeader.getStatus().equals("0000")) {
                        // Reloads the list from the database without a progress dialog.
                        deleteFavoriteData();
                        Toast.makeText(context.getApplicationContext(),
                                       R.string.deleted_from_my_data,
                                       Toast.LENGTH_LONG).show();
                    } else {
                        success = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    success = false;
                } catch (ParseException e) {
                    e.printStackTrace();
                    success = false;
                } finally {
                    // Runs on every path: it clears the pending request and dismisses the progress
                    // dialog before any error dialog is shown.
                    mExecuteCgi = null;
                    dismissDialog(DIALOG_DELETE_PROGRESS);
                    if (success == false) {
                        showDialog(DIALOG_DATA_DELETE_ERROR_ID);
                    }
                }
            }
        };

        mExecuteCgi = 
            new KankoCgi(context, cgiListener);

        // The selected ids are joined with commas, e.g. dids 12, 45 and 7 give "12,45,7".
        String dids = "";
        for (FavoritePhoto photo : mAdapter.getSelectItems()) {
            if (dids.length() > 0) {
                dids += ",";
            }
            dids += photo.getDid();
        }
        // With no selected ids, no request is sent; the progress dialog is dismissed and the
        // unused KankoCgi is dropped.
        if (dids.equals("")) {
            dismissDialog(DIALOG_DELETE_PROGRESS);
            mExecuteCgi = null;
        } else {
            mExecuteCgi.delMyPhoto(dids);
        }
    }

    void deleteFavoriteData() {
        
        KankoDB db = KankoDB.getInstance(this);
        // Marks the stored favorites as changed before reloading them with updateViewData(false).
        db.setFavoritePhotoUpdated(true);

        updateViewData(false);
    }

    //////////////////////////////////////////////
    // Interface
    //////////////////////////////////////////////
    /**
     * WeakReference class for keeping MyPageFavorite in DialogInterface.OnCancelListener.
     *
     */
    private static class ExecuteCgiCancelListener implements DialogInterface.OnCancelListener {
        /**
         * A weak reference, so a cached dialog's listener does not keep a closed activity alive.
         */
        private final WeakReference<MyPageFavorite> mMyPageFavorite;

        public ExecuteCgiCancelListener(MyPageFavorite myPage) {
            mMyPageFavorite = new WeakReference<MyPageFavorite>(myPage);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            final MyPageFavorite myPage = mMyPageFavorite.get();
            if (myPage != null) {
                // Cancels only when a delete request is still pending, then clears the field so it
                // is not cancelled twice.
                if (myPage.mExecuteCgi != null) {
                    myPage.mExecuteCgi.cancel();
                    myPage.mExecuteCgi = null;
                }
            }
        }
    }

    /**
     * WeakReference class for keeping MyPageFavorite in DialogInterface.OnCancelListener.
     *
     */
    private static class ExecuteDbCancelListener implements DialogInterface.OnCancelListener {
        private final WeakReference<MyPageFavorite> mMyPageFavorite;

        public ExecuteDbCancelListener(MyPageFavorite myPage) {
            mMyPageFavorite = new WeakReference<MyPageFavorite>(myPage);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            final MyPageFavorite myPage = mMyPageFavorite.get();
            if (myPage == null) {
                return;
            }
            if (myPage.mExecuteDb != null) {
                myPage.mExecuteDb.cancelGetFavoritePhotos();
                myPage.mExecuteDb = null;
            }
            // A cancelled first load leaves nothing to show, so the screen closes; cancelling a
            // later reload keeps the current list.
            if (myPage.mDataRead1st) {
                myPage.finish();
            }
        }
    }

    /**
     * Built during instance initialization with this, before onCreate runs, so updateViewData can
     * use the listener right away.
     */
    private final DialogInterface.OnCancelListener mExecuteCgiCancelListener = new ExecuteCgiCancelListener(this);
    private final DialogInterface.OnCancelListener mExecuteDbCancelListener = new ExecuteDbCancelListener(this);
}
