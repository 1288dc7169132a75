/*
 * Shows the user's saved tours, loaded from the local KankoDB, in a list, and opens a tapped tour
 * by fetching its detail through KankoCgi and handing it to TourResultActivity. A delete mode
 * turns taps into selection: the chosen tour ids are joined with commas, confirmed in a dialog,
 * sent to the server, and then the list is reloaded from the database. mExecuteDb and mExecuteCgi
 * hold the request that is running, so the progress-dialog cancel listeners can stop it; each
 * callback clears its field when done. mDataRead1st marks the first load: cancelling it or
 * dismissing its error closes the screen.
 */
package melbevel.core.english.mypage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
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
import melbevel.core.english.map.TourPlanResultContens;
import melbevel.core.english.map.activity.TourResultActivity;
import melbevel.core.english.model.DelMyTour;
import melbevel.core.english.model.KankoUser;
import melbevel.core.english.model.TourDetail;
import melbevel.core.english.model.TourListItem;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.ToastWithTimer;
import melbevel.core.english.util.jsonconverter.DelMyTourJSONConverter;
import melbevel.core.english.util.jsonconverter.TourDetailJSONConverter;
import melbevel.core.english.widget.KankoAlertDialog;
import melbevel.core.english.widget.MyPageMsgBox;

public class MyPageRegisteredTour extends KankoActivity {
    /**
     * 削除確認ダイアログ
     */
    private static final int DELETE_CONFIRM_DIALOG = 0;

    /**
     * 削除エラーダイアログ
     */
    private static final int DELETE_ERROR_DIALOG = 1;

    /**
     * ListView
     */
    private ListView mListView;

    /**
     * ListViewのAdapter
     */
    private FavoriteTourListAdapter mAdapter;

    /**
     * データベース操作
     */
    private KankoDB mExecuteDb;

    /**
     * サーバ通信
     */
    private KankoCgi mExecuteCgi;

    /**
     * 削除メニュー外枠
     */
    private LinearLayout mDeleteMenu;

    /**
     * 削除モード
     */
    private boolean mDeleteMode = false;

    /**
     * 削除メニューのボタン
     */
    private MenuItem mMenuItemDeleteMode;

    /**
     * メッセージボックス
     */
    private TextView mMsgBox;

    /**
     * 削除対象のtour_id
     */
    private String mDelTourIds;

    /**
     * アプリケーション起動後、マイデータを開いたか（１回目か）のフラグ
     */
    private boolean mDataRead1st = true;

    /**
     * Dialog ダイアログがキャンセルされた時のリスナ
     */
    private final DialogInterface.OnCancelListener mExecuteDbCancelListener =
            new ExecuteDbCancelListener(this);

    /**
     * Dialog ダイアログがキャンセルされた時のリスナ
     */
    private final DialogInterface.OnCancelListener mTourDeleteCgiCancelListener =
            new TourDeleteCgiCancelListener(this);

