/*
 * Map screen logic that layers a keyword or voice spot search, a photo thumbnail gallery, a bottom
 * menu bar and two animated top button bars over the map and POI views inherited from
 * SearchActivity. Search results, POI refreshes and layer changes all end in setUpGallery, which
 * rebuilds mThumbInfoList on the UI thread; ImageAdapter reads that list back through the
 * activity, and gallery taps or flings highlight the matching POI and recenter the map. Shared
 * flags such as mForceLayerState, mOnPauseOverd and mIsNextShowing tie dialogs to the lifecycle:
 * onPause detaches listeners and views, and onResume reattaches them and shows any search result
 * dialog held back while paused. Subclasses supply initLocationSelect, which startRoutePlan calls
 * after hiding the normal cockpit.
 */
package melbevel.core.english.map.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.R;
import melbevel.core.english.check.Check;
import melbevel.core.english.collection.ShopDetailInfo;
import melbevel.core.english.map.PoiGenre;
import melbevel.core.english.map.PoiSelectDialog;
import melbevel.core.english.map.SearchResultDataRequests;
import melbevel.core.english.map.SearchSpot;
import melbevel.core.english.map.ThumbmGallery;
import melbevel.core.english.map.TourPlanResultContens;
import melbevel.core.english.map.opengl.GLViewGroup;
import melbevel.core.english.map.poi.KankoPoiView;
import melbevel.core.english.map.poi.MarkerPoiSearchCenterView;
import melbevel.core.english.map.zdcmap.ZdcTarget;
import melbevel.core.english.model.Coordinate;
import melbevel.core.english.model.KankoPreferences;
import melbevel.core.english.model.Photo;
import melbevel.core.english.model.PhotoAndSubject;
import melbevel.core.english.model.Resort;
import melbevel.core.english.photo.PhotoActivity;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.jsonconverter.ResortJSONConverter;
import melbevel.core.english.util.jsonconverter.SearchSpotJSONConverter;
import melbevel.core.english.widget.KankoAlertDialog;
import melbevel.core.english.widget.KankoDialog;
import melbevel.core.english.widget.KankoImageView;
import melbevel.core.english.widget.PhotoCgiAdapter;
import melbevel.core.english.widget.ResortInfoDialog;

/**
 * Abstract map activity; it is itself the gallery's touch and fling listener and the search
 * field's key listener, and onResume registers it for both.
 */
