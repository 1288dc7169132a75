/*
 * Shows one pref code's collections. For code "99" it is the user's own list, with a delete mode.
 * onCreate picks the layout and calls updateCollectionList, which shows the progress dialog and
 * builds a paged adapter. setItemAdapter hooks an observer that closes that dialog and reacts to
 * the adapter's last status. In delete mode, a row tap toggles selection. The delete button leads
 * to the confirm dialog, which sends the selected dids in one request. DeleteCgiListener then
 * reloads the list or shows the failure dialog, and leaves delete mode either way.
 */
package melbevel.core.english.collection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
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

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.model.CollectionList;
import melbevel.core.english.model.CommHeader;
import melbevel.core.english.mypage.MyPage;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.ToastWithTimer;
import melbevel.core.english.util.jsonconverter.CommHeaderJsonConverter;
import melbevel.core.english.widget.KankoAlertDialog;
import melbevel.core.english.widget.MyPageMsgBox;

public class CollectionListItems extends KankoActivity {

	/**
	 * Page size handed to both adapter kinds, taken from FavoriteCollectionListAdapter, so 100.
	 */
	private static final int CGI_PAGE_DATA_CNT = FavoriteCollectionListAdapter.DEFAULT_PAGE_COUNT;
	/**
	 * Local dialog ids passed to showDialog; onCreateDialog builds them, and any other id falls
	 * through to the base class.
	 */
	private static final int DIALOG_PLEASE_SELECT_ID = 1;
	private static final int DIALOG_REMOVE_CONFIRM_ID = 2;
	private static final int DIALOG_REMOVE_FAIL_ID = 3;
	private static final int DIALOG_REMOVE_SUCCESS_ID = 4;
    ListView mItemListView;
    /**
     * A new adapter is made on every updateCollectionList call, including after a successful
     * delete. The observer and the cancel listener read this field, so they act on the latest
     * adapter, not the one they were registered with.
     */
    private CollectionListAdapter mItemAdapter = null;
    private String mPrefCode;
    private String mPrefName;
	private LinearLayout mDeleteMenu;
	private TextView mMsgBox;

	/**
	 * True only for pref code "99". Only then are mDeleteMenu and mMsgBox created, and
	 * setDeleteMode does nothing while mDeleteMenu is null.
	 */
	private boolean mMyPage = false;
	private boolean mDeleteMode = false;
	/**
	 * Options entry that enters delete mode. It is looked up again each time the menu is prepared
	 * and is hidden while delete mode is on.
	 */
	private MenuItem mMenuItemDeleteMode;
	/**
	 * True from onResume until the adapter first reports changed data. While it is true,
	 * cancelling the progress dialog also finishes the activity, because nothing has been shown
	 * yet.
	 */
	private boolean mDataRead1st;