    /**
     * Dialog ルート詳細取得CGIがキャンセルされた時のリスナ
     */
    private final DialogInterface.OnCancelListener mTourListCgiCancelListener =
            new TourListCgiCancelListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_page_registered_tour);

        // The three init calls must run before updateList, because its success callback writes to
        // mMsgBox and mListView.
        initListView();
        initDeleteMenu();
        initNoDataMsgBox();

        // First load uses the communication progress dialog; cancelling it while mDataRead1st is
        // still true closes the screen through ExecuteDbCancelListener.
        updateList(true);
        // Has no effect while mAdapter is still null, since setDeleteMode returns early until a
        // load has delivered an adapter.
        setDeleteMode(false);
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        MyPage.setFrontActivity(this);
        // Clears the shared tour result that showTourResult filled, so coming back from
        // TourResultActivity leaves no stale detail behind.
        TourPlanResultContens.getInstance().clean();
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        MyPage.setFrontActivity(null);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DELETE_CONFIRM_DIALOG:
            // The Activity creates a managed dialog once per id and then reuses it, so the message
            // and the current ids are filled in by onPrepareDialog rather than here.
            KankoAlertDialog confirmDialog = new KankoAlertDialog(
                    MyPageRegisteredTour.this);
            confirmDialog.setTitle(R.string.confirm);

            confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.ok),
                    new DeleteConfirmDialogPositiveListener(
                            MyPageRegisteredTour.this, mDelTourIds));

            confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.cancel),
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            // Cancel only sets the result; the screen stays in delete mode with
                            // the selection kept.
                            setResult(RESULT_OK);
                        }
                    });
            dialog = confirmDialog;
            break;

        case DELETE_ERROR_DIALOG:
            KankoAlertDialog errorDialog = new KankoAlertDialog(
                    MyPageRegisteredTour.this);
            errorDialog.setTitle(R.string.error);
            errorDialog.setMessage(R.string.tour_favorite_delete_error);
            errorDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.ok), (DialogInterface.OnClickListener) null);
            dialog = errorDialog;
            break;
        default:
            // Ids other than the two local ones, such as the progress and error dialogs, are built
            // by KankoActivity.
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DELETE_CONFIRM_DIALOG:
            AlertDialog alertDlg = (AlertDialog) dialog;
            // Rebinds the OK listener on every showing, because the listener made in
            // onCreateDialog holds the ids from the first time only.
            alertDlg.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.ok),
                    new DeleteConfirmDialogPositiveListener(
                            MyPageRegisteredTour.this, mDelTourIds));
            // The count is put in front of the text, e.g. three selected items give "3" followed
            // by the confirm_delete string.
            alertDlg.setMessage(mAdapter.getSelectItemCount()
                    + getResources().getText(R.string.confirm_delete)
                            .toString());
            break;
        default:
            break;
        }
        super.onPrepareDialog(id, dialog);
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

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated here; the menu is rebuilt each time it is prepared.
        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clears the menu and lets the base class fill it again, so items never pile up across
        // repeated preparations.
        menu.clear();
        super.onCreateOptionsMenu(menu);
        // May be null if the base menu has no such item; setDeleteMode checks for that. Syncing
        // with mDeleteMode hides the item while delete mode is on.
        mMenuItemDeleteMode = menu.findItem(R.id.menu_delete_mode);
        setDeleteMode(mDeleteMode);

        return true;
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rtn = true;
        if (item.getItemId() == R.id.menu_delete_mode) {
            // mAdapter is null until the first load succeeds, so both cases lead to the "nothing
            // to delete" toast instead of entering delete mode.
            if (mAdapter == null || mAdapter.isEmpty()) {
                Toast.makeText(
                        this.getApplicationContext(),
                        R.string.my_page_no_data_route_to_delete,
                        Toast.LENGTH_LONG).show();
            } else {
                setDeleteMode(true);
                Toast.makeText(this.getApplicationContext(),
                        R.string.how_to_delete_route, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            rtn = super.onOptionsItemSelected(item);
        }
        return rtn;
    }

    @Override
    protected void onErrorDialogDismiss(DialogInterface dialog) {
        // An error during the first load, while the flag is still true, closes the screen; later
        // errors only clear the flag.
        if (mDataRead1st) {
            finish();
        }
        mDataRead1st = false;
    }

    /**
     * リストビュー初期化
     */
    private void initListView() {
        mListView = (ListView) this.findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                String did = ((TourListItem) mAdapter.getItem(position))
                        .getDid();
                // In delete mode a tap toggles selection; otherwise the tour's did is used to
                // fetch and open its detail.
                if (mDeleteMode) {
                    mAdapter.toggleItemSelected(position);
                } else {
                    showTourResult(did);
                }
            }
        });
    }

    /**
     * リスト表示更新(DB)
     * （リスト表示を更新する条件）
     * 画面生成時と削除時にリストの更新をする。
     * @param bCancel Cancel押下時に画面を閉じるかを選択する。
     */
    private void updateList(final boolean bCancel) {
        // The cancel listener is set before the dialog is shown, so a cancel stops the DB load.
        this.setCommProgressCancelListener(mExecuteDbCancelListener);
        // bCancel picks the progress dialog: true for the first load, false after a delete. The
        // callbacks dismiss the same id they showed.
        if (bCancel) {
            showDialog(DIALOG_COMM_PROGRESS);
        } else {
            showDialog(DIALOG_DELETE_PROGRESS);
        }
        mExecuteDb = KankoDB.getInstance(this);
        mExecuteDb.getMyTours(this, new KankoDB.MyTourLoadListener() {
            @Override
            public void onSuccess(List<TourListItem> tours, boolean canceled) {
                // Cleared so a later cancel does not try to stop a load that has already finished.
                mExecuteDb = null;
                // Only a successful load clears the first-read flag; onFailed leaves it true, so
                // dismissing that error closes the screen.
                mDataRead1st = false;

                if (bCancel) {
                    dismissDialog(DIALOG_COMM_PROGRESS);
                } else {
                    dismissDialog(DIALOG_DELETE_PROGRESS);
                }
                // A new adapter replaces the old one on every load, and the empty message is shown
                // only when the list has no items.
                mAdapter = new FavoriteTourListAdapter(
                        MyPageRegisteredTour.this, tours);
                if (mAdapter.isEmpty()) {
                    mMsgBox.setVisibility(View.VISIBLE);
                } else {
                    mMsgBox.setVisibility(View.GONE);
                }
                mListView.setAdapter(mAdapter);
            }

            @Override
            public void onFailed(boolean canceled) {
                mExecuteDb = null;
                if (bCancel) {
                    dismissDialog(DIALOG_COMM_PROGRESS);
                } else {
                    dismissDialog(DIALOG_DELETE_PROGRESS);
                }
                showDialog(DIALOG_COMM_ERROR);
            }
        });
    }

    /**
     * 削除メニュー初期化
     */
    private void initDeleteMenu() {
        // 削除メニュー
        mDeleteMenu = (LinearLayout) findViewById(R.id.delete_menu);
        Button deleteButton = (Button) mDeleteMenu.findViewById(R.id.delete);
        deleteButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Joins the selected dids with commas, e.g. items "12" and "34" give "12,34"; with
                // no selection the string stays empty.
                mDelTourIds = "";
                for (TourListItem item : mAdapter.getSelectItems()) {
                    if (mDelTourIds.length() > 0) {
                        mDelTourIds += ",";
                    }
                    mDelTourIds += item.getDid();
                }
                if (mDelTourIds.equals("")) {
                    ToastWithTimer.show(getApplicationContext(), R.string.no_data_to_delete_error,
                            Toast.LENGTH_SHORT);
                } else {
                    // onPrepareDialog reads mDelTourIds when the dialog is shown, so it must be
                    // set before this call.
                    showDialog(DELETE_CONFIRM_DIALOG);
                }
            }
        });
        Button cancelButton = (Button) mDeleteMenu.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDeleteMode(false);
            }
        });
    }

    /**
     * データ無しメッセージ初期化
     */
    private void initNoDataMsgBox() {
        // The empty-list message is added to the main layout in code; if no layout with that id is
        // found, it is never attached.
        mMsgBox = new MyPageMsgBox(this);

        mMsgBox.setText(R.string.my_page_no_data_route);
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main);
        if (mainLayout != null) {
            mainLayout.addView(mMsgBox);
        }
    }

    /**
     * 削除モード変更
     *
     * @param mode
     */
    private void setDeleteMode(boolean mode) {
        // Does nothing while there is no adapter, so mDeleteMode only changes once data has
        // loaded.
        if (mAdapter != null) {
            mDeleteMode = mode;
            mAdapter.setSelectable(mode);
            if (mDeleteMode) {
                // The bottom delete menu and the delete menu item are never visible together:
                // entering the mode hides the item, leaving it shows the item again.
                mDeleteMenu.setVisibility(View.VISIBLE);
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

    /**
     * Tour詳細情報参照
     *
     * @param tourId
     *            Tour ID
     */
    private void showTourResult(String tourId) {

        // Uses the detail-request cancel listener, which stops the CGI but keeps the screen open.
        this.setCommProgressCancelListener(mTourListCgiCancelListener);
        showDialog(DIALOG_COMM_PROGRESS);

        mExecuteCgi = new KankoCgi(this, new KankoCgi.KankoCgiListener() {

            @Override
            public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
                try {
                    // Status "0000" counts as success; any other status or a JSON or date parse
                    // failure shows the communication error.
                    if (header.getString("status").equals("0000")) {
                        try {
                            TourDetail mTourDetail = TourDetailJSONConverter
                                    .toTourDetail(body);
                            TourPlanResultContens contens =
                                    TourPlanResultContens.getInstance();
                            // The Intent carries only a flag, so the detail reaches
                            // TourResultActivity through the TourPlanResultContens singleton that
                            // onResume clears.
                            contens.convertTourDetail(mTourDetail);

                            Intent intent = new Intent(
                                    MyPageRegisteredTour.this,
                                    TourResultActivity.class);
                            intent.putExtra("PARAM_FROM_MYPAGE", true);
                            startActivity(intent);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            showDialog(DIALOG_COMM_ERROR);
                        }
                    } else {
                        showDialog(DIALOG_COMM_ERROR);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showDialog(DIALOG_COMM_ERROR);
                } finally {
                    // Runs on every path, including after an error dialog, so the progress dialog
                    // never stays open and mExecuteCgi no longer points at a finished request.
                    dismissDialog(DIALOG_COMM_PROGRESS);
                    mExecuteCgi = null;
                }
            }
        });
        mExecuteCgi.getMyTourDetail(KankoUser.getInstance().getSid(), tourId);
    }

    /**
     * 削除メニューの削除ボタン押下時の確認ダイアログ処理
     */
    private class DeleteConfirmDialogPositiveListener
            implements
                android.content.DialogInterface.OnClickListener {

        private Context mContext;

        /**
         * A copy of the ids taken when the listener was built; it hides the activity field of the
         * same name.
         */
        private String mDelTourIds;

        public DeleteConfirmDialogPositiveListener(Context context, String id) {
            mContext = context;
            mDelTourIds = id;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The delete menu is hidden at once so it cannot be pressed again while the request
            // runs.
            mDeleteMenu.setVisibility(View.GONE);
            setCommProgressCancelListener(mTourDeleteCgiCancelListener);
            showDialog(DIALOG_DELETE_PROGRESS);

            mExecuteCgi = new KankoCgi(mContext, new KankoCgi.KankoCgiListener() {

                        @Override
                        public void onLoadedCgiCallback(JSONObject body,
                                JSONObject header) {
                            boolean deleteCompleted = false; // 削除に成功したならtrue
                            try {
                                // Only the header is read; a status of "0000" means the server
                                // deleted the tours.
                                DelMyTour delMyTour = DelMyTourJSONConverter
                                        .toDelMyTour(header);
                                if (delMyTour.getStatus().equals("0000")) {
                                    // Flags the saved-tour data in KankoDB as changed after a
                                    // successful server delete.
                                    KankoDB.getInstance(MyPageRegisteredTour.this)
                                            .setMyTourUpdated(true);
                                    deleteCompleted = true;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } finally {
                                // Both a non-"0000" status and a JSON parse failure reach this
                                // point with deleteCompleted false and show the delete error.
                                if (!deleteCompleted) {
                                    showDialog(DELETE_ERROR_DIALOG);
                                }

                                mExecuteCgi = null;
                            }
                            // The steps below run whether or not the delete worked, so the screen
                            // always leaves delete mode and reloads the list.
                            setResult(RESULT_OK);
                            setDeleteMode(false);
                            dismissDialog(DIALOG_DELETE_PROGRESS);
                            // updateList(false) shows DIALOG_DELETE_PROGRESS again right after it
                            // was dismissed, this time for the database reload.
                            updateList(false);
                            if (deleteCompleted) {
                                Toast.makeText(
                                        MyPageRegisteredTour.this.getApplicationContext(),
                                        R.string.deleted_from_my_data,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
            // Sends the comma-joined id string in a single request.
            mExecuteCgi.deleteMyTourList(mDelTourIds);
        }
    }

    /**
     * ダイアログがキャンセルされた時のリスナ
     *
     */
    private static class ExecuteDbCancelListener implements DialogInterface.OnCancelListener {
        /**
         * Holds the activity only weakly, so a dialog keeping this listener does not keep the
         * activity reachable; once it is collected, cancel does nothing.
         */
        private final WeakReference<MyPageRegisteredTour> mMyPageRegisteredTour;

        public ExecuteDbCancelListener(MyPageRegisteredTour registedTour) {
            mMyPageRegisteredTour = new WeakReference<MyPageRegisteredTour>(
                    registedTour);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            MyPageRegisteredTour registedTour = mMyPageRegisteredTour.get();
            if (registedTour != null) {
                // Stops a load that is still pending and clears the field so its state matches.
                if (registedTour.mExecuteDb != null) {
                    registedTour.mExecuteDb.cancelGetMyTours();
                    registedTour.mExecuteDb = null;
                }
                // Cancelling the very first load closes the screen; later cancels only clear the
                // flag.
                if (registedTour.mDataRead1st) {
                    registedTour.finish();
                }
                registedTour.mDataRead1st = false;
            }
        }
    }

    /**
     * ダイアログがキャンセルされた時のリスナ
     *
     */
    private static class TourDeleteCgiCancelListener implements DialogInterface.OnCancelListener {
        private final WeakReference<MyPageRegisteredTour> mMyPageRegisteredTour;

        public TourDeleteCgiCancelListener(
                MyPageRegisteredTour myPageRegisteredTour) {
            mMyPageRegisteredTour = new WeakReference<MyPageRegisteredTour>(
                    myPageRegisteredTour);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            MyPageRegisteredTour myPageRegistedTour = mMyPageRegisteredTour
                    .get();
            // Acts only while the delete request is still pending.
            if (myPageRegistedTour != null
                    && myPageRegistedTour.mExecuteCgi != null) {
                myPageRegistedTour.mExecuteCgi.cancel();
                myPageRegistedTour.mExecuteCgi = null;
                myPageRegistedTour.setResult(RESULT_OK);
                // Leaves delete mode without reloading the list, since the server result is
                // unknown.
                myPageRegistedTour.setDeleteMode(false);
            }
        }
    }

    /**
     * ダイアログがキャンセルされた時のリスナ
     *
     */
    private static class TourListCgiCancelListener implements DialogInterface.OnCancelListener {
        private final WeakReference<MyPageRegisteredTour> mMyPageRegisteredTour;

        public TourListCgiCancelListener(
                MyPageRegisteredTour myPageRegisteredTour) {
            mMyPageRegisteredTour = new WeakReference<MyPageRegisteredTour>(
                    myPageRegisteredTour);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            MyPageRegisteredTour registedTour = mMyPageRegisteredTour.get();
            // Stops a pending detail request; the screen stays open.
            if (registedTour != null && registedTour.mExecuteCgi != null) {
                registedTour.mExecuteCgi.cancel();
                registedTour.mExecuteCgi = null;
            }
        }
    }
}
