/*
 * Shows one screen listing the user's visit logs, either for the year and month passed in the
 * intent or, when those are missing, with an empty month key. onCreate builds that key and calls
 * updateLogList, which shows a progress dialog and asks KankoCgi for the logs. The answer arrives
 * in onLoadedCgiCallback, which parses "log_data" into mVisitLogList and builds the list. In
 * delete mode, taps add or remove ids in mSelectedVisitLogIds; the delete button opens a confirm
 * dialog that sends the joined ids to delMyLog, and deleteCgiListener removes the matching rows
 * when the status is "0000". mExecuteCgi holds the request in flight and is cleared on callback or
 * cancel.
 */
package melbevel.core.english.mypage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.model.CommHeader;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.ToastWithTimer;
import melbevel.core.english.util.jsonconverter.CommHeaderJsonConverter;
import melbevel.core.english.util.jsonconverter.MyPageJSONConverter;
import melbevel.core.english.widget.KankoAlertDialog;
import melbevel.core.english.widget.KankoImageView;

/**
 * The activity itself receives list-load results; deletions use the separate deleteCgiListener, so
 * both kinds of answer never share one callback.
 */
public class MyPageVisitLogList extends KankoActivity implements KankoCgi.KankoCgiListener {

	/**
	 * Passed unchanged to getMyLogDetail on every reload, including reloads after returning from
	 * the detail screen.
	 */
	private String mYearMonth;
	/**
	 * Stays null until the first successful load, which is why the delete-mode menu action checks
	 * for null before isEmpty.
	 */
	private List<VisitLogDetail> mVisitLogList;
	private ListView mListView;
	private LayoutInflater mInflater;

	private boolean mDeleteMode = false;
	private LinearLayout mDeleteMenu;
	private MenuItem mMenuItemDeleteMode;
	/**
	 * Holds getDid values, so a log can be selected at most once; setDeleteMode(false) empties it,
	 * so a selection never survives leaving delete mode.
	 */
	private Set<String> mSelectedVisitLogIds = new HashSet<String>();

	//1st時用
	private boolean mDataRead1st = true;

	/**
	 * These ids are local to this activity; any other id passed to onCreateDialog falls through to
	 * the superclass.
	 */
	private final int DIALOG_DATA_DELETE_CONFIRM_ID = 0;
	private final int DIALOG_DATA_DELETE_ERROR_ID = 1;

	/**
	 * Only the latest request is kept here, and the cancel listener cancels whatever this field
	 * points to.
	 */
	private KankoCgi mExecuteCgi;
	/**
	 * Built once and reused for both the load and the delete progress dialogs.
	 */
	private final DialogInterface.OnCancelListener mExecuteCgiCancelListener = new ExecuteCgiCancelListener(
			this);
	private static final int LOG_DETAIL_REQ_CODE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(R.layout.my_page_visit_log_list);
		TextView mTitleTextView = (TextView) findViewById(R.id.title);
		// Both extras must be present as Integer; if either is missing, the screen falls back to
		// the empty month key.
		Integer year = (Integer) getIntent().getSerializableExtra("year");
		Integer month = (Integer) getIntent().getSerializableExtra("month");
		if (year != null && month != null) {
			mYearMonth = getString(R.string.year_month_format,
					year, month);
			mTitleTextView.setText(getString(R.string.year_month, year, month));
		} else {
			mYearMonth = "";  // 最新50件を取得する時は、空文字をセットする
			mTitleTextView.setText(getString(R.string.near50));
		}