public abstract class NormalMapActivity extends SearchActivity
										implements ThumbmGallery.OnTouchEventListener, ThumbmGallery.OnFlingListener, View.OnKeyListener{
	/**
	 * Delay in milliseconds after which the timer from startTmrBtnISupposeDelete hides
	 * mBtnISupposeLayout, unless disappearBtnISuppose hides it first.
	 */
	private static final long TIMER_BTN_ISUPPOSE_DELETE = 5000L;  // 5s
	
	/**
	 * Gallery backing data: one entry per thumbnail, in gallery position order. setUpGallery and
	 * setUpRouteResultGallery rebuild it; ImageAdapter.getCount, getGallerySelectedPoiIndex and
	 * getThumbInfoIndex read it. It is final because the adapter reads it through the activity
	 * rather than keeping its own copy.
	 */
	private final List<ThumbInfo> mThumbInfoList = new ArrayList<ThumbInfo>();
	/**
	 * A single instance is reused, so registering a new POI replaces the recenter that is still
	 * pending instead of queuing a second one.
	 */
	private final SetMapCenterRunner mSetMapCenterRunner = new SetMapCenterRunner();
	private EditText mSearchEditText;
    private LinearLayout mLayoutMenu;
    private ImageView mMenuHere;
    private ImageView mMenuCollectionCheck;
    protected ImageView mMenuSwitchLayer;
    protected ImageView mMenuSwitchPoiName;
    private ImageView mMenuSwitchPic;
    protected Button mDispBtn;
    private ImageButton mDeleteBtn;
    private Button mBtnISuppose;
    private FrameLayout mBtnISupposeLayout;
    /**
     * Keyword kept for the not-found dialog. onCreateDialog builds its own not-found dialog only
     * while this is non-null, and onPrepareDialog sets it back to null for id 10.
     */
    private String mSearchText;
    protected UpButtonsController mUpBtnCtrl;
    private ResortInfoDialog mResortInfoDialog;
    /**
     * True from onPause until the next onResume; the search callback checks it and holds back
     * result dialogs while the activity is paused.
     */
    protected boolean mOnPauseOverd = false;
    /**
     * Set by the search callback when it finishes during a pause; onResume then shows the dialog
     * for mSearchSpotResult and clears both flags.
     */
    protected boolean mOnPauseOverdDismissCommDialog = false;
    /**
     * Status string of the last keyword search. onResume maps "0200" to the not-found dialog,
     * "0100" to the prohibited dialog and any other value except "0000" to the communication error
     * dialog.
     */
    protected String mSearchSpotResult = "0000";
    /**
     * Forwarded to PhotoActivity as the "show_region" extra.
     */
    public boolean showRegion = false;
    
    /**
     * Set when the collection check screen is launched; the next onStart runs checkPoiPin3D once
     * and clears it.
     */
    private boolean mHasGoingCheck = false;
    
    protected ThumbmGallery mGallery;
    private ImageAdapter mGalleryAdapter;
    private GalleryController mGalleryController;
    /**
     * Number of POI refresh rounds left before the multi-result button hides. A search with more
     * than one hit sets it to 1, and onPrepareUpdatePoi counts it down.
     */
    private int mBtnISupposeDeleteWaitCnt;

    /**
     * Set by a gallery fling and cleared by a tap or by the next onItemSelected. onItemSelected
     * recenters the map only while it is true, so selection changes made by setSelection do not
     * move the map.
     */
    private boolean mIsFlinged;
    private KankoCgi mSearchKeywordCgi;
    private SearchSpot mSearchSpot;
    private MarkerPoiSearchCenterView mMarkerPoiSearchCenter;
    /**
     * hideNormalCockpit sets it when the gallery was visible, and showNormalCockpit or
     * showPlannedCockpit show the gallery again and clear it.
     */
    private boolean mIsDisplayedGallery; // Manage gallery status while processing
    /**
     * Set by the progress dialog's cancel listener and cleared just before each resort request;
     * while it is true the resort callback skips building the resort info.
     */
    private boolean mIsCancelShowingResortInfo; // キャンセルされたか管理する
    /**
     * Timer behind the automatic hide of the multi-result button. Each start replaces it, and
     * disappearBtnISuppose cancels it and sets it to null.
     */
    private Timer mTmrBtnISupposeDelete;
    private ImageView mVoiceSearchBtn;
    private ImageView mSearchLoupe;
    private Button mTourPlanBtn;
    private ImageView mTourPlanWinImage;
    private String mSpeechText = null; // 音声処理で認識された内容
    /**
     * POIs under a tap that hit two or more markers, front-most first; onPrepareDialog hands them
     * to PoiSelectDialog.
     */
    protected List<KankoPoiView> mClickedPois;
	/**
	 * The up event of the multi-hit tap stored together with mClickedPois.
	 */
	protected MotionEvent mClickedPoisMotionEvent;
	protected LinearLayout mTopButtons;
	protected LinearLayout mTopPlannedButtons;
	protected ImageButton mDispPlannedBtn;
	protected Button mRouteSaveBtn;
	protected Button mRouteClearBtn;
	private ImageButton mTopPlannedCloseBtn;
	/**
	 * Back-key states. OFF becomes ON when the layer dialog's OK is pressed while POIs are hidden.
	 * Back in ON reopens the layer dialog and moves to BACK_PRESSED_AFTER_ON, and Back in that
	 * state calls intentTop. A successful search with hidden POIs jumps straight to
	 * BACK_PRESSED_AFTER_ON.
	 */
	private static final int FORCE_LAYER_OFF = 0;
	private static final int FORCE_LAYER_ON = 1;
	private static final int FORCE_LAYER_BACK_PRESSED_AFTER_ON = 2;
	private int mForceLayerState = FORCE_LAYER_OFF;
	/**
	 * True while the layer dialog was opened by the Back key, so that Cancel or a back dismissal
	 * keeps the layer switch selected; the dialog's dismiss listener clears it.
	 */
	private boolean mIsLayerForceOpened = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The flag is set by the collection check button, so this pin refresh runs only once per
		// return from that screen.
		if(mHasGoingCheck){
			checkPoiPin3D();
			mHasGoingCheck = false;
		}
	}

	/**
	 * Mirror of onPause: re-registers the gallery listeners and the adapter's activity, puts the
	 * gallery and menu back when they have no parent, and replays any search result dialog held
	 * back while paused.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mGallery.setOnItemSelectedListener(mGalleryItemSelectedListener);
		mGallery.setOnItemClickListener(mGalleryOnItemClickListener);
		mGallery.setOnFlingListener(this);
		mGallery.setOnTouchEventListener(this);
		mGalleryAdapter.setActivity(this);
		mGalleryAdapter.notifyDataSetChanged();
		attachGalleryAndMenu();
		mLayoutZoomCtrl.setVisibility(View.VISIBLE);
		if(mSearchEditText!=null) mSearchEditText.setCursorVisible(false);
		// Only when the search callback finished during the pause. The stale progress dialog is
		// removed and the dialog is chosen from the stored status; for example "0200" shows the
		// not-found dialog and "0000" shows none.
		if(mOnPauseOverdDismissCommDialog){
			removeDialog(DIALOG_KEYWORD_SEARCH_DURING);
			if (mSearchSpotResult.equals("0200")) {
				showDialog(DIALOG_KEYWORD_RESULT_NOT_FOUND);
			} else if(mSearchSpotResult.equals("0100")) {
				showDialog(DIALOG_PROHIBITED);
			} else if(!mSearchSpotResult.equals("0000")) {
				showDialog(DIALOG_COMM_ERROR);
			}
		}
		
		// Both flags are reset here, so results that arrive later show their dialogs at once.
		mOnPauseOverdDismissCommDialog = false;
		mOnPauseOverd = false;
	}

	/**
	 * Clearing the listeners and the adapter's activity stops gallery callbacks and adapter reads
	 * from reaching this activity while paused; with no activity, ImageAdapter.getCount returns 1
	 * and shows one blank cell.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mOnPauseOverd = true;
		mMenuCollectionCheck.setSelected(false);
		mGallery.setOnItemSelectedListener(null);
		mGallery.setOnItemClickListener(null);
		mGallery.setOnFlingListener(null);
		mGallery.setOnTouchEventListener(null);
		mGalleryAdapter.setActivity(null);
		// The menu and gallery are detached here, and attachGalleryAndMenu adds them back in
		// onResume because it re-adds any view whose parent is null.
		removeParent(mLayoutMenu);
		removeParent(mGallery);
		mLayoutZoomCtrl.setVisibility(View.GONE);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * A new intent is not delivered to this instance. The REORDER_TO_FRONT bit is cleared (the AND
	 * with its complement leaves every other flag), the intent is started as a fresh activity and
	 * this one finishes.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}

	/**
	 * Builds the dialogs handled here. Other ids, and the not-found id when no keyword is stored,
	 * fall through to SearchActivity's version.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// The layer setting dialog is the existing mPoiGenre object; its button, cancel and
		// dismiss listeners are set on it again each time this case runs.
		case DIALOG_LAYER_SETTING:
			// OK saves the genres, re-evaluates which POIs and marker POIs show, and then either
			// clears focus and deselects the layer switch when every genre is hidden or starts a
			// new POI search; the gallery is rebuilt either way.
			mPoiGenre.setBtnOkListener(new View.OnClickListener() {
				public void onClick(View v) {
					mPoiGenre.saveSetting();
					dispPoisEvalGenre();
					dispMarkerPoisEvalGenre();
					if(mPoiGenre.isInvisibleAll()){
						clearPoiFocus();
						mMenuSwitchLayer.setSelected(false);
					}
					else{
						requestSearchPoi();
					}
					setUpGallery();
					// Forced layer mode is entered only from OFF and only when POIs were hidden
					// before this OK.
					if(!mVisiblePoisFlag && mForceLayerState==FORCE_LAYER_OFF){
						mForceLayerState = FORCE_LAYER_ON;
					}
					mPoiGenre.dismiss();
				}
			});
			
			mPoiGenre.setBtnCancelListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Cancel normally deselects the layer switch that onClick selected when
					// opening the dialog, but not when the dialog was opened by the Back key.
					if(!mIsLayerForceOpened){
						mMenuSwitchLayer.setSelected(false);
					}
					mPoiGenre.dismiss();
				}
			});
			
			mPoiGenre.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if(!mIsLayerForceOpened){
						mMenuSwitchLayer.setSelected(false);
					}
				}
			});
			
			// Runs after OK, Cancel or a back dismissal, so both flags are cleared however the
			// dialog closes.
			mPoiGenre.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					mIsLayerForceOpened = false;
					mIsNextShowing = false;
				}
			});

			dialog = mPoiGenre;
			break;
			
		// Route plan notice. OK starts the route plan, and a ticked checkbox stores
		// MAP_ROUTE_PLAN_DIALOG_DISABLE so the tour button later starts the plan directly (see
		// onClick).
		case DIALOG_TOUR_PLAN_CONFIRM:   // Tourlan Notice Dialog
			dialog = new KankoDialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.location_selection_dialog_notice);
			TextView diagTitle = (TextView)dialog.findViewById(R.id.title_for_notice);
			diagTitle.setText(R.string.tour_plan);
			TextView diagMsg = (TextView)dialog.findViewById(R.id.txt_for_notice);
			diagMsg.setText(R.string.tour_plan_msg);
			ImageView diagImg = (ImageView)dialog.findViewById(R.id.img_for_notice);
			diagImg.setImageResource(R.drawable.tour_win_image);
			
			final CheckedTextView noMoreCheck = (CheckedTextView)dialog.findViewById(R.id.check_no_more_disp);
			noMoreCheck.setVisibility(View.VISIBLE);
			// The checkbox view does not toggle itself on click, so the listener flips its state.
			noMoreCheck.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					noMoreCheck.setChecked(!noMoreCheck.isChecked());
				}
				
			});
			
			// Final copy of dialog so the OK listener can dismiss it.
			final Dialog dialog_ = dialog;
			Button btnOk = (Button)dialog.findViewById(R.id.btn_ok);
			btnOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					startRoutePlan();
					
					// The preference is written only when ticked; left unticked, the notice shows
					// again next time.
					if (noMoreCheck.isChecked()) {
						KankoPreferences kp = new KankoPreferences(NormalMapActivity.this);
						kp.startEdit();
						kp.putBoolean(KankoPreferences.PreferenceKey.MAP_ROUTE_PLAN_DIALOG_DISABLE, true);
						kp.commitEdit();
					}
					dialog_.dismiss();
				}
			});

			// Clears mIsNextShowing, which onClick set before showing this dialog.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					mIsNextShowing = false;
				}
			});
			
			break;
		case DIALOG_FAILED_RECOGNIZE_SPEECH:
			KankoAlertDialog noDataDlg = new KankoAlertDialog(this);
			dialog = noDataDlg;
			noDataDlg.setTitle(R.string.confirm);
			noDataDlg.setMessage(R.string.search_no_data);
			// A null listener makes OK just dismiss the dialog.
			noDataDlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), (DialogInterface.OnClickListener)null);
			break;
		case DIALOG_KEYWORD_RESULT_NOT_FOUND:
			// A stored keyword means the search returned no result; without one, SearchActivity
			// builds the dialog for this id.
			if (mSearchText != null) {
				KankoAlertDialog alertDlg = new KankoAlertDialog(this);
				dialog = alertDlg;
				alertDlg.setTitle(R.string.error);
				alertDlg.setMessage(R.string.search_no_data);
				alertDlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), (DialogInterface.OnClickListener)null);
			} else {
				dialog = super.onCreateDialog(id);
			}
			break;
		// Spinner shown during a keyword search. Cancelling it aborts the running request and
		// drops the reference; the request's own callback also drops it in its finally block.
		case DIALOG_KEYWORD_SEARCH_DURING:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.search_in_progress));
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(mSearchKeywordCgi != null) {
						mSearchKeywordCgi.cancel();
						mSearchKeywordCgi = null;
						printInfo("cancel Keyword search.");
					}
				}
			});
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					mIsNextShowing = false;
				}
			});
			break;
		// Created empty; onPrepareDialog fills in the tapped POIs before each showing.
		case DIALOG_SELECT_POI_NORMAL:
			dialog = new PoiSelectDialog(this);
			break;
		// Shown when startVoiceSearchActivity finds no activity that handles speech recognition.
		case DIALOG_VOICE_NOT_SUPPORTED:
			KankoAlertDialog alertDlg = new KankoAlertDialog(this);
			dialog = alertDlg;
			alertDlg.setTitle(R.string.error);
			alertDlg.setMessage(R.string.map_voice_not_supported);
			alertDlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), (DialogInterface.OnClickListener)null);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	/**
	 * Ids are compared as plain numbers here; the cast requires id 15 to be the id whose
	 * onCreateDialog branch returns a PoiSelectDialog.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		if (id == 15) {
			final PoiSelectDialog selectDialog = (PoiSelectDialog)dialog;
			// The POI list and the click listener are set again on every showing because
			// mClickedPois changes with each multi-hit tap.
			selectDialog.setPois(mClickedPois);
			selectDialog.setOnItemClickLitener(new AdapterView.OnItemClickListener() {
				// A pick highlights only that POI, centres it, makes it the selected id and opens
				// its info dialog.
				public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
					selectDialog.dismiss();
					KankoPoiView poi = (KankoPoiView)parent.getItemAtPosition(index);
					mMapView.clearPoiHighlight();
					mMapView.setPoiHighlight(poi, true);
					movePoiToCenter(poi);
					mSelectedId = poi.getPoiId();
					showPoiInfoDialog(poi);
				}
			});
		} else {
			// For id 10 the stored keyword is cleared before SearchActivity prepares the dialog.
			if (id == 10) {
				mSearchText = null;
			}
			super.onPrepareDialog(id, dialog);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mResortInfoDialog != null) {
			mResortInfoDialog.onOrientationChanged();
		}
		// The gallery cells are redrawn 800 ms later through focusGalleryItem.
		focusGalleryItem();
	}
	
	/**
	 * Request codes: 2 is voice recognition, 3 is the list of search hits from
	 * SearchResultActivity, 4 is PhotoActivity, and 7 refreshes the route save button.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				// FailedRecognizeSpeechException is used to jump to the failure dialog. A missing
				// result list, an empty list and an empty first entry all end there; for example
				// results [""] gives mSpeechText "" and then the dialog.
				try {
					ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					if (result != null) {
						if (!result.isEmpty()) {
							mSpeechText = result.get(0);
						} else {
							mSpeechText = "";
						}
						if (mSpeechText.length() <= 0) {
							throw new FailedRecognizeSpeechException();
						}
						// Recognised text takes the same path as a typed search, including the
						// filter and the busy check.
						startSearching(mSpeechText);
					} else {
						throw new FailedRecognizeSpeechException();
					}
				} catch (FailedRecognizeSpeechException e) {
					showDialog(DIALOG_FAILED_RECOGNIZE_SPEECH);
				}
			}
		} else if (requestCode == 3) {
			if (resultCode == RESULT_OK) {
				// SearchResultActivity leaves the chosen spot in SearchResultDataRequests, where
				// it is read back here.
				final Resort selectedSpot = SearchResultDataRequests.getSelectedSpot();
				
				// The marker and gallery work is posted with a 5 ms delay, so it runs after the
				// translate below has been issued.
				getHandler().postDelayed(new Runnable (){
					public void run() {
						plotSearchCenterMarker(selectedSpot);
						setUpGallery();
					}
				}, 5);
				
				ZdcTarget oldCenter = mMapView.getMapCenter();
				Coordinate pos = selectedSpot.getCoordinate();
				// Only the centre moves; the current scale and pixel scale are kept.
				ZdcTarget newCenter = new ZdcTarget(pos.getLon(), pos.getLat(), oldCenter.mScale, oldCenter.mPixelScale);
				mMapView.translate(newCenter);
			}
		} else if (requestCode == 4) {
			// The photo screen may have changed favourites, so favourite state and the gallery
			// cells are refreshed.
			checkPoiFavorite();
			mGalleryAdapter.notifyDataSetChanged();
		} else if (requestCode == 7) {
			// The save button is enabled only while the drawn route is not yet saved.
			if (TourPlanResultContens.getInstance().isSavedRoute()) {
				mRouteSaveBtn.setEnabled(false);
			} else {
				mRouteSaveBtn.setEnabled(true);
			}
		}
	}

	/**
	 * Enter on key down runs the typed search and then hides the cursor and the keyboard; checking
	 * ACTION_DOWN keeps the key-up from starting a second search. Every path returns false, so the
	 * field still handles the key.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter searches with whatever text the field holds; startSearching ignores empty text.
		if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			startSearching(mSearchEditText.getText().toString());
			mSearchEditText.setCursorVisible(false);
			View view = getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			Window window = getWindow();
			if (window != null) {
				// ALWAYS_HIDDEN keeps the keyboard from reopening when the window gets focus back.
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		} else if(keyCode == KeyEvent.KEYCODE_BACK){
			mSearchEditText.setCursorVisible(false);
		}
		return false;
	}
	
	/**
	 * Back key state machine. Trace: POIs hidden, layer OK sets ON; Back reopens the layer dialog
	 * and moves to BACK_PRESSED_AFTER_ON; the next Back calls intentTop. In OFF, a launch flagged
	 * PARAMS_CALLED_FROM_MAPACTIVITY makes the first Back open the info dialog of the first POI
	 * instead.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// mIsNextShowing is set before showDialog, and mIsLayerForceOpened after it, which the
			// dialog's cancel listener checks later.
			if(mForceLayerState==FORCE_LAYER_ON){
				mIsNextShowing = true;
				mForceLayerState = FORCE_LAYER_BACK_PRESSED_AFTER_ON;
				showDialog(DIALOG_LAYER_SETTING);
				mIsLayerForceOpened = true;
				return true;
			}
			else if(mForceLayerState==FORCE_LAYER_BACK_PRESSED_AFTER_ON){
				intentTop();
				return true;
			}
			else {
				// The extra is removed on first use, so a second Back goes to the default
				// handling; with no POIs it also goes there.
				Intent intent = this.getIntent();
				if(intent.getBooleanExtra("PARAMS_CALLED_FROM_MAPACTIVITY", false)){
					intent.removeExtra("PARAMS_CALLED_FROM_MAPACTIVITY");
					if (!mPois.isEmpty()) {
						KankoPoiView poi = mPois.get(0);
						showInfoDialog(poi, 5001);
						
						return true;
					}
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A favourite may have changed in the resort dialog, so favourite state is refreshed after it
	 * closes.
	 */
	@Override
	protected void onResortInfoDialogDismiss(DialogInterface dialog) {
		super.onResortInfoDialogDismiss(dialog);
		checkPoiFavorite();
	}
	
	/**
	 * After SearchActivity's setup, the overlap touch selector is attached to the map and the top
	 * buttons, gallery and bottom menu are built, in that order.
	 */
	@Override
	protected void init() {
		super.init();
		// PoiSelector decides which overlapping view gets a map touch; see its class.
		mMapView.setOverlapTouchEventListener(new PoiSelector());
		initUpButtons();
		initThumbGallery();
		initMenuBar();
		mIsFlinged = false;
		mIsDisplayedGallery = false;
		mTourPlanWinImage = new ImageView(this);
		mTourPlanWinImage.setImageResource(R.drawable.tour_win_image);
		
	}	

	/**
	 * Finds the top bar views, wires their clicks to onClick and sets the starting visibility of
	 * the search and planned bars.
	 */
	private void initUpButtons() {
		mTopButtons = (LinearLayout)findViewById(R.id.map_normal_top_buttons);
		mTopPlannedButtons = (LinearLayout)findViewById(R.id.map_planned_top_buttons);
		mTopPlannedButtons.setVisibility(View.GONE);
		mSearchLoupe = (ImageView)findViewById(R.id.map_search_loupe);
		mSearchLoupe.setOnClickListener(this);
		mVoiceSearchBtn = (ImageView)findViewById(R.id.btn_voice_search);
		mVoiceSearchBtn.setOnClickListener(this);
		mTourPlanBtn = (Button)findViewById(R.id.tour_simulation_btn);
		mTourPlanBtn.setOnClickListener(this);
		mSearchEditText = (EditText)findViewById(R.id.map_search_edit_text);
		mSearchEditText.setOnKeyListener(this);
		// Pressing the field hides the multi-result button and shows the cursor; returning false
		// lets the field still take focus and handle the touch.
		mSearchEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if(motionEvent.getAction()==MotionEvent.ACTION_DOWN) disappearBtnISuppose();
				mSearchEditText.setCursorVisible(true);
				return false;
			}
		});
		mSearchEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchEditText.setCursorVisible(true);
			}
		});
		// Losing focus hides the keyboard for this field and its cursor.
		mSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					mSearchEditText.setCursorVisible(true);
				}else{
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					mSearchEditText.setCursorVisible(false);
				}
			}
		});
		mDispBtn = (Button)findViewById(R.id.btn_disp_up_menu);
		mDispBtn.setOnClickListener(this);
		mDispPlannedBtn  = (ImageButton)findViewById(R.id.btn_disp_up_planned_menu);
		mDispPlannedBtn.setOnClickListener(this);
		// The planned button stays hidden until a drawn route is shown.
		mDispPlannedBtn.setVisibility(View.INVISIBLE);
		mDeleteBtn = (ImageButton)findViewById(R.id.btn_close);
		mDeleteBtn.setOnClickListener(this);
		mBtnISuppose = (Button)findViewById(R.id.btn_i_suppose);
		mBtnISuppose.setOnClickListener(this);
		mBtnISupposeLayout = (FrameLayout)findViewById(R.id.btn_i_suppose_layout);
		mUpBtnCtrl = new UpButtonsController(this);
		mTopPlannedCloseBtn = (ImageButton) findViewById(R.id.btn_planned_buttons_close);
		mTopPlannedCloseBtn.setOnClickListener(this);
		mRouteSaveBtn = (Button) findViewById(R.id.btn_route_save);
		mRouteSaveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DIALOG_REGISTER_TOUR_CONFIRM);
			}
		});
		mRouteClearBtn = (Button) findViewById(R.id.btn_route_clear);
		mRouteClearBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DIALOG_CONFIRM_CLEAR_ROUTE);
			}
		});
		
		// Three starting states: a saved route opened from the user's page shows the planned
		// button without Save; with no tour plan the search bar follows mIsSearchMenuOpened; after
		// a created tour plan nothing is changed here.
		if (isDrawingRoute() && TourPlanResultContens.getInstance().isCallFromMyPage()) {
			// 保存済みルートからmapを表示した場合、保存ボタンを隠して画像ボタンを表示する
			mDispPlannedBtn.setVisibility(View.VISIBLE);
			mRouteSaveBtn.setVisibility(View.GONE);
		} else if(!mCreatedTourPlan) {
			if(mIsSearchMenuOpened){
				mTopButtons.setVisibility(View.VISIBLE);
				mDispBtn.setVisibility(View.GONE);
				// The controller flag has to match the bar's actual visibility, or the next toggle
				// animates in the wrong direction.
				mUpBtnCtrl.setVisible(true);
			}
			else{
				mTopButtons.setVisibility(View.GONE);
				mDispBtn.setVisibility(View.VISIBLE);
				mUpBtnCtrl.setVisible(false);
			}
		}
	}
	
	
	/**
	 * The gallery is inflated, added to mLayoutMain above the R.id.menu view and kept GONE until
	 * GalleryController.show.
	 */
	private void initThumbGallery() {
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		mGallery = (ThumbmGallery) inflater.inflate(R.layout.map_thumb_gallery, null);
		mLayoutMain.addView(mGallery, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The RelativeLayout params are copied from the params addView just set, plus an ABOVE
		// rule, so mLayoutMain must be a RelativeLayout for the rule to take effect.
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(mGallery.getLayoutParams());
		param.addRule(RelativeLayout.ABOVE, R.id.menu);
		mGallery.setLayoutParams(param);
		mGallery.setVisibility(View.GONE);
		// With fling callbacks off, onItemSelected fires only when a fling settles, which is when
		// mIsFlinged is checked.
		mGallery.setCallbackDuringFling(false);
		mGalleryController = new GalleryController(getApplicationContext());
		mGalleryAdapter = new ImageAdapter(this);
		mGallery.setAdapter(mGalleryAdapter);
		// The adapter starts blank, showing one empty cell until setUpGallery fills the list.
		setUpBlankGallery();
	}
	
	/**
	 * Re-adds the gallery and menu only when they have no parent, with the same layout rules as
	 * initThumbGallery and initMenuBar; when both are attached it does nothing.
	 */
	private void attachGalleryAndMenu() {
		ViewParent galleryParent = mGallery.getParent();
		if (galleryParent == null) {
			mLayoutMain.addView(mGallery, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(mGallery.getLayoutParams());
			param.addRule(RelativeLayout.ABOVE, R.id.menu);
			mGallery.setLayoutParams(param);
		}
		
		// Bottom alignment and full width match the layout initMenuBar gives the menu.
		if (mLayoutMenu.getParent() == null) {
			mLayoutMain.addView(mLayoutMenu);
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(mLayoutMenu.getLayoutParams());
			param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			param.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			param.width = RelativeLayout.LayoutParams.FILL_PARENT;
			mLayoutMenu.setLayoutParams(param);
		}
	}
	
	/**
	 * Builds the bottom menu and sets each switch's starting state: the layer switch is disabled
	 * when mFromTourResult is set and selected when POIs are visible.
	 */
	private void initMenuBar() {
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		mLayoutMenu = (LinearLayout) inflater.inflate(R.layout.map_menu, null);
		mLayoutMain.addView(mLayoutMenu);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(mLayoutMenu.getLayoutParams());
		param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		param.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		param.width = RelativeLayout.LayoutParams.FILL_PARENT;
		mLayoutMenu.setLayoutParams(param);
		mLayoutMenu.setVisibility(View.VISIBLE);
		mMenuHere = (ImageView) mLayoutMenu.findViewById(R.id.set_current_loc);
		mMenuHere.setOnClickListener(this);
		mMenuCollectionCheck = (ImageView) mLayoutMenu.findViewById(R.id.collection_check);
		mMenuCollectionCheck.setOnClickListener(this);
		mMenuSwitchLayer = (ImageView) mLayoutMenu.findViewById(R.id.switch_layer_visible);
		mMenuSwitchLayer.setOnClickListener(this);
		if(!mFromTourResult){
			mMenuSwitchLayer.setEnabled(true);
		}
		else{
			mMenuSwitchLayer.setEnabled(false);
		}
		if(mVisiblePoisFlag){
			mMenuSwitchLayer.setSelected(true);
		}
		else{
			mMenuSwitchLayer.setSelected(false);
		}
		mMenuSwitchPoiName = (ImageView) mLayoutMenu.findViewById(R.id.switch_poi_name);
		mMenuSwitchPoiName.setOnClickListener(this);
		// In tour modes the POI name switch is forced on and saved; otherwise it takes the saved
		// preference.
		if(mCreatedTourPlan || mFromTourResult){
			setSelectedMenuSwitchPoiName(true);
		}
		else{
			mMenuSwitchPoiName.setSelected(loadPoiNameVisible());
		}
		// The picture switch starts unselected; GalleryController selects it when the gallery
		// shows.
		mMenuSwitchPic = (ImageView) mLayoutMenu.findViewById(R.id.switch_pic_visible);
		mMenuSwitchPic.setOnClickListener(this);
		mMenuSwitchPic.setSelected(false);
		
	}
	
	/** RoutePlan開始の処理 */
	private void startRoutePlan() {
		// コックピットを消す
		hideNormalCockpit();
		// Subclass hook, called after the normal cockpit is hidden.
		initLocationSelect();
		// "全ジャンル"選択
		mPoiGenre.setEnableAllGenre(true);
		// The layer switch is selected to match the all-genre setting just applied; the next line
		// turns POI names on by simulating a click.
		mMenuSwitchLayer.setSelected(true);
		// POI名表示スイッチをONにする
		if (!mMenuSwitchPoiName.isSelected()) mMenuSwitchPoiName.performClick();
	}
	
	/**
	 * The gallery is rebuilt when the network returns.
	 */
	@Override
	protected void onNetworkConnected(Context context, Intent intent) {
		super.onNetworkConnected(context, intent);
		setUpGallery();
	}

	/**
	 * Counts down the multi-result button. With the count of 1 a search sets, the first POI
	 * refresh after the search hides it. The gallery goes blank while POIs refresh;
	 * onPostUpdateMarkerPoi rebuilds it.
	 */
	@Override
	protected void onPrepareUpdatePoi() {
		super.onPrepareUpdatePoi();
		if(mBtnISupposeDeleteWaitCnt>0){
			mBtnISupposeDeleteWaitCnt--;
			if(mBtnISupposeDeleteWaitCnt==0){
				disappearBtnISuppose();
			}
		}
		mGalleryAdapter.setBlank(true);
	}
	
	@Override
	protected void onPostUpdatePoi() {
		super.onPostUpdatePoi();
	}
	
	/**
	 * Runs setUpGallery after marker POIs update, without calling SearchActivity's version.
	 */
	@Override
	protected void onPostUpdateMarkerPoi() {
		setUpGallery();
	}

	/**
	 * After SearchActivity sets up POIs, the gallery is built only if a photo and subject list has
	 * entries, and the saved visibility (default true) is applied; a saved false leaves the
	 * gallery as it is.
	 */
	@Override
	protected void setUpPoi() {
		super.setUpPoi();
		// Neither a null list nor an empty one triggers a gallery rebuild here.
		List<PhotoAndSubject> list = getPhotoAndSubjectlist();
		if (list != null && list.size() > 0) {
			setUpGallery();
		}
		// Load gallery visible status from preference
		KankoPreferences kp = new KankoPreferences(this);
		// Stored by toggleGalleryVisible.
		boolean visible = kp.getBoolean(KankoPreferences.PreferenceKey.MAP_GALLERY_VISIBLE, true);
		if (visible) {
			mGalleryController.show();
		}
		printInfo("Load Gallery Visible = " + visible);
	}

	/**
	 * Rebuilds the thumbnail list on the UI thread. A POI needs a shot point and a photo. With the
	 * layer switch on it also needs a visible genre and either an id in the survived list or no
	 * requested flag; with the switch off it needs the requested flag and no skip-gallery mark.
	 */
	@Override
	protected void setUpGallery() {
		runOnUiThread(new Runnable(){
			public void run() {
				// Cleared first, so while a POI request is running the gallery ends up blank.
				mThumbInfoList.clear();
				
				if(!isRunningPoiRequest()){
					// mPois is locked while iterating because plotSearchCenterMarker,
					// clearSearchCenterMarker and deletePoi change it under the same lock.
					synchronized (mPois) {
						if (!mPois.isEmpty()) {
							for (KankoPoiView poi : mPois) {
								if (poi.hasShotPoint()) {
									// Example: layer switch on and the POI's genre hidden in
									// mPoiGenre, so the POI gets no thumbnail even though it has a
									// photo.
									if(mMenuSwitchLayer.isSelected()) {
										if (mPoiGenre.getVisible(poi.getGenreCode(), poi.isFavorite())){
											if(containsSuvivedPoiIdList(poi.getPoiId()) || !poi.isRequested()){
												Photo photo = poi.getPhoto();
												if (photo != null) {
													mThumbInfoList.add(new ThumbInfo(poi.getPoiId(), photo));
													NormalMapActivity.printInfo("update", "Galley add " + poi.getRealName() + " : Photo " + photo.getName());
												}
											}
										}
									} else {
										// With the layer switch off, only POIs flagged as
										// requested may add thumbnails.
										if(poi.isRequested()){
											if(!poi.isSkipGallery()){
												Photo photo = poi.getPhoto();
												if (photo != null) {
													mThumbInfoList.add(new ThumbInfo(poi.getPoiId(), photo));
													NormalMapActivity.printInfo("update", "Galley add " + poi.getRealName() + " : Photo " + photo.getName());
												}
											}
										}
									}
								}
							}
						}
					}
				}
				
				// An empty result blanks the gallery; otherwise the selection returns to position
				// 0 with no cell focused.
				if (mThumbInfoList.isEmpty()) {
					mGalleryAdapter.setBlank(true);
				} else {
					mGallery.setSelection(0);
					mGalleryAdapter.setBlank(false);
					mGalleryAdapter.setItemFocus(false);
					mGalleryAdapter.notifyDataSetChanged();
				}
				// The survived id list is cleared after each rebuild.
				clearSuvivedPoiIdList();
			}
		});
		// Logged when the rebuild is scheduled, not when it runs.
		printInfo("called setUpGallery()");
	}
	
	/**
	 * Builds the gallery from route POI ids in the given order, skipping ids with no POI, no shot
	 * point or no photo; unlike setUpGallery it does not reset the selection.
	 */
	protected void setUpRouteResultGallery(final List<String> list ){
		runOnUiThread(new Runnable(){
			public void run() {
				mThumbInfoList.clear();
				for(String id: list){
					KankoPoiView poi = getPoiById(id);
					if(poi==null) {
						continue;
					}
					if(poi.hasShotPoint()) {
						Photo photo = poi.getPhoto();
						if (photo != null) mThumbInfoList.add(new ThumbInfo(poi.getPoiId(), photo));
					} 
				}
				// An empty result blanks the gallery; either way setBlank triggers the redraw.
				mGalleryAdapter.setBlank(mThumbInfoList.isEmpty());
			}
		});
		printInfo("called setUpRouteResultGallery()");
	}
	
	/**
	 * Click handler for every view wired to this. SearchActivity sees the click first, then the
	 * cursor and the multi-result button are hidden for any click before branching on the view id.
	 */
	public void onClick(View view) {
		super.onClick(view);
		mSearchEditText.setCursorVisible(false);
		disappearBtnISuppose();
		int id = view.getId();
		// The tour button is refused with a toast while a POI request runs and ignored while a top
		// bar animation is running.
		if (id == R.id.tour_simulation_btn) {
			if (isRunningPoiRequest()){
				ToastShow(R.string.now_loading, Toast.LENGTH_SHORT);
			} else {
				if(mUpBtnCtrl.isInOperation()) return;
				
				// Tourプラン可否ダイアログ表示
				KankoPreferences kp = new KankoPreferences(NormalMapActivity.this);
				// Set by the route plan notice's checkbox; when true the notice is skipped.
				if (kp.getBoolean(KankoPreferences.PreferenceKey.MAP_ROUTE_PLAN_DIALOG_DISABLE, false)) {
					startRoutePlan();
				} else {
					mIsNextShowing = true;
					showDialog(DIALOG_TOUR_PLAN_CONFIRM);
				}
			}
		} else if (id == R.id.map_search_loupe) {
			startSearching(mSearchEditText.getText().toString());
		} else if (id == R.id.btn_voice_search){
			// Voice search checks isRunningRequest, the wider check, not only POI requests.
			if(isRunningRequest()) {
				ToastShow(R.string.now_loading, Toast.LENGTH_SHORT);
			} else {
				if(mUpBtnCtrl.isInOperation()) return;
				
				mIsNextShowing = true;
				startVoiceSearchActivity();
			}
		} else if (id == R.id.btn_close || id == R.id.btn_disp_up_menu) {
			// The open button and the close button both toggle the search bar; the keyboard is
			// closed only when the bar is visible and about to hide.
			if(mUpBtnCtrl.isInOperation()) return;
			
			if(mUpBtnCtrl.isVisible()){
				closeSoftKeyBoard(view.getWindowToken());
			}
			mUpBtnCtrl.toggle();
		} else if (id == R.id.set_current_loc) {
			// If the here button is in wait mode (tracking on and the map moved by hand), a tap
			// only recenters on the position and keeps tracking; otherwise it toggles tracking.
			if (!stopLocationBtnWaitMode()) {
				if (!mIsOnLocation) {
					startLocation();
				} else {
					stopLocation();
				}
				mMenuHere.setSelected(mIsOnLocation);
			}
		} else if (id == R.id.collection_check) {
			// Opens the collection check screen with request code 8; the button is lit for 500 ms,
			// and mHasGoingCheck makes onStart refresh pins on return.
			mIsNextShowing = true;
			mMenuCollectionCheck.setSelected(true);
			Intent intent = new Intent(this, Check.class);
			if(mCreatedTourPlan || mFromTourResult) intent.putExtra("PARAMS_CALLED_FROM_MAP_DURING_CHECK_ROUTE", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("PARAMS_DUMMY_LAT", mRequestParam.mLat);
			intent.putExtra("PARAMS_DUMMY_LON", mRequestParam.mLon);
			startActivityForResult(intent, 8);
			mHasGoingCheck = true;
			getHandler().postDelayed(new Runnable() {
				@Override public void run() {
					mMenuCollectionCheck.setSelected(false);
				}
			}, 500);
		} else if (id == R.id.switch_layer_visible) {
			// The layer switch works only when no POI request runs. When off it opens the genre
			// dialog and shows selected at once (Cancel may undo that); when on it hides every POI
			// except requested ones and the markers, then rebuilds the gallery.
			if(!isRunningPoiRequest()){
				if(mPoiGenre.isEnable()){
					if(!mMenuSwitchLayer.isSelected()){
						mIsNextShowing = true;
						mPoiGenre.loadSetting();
						showDialog(DIALOG_LAYER_SETTING);
						mMenuSwitchLayer.setSelected(true);
					}else{
						clearPoiFocus();
						setDispPoisExceptRequested(false);
						setMarkerVisible(false);
						mMenuSwitchLayer.setSelected(false);
						setUpGallery();
						mPoiGenre.clearTemporaryGenre();
					}
				}
			}
			else{
				ToastShow(R.string.now_loading, Toast.LENGTH_SHORT);
			}
		} else if (id == R.id.switch_poi_name) {
			// The new state is the opposite of the switch's current selection; it is applied to
			// the map and saved to preferences.
			boolean showName = !view.isSelected();
			mMapView.setPoiName(showName);
			setSelectedMenuSwitchPoiName(showName);
		} else if (id == R.id.switch_pic_visible) {
			toggleGalleryVisible();
		} else if (id == R.id.btn_i_suppose){
			// The full hit list goes to SearchResultActivity through SearchResultDataRequests; the
			// chosen spot comes back as request 3.
			mIsNextShowing = true;
			Intent intent = new Intent();
		    intent.setClass(this, SearchResultActivity.class);
		    intent.putExtra("keyword", mSearchEditText.getText().toString());
		    SearchResultDataRequests.setSearchSpotResult(mSearchSpot);
			startActivityForResult(intent, 3);
		} else if (id == R.id.btn_disp_up_planned_menu || id == R.id.btn_planned_buttons_close) {
			// Same rules as the search bar, for the planned bar.
			if (mUpBtnCtrl.isInOperation()) return;
			
			if (mUpBtnCtrl.isVisiblePlanned()) {
				closeSoftKeyBoard(view.getWindowToken());
			}
			mUpBtnCtrl.togglePlanned();
		}
	}

	/**
	 * Starts free-form speech recognition with request code 2; ActivityNotFoundException means no
	 * recogniser is installed.
	 */
	private void startVoiceSearchActivity() {
		try {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voice_message));
			startActivityForResult(intent, 2);
		} catch (ActivityNotFoundException e) {
			showDialog(DIALOG_VOICE_NOT_SUPPORTED);
		}
	}
	
	/**
	 * SearchActivity may not turn tracking on, so the button, wait-mode reset and screen-on flag
	 * change only when mIsOnLocation is true afterwards.
	 */
	@Override
	protected void startLocation() {
		super.startLocation();
		if(mIsOnLocation) {
			mMenuHere.setSelected(true);
			mIsOnLocationMapMove = false;
			setBackLightAlwaysOn();
		}
	}
	
	/**
	 * Stopping tracking resets the here button and lets the screen sleep again.
	 */
	@Override
	protected void stopLocation() {
		super.stopLocation();
		resetLocationBtn();
		resetBackLightAlwaysOn();
	}

	/**
	 * A location timeout also clears the keep-screen-on flag.
	 */
	@Override
	public void OnLocationTimeoutCallback() {
		super.OnLocationTimeoutCallback();
		resetBackLightAlwaysOn();
	}
	
	/**
	 * A press on the map drops POI focus before SearchActivity handles the touch; any touch may
	 * put the here button into wait mode.
	 */
	@Override
	public void onTouchCallback(MotionEvent event) {
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			clearPoiFocus();
		}
		super.onTouchCallback(event);
		startLocationBtnWaitMode();
	}
	
	/**
	 * Dragging the map hides the search cursor and any open keyboard.
	 */
	@Override
	public void onTouchMove(){
		super.onTouchMove();
		mSearchEditText.setCursorVisible(false);
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	/**
	 * mIsFlinged lets the next onItemSelected recenter the map on the thumbnail the fling lands
	 * on.
	 */
	@Override
	public void onFlingCallback(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		startLocationBtnWaitMode();
		mIsFlinged = true;
		printInfo("called onFlingCallback()");
	}

	@Override
	public void onTouchEventCallback(MotionEvent event) {
		startLocationBtnWaitMode();
	}

	/**
	 * Registered on POI views, including the search marker, so v must be a KankoPoiView. Only the
	 * down event returns SearchActivity's result; up and cancel return false.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		startLocationBtnWaitMode();
		boolean result = false;
		KankoPoiView poi = (KankoPoiView) v;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			result = super.onTouch(v, event);
			break;
		case MotionEvent.ACTION_UP:
			// On up, nothing happens while location select is active. A tap on the selected POI
			// opens its info; any other POI is centred, selected and matched in the gallery.
			if (!isActiveLocSelect()) {
				if (mSelectedId == poi.getPoiId()) {
					showPoiInfoDialog(poi);
				} else {
					movePoiToCenter(poi);
					mSelectedId = poi.getPoiId();
					// ギャラリーのフォーカスを合わせる
					setThumbGallalySelection(poi);
					focusGalleryItem();
				}
			}
			break;
		// A cancelled touch drops POI focus.
		case MotionEvent.ACTION_CANCEL:
			clearPoiFocus();
			break;
		}
		return result;
	}
	
	/**
	 * コックピットを非表示にする
	 */
	protected void hideNormalCockpit() {
		// ギャラリを消す
		if (mGalleryController.isVisible()) {
			// The gallery's visible state is remembered so a later showNormalCockpit or
			// showPlannedCockpit can bring it back.
			mIsDisplayedGallery = true;
		}
		// hideForced animates the gallery out only if its view is visible and no hide is running.
		mGalleryController.hideForced();
		
		// 左下のマップメニュー、右上のメニューボタンを消す
		mLayoutMenu.setVisibility(View.INVISIBLE);
		// The top search bar goes GONE, and the next lines mark the planned bar hidden and close
		// the keyboard.
		mTopButtons.setVisibility(View.GONE);
		
		// planned メニューを畳んだ状態にする
		mUpBtnCtrl.setInvisiblePlanned();
		// ソフトキーボードを閉じる
		closeSoftKeyBoard (mTopButtons.getWindowToken());
	}
	
	/**
	 * コックピットを表示する
	 */
	protected void showNormalCockpit() {
		// Runs on the UI thread; the gallery comes back only if hideNormalCockpit hid it.
		runOnUiThread(new Runnable() {
			public void run() {
				// ギャラリーを表示させる（関数内で条件チェック）
				if (mIsDisplayedGallery) {
					mGalleryController.show();
					mIsDisplayedGallery = false;
				}
				mLayoutMenu.setVisibility(View.VISIBLE);
				mTopButtons.setVisibility(View.VISIBLE);
			}
		});
	}	
	
	/**
	 * ルート表示用のコックピットを表示する
	 */
	protected void showPlannedCockpit() {
		// Like showNormalCockpit, but shows the planned button instead of the top search bar.
		runOnUiThread(new Runnable() {
			public void run() {
				// ギャラリーを表示させる（関数内で条件チェック）
				if (mIsDisplayedGallery) {
					mGalleryController.show();
					mIsDisplayedGallery = false;
				}
				mLayoutMenu.setVisibility(View.VISIBLE);
				// トップボタンは表示しない
				mDispPlannedBtn.setVisibility(View.VISIBLE);
			}
		});
		
		// The save button is enabled only for a route that is not yet saved, the same rule as
		// request 7 in onActivityResult.
		if (TourPlanResultContens.getInstance().isSavedRoute()) {
			// 保存済みルートの場合、[保存]ボタンを無効にする
			mRouteSaveBtn.setEnabled(false);
		} else {
			// 未保存ルートの場合、[保存]ボタンを有効にする
			mRouteSaveBtn.setEnabled(true);
		}
	}
	
	/**
	 * ギャラリーの選択状態をPOIの選択状態と合わせる
	 * @param poi POI
	 */
	protected void setThumbGallalySelection(KankoPoiView poi) {
		// -1 means the POI has no thumbnail; then no cell is focused. The gallery selection moves
		// only when it differs.
		int index = getThumbInfoIndex(poi.getPoiId());
		if (index >= 0) {
			if (index != mGallery.getSelectedItemPosition()) {
				mGallery.setSelection(index);
			}
			mGalleryAdapter.setItemFocus(true);
		} else {
			mGalleryAdapter.setItemFocus(false);
		}
	}
	
	/**
	 * Maps a gallery position to a POI id. An empty list or a position past the end gives
	 * "invalid_id", the same value clearPoiFocus stores; for example the one blank cell at
	 * position 0 with an empty list.
	 */
	protected String getGallerySelectedPoiIndex(int position) {
		return (!mThumbInfoList.isEmpty()&&position<mThumbInfoList.size())
				?mThumbInfoList.get(position).mPoiId:"invalid_id";
	}
	
	/**
	 * One empty cell is shown; the list itself is left untouched.
	 */
	protected void setUpBlankGallery() {
		mGalleryAdapter.setBlank(true);
		printInfo("called setUpBlankGallery()");
	}
	
	/**
	 * Ignored while the gallery animates. Otherwise it flips visibility and saves the new state,
	 * which setUpPoi reads at the next POI setup.
	 */
	private void toggleGalleryVisible() {
		if (!mGalleryController.isInOperation()) {
			boolean mode;
			if (mGalleryController.isVisible()) {
				mGalleryController.hide();
				mode = false;
			} else {
				mGalleryController.show();
				mode = true;
			}
			KankoPreferences kp = new KankoPreferences(this);
			kp.startEdit();
			kp.putBoolean(KankoPreferences.PreferenceKey.MAP_GALLERY_VISIBLE, mode);
			kp.commitEdit();
		}
	}

	/**
	 * Null or empty keywords are ignored, and a running request gives a toast. The keyword goes
	 * through the NG-word filter, and the field shows the filtered text. An empty filtered text
	 * shows the prohibited dialog; otherwise the map state is cleared and searchSpot starts.
	 */
	private void startSearching(String keyword) {
		if((keyword != null) && (keyword.length()>0)){
			if(isRunningRequest()) {
				ToastShow(R.string.now_loading, Toast.LENGTH_SHORT);
			} else {
				final String checkedKeyword = KankoCgi.checkSearchInputNgWord(keyword);
				mSearchEditText.setText(checkedKeyword);
				
				if (checkedKeyword.length() == 0) {
					showDialog(DIALOG_PROHIBITED);
				} else {
					// Before the request, tracking stops, highlights, the old search marker, the
					// here button and the primary POI name are cleared.
					stopLocation();
					mIsNextShowing = true;
					// Cancelling this dialog aborts mSearchKeywordCgi, which is assigned just
					// below.
					showDialog(DIALOG_KEYWORD_SEARCH_DURING);
					mMapView.clearPoiHighlight();
					clearSearchCenterMarker();
					resetLocationBtn();
					mPoiGenre.clearPrimaryPoiName();
					mSearchKeywordCgi = new KankoCgi(this, new KankoCgi.KankoCgiListener() {
	
						// The progress dialog is removed first. The status starts as "0900", so a
						// missing header leaves a non-"0000" status that onResume reports as a
						// communication error; a pause at this point marks the result dialog for
						// onResume.
						public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
							try {
								removeDialog(DIALOG_KEYWORD_SEARCH_DURING);
								// message reset
								mSearchSpotResult = "0900";
								// pause中なら結果ダイアログは onResume で表示する
								if(mOnPauseOverd) mOnPauseOverdDismissCommDialog = true;
								if (header != null) {
									// getString throws JSONException when "status" is absent,
									// which the catch below turns into a communication error.
									mSearchSpotResult = header.getString("status");
									if (mSearchSpotResult.equals("0000")) {
										// With status "0000" but no body, nothing beyond removing
										// the progress dialog happens. Any success while POIs are
										// hidden moves the Back state to BACK_PRESSED_AFTER_ON.
										if (body != null) {
											//すべてのPoi非表示であれば表示する
											if(!mVisiblePoisFlag && mForceLayerState!=FORCE_LAYER_BACK_PRESSED_AFTER_ON){
												mForceLayerState = FORCE_LAYER_BACK_PRESSED_AFTER_ON;
											}
											// The hit count decides the path: one or more hits
											// replace the map content, and zero is handled as not
											// found.
											mSearchSpot = SearchSpotJSONConverter.toSearchSpot(body);
											int count = mSearchSpot.getAllCnt();
											
											// With hits, existing POIs, markers and thumbnails are
											// cleared, the top spot is plotted 5 ms later (after
											// the translate below), requested-only display is set
											// and the layer switch is enabled but unselected.
											if (count >= 1) {
												// 既存マーカーの除去後に新たにマーカーを定義する
												clearPois();
												clearMakerPoi();
												setUpBlankGallery();
												final Resort topPoi = mSearchSpot.getTopPoi();
												
												getHandler().postDelayed(new Runnable (){
													public void run() {
														plotSearchCenterMarker(topPoi);
														setUpGallery();
													}
												}, 5);
												
												setDispPoisExceptRequested(false);
												mMenuSwitchLayer.setEnabled(true);
												mMenuSwitchLayer.setSelected(false);
												
												ZdcTarget center = mMapView.getMapCenter();
												Coordinate pos = topPoi.getCoordinate();
												// The map centre moves to the top spot at the
												// current scale.
												mMapView.translate(new ZdcTarget(pos.getLon(), pos.getLat(), center.mScale, center.mPixelScale));
												
												// More than one hit shows the multi-result button.
												// Example: count 3 shows it with a wait count of 1
												// and a 5 s timer; the first POI refresh or the
												// timer, whichever comes first, hides it.
												if(count>1){
													mBtnISupposeLayout.setVisibility(View.VISIBLE);
													mBtnISupposeDeleteWaitCnt = 1;
													startTmrBtnISupposeDelete();
												}
											}
											else {
												// Zero hits under "0000": the keyword is stored for
												// the not-found dialog, and the status is rewritten
												// to "0200" so a dialog held back for onResume is
												// the same not-found dialog.
												mSearchText = checkedKeyword;
												
												// pause時はdismissしたままにして onResume で表示する
												if(!mOnPauseOverd) showDialog(DIALOG_KEYWORD_RESULT_NOT_FOUND);
												setUpGallery();
												// message set
												mSearchSpotResult = "0200";
											}
										}
									} else {
										// Other statuses: "0200" shows not found, "0100" shows
										// prohibited and anything else a communication error; the
										// gallery is rebuilt in every case.
										if (mSearchSpotResult.equals("0200")) {
											mSearchText = checkedKeyword;
											
											// pause時はdismissしたままにして onResume で表示する
											if(!mOnPauseOverd) showDialog(DIALOG_KEYWORD_RESULT_NOT_FOUND);
											setUpGallery();
										} else if(mSearchSpotResult.equals("0100")) {
											// pause時はdismissしたままにして onResume で表示する
											if(!mOnPauseOverd) showDialog(DIALOG_PROHIBITED);
											setUpGallery();
										} else {
											// pause時はdismissしたままにして onResume で表示する
											if(!mOnPauseOverd) showDialog(DIALOG_COMM_ERROR);
											setUpGallery();
										}
									}
								}
							} catch (JSONException e) {
								// A JSON error is reported as a communication error, held back
								// while paused like the others.
								e.printStackTrace();
								// pause時はdismissしたままにして onResume で表示する
								if(!mOnPauseOverd) showDialog(DIALOG_COMM_ERROR);
								setUpGallery();
							} finally {
								// The reference is cleared in every outcome, so a later progress
								// cancel has no request to abort.
								mSearchKeywordCgi = null;
								printInfo("finish Keyword search.");
							}
						}
					});
					// Starts the request; the callback above runs when it completes.
					mSearchKeywordCgi.searchSpot(checkedKeyword, "0", 1);
					printInfo("search" + " Text : " + checkedKeyword);
				}
			}
		}
	}

	/**
	 * Any earlier timer is cancelled, so only the latest five-second countdown can hide the
	 * button.
	 */
	private void startTmrBtnISupposeDelete() {
		if (mTmrBtnISupposeDelete != null) {
			mTmrBtnISupposeDelete.cancel();
		}
		mTmrBtnISupposeDelete = new Timer();
		mTmrBtnISupposeDelete.schedule(new TimerTask(){
			@Override public void run() {
				// The task runs on the Timer's own thread; disappearBtnISuppose posts the hide
				// runnable through getHandler rather than touching the view here.
				disappearBtnISuppose();
				mTmrBtnISupposeDelete = null;
			}
		}, TIMER_BTN_ISUPPOSE_DELETE);
	}
	
	/**
	 * Routes a POI tap by kind: a shoot point opens info dialog 5001 for its related POI,
	 * "GRM_GNAVIF" opens the shop detail screen, the three listed divisions open dialog 5000, and
	 * any other division does nothing.
	 */
	private void showPoiInfoDialog(KankoPoiView poi) {
		String cont = poi.getContDivision();
		if (poi.isShootPoint()) {
			showInfoDialog(poi, 5001);
		} else if (cont.equals("GRM_GNAVIF")) {
			showShopDetailInfo(poi);
		} else if (cont.equals("KNK_ZPOI_ENG") || cont.equals("KNK_IMG_ENG")
				|| cont.equals("KNK_OLC")) {
			showInfoDialog(poi, 5000);
		}
	}
	
	/**
	 * Fetches resort data and shows it; only ids 5000 and 5001 are acted on. Dialog 5000 uses the
	 * POI's own id and division; 5001 uses the related POI's.
	 */
	private void showInfoDialog(final KankoPoiView poi, final int dialog_id) {
		if (dialog_id == 5000 || dialog_id == 5001) {
			mIsNextShowing = true;
			disappearBtnISuppose();
			String poi_id = "";
			String cont_division = "";
			if (dialog_id == 5000) {
				poi_id = poi.getPoiId();
				cont_division = poi.getContDivision();
			} else if (dialog_id == 5001) {
				poi_id = poi.getRelativePoiId();
				cont_division = poi.getRelativeContDivision();
			}
			// The progress dialog stays up until the callback dismisses it or the user cancels it.
			showDialog(DIALOG_COMM_PROGRESS);
			final KankoCgi cgi = new KankoCgi(this, new KankoCgi.KankoCgiListener() {
				public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
					dismissDialog(DIALOG_COMM_PROGRESS);
					try {
						// A cancelled request, a missing header or body, or any status other than
						// "0000" shows the communication error dialog.
						if (!mIsCancelShowingResortInfo && header != null && body != null &&
								header.getString("status").equals("0000")) {
							Resort resort = ResortJSONConverter.toResort(body);
							// Collection POIs carry their pin type into the resort, and tour
							// points get both info buttons disabled.
							if (poi.isCollection()) resort.setPinType(poi.getPinKind());
							if(poi.isTourPoint()) {
								resort.setDisableInfoBtn(true);
								resort.setDisablePhotoInfoBtn(true);
							}
							setResortInfo(resort, poi.getPhotoId());
							// Dialog 5000 goes through checkPayNeeded; 5001 is shown directly.
							if (dialog_id == 5000) {
								checkPayNeeded(resort);
							} else {
								showDialog(dialog_id);
							}
						} else {
							showDialog(DIALOG_COMM_ERROR);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showDialog(DIALOG_RESORT_DATA_ERROR);
					}
				}
			});
			// Cancelling the progress dialog marks the request as cancelled and aborts it.
			setCommProgressCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mIsNextShowing = false;
					mIsCancelShowingResortInfo = true;
					cgi.cancel();
					printInfo("cancel Show Resort Info");
				}
			});
			// Reset just before the request, so a cancel from an earlier request does not affect
			// this one.
			mIsCancelShowingResortInfo = false;
			// A non-empty content type takes precedence over the content division.
			if(poi.getContType().length() > 0) {
				cgi.getResort(poi_id, poi.getContType());
			} else {
				cgi.getResort(poi_id, cont_division);
			}
		}
	}
	
	protected boolean isSwitchLayerSelected() {
		return mMenuSwitchLayer.isSelected();
	}
	
	/**
	 * Called by startRoutePlan after the normal cockpit is hidden.
	 */
	protected abstract void initLocationSelect();
	
	/**
	 * Any pending hide is removed before posting, so repeated calls in a row produce one hide run;
	 * the auto-hide timer is also cancelled.
	 */
	private void disappearBtnISuppose() {
		getHandler().removeCallbacks(mBtnISupposeDisappearRunner);
		getHandler().post(mBtnISupposeDisappearRunner);
		if (mTmrBtnISupposeDelete != null) {
			mTmrBtnISupposeDelete.cancel();
			mTmrBtnISupposeDelete = null;
		}
	}
	
	/**
	 * Fades the multi-result button only if it is visible, and sets GONE at the end of the
	 * animation so the button stays visible while it fades.
	 */
	private Runnable mBtnISupposeDisappearRunner = new Runnable() {
		public void run() {
			if (mBtnISupposeLayout == null) return;
			if(mBtnISupposeLayout.getVisibility()==View.VISIBLE){
				if (mTmrBtnISupposeDelete != null) {
					mTmrBtnISupposeDelete.cancel();
					mTmrBtnISupposeDelete = null;
				}
				
				Animation anim = AnimationUtils.loadAnimation(NormalMapActivity.this, R.anim.anim_map_disp_btn_hide);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation animation) {}
					@Override public void onAnimationRepeat(Animation animation) {}
					@Override public void onAnimationEnd(Animation animation) {
						mBtnISupposeLayout.setVisibility(View.GONE);
					}
				});
				mBtnISupposeLayout.startAnimation(anim);
			}
		}
	};
	
	/**
	 * Places the search hit as the single search-centre marker. An existing marker is removed
	 * first, and any ordinary POI that checkIdentity matches to the same resort is deleted so the
	 * spot is not drawn twice.
	 */
	private void plotSearchCenterMarker(Resort plotPoi) {
		if (mMarkerPoiSearchCenter != null) {
			clearSearchCenterMarker();
		}
		deletePoi(plotPoi);
		mMarkerPoiSearchCenter = new MarkerPoiSearchCenterView(getApplicationContext());
		mMarkerPoiSearchCenter.setShowName(mMenuSwitchPoiName.isSelected());
		mMarkerPoiSearchCenter.setPoiInfo(plotPoi);
		// Taps on the marker go to onTouch like any other POI view.
		mMarkerPoiSearchCenter.setOnTouchListener(this);
		mMarkerPoiSearchCenter.startLoaderForPin3D(getApplicationContext());
		mMarkerPoiSearchCenter.checkIsFavorite();
		mMapView.addPoi(mMarkerPoiSearchCenter);
		
		// Added to mPois under its lock so setUpGallery and getPoiById can find it.
		synchronized(mPois){
			mPois.add(mMarkerPoiSearchCenter);
		}
		mMarkerPoiSearchCenter.setShortenedName();
		// The marker is positioned from the current map centre and view size.
		mMarkerPoiSearchCenter.setMapPosition(mMapView.getMapCenter(), mMapView.getWidth(), mMapView.getHeight());        					
		mMarkerPoiSearchCenter.invalidate();
		mPoiGenre.setPrimaryPoiName(PoiGenre.PrimaryNameType.SEARCH_RESULT, mMarkerPoiSearchCenter.getRealName());
		// The photo stays null when the spot has no photos; the photo and subject list is replaced
		// by a one-entry list for this spot.
		Photo photo = null;
		if (plotPoi.getPhotos() != null && plotPoi.getPhotos().size() > 0) {
			photo = plotPoi.getRepresentativePhoto();
		}
		List<PhotoAndSubject> photoAndSubjectList = new ArrayList<PhotoAndSubject>();
		photoAndSubjectList.add(new PhotoAndSubject(photo, plotPoi));
		// Both the instance field and the static field get the same new list.
		mPhotoAndSubjectlist = photoAndSubjectList;
		sPhotoAndSubjects = photoAndSubjectList;
	}
	
	/**
	 * Hides the marker, removes it from the map and from mPois under the lock, and drops the
	 * reference; with no marker it does nothing.
	 */
	private void clearSearchCenterMarker(){
		if(mMarkerPoiSearchCenter!=null) {
			mMarkerPoiSearchCenter.setVisibility(View.GONE);
			mMapView.clearPoi(mMarkerPoiSearchCenter);
			synchronized (mPois) {
				mPois.remove(mMarkerPoiSearchCenter);
			}
			mMarkerPoiSearchCenter = null;
		}
	}
	
	private void deletePoi(Resort resort){
		if(resort != null){
			synchronized (mPois) {
				// Removes only the first POI matching the resort; the break is needed because
				// removing from mPois during a for-each loop would throw
				// ConcurrentModificationException on the next step.
				for (KankoPoiView poi : mPois) {
					if(poi.checkIdentity(resort)){
						NormalMapActivity.printInfo("debug", String.format("deletePoi Poi %s : ID %s : ConteDivision %s : ContType %s", poi.getRealName(), poi.getPoiId(), poi.getContDivision(), poi.getContType()));
						mMapView.clearPoi(poi);
						mPois.remove(poi);
						break;
					}
				}
			}
		}
		
	}
	
	/**
	 * Linear search for the first thumbnail with this POI id; -1 when absent.
	 */
	protected int getThumbInfoIndex(String poi_id) {
		int index = -1;
		for(int i=0;i<mThumbInfoList.size();i++){
			if(mThumbInfoList.get(i).mPoiId.equals(poi_id)) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * After the first fix, while tracking and not already waiting, any map touch puts the here
	 * button into wait mode and swaps its icon on the UI thread.
	 */
	protected void startLocationBtnWaitMode() {
		if (mIsDoneFirstPositioning && mIsOnLocation && !mIsOnLocationMapMove) {
			mIsOnLocationMapMove = true;
			runOnUiThread(new Runnable() {
				@Override public void run() {
					mMenuHere.setImageResource(R.drawable.tool_map_here2);
				}
			});
		}
	}
	
	/**
	 * Leaves wait mode and recenters the location marker; returns true only if wait mode was
	 * active, which onClick uses to skip the tracking toggle.
	 */
	protected boolean stopLocationBtnWaitMode() {
		boolean isStop = false;
		if (mIsOnLocationMapMove) {
			isStop = true;
			mIsOnLocationMapMove = false;
			mMenuHere.setImageResource(R.drawable.tool_map_here);
			setCenterLocationMarker();
		}
		return isStop;
	}
	
	/**
	 * Returns the here button to its idle icon, unselected and out of wait mode.
	 */
	protected void resetLocationBtn() {
		mIsOnLocationMapMove = false;
		mMenuHere.setImageResource(R.drawable.tool_map_here);
		mMenuHere.setSelected(false);
	}

	/**
	 * Keeps the screen on while tracking; stopLocation and the location timeout clear the flag.
	 */
	protected void setBackLightAlwaysOn() {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				Window window = getWindow();
				if (window != null) {
					window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}
	
	protected void resetBackLightAlwaysOn() {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}
	
	/**
	 * Opens the photo viewer for the current thumbnails, in gallery order. While a POI request
	 * runs it shows a toast; with no POIs or no resolvable entries it does nothing.
	 */
	private void startPhotoActivity(){
		if (isRunningPoiRequest()){
			ToastShow(R.string.now_loading, Toast.LENGTH_SHORT);
			return;
		} else if(!mPois.isEmpty()) {
			List<PhotoAndSubject> list = new ArrayList<PhotoAndSubject>();
			
			// PoiListのなかにThumbInfoListのPoiIDを検索してきて
			// 見つかったらAdapterのlistに追加する
			for(ThumbInfo info: mThumbInfoList){
				KankoPoiView poi = getPoiById(info.mPoiId);
				// Outside route drawing, a shoot point is replaced by its related POI; an entry
				// whose POI cannot be found is left out.
				if(poi != null && ! isDrawingRoute() && poi.isShootPoint()){
					poi = getPoiById(poi.getRelativePoiId());
				}
				if(poi!=null) {
					PhotoAndSubject item = new PhotoAndSubject(info.mPhoto, poi.convert());
					list.add(item);
				}
			}
			if(!list.isEmpty()) {
				startPhotoActivity(list);
			}
		}
	}
	
	/**
	 * Header choice: the "CollectionName" extra when the screen was launched with it and the layer
	 * switch is off; otherwise the address for the current request coordinates.
	 */
	protected void startPhotoActivity(List<PhotoAndSubject> photoAndSubjects) {
		PhotoCgiAdapter adapter = new PhotoCgiAdapter(getApplicationContext(), photoAndSubjects);
		Intent startedIntent = this.getIntent();
		if(startedIntent.hasExtra("CollectionName") && !mMenuSwitchLayer.isSelected()) {
			adapter.setCollectionHeader(startedIntent.getStringExtra("CollectionName"));
		} else {
			Coordinate coordinate = new Coordinate();
			coordinate.setLat(mRequestParam.mLat);
			coordinate.setLon(mRequestParam.mLon);
			adapter.setAddressHeader(coordinate);
		}
		startPhotoActivity(adapter);
	}
	
	protected void startPhotoActivity(PhotoCgiAdapter adapter) {
		// The adapter reaches PhotoActivity through its static field, and the start index is the
		// gallery's selected position; the result comes back as request 4.
		PhotoActivity.sPhotoAdapter = adapter;
		Intent intent = new Intent(this, PhotoActivity.class);
		intent.putExtra("photo_index", mGallery.getSelectedItemPosition());
		intent.putExtra("show_region", showRegion);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// In tour modes PhotoActivity gets flags to hide the info button and to mark a drawn
		// route.
		if (mCreatedTourPlan || mFromTourResult) {
			// PhotoInfo に情報ボタン表示しないパラメータを追加
			intent.putExtra("PARAM_DISABLE_PHOTO_INFO_BTN", true);
			// Tour結果画面からの遷移or既存ルート設定からの遷移時の Flag を追加
			intent.putExtra("PARAM_CALLED_MAP_DRAWN_ROUTE", true);
		}
		startActivityForResult(intent, 4);
	}
	
	/**
	 * Opens the shop detail screen for the POI; a null POI does nothing.
	 */
	private void showShopDetailInfo(KankoPoiView poi) {
		if(poi != null) {
			Intent intent = new Intent(this, ShopDetailInfo.class);
			intent.putExtra("poi_id", poi.getPoiId());
			intent.putExtra("from_map", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			if (mFromTourResult || mCreatedTourPlan) {
				// 情報画面遷移のフラグを有効にする
				intent.putExtra("PARAM_CALLED_MAP_DRAWN_ROUTE", true);
			}
			startActivity(intent);
			printInfo("GOURMET ID = " + poi.getPoiId());
		}
	}

	private void focusGalleryItem() {
		// ギャラリーのフォーカスを合わせる
		mGallery.postDelayed(new Runnable() {
			// The cells are redrawn 800 ms after the call, so enableBackground picks up the
			// current focus flag.
			public void run() {
				mGalleryAdapter.notifyDataSetChanged();
			}
			
		}, 800);
	}
	
	protected void setVisibleSearchEditText(boolean visible) {
		if (mSearchEditText != null) {
			mSearchEditText.setCursorVisible(visible);
		}
	}
	
	/**
	 * Drops every highlight and stores "invalid_id" as the selected id, the same value
	 * getGallerySelectedPoiIndex gives for positions with no thumbnail.
	 */
	protected void clearPoiFocus() {
		mMapView.clearPoiHighlight();
		mSelectedId = "invalid_id";
		mGalleryAdapter.setItemFocus(false);
		mGalleryAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Updates the switch and saves the state that loadPoiNameVisible reads in initMenuBar.
	 */
	private void setSelectedMenuSwitchPoiName(boolean new_stat) {
		mMenuSwitchPoiName.setSelected(new_stat);
		KankoPreferences kp = new KankoPreferences(this);
		kp.startEdit();
		kp.putBoolean(KankoPreferences.PreferenceKey.MAP_POI_NAME_VISIBLE, new_stat);
		kp.commitEdit();
	}
	
	/**
	 * Unchecked and private; used only to jump from onActivityResult to the recognition failure
	 * dialog.
	 */
	private static class FailedRecognizeSpeechException extends RuntimeException {}
	
	/**
	 * Decides which of several overlapping map views gets a touch. On down it collects the
	 * KankoPoiView hits in sorted order and highlights the last one, or picks the first view as a
	 * single target. On up it opens the selection dialog for two or more remaining hits, or
	 * forwards the event to the single target.
	 */
	protected class PoiSelector implements GLViewGroup.OverlapTouchEventListener {
		protected View mTarget;
		protected List<KankoPoiView> mTargetPoiViews = new ArrayList<KankoPoiView>();
		
		public <E extends View> boolean onOverlapTouch(List<E> views, MotionEvent event) {
			switch (event.getAction()) {
			// Each gesture starts from a cleared state.
			case MotionEvent.ACTION_DOWN:
				init();
				for (E view : views) {
					if (view instanceof KankoPoiView) {
						addSortedList(mTargetPoiViews, (KankoPoiView)view);
					}
				}
				// Reversing the ascending list puts the highest-ordered POI first. In location
				// select mode or with no POI hit, the first view becomes the single target, so
				// views must not be empty here.
				if (mTargetPoiViews.size() > 0 && !isActiveLocSelect()) {
					Collections.reverse(mTargetPoiViews);
					KankoPoiView poi = mTargetPoiViews.get(0);
					mMapView.setPoiHighlight(poi, true);
					return true;
				} else {
					mTarget = views.get(0);
					return dispatchSingleTarget(mTarget, event);
				}
			// On up, only POIs hit on both down and up count.
			case MotionEvent.ACTION_UP:
				List<KankoPoiView> clickedPois = new ArrayList<KankoPoiView>();
				for (E view : views) {
					if (view instanceof KankoPoiView && mTargetPoiViews.contains(view)) {
						addSortedList(clickedPois, (KankoPoiView)view);
					}
				}
				
				// Two or more hits open the selection dialog with the front one highlighted. With
				// exactly one, mTarget is still null from init, so the up is consumed without
				// dispatch.
				if (clickedPois.size() >= 2) {
					Collections.reverse(clickedPois);
					mMapView.clearPoiHighlight();
					mMapView.setPoiHighlight(clickedPois.get(0), true);
					mClickedPois = clickedPois;
					mClickedPoisMotionEvent = event;
					showDialog(DIALOG_SELECT_POI_NORMAL);
					startLocationBtnWaitMode();
					return true;
				}
				if (mTarget != null) {
					// Lifting off the original target turns the up into CANCEL, so the target does
					// not see a click.
					if (views.size() == 0 || views.get(0) != mTarget) {
						event.setAction(MotionEvent.ACTION_CANCEL);
					}
					return dispatchSingleTarget(mTarget, event);
				} 
				break;
			}
			return true;
		}
		
		/**
		 * Shifts the event into the target's coordinates and dispatches it; for example x 120 with
		 * the target's left at 100 becomes 20. The event object itself is changed.
		 */
		protected boolean dispatchSingleTarget(View target, MotionEvent event) {
			float xc = event.getX() - target.getLeft();
			float yc = event.getY() - target.getTop();
			event.setLocation(xc, yc);
			return target.dispatchTouchEvent(event);
		}
		
		protected void addSortedList(List<KankoPoiView> list, KankoPoiView poi) {
			// Collections.binarySearch requires the elements to be Comparable and returns
			// -(insertion point) - 1 when no equal element is present; for example -3 gives index
			// 2, which keeps the list ascending.
			int position = Collections.binarySearch(list, poi);
			if (position < 0) {
				position = (-position - 1);
			}
			list.add(position, poi);
		}
		
		/**
		 * Resets the per-gesture state and all map highlights.
		 */
		protected void init() {
			mTargetPoiViews.clear();
			mTarget = null;
			mMapView.clearPoiHighlight();
		}
	}
	
	/**
	 * Pairs a POI id with the photo shown for it in the gallery.
	 */
	private static class ThumbInfo {
		public String mPoiId;
		public Photo mPhoto;
		public ThumbInfo(String id, Photo photo) {
			mPoiId = id;
			mPhoto = photo;
		}
	}
	
	/**
	 * Adapter for the thumbnail gallery. It is static and holds the activity explicitly; onPause
	 * sets that to null and onResume sets it back. Each view is bound by looking up the POI for
	 * its position.
	 */
	private static class ImageAdapter extends BaseAdapter {
		
		private NormalMapActivity mActivity;
		private LayoutInflater mInflater;
		private boolean mIsBlank;
		private boolean mItemFocused;
		
		public ImageAdapter(NormalMapActivity activity) {
			mActivity = activity;
			mInflater = LayoutInflater.from(mActivity.getApplicationContext());
			mItemFocused = false;
		}
		
		/**
		 * The redraw is posted with runOnUiThread, so this may be called from any thread; with no
		 * activity attached, no redraw is posted.
		 */
		public void setBlank(boolean stat) {
			mIsBlank = stat;
			if(mActivity!=null) mActivity.runOnUiThread(new BlankNotifyRunnable(this));
			printInfo("set Blank = " + mIsBlank);
		}
		
		public void setItemFocus(boolean enable) {
			mItemFocused = enable;
			printInfo("set Item Focus = " + enable);
		}
		
		public boolean isEnableFocus() {
			return mItemFocused;
		}
		
		public void setActivity(NormalMapActivity activity) {
			mActivity = activity;
		}

		public int getCount() {
			// Blank or detached, the adapter reports one cell so the gallery keeps a placeholder;
			// otherwise one cell per thumbnail.
			return mIsBlank||mActivity==null?1:mActivity.mThumbInfoList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ThumbGalleryItem item;
			// The item holder is stored in the layout's tag, so recycled views reuse it.
			if (convertView == null) {
				item = new ThumbGalleryItem(parent, mInflater);
			} else {
				item = (ThumbGalleryItem)convertView.getTag();
			}
			
			// One shared focus flag sets the background of every cell, not only the selected one.
			item.enableBackground(mItemFocused);
			
			if (mIsBlank) {
				item.getLayout().setVisibility(View.INVISIBLE);
			} else {
				item.getLayout().setVisibility(View.VISIBLE);
				KankoPoiView poi = null;
				if (mActivity != null) {
					poi = mActivity.getPoiById(mActivity.getGallerySelectedPoiIndex(position));
				}
				// With no POI the URL starts empty and still goes through toSSizeUrl before
				// loading.
				String photoUrl = "";
				if (poi != null) photoUrl = poi.getPhotoUrl();
				photoUrl = KankoCgi.toSSizeUrl(photoUrl);
				// image の生成を行う
				item.getImage().setImageURI(photoUrl, new GalleryImageLoadListener(item));
			}
			return item.getLayout();
		}	
	}
	
	/**
	 * One-shot load callback for a gallery cell. Success and failure both switch the cell from the
	 * loading indicator to the image, and the item reference is dropped afterwards.
	 */
	private static class GalleryImageLoadListener implements KankoImageView.LoadListener {
		
		private ThumbGalleryItem mItem;
		
		public GalleryImageLoadListener(ThumbGalleryItem item) {
			mItem = item;
		}
			
		@Override
		public void onSuccess() {
			// 画像の表示切り替えを行う
			toggle();
			mItem = null;
		}

		@Override
		public void onFailed() {
			// 画像と切り替えを行う
			toggle();
			mItem = null;
		}
		
		private void toggle(){
			// The switch happens only while the image is hidden, so a cell that already shows its
			// image is not flipped back.
			if(!mItem.isImageVisible()){
				// 画像と切り替えを行う
				mItem.toggle();
				final Gallery gallery = mItem.mGallery;
				if(gallery != null){
					// ギャラリ更新タイマー追加
					gallery.postDelayed(new Runnable() {
						public void run() {
							// The selected item keeps its highlight once its image is shown.
							View child = gallery.getSelectedView();
							// 500 ms later the gallery's selected child is marked selected and
							// redrawn.
							if (child != null) {
								child.setSelected(true);
								child.invalidate();
							}
							gallery.invalidate();
						}
					}, 500);
				}
			}			
		}
	}
	
	/**
	 * Holder for one gallery cell. It starts with the loading indicator visible and the image
	 * hidden, and keeps the parent, which must be a Gallery.
	 */
	private static class ThumbGalleryItem {
		private FrameLayout mLayout;
		private KankoImageView mImage;
		private ImageView mIvLoading;
		private Gallery mGallery;
		public ThumbGalleryItem(ViewGroup parent, LayoutInflater inflater) {
			mLayout = (FrameLayout)inflater.inflate(R.layout.thumbnail_gallery, null);
			mImage = (KankoImageView)mLayout.findViewById(R.id.photo_img);
			mIvLoading = (ImageView)mLayout.findViewById(R.id.loading);
			mLayout.setTag(this);
			mImage.setVisibility(View.INVISIBLE);
			mIvLoading.setVisibility(View.VISIBLE);
			mGallery = (Gallery)parent;
			mLayout.setBackgroundResource(R.drawable.map_gallery_item_background);
		}

		public FrameLayout getLayout() {
			return mLayout;
		}

		public KankoImageView getImage() {
			return mImage;
		}

		/**
		 * Swaps between the image and the loading indicator; postInvalidate can be called from any
		 * thread.
		 */
		public void toggle() {
			if (mImage.getVisibility() == View.VISIBLE) {
				mImage.setVisibility(View.INVISIBLE);
				mIvLoading.setVisibility(View.VISIBLE);
			} else {
				mImage.setVisibility(View.VISIBLE);
				mIvLoading.setVisibility(View.INVISIBLE);
			}
			mLayout.postInvalidate();
		}

		public boolean isImageVisible() {
			return mImage.getVisibility() == View.VISIBLE;
		}

		/**
		 * The focused background marks cells while a POI is focused; the disabled background is
		 * used otherwise.
		 */
		public void enableBackground(boolean enable) {
			mLayout.setBackgroundResource(enable ? R.drawable.map_gallery_item_background
					: R.drawable.map_gallery_item_disable_background);
		}
	}
	
	/**
	 * A tap on the selected thumbnail while focus is on opens the photo viewer; any other tap
	 * highlights and centres its POI and turns focus on. mIsFlinged is cleared so a following
	 * onItemSelected does not also recenter.
	 */
	private AdapterView.OnItemClickListener mGalleryOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			KankoPoiView poi = getPoiById(getGallerySelectedPoiIndex(position));
			if (poi!=null) {
				mMapView.clearPoiHighlight();
				mMapView.setPoiHighlight(poi, true);
				mIsFlinged = false;
				// mSelectedId is left alone while location select is active.
				if (!isActiveLocSelect()) {
					mSelectedId = poi.getPoiId();
				}
				if(mGallery.getSelectedItemPosition()==position && mGalleryAdapter.isEnableFocus()){
					mIsNextShowing = true;
					disappearBtnISuppose();
					startPhotoActivity();
				}
				else{
					movePoiToCenter(poi);
					mGalleryAdapter.setItemFocus(true);
					mGalleryAdapter.notifyDataSetChanged();
					printInfo("called onItemClick()" + " Poi Name = " + poi.getRealName() + " : position = " + position);
				}
			}
			startLocationBtnWaitMode();
		}
	};
	
	/**
	 * Moves the map only after a fling lands on a POI with a shot point: the POI is highlighted
	 * and focused, and the recenter is scheduled through mSetMapCenterRunner.
	 */
	private AdapterView.OnItemSelectedListener mGalleryItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			KankoPoiView poi = getPoiById(getGallerySelectedPoiIndex(position));
			if (poi != null) {
				if (mIsFlinged && poi.hasShotPoint()) {
					if (!isActiveLocSelect()) {
						mSelectedId = poi.getPoiId();
					}
					mMapView.clearPoiHighlight();
					mMapView.setPoiHighlight(poi, true);
					mGalleryAdapter.setItemFocus(true);
					mGalleryAdapter.notifyDataSetChanged();
					mSetMapCenterRunner.registRunner(poi.getPoiId());
					mIsFlinged = false;
					printInfo("regist map center Runner");
				}
				printInfo("called onItemSelected() : position " + position);
			}
			startLocationBtnWaitMode();
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// 何もしない
		}
	};
	
	/**
	 * Recenters the map on a POI a short time after a gallery slide. Each registration removes the
	 * pending run, so after several quick registrations only the last POI is centred, 200 ms after
	 * it.
	 */
	private class SetMapCenterRunner implements Runnable {
		private static final int TIME_SET_MAP_CENTER_AFTER_GALLERY_SLIDE = 200; // 200 msec
		private String mPoiId;
		
		public void registRunner(String poi_id) {
			getHandler().removeCallbacks(this);
			getHandler().postDelayed(this, TIME_SET_MAP_CENTER_AFTER_GALLERY_SLIDE);
			// The id is stored after posting; run reads it later on the handler, so the new id is
			// already in place.
			mPoiId = poi_id;
			printInfo("called registRunner()");
		}

		/**
		 * The POI is looked up again at run time, and an id no longer in mPois is skipped.
		 */
		public void run() {
			KankoPoiView poi = getPoiById(mPoiId);
			if (poi != null) {
				movePoiToCenter(poi);
			}
		}
	}
	
	/**
	 * Tracks gallery visibility separately from the view's visibility, with mIsVisible and the
	 * in-operation flags set by the animation callbacks. The same Animation objects are started on
	 * the gallery, the zoom control and the map scale layouts together.
	 */
	private class GalleryController implements Animation.AnimationListener {
		private Animation mAnimHide;
		private Animation mAnimShow;
		private boolean mInHideOperation = false;
		private boolean mInShowOperation = false;
		private boolean mIsVisible = false;
		
		public GalleryController(Context context) {
			mAnimHide = AnimationUtils.loadAnimation(context, R.anim.anim_map_gallery_hide);
			mAnimShow = AnimationUtils.loadAnimation(context, R.anim.anim_map_gallery_show);
			mAnimHide.setAnimationListener(this);
			mAnimShow.setAnimationListener(this);
		}
		
		/**
		 * Checks the view's visibility rather than mIsVisible, so it also hides a gallery whose
		 * show animation has not ended yet (mIsVisible is still false then).
		 */
		public void hideForced() {
			if (!mInHideOperation) {
				if (mGallery.getVisibility() == View.VISIBLE) {
					runOnUiThread(new Runnable() {
						public void run() {
							mGallery.startAnimation(mAnimHide);
							mLayoutZoomCtrl.startAnimation(mAnimHide);
							mLayoutMapScale.startAnimation(mAnimHide);
							mIsVisible = false;
							mMenuSwitchPic.setSelected(false);
						}
					});
				}
			}
		}
		
		/**
		 * Acts only when mIsVisible is true, checked on the UI thread; mIsVisible turns false as
		 * the hide animation starts.
		 */
		public void hide() {
			if (!mInHideOperation) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (mIsVisible) {
							mGallery.startAnimation(mAnimHide);
							mLayoutZoomCtrl.startAnimation(mAnimHide);
							mLayoutMapScale.startAnimation(mAnimHide);
							mIsVisible = false;
							mMenuSwitchPic.setSelected(false);
							
						}
					}
				});
			}
		}
		
		/**
		 * The gallery is made VISIBLE before animating in; mIsVisible turns true only when the
		 * show animation ends.
		 */
		public void show() {
			if (!mInShowOperation) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (!mIsVisible) {
							mGallery.setVisibility(View.VISIBLE);
							mGallery.startAnimation(mAnimShow);
							mGalleryAdapter.notifyDataSetChanged();
				
							mLayoutZoomCtrl.startAnimation(mAnimShow);
							mLayoutMapScale.startAnimation(mAnimShow);
							mMenuSwitchPic.setSelected(true);
							
							printInfo("called show()");
						}
					}
				});
			}
		}

		/**
		 * The in-operation flags are raised when an animation starts and cleared when it ends,
		 * which isInOperation reports.
		 */
		public void onAnimationStart(Animation animation) {
			if (animation == mAnimShow) {
				mInShowOperation = true;
			} else if (animation == mAnimHide) {
				mInHideOperation = true;
			}
		}

		public void onAnimationRepeat(Animation animation) {}

		public void onAnimationEnd(Animation animation) {
			if (animation == mAnimShow) {
				mMenuSwitchPic.setSelected(true);
				mInShowOperation = false;
				mIsVisible = true;
			} else if (animation == mAnimHide) {
				// The gallery becomes GONE only at the end of the hide animation, so it stays
				// visible while animating out.
				mGallery.setVisibility(View.GONE);
				mInHideOperation = false;
			}
		}
		
		public boolean isInOperation() {
			return mInShowOperation || mInHideOperation;
		}

		public boolean isVisible() {
			return mIsVisible;
		}
	}

	/**
	 * Moves the map to the resort at the current scale; focus is cleared even when the resort or
	 * its coordinate is null.
	 */
	public void onClickResortInfoMapBtn(Resort resort) {
		if (resort != null) {
			Coordinate coord = resort.getCoordinate();
			if (coord != null) {
				ZdcTarget center = mMapView.getMapCenter();
				mMapView.translate(new ZdcTarget(coord.getLon(), coord.getLat(), center.mScale, center.mPixelScale));
			}
		}
		clearPoiFocus();
	}
	
	/**
	 * Animates two pairs: the search bar with its open button, and the planned bar with its open
	 * button. Showing a bar hides its button and the reverse; views become VISIBLE when a show
	 * animation starts and GONE when a hide animation ends. isInOperation makes onClick ignore
	 * toggles while any animation runs.
	 */
	class UpButtonsController implements Animation.AnimationListener {
		private static final int BTN_ANM_SHOW_DELAY = 150;
		
		private boolean mMenuIsInOperation = false;
		private boolean mBtnIsInOperation = false;
		private boolean mIsVisible = false;
		
		private boolean mPlannedIsInOperation = false;
		private boolean mPlannedBtnIsInOperation = false;
		private boolean mIsVisiblePlanned = false;
		
		/** SearchMenuを隠すアニメーション */
		private final Animation mMenuAnimHide;
		/** SearchMenuを表示するアニメーション */
		private final Animation mMenuAnimShow;
		/** ◽︎を隠すアニメーション */
		private final Animation mBtnAnimHide;
		/** ◽︎を表示させるアニメーション */
		private final Animation mBtnAnimShow;
		
		/** RoutePlanMenuを隠すアニメーション */
		private final Animation mPlannedAnimHide;
		/** RoutePlanMenuを表示するアニメーション */
		private final Animation mPlannedAnimShow;
		/** ◽︎を隠すアニメーション */
		private final Animation mPlannedBtnAnimHide;
		/** ◽︎を表示させるアニメーション */
		private final Animation mPlannedBtnAnimShow;
		
		public UpButtonsController(Context context) {
			mMenuAnimHide = AnimationUtils.loadAnimation(context, R.anim.anim_map_up_buttons_hide);
			mMenuAnimShow = AnimationUtils.loadAnimation(context, R.anim.anim_map_up_buttons_show);
			mBtnAnimHide = AnimationUtils.loadAnimation(context, R.anim.anim_map_disp_btn_hide);
			mBtnAnimShow = AnimationUtils.loadAnimation(context, R.anim.anim_map_disp_btn_show);
			mMenuAnimHide.setAnimationListener(this);
			mMenuAnimShow.setAnimationListener(this);
			mBtnAnimHide.setAnimationListener(this);
			mBtnAnimShow.setAnimationListener(this);
			// The button's show animation starts 150 ms late, after the bar has begun to hide.
			mBtnAnimShow.setStartOffset(BTN_ANM_SHOW_DELAY);
			
			// The planned bar gets its own Animation instances, so the callbacks can tell the two
			// pairs apart by identity.
			mPlannedAnimHide = AnimationUtils.loadAnimation(context, R.anim.anim_map_up_buttons_hide);
			mPlannedAnimShow = AnimationUtils.loadAnimation(context, R.anim.anim_map_up_buttons_show);
			mPlannedBtnAnimHide = AnimationUtils.loadAnimation(context, R.anim.anim_map_disp_btn_hide);
			mPlannedBtnAnimShow = AnimationUtils.loadAnimation(context, R.anim.anim_map_disp_btn_show);
			mPlannedAnimHide.setAnimationListener(this);
			mPlannedAnimShow.setAnimationListener(this);
			mPlannedBtnAnimHide.setAnimationListener(this);
			mPlannedBtnAnimShow.setAnimationListener(this);
			mPlannedBtnAnimShow.setStartOffset(BTN_ANM_SHOW_DELAY);

		}
		
		/**
		 * Each animation is matched by identity; a show makes its view VISIBLE at the start so the
		 * animation is seen.
		 */
		public void onAnimationStart(Animation anim) {
			if (mMenuAnimShow == anim || mMenuAnimHide == anim) {
				mMenuIsInOperation = true;
				if (mMenuAnimShow == anim) {
					mTopButtons.setVisibility(View.VISIBLE);
				}
			} 
			
			if (mBtnAnimShow == anim || mBtnAnimHide == anim) {
				mBtnIsInOperation = true;
				if (mBtnAnimShow == anim) {
					mDispBtn.setVisibility(View.VISIBLE);
				}
			}
			
			if (mPlannedAnimShow == anim || mPlannedAnimHide == anim) {
				mPlannedIsInOperation = true;
				if (mPlannedAnimShow == anim) {
					mTopPlannedButtons.setVisibility(View.VISIBLE);
				}
			} 
			
			if (mPlannedBtnAnimShow == anim || mPlannedBtnAnimHide == anim) {
				mPlannedBtnIsInOperation = true;
				if (mPlannedBtnAnimShow == anim) {
					mDispPlannedBtn.setVisibility(View.VISIBLE);
				}
			}
		}

		public void onAnimationRepeat(Animation animation) {}

		/**
		 * A hide sets its view GONE only when the animation ends.
		 */
		public void onAnimationEnd(Animation anim) {
			if (mMenuAnimShow == anim || mMenuAnimHide == anim) {
				mMenuIsInOperation = false;
				if (mMenuAnimHide == anim) {
					mTopButtons.setVisibility(View.GONE);
				}
			} 
			
			if (mBtnAnimShow == anim || mBtnAnimHide == anim) {
				mBtnIsInOperation = false;
				if (mBtnAnimHide == anim) {
					mDispBtn.setVisibility(View.GONE);
				}
			}
			
			if (mPlannedAnimShow == anim || mPlannedAnimHide == anim) {
				mPlannedIsInOperation = false;
				if (mPlannedAnimHide == anim) {
					mTopPlannedButtons.setVisibility(View.GONE);
				}
			} 
			
			if (mPlannedBtnAnimShow == anim || mPlannedBtnAnimHide == anim) {
				mPlannedBtnIsInOperation = false;
				if (mPlannedBtnAnimHide == anim) {
					mDispPlannedBtn.setVisibility(View.GONE);
				}
			}
		}
		
		public boolean isInOperation() {
			return mMenuIsInOperation || mBtnIsInOperation || mPlannedIsInOperation || mPlannedBtnIsInOperation;
		}
		
		/**
		 * The visible flag flips at once, not when the animation ends, so isVisible reports the
		 * target state.
		 */
		public void toggle() {
			if (mIsVisible) {
				mTopButtons.startAnimation(mMenuAnimHide);
				mDispBtn.startAnimation(mBtnAnimShow);
			} else {
				mTopButtons.startAnimation(mMenuAnimShow);
				mDispBtn.startAnimation(mBtnAnimHide);
			}
			turnVisible();
		}
		
		public void togglePlanned() {
			if (mIsVisiblePlanned) {
				mTopPlannedButtons.startAnimation(mPlannedAnimHide);
				mDispPlannedBtn.startAnimation(mPlannedBtnAnimShow);
			} else {
				mTopPlannedButtons.startAnimation(mPlannedAnimShow);
				mDispPlannedBtn.startAnimation(mPlannedBtnAnimHide);
			}
			// Flipped at once like toggle.
			mIsVisiblePlanned = !mIsVisiblePlanned;
		}
		
		/** planned Menu を隠す */
		public void hidePlanned() {
			// The bar animates out only when it was visible; its button is left as it is.
			if (mIsVisiblePlanned) mTopPlannedButtons.startAnimation(mPlannedAnimHide);
			mIsVisiblePlanned = false;
		}
		
		public boolean isVisible() {
			return mIsVisible;
		}
		
		/**
		 * Flips the visible flag without running any animation.
		 */
		public void turnVisible() {
			mIsVisible = !mIsVisible;
		}
		
		public void setVisible(boolean stat) {
			mIsVisible = stat;
		}
		
		/** mIsVisiblePlanned = false */
		public void setInvisiblePlanned() {
			mIsVisiblePlanned = false;
		}
		
		public boolean isVisiblePlanned() {
			return mIsVisiblePlanned;
		}

	}
	
	/**
	 * Posts the adapter's redraw for setBlank; it holds only the adapter.
	 */
	private static class BlankNotifyRunnable implements Runnable {
		private ImageAdapter mAdapter;

		public BlankNotifyRunnable(ImageAdapter adapter) {
			mAdapter = adapter;
		}
		
		@Override
		public void run() {
			mAdapter.notifyDataSetChanged();
		}
	}
}