	/**
	 * Kept in a field so the same weakly referencing listener is set before every load.
	 */
	private final DialogInterface.OnCancelListener mExecuteCgiCancelListener
		= new ExecuteCgiCancelListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras nothing is set up and only a log line is written.
        final Bundle bundle = this.getIntent().getExtras();
        if(bundle != null){
    		mPrefCode = bundle.getString("pref_code");
    		mPrefName = bundle.getString("pref_name");

    		// pref code "99" opens the user's own collection list
    		if (mPrefCode.equals("99")) {
	    		mMyPage = true;
	    		setContentView(R.layout.my_page_collection_list_items);
	    		initDeleteMenu();
	    		initNoDataMsgBox();
    		}else {
        		setContentView(R.layout.collection_list_items);
        		setTitle(mPrefName);
    		}

    		// Both layouts must contain a ListView with id collection_list_items.
    		mItemListView = (ListView) findViewById(R.id.collection_list_items);

    		mItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    			public void onItemClick(AdapterView<?> a, View v, int position, long id){
		        	final ListView lv = (ListView) a;
		        	final CollectionList item = (CollectionList)lv.getItemAtPosition(position);

    				// In delete mode a tap only toggles selection, even on a "-" row.
    				if (mDeleteMode) {
    					mItemAdapter.toggleItemSelected(position);
    				} else if (item.getId().equals("-")== false) {
    					// "-" marks a row that is not a real collection
    					checkPayNeeded(item);
    				}
    			}
    		});

    		// updateCollectionList sets mItemAdapter before returning. setDeleteMode(false) needs
    		// it, so this order must stay.
    		updateCollectionList(mPrefCode);
    		setDeleteMode(false);
        } else {
        	Log.v("CollectionListItems", "Intent parameter error.");
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this activity with MyPage while it is in front; onPause clears the
		// registration.
		MyPage.setFrontActivity(this );
		// Reset on every resume, so cancelling the progress dialog before fresh data arrives
		// closes the screen.
		mDataRead1st = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyPage.setFrontActivity( null );
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items; the menu is built in onPrepareOptionsMenu instead.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and refilled by the base class every time it is prepared. The delete
		// item is therefore found again, and its visibility is reapplied from mDeleteMode.
		menu.clear();
		super.onCreateOptionsMenu(menu);
		if (mMyPage) {
			mMenuItemDeleteMode = menu.findItem(R.id.menu_delete_mode);
			setDeleteMode(mDeleteMode);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		if (item.getItemId() == R.id.menu_delete_mode) {
			// With an empty list only a guide toast appears and delete mode stays off.
			if (mItemAdapter.isEmpty() == false) {
				setDeleteMode(true);
				Toast.makeText(getApplicationContext(), R.string.how_to_delete_guide, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), R.string.my_page_no_data_guide_to_delete, Toast.LENGTH_LONG).show();
			}
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	public void onBackPressed() {
		// The first back press only leaves delete mode; the next one goes back.
		if (mDeleteMode) {
			setDeleteMode(false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_PLEASE_SELECT_ID:
	            dialog = createOkDialog(getString(R.string.please_select));
	            break;
			case DIALOG_REMOVE_CONFIRM_ID:
	            dialog = createConfirmDialog();
	            break;
			case DIALOG_REMOVE_FAIL_ID:
	            dialog = createDeleteNgDialog();
	            break;
			case DIALOG_REMOVE_SUCCESS_ID:
	            dialog = createOkDialog(getString(R.string.remove_success));
	            break;
			default:
	            dialog = super.onCreateDialog(id);
	            break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_REMOVE_CONFIRM_ID:
			final AlertDialog alertDialog = (AlertDialog) dialog;
			// The dialog is created once and reused, so the message is rebuilt on each show. For
			// example, 3 selected rows gives "3" followed by the confirm_delete text.
			alertDialog.setMessage(mItemAdapter.getSelectItemCount() + getResources().getText(R.string.confirm_delete).toString());
			break;
		default:
			break;
		}

		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onErrorDialogDismiss(DialogInterface dialog) {
		// Any error dialog from the base class closes this screen when it is dismissed.
		finish();
	}

	/**
	 * Switches the delete mode and shows or hides the delete menu.
	 * @param visible
	 */
	private void setDeleteMode(boolean visible) {
		// Needs both the delete menu (my page only) and an adapter. Otherwise the call is ignored
		// and mDeleteMode is left as it was.
		if ((mDeleteMenu != null) && (mItemAdapter != null)) {
			mDeleteMode = visible;
			mItemAdapter.setSelectable(visible);
			if (mDeleteMode) {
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
	 * Sets up the delete and cancel buttons of the delete menu.
	 */
	private void initDeleteMenu() {
		mDeleteMenu = (LinearLayout) findViewById(R.id.delete_menu);
        final Button deleteButton = (Button) mDeleteMenu.findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// With nothing selected, a short toast is shown instead of the confirm dialog.
            	if (mItemAdapter.getSelectItemCount() == 0) {
					ToastWithTimer.show(getApplicationContext(), R.string.no_data_to_delete_error, Toast.LENGTH_SHORT);
            	} else {
            		showDialog(DIALOG_REMOVE_CONFIRM_ID);
            	}
            }
        });
        final Button cancelButton = (Button) mDeleteMenu.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
           		setDeleteMode(false);
            }
        });
	}

	private Dialog createOkDialog(final String msg) {
		final KankoAlertDialog dialog = new KankoAlertDialog(this);
		dialog.setMessage(msg);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE,
							getString(R.string.ok),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							setResult(RESULT_OK);
						}
					});
		return dialog;
	}

	private Dialog createConfirmDialog() {
		final KankoAlertDialog dialog = new KankoAlertDialog(this);
		dialog.setTitle(R.string.confirm);
		// Left empty here; onPrepareDialog fills in the real text before each show.
		dialog.setMessage("");

		dialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.ok),
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					// Hides the delete menu before the request. mDeleteMode itself is cleared when
					// DeleteCgiListener receives the response.
					mDeleteMenu.setVisibility(View.GONE);
					// comma separated ids of the selected collections
					String dids = "";
					for (CollectionList userTour: mItemAdapter.getSelectItems()) {
						// Joins the dids with commas, with no trailing comma: dids 12 and 34 give
						// "12,34".
						if (dids.length() > 0) {
							dids += ",";
						}
						dids += userTour.getDid();
					}
					// A request is sent only when at least one did was collected.
					if (dids.equals("") == false) {
						final KankoCgi kankoCgi = new KankoCgi(CollectionListItems.this,
								new DeleteCgiListener());
						kankoCgi.delMyCollection(dids);
						setResult(RESULT_OK);
					}
				}
			});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog,
				            int whichButton) {
						setResult(RESULT_OK);
				    }
				});
		return dialog;
	}

	/**
	 * Creates the dialog shown when deleting failed.
	 *
	 * @return
	 */
	private Dialog createDeleteNgDialog() {
		final KankoAlertDialog errorDialog = new KankoAlertDialog(this);
		errorDialog.setTitle(R.string.error);
		errorDialog.setMessage(R.string.tour_favorite_delete_error);
		// A null listener means OK only dismisses the dialog.
		errorDialog.setButton((int)DialogInterface.BUTTON_POSITIVE,
				(CharSequence) getString(R.string.ok),
				(DialogInterface.OnClickListener) null);
		return errorDialog;
	}

	private void updateCollectionList(final String prefCode) {
		// Set before the progress dialog is shown, so cancelling it reaches
		// ExecuteCgiCancelListener.
		setCommProgressCancelListener(mExecuteCgiCancelListener);
		// communication progress dialog
		showDialog(DIALOG_COMM_PROGRESS);

		// My page uses the favorite adapter. Other pref codes search by code.
		if (mMyPage) {
			mItemAdapter = new FavoriteCollectionListAdapter(this, CGI_PAGE_DATA_CNT);
		} else {
			mItemAdapter = new SearchCollectionListAdapter(this, CGI_PAGE_DATA_CNT, prefCode);
		}
    	setItemAdapter();
	}

	private void setItemAdapter() {
		// Runs on each data change. Unless the activity is finishing, it dismisses the progress
		// dialog. On my page, a status other than "0000" or "0200" shows the comm error dialog;
		// otherwise the no-data box is shown only when the list is empty. The search list accepts
		// only "0000".
		mItemAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
		    public void onChanged() {
		        super.onChanged();
		        mDataRead1st = false;
		        if (isFinishing() == false) {
			        dismissDialog(DIALOG_COMM_PROGRESS);
			        final String status = mItemAdapter.getLastStatus();
					if (mMyPage) {
						if ((status.equals("0000") == false)
								&& (status.equals("0200") == false)) {
					        showDialog(DIALOG_COMM_ERROR);
						} else if (mItemAdapter.isEmpty()) {
							mMsgBox.setVisibility(View.VISIBLE);
						} else {
							mMsgBox.setVisibility(View.GONE);
						}
					} else {
						if (status.equals("0000") == false) {
					        showDialog(DIALOG_COMM_ERROR);
						}
					}
		        }
		    }
	    });
		mItemListView.setAdapter(mItemAdapter);
		mItemListView.invalidate();
	}

	@Override
	public String toString() {
		return "CollectionListItems";
	}

	/**
	 * Holds the activity weakly; if the activity is gone, the cancel is ignored.
	 */
	private static class ExecuteCgiCancelListener implements DialogInterface.OnCancelListener {
		private final WeakReference<CollectionListItems> mCollectionListItems;

		public ExecuteCgiCancelListener(final CollectionListItems collectionListItems) {
			mCollectionListItems = new WeakReference<CollectionListItems>(collectionListItems);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			final CollectionListItems collectionListItems = mCollectionListItems.get();
			if (collectionListItems != null) {
				// Stops the adapter's page request. The activity finishes only if no data has
				// arrived since the last resume.
				collectionListItems.mItemAdapter.cancelGetPageData();
				if (collectionListItems.mDataRead1st) {
					collectionListItems.finish();
				}
			}
		}
	};

	/**
	 * Handles the result of the delete request.
	 */
	private class DeleteCgiListener implements KankoCgi.KankoCgiListener {
		@Override
		public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
			// Starts as an error. Only a parsed header whose status is "0000" clears it, so a null
			// header or a parse exception shows the failure dialog.
			boolean hasError = true;

			if (header != null) {
				try {
					final CommHeader commHeader = CommHeaderJsonConverter.toCommHeader(header);
					if (commHeader.getStatus().equals("0000")) {
						hasError = false;
					}

				} catch (JSONException je) {
					je.printStackTrace();
				} catch (ParseException pe) {
					pe.printStackTrace();
				}
			}

			if (hasError) {
				showDialog(DIALOG_REMOVE_FAIL_ID);
			} else {
				// On success the list is reloaded with a new adapter and a new progress dialog.
				updateCollectionList(mPrefCode);
				Toast.makeText(getApplicationContext(), R.string.deleted_from_my_data, Toast.LENGTH_LONG).show();
			}

			setDeleteMode(false);
		}
	}

	/**
	 * Adds the no-data box to the RelativeLayout with id main. If that view is missing, the box is
	 * never attached, though the observer still changes its visibility.
	 */
	private void initNoDataMsgBox() {
        mMsgBox = new MyPageMsgBox(this);
        mMsgBox.setText(R.string.my_page_no_data_guide);
        final RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main);
        if (mainLayout != null) {
        	mainLayout.addView(mMsgBox);
        }
	}

}