		// initDeleteMenu must run before setDeleteMode, which reads mDeleteMenu; the options menu
		// item may still be null here, hence the null checks there.
		initDeleteMenu();
		setDeleteMode(false);
		updateLogList();
	}

	private void updateLogList() {
		// The cancel listener is set before the dialog is shown so that cancelling the progress
		// dialog stops this exact request.
		setCommProgressCancelListener(mExecuteCgiCancelListener);
		// The id 2000 must match the dismissDialog(DIALOG_COMM_PROGRESS) in onLoadedCgiCallback.
		showDialog(DIALOG_COMM_PROGRESS);
		mExecuteCgi = new KankoCgi(this, this);
		mExecuteCgi.getMyLogDetail(mYearMonth);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Re-applies the current mode once the menu exists, so the item is hidden if delete mode
		// was switched on before the menu was built.
		mMenuItemDeleteMode = menu.findItem(R.id.menu_delete_mode);
		setDeleteMode(mDeleteMode);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		int itemId = item.getItemId();

		if (itemId == R.id.menu_delete_mode) {
			// Delete mode is only offered when a loaded list has at least one row; otherwise only
			// a toast appears.
			if (mVisitLogList != null && !mVisitLogList.isEmpty()) {
				setDeleteMode(true);
				Toast.makeText(getApplicationContext(),
						R.string.how_to_delete_log, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.my_page_no_data_log_to_delete,
						Toast.LENGTH_LONG).show();
			}
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// The framework creates this dialog once and reuses it, so its changing message is set in
		// onPrepareDialog rather than here.
		case DIALOG_DATA_DELETE_CONFIRM_ID:
			KankoAlertDialog deleteConfirmDialog = new KankoAlertDialog(this);
			deleteConfirmDialog.setTitle(R.string.confirm);
			deleteConfirmDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int button) {
							mDeleteMenu.setVisibility(View.GONE);

							// Joins the ids with commas, e.g. {"12", "7"} gives "12,7" or "7,12";
							// HashSet iteration order is not fixed.
							String didsStr = "";
							for (String didStr : mSelectedVisitLogIds) {
								if (didsStr.length() > 0) {
									didsStr += ",";
								}
								didsStr += didStr;
							}

							setCommProgressCancelListener(mExecuteCgiCancelListener);
							showDialog(DIALOG_DELETE_PROGRESS);
							// The delete answer goes to deleteCgiListener, not to this activity,
							// so it is not parsed as a log list.
							mExecuteCgi = new KankoCgi(MyPageVisitLogList.this, deleteCgiListener);
							mExecuteCgi.delMyLog(didsStr);
							setResult(RESULT_OK);
						}
					});
			deleteConfirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					getString(R.string.cancel), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialogInterface,
								int button) {
							setResult(RESULT_OK);
						}
					});
			dialog = deleteConfirmDialog;

			break;
		case DIALOG_DATA_DELETE_ERROR_ID:
			KankoAlertDialog errorDialog = new KankoAlertDialog(this);
			errorDialog.setTitle(R.string.error);
			errorDialog.setMessage(R.string.tour_favorite_delete_error);
			errorDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					(CharSequence) getString(R.string.ok), (DialogInterface.OnClickListener) null);

			dialog = errorDialog;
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
			KankoAlertDialog deleteConfirmDialog = (KankoAlertDialog) dialog;
			// The message is the count followed by the confirm text, e.g. 3 selected rows gives
			// "3" plus confirm_delete.
			deleteConfirmDialog.setMessage(new StringBuilder().append(
					mSelectedVisitLogIds.size()).append(
					getString(R.string.confirm_delete)).toString());
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Static, holding only a WeakReference, so a pending dialog callback does not keep a finished
	 * activity alive.
	 */
	private static class ExecuteCgiCancelListener implements DialogInterface.OnCancelListener {
		private final WeakReference<MyPageVisitLogList> mMyPageVisitLogList;

		public ExecuteCgiCancelListener(MyPageVisitLogList myPageVisitLogList) {
			mMyPageVisitLogList = new WeakReference<MyPageVisitLogList>(
					myPageVisitLogList);
		}

		@Override
		public void onCancel(DialogInterface dialogInterface) {
			MyPageVisitLogList myPageVisitLogList = mMyPageVisitLogList.get();
			if (myPageVisitLogList != null) {
				if (myPageVisitLogList.mExecuteCgi != null) {
					myPageVisitLogList.mExecuteCgi.cancel();
					myPageVisitLogList.mExecuteCgi = null;
				}
				// Cancelling before any response has arrived leaves nothing to show, so the screen
				// closes; later cancels keep the current list.
				if (myPageVisitLogList.mDataRead1st) {
					myPageVisitLogList.finish();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first leaves delete mode, which also drops the selection; only a second press
		// leaves the screen.
		if (mDeleteMode) {
			setDeleteMode(false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 from the detail screen triggers a reload; any other result leaves the
		// list as it is.
		if (requestCode == LOG_DETAIL_REQ_CODE && resultCode == 1) {
			updateLogList();
		}
	}

	@Override
	protected void onErrorDialogDismiss(DialogInterface dialog) {
		finish();
	}

	private void initListView() {
		mListView = (ListView) findViewById(R.id.list);

		// A new adapter is built on every load, replacing the old one along with its rows.
		mListView.setAdapter(new ArrayAdapter<VisitLogDetail>(this, R.layout.my_page_visit_log_list_list,mVisitLogList) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final VisitLogDetail visitLog = getItem(position);
				final ViewHolder holder;

				// Rows are recycled; the ViewHolder stored in the tag avoids repeated findViewById
				// calls.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.my_page_visit_log_list_list, null);
					holder = new ViewHolder();
					holder.image = (KankoImageView) convertView.findViewById(R.id.photo_img);
					holder.imageNowLoading = (ImageView) convertView.findViewById(R.id.image_not_load);
					holder.poiName = (TextView) convertView.findViewById(R.id.poi_name);
					holder.timeStamp = (TextView) convertView.findViewById(R.id.time_stamp);
					holder.comment = (TextView) convertView.findViewById(R.id.comment);
					holder.selected = (ImageView) convertView.findViewById(R.id.selected);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// The list shows the small-size variant of the photo URL.
				String url = KankoCgi.toSSizeUrl(visitLog.getPoi().getPhoto()
						.getPhotoUrl());
				// Both success and failure hide the loading placeholder and show the image view,
				// so the placeholder never stays up.
				holder.image.setImageURI(url, new KankoImageView.LoadListener() {
					public void onSuccess() {
						holder.imageNowLoading.setVisibility(View.GONE);
						holder.image.setVisibility(View.VISIBLE);
					}

					public void onFailed() {
						holder.imageNowLoading.setVisibility(View.GONE);
						holder.image.setVisibility(View.VISIBLE);
					}
				});

				holder.poiName.setText(visitLog.getPoi().getRealName());

				// "hh" with "aa" gives 12-hour time with an AM/PM marker.
				holder.timeStamp.setText(DateFormat.format("yyyy/MM/dd hh:mm aa", visitLog.getDate()));
				holder.comment.setText(visitLog.getComment());
				
				// The check mark is shown only in delete mode, so rows redrawn after leaving it
				// lose their marks.
				if (mDeleteMode
						&& mSelectedVisitLogIds.contains(visitLog.getDid())) {
					holder.selected.setVisibility(View.VISIBLE);
				} else {
					holder.selected.setVisibility(View.GONE);
				}

				return convertView;
			}

		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mVisitLogList directly, which assumes the adapter rows and
				// this list stay in the same order.
				String visitLogId = mVisitLogList.get(position).getDid();
				VisitLogDetail visitLog = mVisitLogList.get(position);
				if (mDeleteMode) {
					// 削除モードの時は
					ImageView ivSelected = (ImageView) view.findViewById(R.id.selected);
					// Tapping the same row twice removes its id again, so the set toggles rather
					// than piling up entries.
					if (mSelectedVisitLogIds.contains(visitLogId)) {
						mSelectedVisitLogIds.remove(visitLogId);
						ivSelected.setVisibility(View.GONE);
					} else {
						mSelectedVisitLogIds.add(visitLogId);
						ivSelected.setVisibility(View.VISIBLE);
					}
					// 再表示
					((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
				} else {
					// 通常モードの時は
					Intent intent = new Intent(MyPageVisitLogList.this, MyPageVisitLogDetail.class);
					// The extra keys, including "Commnet", are passed exactly as spelled; the
					// receiving screen must use the same strings.
					intent.putExtra("PoiName", visitLog.getPoi().getRealName());
					intent.putExtra("PhotoId", visitLog.getPoi().getPhoto().getId());
					intent.putExtra("PhotoUrl", visitLog.getPoi().getPhoto().getPhotoUrl());
					intent.putExtra("TimeStamp", visitLog.getDate());
					intent.putExtra("Commnet", visitLog.getComment());
					intent.putExtra("Did", visitLog.getDid());
					startActivityForResult(intent, LOG_DETAIL_REQ_CODE);
				}
			}
		});

	}

	private static class ViewHolder {
		KankoImageView image;
		ImageView imageNowLoading;
		TextView poiName;
		TextView timeStamp;
		TextView comment;
		ImageView selected;
	}

	private void initDeleteMenu() {
		mDeleteMenu = (LinearLayout) findViewById(R.id.delete_menu);

		Button deleteButton = (Button) mDeleteMenu.findViewById(R.id.delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping delete with nothing selected only shows a short toast and never opens
				// the confirm dialog.
				if (mSelectedVisitLogIds.isEmpty()) {
					ToastWithTimer.show(getApplicationContext(),
							R.string.no_data_to_delete_error,
							Toast.LENGTH_SHORT);
					return;
				}
				showDialog(DIALOG_DATA_DELETE_CONFIRM_ID);
			}
		});

		Button cancelButton = (Button) mDeleteMenu.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setDeleteMode(false);
			}
		});
	}

	/**
	 * true shows the bottom delete menu and hides the menu action; false reverses both and clears
	 * the selection.
	 */
	private void setDeleteMode(boolean b) {
		mDeleteMode = b;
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
			mSelectedVisitLogIds.clear();
		}
	}

	public void onLoadedCgiCallback(JSONObject jsonObject, JSONObject jsonHeader) {
		// Set on any response, even an error, so that later progress cancels no longer close the
		// screen.
		mDataRead1st = false;
		mExecuteCgi = null;
		dismissDialog(DIALOG_COMM_PROGRESS);
		// A null object means the request failed, so the shared communication error dialog is
		// shown.
		if (jsonObject == null) {
			showDialog(DIALOG_COMM_ERROR);
		} else {
			try {
				// getJSONArray throws if "log_data" is missing or is not an array; that case shows
				// the same error dialog.
				JSONArray arrayJson = jsonObject.getJSONArray("log_data");
				mVisitLogList = MyPageJSONConverter.toVisitLogDetail(arrayJson, getApplicationContext());
				initListView();
			} catch (JSONException e) {
				showDialog(DIALOG_COMM_ERROR);
				e.printStackTrace();
			}
		}
	}
	
	// 削除結果を受け取り、一覧から削除済みのログを取り除く
	private KankoCgi.KankoCgiListener deleteCgiListener = new KankoCgi.KankoCgiListener(){
		public void onLoadedCgiCallback(JSONObject jsonObject, JSONObject jsonHeader) {
			
			dismissDialog(DIALOG_DELETE_PROGRESS);

			// Starts as true, so a null header or a header that fails to parse counts as a failed
			// delete.
			boolean error = true;
			if (jsonHeader != null) {
				try {
					CommHeader resHeader = CommHeaderJsonConverter.toCommHeader(jsonHeader);
					// Only the status "0000" counts as success; any other code shows the delete
					// error dialog.
					if (resHeader.getStatus().equals("0000")) {
						error = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();					
				} catch (ParseException e) {
					e.printStackTrace();					
				} finally {
					mExecuteCgi = null;
				}
			}
			
			if (error == false) {
				
				@SuppressWarnings("unchecked")
				ArrayAdapter<VisitLogDetail> adapter = (ArrayAdapter<VisitLogDetail>) mListView.getAdapter();
				// Removal goes through the adapter, matching each selected id against getDid; ids
				// with no matching row are ignored.
				for (String did : mSelectedVisitLogIds) {
					for (int i = 0; i < mVisitLogList.size(); i++) {
						VisitLogDetail vlDetail = mVisitLogList.get(i);
						if (did.equals(vlDetail.getDid())) {
							adapter.remove(vlDetail);
						}
					}
				}
				adapter.notifyDataSetChanged();
				
				Toast.makeText(getApplicationContext(),
						R.string.deleted_from_my_data, Toast.LENGTH_LONG)
						.show();
			} else {
				showDialog(DIALOG_DATA_DELETE_ERROR_ID);
			}
			// Runs after either outcome and clears mSelectedVisitLogIds, so the selection must be
			// used before this line.
			setDeleteMode(false);
		}
	};
}
