/*
 * Test launcher screen whose buttons each open one feature for manual trying-out. onCreate binds
 * every button to the single mButtonListener, which tells them apart by reference and calls the
 * matching show or test method. The top-page button checks the network state first and only starts
 * TopPage when the state is 0; the offline and Wi-Fi states get an alert instead. The remaining
 * buttons open list dialogs built from string arrays, a menu of dialog tests, a paging list
 * adapter demo, or the map activity with fixed extras.
 */
package melbevel.core.english;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import melbevel.core.english.map.activity.LocationSelectionMapActivity;
import melbevel.core.english.util.NetworkState;
import melbevel.core.english.widget.ListDialogFactory;
import melbevel.core.english.widget.PagingAdapter;
import melbevel.core.english.widget.PhotoInfoDialog;

public class Launcher extends Activity {
	private Button mTopPageButton;
	private Button mStartPointDialogButton;
	private Button mGoalPointDialogButton;
	private Button mTransportDialogButton;
	private Button mDialogtestButton;
	private Button mMapTestButton;
	private Button mListAdapterButton;

	private View.OnClickListener mButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Views are compared by identity against the fields set in onCreate, so a button must
			// be bound there before its clicks can be routed.
			if (v == mTopPageButton) {
				// -1: オフライン, 0: TopPageへ, 1: Wifi接続
				switch (NetworkState.getState(getApplicationContext())) {
				// Any state other than -1, 0 or 1 matches no case, and the click does nothing.
				case -1:
					showNetWorkOffLineDialog();
					break;

				case 1:
					showNetWorkWifiDialog();
					break;

				case 0:
					Intent intent = new Intent(Launcher.this, TopPage.class);
					startActivity(intent);
					break;
				}

			} else if (v == mStartPointDialogButton) {
				showStartPoint();

			} else if (v == mGoalPointDialogButton) {
				showGoalPoint();

			} else if (v == mTransportDialogButton) {
				showTransport();

			} else if (v == mDialogtestButton) {
				showDialogTest();
			} else if (v == mMapTestButton) {
				testMap();
			} else if (v == mListAdapterButton) {
			    showListPagingAdapterTest();
			} else {
				// Reached only by a view that uses this listener without being one of the seven
				// bound buttons.
				Log.e("Kanko", "Launche. Invalid Button Clicked.");
			}
		}

	};

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher);
		mTopPageButton = (Button) findViewById(R.id.top_page);
		mTopPageButton.setOnClickListener(mButtonListener);

		mStartPointDialogButton = (Button) findViewById(R.id.start_point);
		mStartPointDialogButton.setOnClickListener(mButtonListener);

		mGoalPointDialogButton = (Button) findViewById(R.id.goal_point);
		mGoalPointDialogButton.setOnClickListener(mButtonListener);

		mTransportDialogButton = (Button) findViewById(R.id.Transport);
		mTransportDialogButton.setOnClickListener(mButtonListener);

		mDialogtestButton = (Button) findViewById(R.id.dialog_test);
		mDialogtestButton.setOnClickListener(mButtonListener);

		mMapTestButton = (Button) findViewById(R.id.map_test);
		mMapTestButton.setOnClickListener(mButtonListener);
		
		mListAdapterButton = (Button) findViewById(R.id.list_paging_adapter);
		mListAdapterButton.setOnClickListener(mButtonListener);
	}

	/**
	 * Empty handler: choosing a button or item wired to it triggers no action of its own.
	 */
	DialogInterface.OnClickListener mDummyListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

		}
	};

	private void showNetWorkOffLineDialog() {
		Dialog dlg = new AlertDialog.Builder(this).setTitle("エラー")
				.setMessage("端末がネットワークに接続されてません").setPositiveButton("OK",
						mDummyListener).create();

		dlg.show();
	}

	private void showNetWorkWifiDialog() {
		Dialog dlg = new AlertDialog.Builder(this).setTitle("確認").setMessage(
				"端末がWifiで接続されてます").setPositiveButton("ボタン1", mDummyListener)
				.setNegativeButton("ボタン2", mDummyListener).create();
		dlg.show();
	}

	private void showStartPoint() {

		Resources res = getResources();
		String[] items = res.getStringArray(R.array.start_point_dialog_item);

		Dialog dlg = ListDialogFactory.create(Launcher.this, "スタート地点を選択",
				items, mDummyListener, null);
		dlg.show();

	}

	private void showGoalPoint() {
		Resources res = getResources();
		String[] items = res.getStringArray(R.array.goal_point_dialog_item);

		Dialog dlg = ListDialogFactory.create(Launcher.this, "ゴール地点を選択", items,
				mDummyListener, null);
		dlg.show();

	}

	private void showTransport() {

	}

	private void showDialogTest() {

		String[] item = { "Photo Info Activity", "Old Photo Info Dialog",
				"Tour Result" };

		DialogInterface.OnClickListener runner = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only index 0 opens a dialog; choosing either of the other two entries falls
				// straight through to the dismiss below.
				switch (which) {

				case 0:
				    PhotoInfoDialog photo_dlg = new PhotoInfoDialog(Launcher.this);
	                photo_dlg.show();
					break;

				}

				// Runs for every choice, so the menu closes whichever entry was picked.
				dialog.dismiss();
			}

		};

		Dialog dlg = new AlertDialog.Builder(Launcher.this).setItems(item, runner)
				.create();
		dlg.show();

	}

	
	private void showListPagingAdapterTest() {
        List<String> list = new ArrayList<String>();
        list.add("123");
        list.add("456");
        list.add("789");
        // Anonymous subclass of PagingAdapter fed three fixed strings, used to see how the adapter
        // renders a plain list.
        PagingAdapter<String> adapter = new PagingAdapter<String>(this, list) {

            @Override
            public long getItemId(int position) {
                // Every row reports the same ID, 0.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView text;
                // Reuses the recycled row when the ListView supplies one; rows here are always
                // plain TextViews, so the cast holds.
                if (convertView != null) {
                    text = (TextView)convertView;
                }
                else {
                    text = new TextView(getContext());
                }
                text.setText(getItem(position));
                return text;
            }

            @Override
            public void getPageData(int page) {
               
                
            }
            
        };

        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        // The ListView is wrapped in a LinearLayout that becomes the dialog's content view.
        LinearLayout layout = new LinearLayout(this);
        layout.addView(listView);
        AlertDialog alertDialog = new AlertDialog.Builder(this).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        // Zero spacing on every side lets the list fill the dialog's content area.
        alertDialog.setView(layout, 0,0,0,0);
        alertDialog.show();
	}

	private void testMap() {

		// Starts the map screen as if it had been booted externally, passing a fixed position as
		// two integers and a comma-separated list of genre codes.
		Intent intent = new Intent();
        intent.setClass(this, LocationSelectionMapActivity.class);
        intent.putExtra("PARAMS_IS_EXTERNAL_BOOT", true);
        intent.putExtra("ParamsLatitude", 124703467);
        intent.putExtra("ParamsLongitude", 485999799);
        intent.putExtra("PARAMS_EXTERNAL_VISIBLE_GENRE_CODE", "120403,120503,120504");
        intent.putExtra("ParamsVisiblePois", true);
        startActivity(intent);

	}
}
