/*
 * Runs a tour-planning flow on top of the normal map screen. A scheduler steps through a fixed
 * list of tasks that pick a start point, optional visit spots, a goal point and a transport mode,
 * then sends them to a route-search CGI. Dialogs, the bottom button bar, the back key and touches
 * on POI views all call into the scheduler, which passes them to the current task. The tasks write
 * shared fields such as the start and goal views, the ordered visit-spot id list and the end
 * types, and the simulation request is built from those fields. A good reply fills the
 * TourPlanResultContens singleton and opens the result screen. While a created or loaded tour is
 * shown, a background executer rebuilds the route sections around the visible area after scale
 * changes, touches, location updates and resumes.
 */
package melbevel.core.english.map.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.R;
import melbevel.core.english.database.KankoDB;
import melbevel.core.english.location.IareaLocation;
import melbevel.core.english.location.KankoLocation;
import melbevel.core.english.location.KankoLocationListener;
import melbevel.core.english.map.DataRequestExecuter;
import melbevel.core.english.map.PoiSelectDialog;
import melbevel.core.english.map.RouteOnMap;
import melbevel.core.english.map.SearchRouteDetail;
import melbevel.core.english.map.TourPlanRegisterDialog;
import melbevel.core.english.map.TourPlanResultContens;
import melbevel.core.english.map.opengl.SectionData;
import melbevel.core.english.map.poi.KankoPoiView;
import melbevel.core.english.map.poi.KankoPoiView.NameType;
import melbevel.core.english.map.poi.KankoPoiViewAttributeContens;
import melbevel.core.english.map.poi.MarkerPoi;
import melbevel.core.english.map.poi.PinType;
import melbevel.core.english.map.poi.PoiView;
import melbevel.core.english.map.util.LocationLib;
import melbevel.core.english.map.zdcmap.ZdcTarget;
import melbevel.core.english.model.Coordinate;
import melbevel.core.english.model.DpiFactory;
import melbevel.core.english.model.KankoPreferences;
import melbevel.core.english.model.KankoPreferences.PreferenceKey;
import melbevel.core.english.model.Photo;
import melbevel.core.english.model.PhotoAndSubject;
import melbevel.core.english.model.Route;
import melbevel.core.english.model.Tour;
import melbevel.core.english.mypage.TourFavoriteItemOverwrite;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.KankoCgi.KankoCgiListener;
import melbevel.core.english.widget.KankoAlertDialog;
import melbevel.core.english.widget.KankoDialog;
import melbevel.core.english.widget.PhotoCgiAdapter;

/**
 * Adds tour planning to the normal map. The activity is also the item-click listener of the
 * transportation list, where the clicked row position indexes TRANS_TYPES.
 */
public class LocationSelectionMapActivity extends NormalMapActivity implements OnItemClickListener{
    /**
     * Upper bound on picked visit spots. When the list already holds 18 ids, SelectVisitSpot shows
     * an over-limit toast instead of adding another spot.
     */
    private static final int TRANS_POINT_MAX = 18;
    /**
     * Stay time given by setUpRouteList to an ordinary spot whose own stay time parses to zero or
     * does not parse at all. Stations, airports and work pins get zero instead.
     */
    private static final int DEFAULT_STAY_TIME = 30;
    /**
     * Locator timeout in milliseconds passed by getNetworkLocation: 60 * 1000 = 60000, so a
     * missing fix fails the lookup after one minute.
     */
    private static final int GPS_LOCATION_TIMEOUT = 60 * 1000; // 1min.
    /**
     * The single scheduler for the activity. Buttons, dialogs, key presses, POI touches and the
     * overlap selector all move or query this one instance.
     */
    private final Scheduler mScheduler = new Scheduler();
    /**
     * Id of the picked goal poi, or "invalid_id" when nothing is picked. SelectGoalPoint compares
     * a touched poi with it to decide between select and deselect.
     */
    private String mGoalPntId;
    /**
     * Id of the picked start poi, or "invalid_id"; SelectStartPoint uses it the same way the goal
     * task uses mGoalPntId.
     */
    private String mStartPntId;
    /**
     * Route search request in flight. startTourSimulation sets it and the reply callback clears it
     * in its finally block, so the progress dialog's cancel only acts while a request is pending.
     */
    private KankoCgi mSearchRouteCgi;
    private Button mBtnReturnPrev;
    private Button mBtnCancel;
    private Button mBtnOk;
    private LinearLayout mMenuLayoutSelect;
    /**
     * Start view chosen in SelectStartPoint. The task's dispose copies it here from mCurrPoi, and
     * entering the task again nulls it until a new pick is stored.
     */
    private KankoPoiView mStartPntPoi;
    /**
     * Goal view chosen in SelectGoalPoint, handed over on dispose in the same way as the start.
     * For LAST_SEL_SPOT it is the view of the last visit spot.
     */
    private KankoPoiView mGoalPntPoi;
    /**
     * Transport picked in the transportation dialog; null until a row is clicked and reset to null
     * by initLocationSelect.
     */
    private TransType mTransType;
    /**
     * Start type chosen in the start dialog. SelectStartPoint reads it to filter the pois and to
     * choose between tap selection and a work pin.
     */
    private EndType mStartType;
    private EndType mGoalType;
    /**
     * End type of the point being chosen right now. It is INVALID outside SelectStartPoint and
     * SelectGoalPoint, and TourPoiSelector reads it through getSettingEndType to filter touched
     * pois.
     */
    private EndType mSettingEndType;
    /**
     * Movable pins for a start or goal set by current place or on the map. initWorkPoi creates
     * them and disposeWorkPoi removes them from the map's top layer.
     */
    private KankoPoiView mStartWorkPoi;
    private KankoPoiView mGoalWorkPoi;
    private ListView mDlgItemList;
    /**
     * Pending reverse-geocode lookup for a work pin. Each new pin placement or drop replaces it;
     * moveOnTouch and cancel cancel the old request first.
     */
    private AddressGetter mAddressGetter;
    /**
     * Row views of the transportation list. init fills them in walk, bicycle, car order to match
     * TRANS_TYPES, so a row position maps straight to a transport.
     */
    private LinearLayout[] mDlgItems;
    private String[] mDlgTitles;
    /**
     * Indexed by the row clicked in the start dialog, so its order must follow the items of
     * start_point_dialog_item.
     */
    private static final EndType[] START_TYPES = {EndType.STATION, EndType.CURR_PLACE, EndType.ON_THE_MAP, EndType.FROM_SPOT};
    /**
     * Indexed by the row clicked in the goal dialog. Entry 0 is LAST_SEL_SPOT, which reuses the
     * last visit spot as goal; the order must follow goal_point_dialog_item.
     */
    private static final EndType[] GOAL_TYPES = {EndType.LAST_SEL_SPOT, EndType.STATION, EndType.CURR_PLACE, EndType.ON_THE_MAP, EndType.FROM_SPOT};
    /**
     * Indexed by the clicked row of the transportation list in onItemClick; the same order is used
     * for mDlgTitles and mDlgItems.
     */
    private static final TransType[] TRANS_TYPES = {TransType.WALK, TransType.BYKE, TransType.CAR};
    /**
     * Ordered ids of the picked visit spots. Position i holds the spot shown with number i + 1,
     * and startTourSimulation sends them in this order.
     */
    private List<String> mTransPoint = new ArrayList<>();
    private static final String THREAD_NAME_SEARCH_ROUTE = "Thread : search TourPlan route";
    private static final String THREAD_NAME_SETUP_ROUTE = "Thread : set up route section info in Map";
    /**
     * Cancel listeners that hold the activity through a weak reference. The basic one steps the
     * scheduler back; the start-point one ends the planning session.
     */
    DialogInterface.OnCancelListener mBasicCancelRunner = new BasicDialogCancelListener(this);
    DialogInterface.OnCancelListener mStartPointDialogCancelRunner = new StartPointDialogCancelListener(this);
    /**
     * Dialog click listener that moves the scheduler to its next task.
     */
    DialogInterface.OnClickListener mBasicNextRunner = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            LocationSelectionMapActivity.this.mScheduler.setNextTask();
        }
    };
    /**
     * Dialog click listener that moves the scheduler back one task.
     */
    DialogInterface.OnClickListener mBasicNegativeRunner = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            LocationSelectionMapActivity.this.mScheduler.setPrevTask();
        }
    };
    /**
     * Background executer that runs mSetUpRouteRunner. startSetUpRouteThread creates it, onPause
     * stops and nulls it, and setUpTourRoute locks on it while handing over the runner.
     */
    private DataRequestExecuter mRouteSetUpExecuter;
    private TextView mMsgBox;
    /**
     * Holds at most one runner for the next location change or timeout; changedLocation and
     * onLocationTimeOut clear it after calling it.
     */
    private LocChangeCallback mLocChangeCallback = new LocChangeCallback();
    private final KankoLocation mLocator = KankoLocation.getInstance();
    /**
     * Set when the result screen is opened. The next onStart then calls recoveryLocSelect to step
     * back from the simulation task, and clears the flag so this happens once.
     */
    private boolean mNeedSetPrevTask = false;
    /**
     * Map center and scale at the last route section build. They are written on the executer
     * thread and read on the UI thread, which is why they are volatile. checkTourRouteRefresh and
     * onChangeScale compare against them to decide on a rebuild.
     */
    private volatile int mRouteSetUpLat;
    private volatile int mRouteSetUpLon;
    private volatile int mRouteSetUpScale;

    /**
     * Transport modes, each with the code string that is sent to the route CGI, stored as the
     * result's trans type and compared with each route leg's transportation.
     */
    public enum TransType{
        WALK("2"),
        BYKE("8"),
        CAR("1");

        private String mValue;

        TransType(String value){
            this.mValue = value;
        }

        public String getValue(){
            return mValue;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title is set from the launch intent. For a tour the route title is shown, otherwise
        // the plain map title.
        super.onCreate(savedInstanceState);

        setTitleByIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        setTitleByIntent(intent);
        // Drop the reorder-to-front flag of the incoming intent
        intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // When reopened from the map while a route is being checked, the new intent replaces the
        // current one so later getIntent calls read its extras, such as in onKeyDown and
        // translateNormalMap. Otherwise the superclass handles the intent.
        if (intent.getBooleanExtra("PARAMS_CALLED_FROM_MAP_DURING_CHECK_ROUTE", false)) {
            setIntent(intent);
        } else {
            super.onNewIntent(intent);
        }
    }

    /**
     * Either tour flag gives the route title and anything else the map title. It then copies
     * show_region from the extras when that key is present.
     */
    protected void setTitleByIntent(final Intent intent) {
        if (intent.getBooleanExtra("PARAM_BOOT_MAP_FROM_TOUR_RESULT", false)) {
            setTitle(getResources().getString(R.string.route));
        } else if (intent.getBooleanExtra("PARAM_BOOT_MAP_CREATED_TOUR_PLAN", false)) {
            setTitle(getResources().getString(R.string.route));
        } else {
            setTitle(getResources().getString(R.string.map));
        }

        // setting show_region
        Bundle bundle = getIntent().getExtras();
        // show_region is read from getIntent, not from the parameter. When the key is absent the
        // field keeps its earlier value.
        if(bundle != null && bundle.containsKey("show_region")) {
            showRegion = bundle.getBoolean("show_region");
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Keys go to three places in order. During planning the current task gets the key first.
        // When a plan was created, back clears the route and finishes. Everything else, including
        // keys a task does not take, goes to the superclass.
        boolean ret = true;

        if (this.isActiveLocSelect()) {
            // Task execution
            if (this.mScheduler.OnKeyDown(keyCode, event)) {
                return ret;
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK && mCreatedTourPlan) {
            // When the map was opened to check a route, back is left to the superclass instead of
            // closing the screen and clearing the route.
            if (!getIntent().getBooleanExtra("PARAMS_CALLED_FROM_MAP_DURING_CHECK_ROUTE", false)) {
                mMapView.setRouteData(null);
                finish();
                return ret;
            }
        }

        ret = super.onKeyDown(keyCode, event);
        return ret;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Request code 1 is the result screen opened by startTourResultActivity. Result code 2
        // from it ends planning and shows the simulation-failed toast.
        if (requestCode == 1) { // from Result Activity
            if (resultCode == 2) {
                this.finishLocationSelect();
                ToastShow(R.string.tour_simulation_failed, Toast.LENGTH_SHORT);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Builds each dialog id. The transportation dialog and the progress dialogs are removed
        // with removeDialog after use, so the next showDialog builds them fresh; onPrepareDialog
        // refreshes the others before each show.
        Dialog dialog;
        ProgressDialog p_diag;
        KankoAlertDialog k_diag;

        switch (id) {
            case DIALOG_SELECT_START:
                dialog = this.createSelectionDialog(true);
                break;
            case DIALOG_SELECT_GOAL:
                dialog = this.createSelectionDialog(false);
                break;
            case DIALOG_SELECT_VISIT_SPOT:
                dialog = new KankoDialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.location_selection_dialog_notice);
                TextView diagTitle = (TextView) dialog.findViewById(R.id.title_for_notice);
                diagTitle.setText(R.string.tour_sel_visit_spot);
                TextView diagMsg = (TextView) dialog.findViewById(R.id.txt_for_notice);
                diagMsg.setText(R.string.tour_select_visit_spot_msg);
                ImageView diagImg = (ImageView) dialog.findViewById(R.id.img_for_notice);
                diagImg.setImageResource(R.drawable.tour_number_image);
                // no display button
                final CheckedTextView noMoreCheck = (CheckedTextView)dialog.findViewById(R.id.check_no_more_disp);
                // The do-not-show-again box toggles its own check mark on click. Its state is read
                // only when OK is pressed, so cancelling the notice never stores the preference.
                noMoreCheck.setVisibility(View.VISIBLE);
                noMoreCheck.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        noMoreCheck.setChecked(!noMoreCheck.isChecked());
                    }
                });

                final Dialog noticeDialog = dialog;
                Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
                btnOk.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // OK moves on before storing the preference. Once
                        // MAP_ROUTE_PLAN_VIA_DIALOG_DISABLE is true, SelectVisitSpotConfirm skips
                        // this notice and SelectVisitSpot's back jumps two tasks.
                        LocationSelectionMapActivity.this.mScheduler.setNextTask();
                        if(noMoreCheck.isChecked()) {
                            KankoPreferences kp = new KankoPreferences(LocationSelectionMapActivity.this);
                            kp.startEdit();
                            kp.putBoolean(PreferenceKey.MAP_ROUTE_PLAN_VIA_DIALOG_DISABLE, true);
                            kp.commitEdit();
                        }
                        noticeDialog.dismiss();
                    }
                });


                // Cancelling the notice steps back one task, to SelectStartPoint.
                dialog.setOnCancelListener(mBasicCancelRunner);
                break;

            case DIALOG_SELECT_TRANSPORTATION:
                // Back from the transportation dialog. With a LAST_SEL_SPOT goal, SelectGoalPoint
                // advances the moment it runs, so one step back would land forward again; two
                // steps go from index 6 to SelectGoalType at 4.
                final Runnable runner = new Runnable() {
                    @Override
                    public void run() {
                        if (LocationSelectionMapActivity.this.mGoalType == EndType.LAST_SEL_SPOT) {
                            LocationSelectionMapActivity.this.mScheduler.setPrevTask(2);
                        } else {
                            LocationSelectionMapActivity.this.mScheduler.setPrevTask();
                        }
                    }
                };

                dialog = new KankoDialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.location_selection_dialog_selection);
                TextView title = (TextView) dialog.findViewById(R.id.title_for_selection);
                title.setText(R.string.tour_select_trans);
                final Dialog selectionDialog = dialog;
                ListView trans = (ListView) dialog.findViewById(R.id.list_for_selection);
                // Rows come from mDlgItems. A row click reaches this activity's onItemClick, which
                // stores the transport, advances and removes the dialog.
                trans.setAdapter(new TransDlgAdapter());
                trans.setOnItemClickListener(this);
                Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
                btnCancel.setText(R.string.back);
                btnCancel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        runner.run();
                        selectionDialog.dismiss();
                    }
                });
                // Cancelling by the back key or by touching outside steps back just like the Back
                // button, but without an explicit dismiss.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        runner.run();
                    }
                });
                break;
            case DIALOG_TOUR_SIMULATION_DURING:
            case DIALOG_RIGIST_TOUR_DURING:
                p_diag = new ProgressDialog(this);
                dialog = p_diag;
                p_diag.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // For id 14 only the registration message is set. Any other id in this case gets
                // the simulation message and a cancel handler that stops the route request.
                if( 14 == id ) {
                    p_diag.setMessage(this.getString(R.string.tour_register_during));
                } else {
                    p_diag.setMessage(this.getString(R.string.tour_simulation_execute));
                    p_diag.setOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            // The cancel only steps back while a request is pending. After the
                            // reply callback has run the field is null, so a late cancel changes
                            // nothing.
                            if (mSearchRouteCgi != null) {
                                mSearchRouteCgi.cancel();
                                LocationSelectionMapActivity.this.mScheduler.setPrevTask();
                            }
                        }
                    });
                }
                break;

            case DIALOG_REGISTER_TOUR_CONFIRM:
                // Built without content. onPrepareDialog fills in the tour name, transport image
                // and button handlers each time it is shown.
                dialog = new TourPlanRegisterDialog(this);
                break;

            case DIALOG_CONFIRM_REGISTER_TOUR_OVERWRITE:
                k_diag = new KankoAlertDialog(this);
                dialog = k_diag;
                k_diag.setTitle(R.string.confirm);
                k_diag.setMessage(R.string.tour_confirm_favorite_overwrite_msg);

                k_diag.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Overwrite confirmed: builds the same Tour as saveRegisterTour from the
                        // stored result, passes it to TourFavoriteItemOverwrite through its static
                        // putTour, then opens that screen with request code 7.
                        TourPlanResultContens contents = TourPlanResultContens.getInstance();
                        List<Route> list = contents.getRouteList();
                        Tour tour = new Tour();
                        tour.setTourName(LocationSelectionMapActivity.this.createTourName());
                        tour.setNaviType(contents.getTransType());
                        tour.setPoints(list);
                        TourFavoriteItemOverwrite.putTour(tour);
                        Intent it = new Intent( LocationSelectionMapActivity.this, TourFavoriteItemOverwrite.class);
                        LocationSelectionMapActivity.this.startActivityForResult(it, 7);
                    }
                });

                k_diag.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.cancel), (DialogInterface.OnClickListener)null);
                break;

            case DIALOG_FAILED_REGISTER_ROUTE:
                k_diag = new KankoAlertDialog(this);
                dialog = k_diag;
                k_diag.setTitle(R.string.error);
                k_diag.setMessage(R.string.register_favorite_error);
                k_diag.setButton(DialogInterface.BUTTON_POSITIVE, (CharSequence)this.getString(R.string.ok), (DialogInterface.OnClickListener)null);
                break;

            case DIALOG_ERROR_FAILED_SIMULATION:
                k_diag = new KankoAlertDialog(this);
                dialog = k_diag;
                k_diag.setTitle(R.string.error);
                k_diag.setMessage(R.string.tour_simulation_failed_simulation);
                // OK and cancel both step back. A failed simulation leaves the scheduler on
                // ShowSimulationResult at index 7, so this shows the transportation dialog again.
                k_diag.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        LocationSelectionMapActivity.this.mScheduler.setPrevTask();
                    }
                });
                k_diag.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        LocationSelectionMapActivity.this.mScheduler.setPrevTask();
                    }
                });
                break;

            case DIALOG_CONFIRM_CLEAR_ROUTE:
                k_diag = new KankoAlertDialog(this);
                dialog = k_diag;
                k_diag.setTitle(R.string.tour_route_clear);
                k_diag.setMessage(R.string.tour_confirm_clear_route);

                k_diag.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Confirming the clear drops both tour flags and returns the screen to
                        // plain map mode before the toast is shown.
                        translateNormalMap();

                        ToastShow(R.string.tour_route_clear_done, Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
                    }
                });

                k_diag.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.cancel), (DialogInterface.OnClickListener)null);
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // During planning, the dialog for id 15 is a PoiSelectDialog that lists the overlapping
        // pois gathered by TourPoiSelector and feeds the chosen one to the current task. This
        // branch does not call the superclass.
        if ((mScheduler.isActive()) && (id == 15)) {
            PoiSelectDialog selectDialog = (PoiSelectDialog)dialog;
            selectDialog.setPois(mClickedPois);
            selectDialog.setOnItemClickLitener(new OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id){
                    // Dismiss the poi dialog
                    selectDialog.dismiss();

                    KankoPoiView poi = (KankoPoiView) parent.getItemAtPosition(position);
                    mMapView.clearPoiHighlight();
                    // Adjust coordinates of item selected
                    float xc = mClickedPoisMotionEvent.getX() - poi.getLeft();
                    float yc = mClickedPoisMotionEvent.getY() - poi.getTop();
                    // Raise onTouch of adjusted coordinates
                    mClickedPoisMotionEvent.setLocation(xc, yc);
                    // The task receives the stored UP event with its position rewritten relative
                    // to the chosen view. For example, a stored (300, 500) over a view whose left
                    // and top are (280, 460) arrives as (20, 40).
                    mScheduler.onTouchedPoi(poi, mClickedPoisMotionEvent);
                }
            });
        } else {
            // Outside planning, an id of 12 with a TourPlanRegisterDialog gets its name and
            // transport image from the current result each time it is shown. Register saves the
            // tour; both buttons dismiss the dialog.
            if (id == 12 && dialog instanceof TourPlanRegisterDialog) {
                TourPlanRegisterDialog registerDlg = (TourPlanRegisterDialog) dialog;
                registerDlg.setTourName(this.createTourName());
                registerDlg.setTransImage(TourPlanResultContens.getInstance().getTransType());
                registerDlg.setRegisterBtnOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        LocationSelectionMapActivity.this.saveRegisterTour();
                        registerDlg.dismiss();
                    }
                });
                registerDlg.setCancelBtnOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        registerDlg.dismiss();
                    }
                });
            }
            super.onPrepareDialog(id, dialog);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // For a shown tour the route is cleared at once and rebuilt 200 ms later. The pending
        // runner is removed first, so quick repeated changes leave only one rebuild queued.
        if (mCreatedTourPlan || mFromTourResult) {
            final Handler handler = getHandler();
            handler.removeCallbacks(mConfigChangeSetRouteRunner);
            handler.postDelayed(mConfigChangeSetRouteRunner, 200);
            mMapView.setRouteData(null);
        }
    }

    @Override
    protected void init() {
        super.init();

        // The overlap selector lets the planning tasks filter which pois under a finger count as
        // touched.
        mMapView.setOverlapTouchEventListener(new TourPoiSelector());

        LayoutInflater inflate = this.getLayoutInflater();

        // The select bar starts hidden. dispMenuSelect detaches it, re-adds it and shows it
        // whenever a task needs the Cancel, Back and OK buttons.
        mMenuLayoutSelect = (LinearLayout)inflate.inflate(R.layout.tour_menu_select, null);

        mMenuLayoutSelect.setVisibility(View.GONE);
        RelativeLayout main = (RelativeLayout) this.findViewById(R.id.main);

        main.addView(mMenuLayoutSelect);

        LayoutParams param = new LayoutParams(mMenuLayoutSelect.getLayoutParams());

        param.width = LayoutParams.MATCH_PARENT;
        param.height = LayoutParams.WRAP_CONTENT;
        // In RelativeLayout a rule value of -1 turns the rule on; 0 leaves right alignment off.
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        param.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        mMenuLayoutSelect.setOrientation(LinearLayout.HORIZONTAL);
        mMenuLayoutSelect.setLayoutParams(param);
        // Consumes every touch on the bar, so taps between its buttons never reach the map below.
        mMenuLayoutSelect.setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {return true;}
        });
        // Tour buttons (Cancel, Return previous, Next)
        mBtnCancel = (Button)mMenuLayoutSelect.findViewById(R.id.btn_cancel);
        // All three buttons send their clicks to the scheduler, which passes them to the current
        // task's onClick.
        mBtnCancel.setOnClickListener(this.mScheduler);
        mBtnReturnPrev = (Button)mMenuLayoutSelect.findViewById(R.id.btn_return_prev);
        mBtnReturnPrev.setOnClickListener(this.mScheduler);
        mBtnOk = (Button)mMenuLayoutSelect.findViewById(R.id.btn_ok);
        mBtnOk.setOnClickListener(this.mScheduler);

        this.mDlgTitles = new String[]{
                getString(R.string.tour_walk),
                getString(R.string.tour_bicycle),
                getString(R.string.tour_car)
        };
        // Rows follow mDlgTitles and TRANS_TYPES: index 0 walk, 1 bicycle, 2 car.
        this.mDlgItems = new LinearLayout[this.mDlgTitles.length];
        this.mDlgItems[0] = (LinearLayout)inflate.inflate(R.layout.tour_trans_list_walk, null);
        this.mDlgItems[1] = (LinearLayout)inflate.inflate(R.layout.tour_trans_list_byke, null);
        this.mDlgItems[2] = (LinearLayout)inflate.inflate(R.layout.tour_trans_list_car, null);
        TransDlgAdapter adapter = new TransDlgAdapter();
        this.mDlgItemList = new ListView(this);
        this.mDlgItemList.setAdapter(adapter);
        this.mDlgItemList.setOnItemClickListener(this);

        // A tour loaded from results only needs the route thread. A freshly created plan also
        // shows the planned cockpit and disables the layer switch.
        if (mFromTourResult) {
            startSetUpRouteThread();
        } else if (mCreatedTourPlan) {
            startSetUpRouteThread();
            showPlannedCockpit();
            mMenuSwitchLayer.setEnabled(false);
            mMenuSwitchLayer.setSelected(false);
        }
    }

    @Override
    protected void onMapSurfaceCreated() {
        super.onMapSurfaceCreated();
        // For a shown tour the route build is posted 1000 ms after the surface is created.
        // setUpTourRoute only hands the runner to an executer that exists, so the call does
        // nothing if onPause dropped it first.
        if (mFromTourResult || mCreatedTourPlan) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setUpTourRoute();
                }
            }, 1000);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs once after the result screen is left. recoveryLocSelect reactivates the scheduler
        // and steps back from the simulation task to transportation.
        if (mNeedSetPrevTask) {
            recoveryLocSelect();
            mNeedSetPrevTask = false;
        }
    }



    @Override
    protected void onResume() {
        super.onResume();

        // onPause stops the executer, so resume starts a new one, clears the drawn route and
        // schedules a rebuild 300 ms later.
        if (mCreatedTourPlan || mFromTourResult) {
            startSetUpRouteThread();
            mMapView.setRouteData(null);
            this.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setUpTourRoute();
                }
            }, 300);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the executer under its own lock, the same lock setUpTourRoute takes to hand over a
        // runner. The field is then nulled so startSetUpRouteThread makes a new one.
        if (mRouteSetUpExecuter != null) {
            synchronized (mRouteSetUpExecuter) {
                mRouteSetUpExecuter.stopRunning();
                mRouteSetUpExecuter = null;
            }
        }
    }

    @Override
    protected void onPostUpdatePoi() {
        super.onPostUpdatePoi();
    }

    private void initWorkPoi() {
        // Creates each pin on first use, then hides it and tags it with a fixed id and a start or
        // goal flag. initLocationSelect calls this at the start of every session after
        // disposeWorkPoi may have dropped the old pins.
        if(mStartWorkPoi == null) {
            mStartWorkPoi = createWorkPoi(0, 0);
        }
        if(mGoalWorkPoi == null) {
            mGoalWorkPoi = createWorkPoi(0, 0);
        }
        this.mStartWorkPoi.setVisibility(View.INVISIBLE);
        this.mStartWorkPoi.setTourStart(true);
        this.mStartWorkPoi.setPoiId("KankoRouteStartPoint");
        this.mGoalWorkPoi.setVisibility(View.INVISIBLE);
        this.mGoalWorkPoi.setTourGoal(true);
        this.mGoalWorkPoi.setPoiId("KankoRouteGoalPoint");
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The row position picks the transport from TRANS_TYPES. The dialog is removed after the
        // advance, so it is built again if the flow comes back to it.
        this.mTransType = TRANS_TYPES[position];
        this.mScheduler.setNextTask();
        removeDialog(DIALOG_SELECT_TRANSPORTATION);
    }

    @Override
    protected void onChangeScale() {
        super.onChangeScale();
        // Rebuilds only when the scale differs from the one the current sections were built for; a
        // change of center alone is left to checkTourRouteRefresh.
        if (mCreatedTourPlan || mFromTourResult) {
            final ZdcTarget center = mMapView.getMapCenter();
            if (mRouteSetUpScale != center.mScale) {
                setUpTourRoute();
                printInfo("route", "onChangeScale()");
            }
        }
    }

    @Override
    public void onTouchCallback(final MotionEvent event) {
        super.onTouchCallback(event);
        checkTourRouteRefresh(0);
    }

    private void checkTourRouteRefresh(final int delay) {
        // Posted to the handler with the given delay. It rebuilds the route once the center used
        // for the last build has left the screen area widened by half a screen on each side.
        this.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCreatedTourPlan || mFromTourResult) {
                    // Half the display size in pixels. For example, a 1080 x 1920 display gives
                    // margins 540 and 960, so the checked area spans -540 to 1620 across and -960
                    // to 2880 down.
                    final int margin_lon = mDisplayWidth >> 1;
                    final int margin_lat = mDisplayHeight >> 1;
                    Rect rect = new Rect();
                    rect.top = mMapView.calcDisplayPointLat(mDisplayHeight + margin_lat);
                    rect.left = mMapView.calcDisplayPointLon(0 - margin_lon);
                    rect.bottom = mMapView.calcDisplayPointLat(0 - margin_lat);
                    rect.right = mMapView.calcDisplayPointLon(mDisplayWidth + margin_lon);
                    // Rect.contains takes x first, so the stored longitude is passed before the
                    // latitude.
                    if (!rect.contains(mRouteSetUpLon, mRouteSetUpLat)) {
                        setUpTourRoute();
                        printInfo("route", "onTouchCallback()");
                    }
                }
            }
        }, delay);
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        boolean ret = true;

        // During tour planning touched pois go to the current task
        if (this.mScheduler.isActive() && (v instanceof KankoPoiView)) {
            this.mScheduler.onTouchedPoi((KankoPoiView)v, event);
        } else {
            ret = super.onTouch(v, event);
        }
        return ret;
    }

    private void dispMenuSelect() {

        // Moves the scale and zoom controls above tour_menu_result and enables all three buttons.
        // Tasks that need a pick before OK disable it again after calling this.
        ViewGroup select = this.mMenuLayoutSelect;

        if (select != null) {
            // The bar is detached first, since addView refuses a view that still has a parent.
            removeParent(select);
            select.setVisibility(View.GONE);
            RelativeLayout main = (RelativeLayout) this.findViewById(R.id.main);
            main.addView(select);
            select.setVisibility(View.VISIBLE);

            LayoutParams param = new LayoutParams(mLayoutMapScale.getLayoutParams());
            param.addRule(RelativeLayout.ABOVE, R.id.tour_menu_result);
            mLayoutMapScale.setLayoutParams(param);

            param = new LayoutParams(mLayoutZoomCtrl.getLayoutParams());
            param.addRule(RelativeLayout.ABOVE, R.id.tour_menu_result);
            param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            mLayoutZoomCtrl.setLayoutParams(param);
        }

        mBtnCancel.setEnabled(true);
        mBtnReturnPrev.setEnabled(true);
        mBtnOk.setEnabled(true);
    }

    private void disappearMenuSelect() {

        // Undoes dispMenuSelect: the scale and zoom controls go back above thumbGallery, and the
        // bar is detached and hidden.
        LayoutParams param = new LayoutParams(mLayoutMapScale.getLayoutParams());
        param.addRule(RelativeLayout.ABOVE, R.id.thumbGallery);
        mLayoutMapScale.setLayoutParams(param);

        param = new LayoutParams(mLayoutZoomCtrl.getLayoutParams());
        param.addRule(RelativeLayout.ABOVE, R.id.thumbGallery);
        param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        mLayoutZoomCtrl.setLayoutParams(param);

        removeParent(mMenuLayoutSelect);
        this.mMenuLayoutSelect.setVisibility(View.GONE);
    }

    private String createTourName(){
        // Fills tour_name_skeleton with the start and goal point names of the stored result, so it
        // is only meaningful after a simulation result was built.
        TourPlanResultContens contents = TourPlanResultContens.getInstance();
        return this.getString(R.string.tour_name_skeleton,
                contents.getStart().getPointName(),
                contents.getGoal().getPointName());
    }

    @Override
    protected void onLocationTimeOut() {
        // A pending runner is told about the timeout and then dropped, so it hears at most one
        // outcome.
        super.onLocationTimeOut();
        mLocChangeCallback.timeout();
        mLocChangeCallback.setRunner(null);
    }

    @Override
    protected void changedLocation(final Location location) {
        super.changedLocation(location);
        // During planning, a location change goes to the pending runner once and the runner is
        // dropped. The route check runs for every change whether or not planning is active.
        if (this.isActiveLocSelect()) {
            mLocChangeCallback.execute(location);
            mLocChangeCallback.setRunner(null);
        }
        checkTourRouteRefresh(0);
    }

    /**
     * One step of the planning flow. On each move the scheduler calls dispose on the old task;
     * then, on the next dispatch, it calls init once on the new task before run. By default back
     * steps to the previous task.
     */
    private abstract class Task {
        public void init() {}

        public abstract void run();

        public void dispose() {}

        public void onClick(final View v) {}

        public void onTouchedPoi(final KankoPoiView p, final MotionEvent e) {}

        public boolean OnKeyDown(final int keyCode, final KeyEvent event) {
            boolean ret;

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                LocationSelectionMapActivity.this.mScheduler.setPrevTask();
                ret = true;
            } else {
                ret = false;
            }
            return ret;
        }
    }

    private class Scheduler implements Runnable, OnClickListener {
        /**
         * The order is relied on by index. setPrevTask(2) jumps from transportation (6) to goal
         * type (4) and from visit spot (3) to start point (1).
         */
        private Task[] mList = {
                new SelectStartType(),
                new SelectStartPoint(),
                new SelectVisitSpotConfirm(),
                new SelectVisitSpot(),
                new SelectGoalType(),
                new SelectGoalPoint(),
                new SelectTransportation(),
                new ShowSimulationResult()};
        /**
         * True only between init and dispose. While false, every move, dispatch, run and touch
         * forward does nothing.
         */
        private boolean mIsActive = false;
        private boolean mInitDone = false;
        private int mPointer = 0;
        private Task mCurr = this.mList[this.mPointer];

        /**
         * Seek task initialization
         * Initialize when calling again
         */
        public void init() {
            // Starts a session at SelectStartType. Nothing runs until dispatch is called.
            this.mIsActive = true;
            this.mInitDone = false;
            this.mPointer = 0;
            this.mCurr = this.mList[this.mPointer];
        }

        /**
         * Dispose of searched task
         */
        public void dispose() {
            // Stops the session and goes back to index 0 without calling the current task's
            // dispose; finishLocationSelect undoes the picks itself.
            this.mIsActive = false;
            this.mInitDone = false;
            this.mPointer = 0;
            this.mCurr = this.mList[this.mPointer];
        }

        /**
         * Return the flag which is under seek task
         * @return It returns true when task searching
         */
        public boolean isActive() {
            return this.mIsActive;
        }

        public void setActive(final boolean stat) {
            this.mIsActive = stat;
        }

        public Task getCurrentTask() {
            return this.mCurr;
        }

        /**
         * Moves back to the previous task
         */
        public void setPrevTask() {
            // The pointer is decremented before the check. At index 0 it is put back and the
            // current task is neither disposed nor dispatched again.
            if (this.mIsActive) {
                if (--this.mPointer < 0) {
                    this.mPointer = 0; // Change nothing if first
                } else {
                    this.mCurr.dispose();
                    this.mInitDone = false;
                    this.mCurr = this.mList[this.mPointer];
                    this.dispatch();
                    printInfo("set Prev Task : " + this.mCurr.getClass().getSimpleName());
                }
            }
        }

        public void setPrevTask(final int back) {
            if (this.mIsActive) {
                // Moves back by the given count. Callers pass 2 to skip a task that would advance
                // again the moment it runs.
                this.mPointer -= back;
                if (this.mPointer < 0) {
                    this.mPointer = 0; // Change nothing if first
                } else {
                    this.mCurr.dispose();
                    this.mInitDone = false;
                    this.mCurr = this.mList[this.mPointer];
                    this.dispatch();
                    printInfo("set Prev Task : " + this.mCurr.getClass().getSimpleName());
                }
            }
        }

        /**
         * Moves on to the next task
         */
        public void setNextTask() {
            if (this.mIsActive) {
                // At the last task the pointer is put back and nothing else happens.
                if (++this.mPointer >= this.mList.length) {
                    this.mPointer = this.mList.length - 1; // Do nothing at the time of the end
                } else {
                    // The old task is disposed before the new one is chosen, so its dispose can
                    // store its pick in the activity fields that the next task reads.
                    this.mCurr.dispose();
                    this.mInitDone = false;
                    this.mCurr = this.mList[this.mPointer];
                    this.dispatch();
                    printInfo("set Next Task : " + this.mCurr.getClass().getSimpleName());
                }
            }
        }

        /**
         * Posts the current task to the Handler
         */
        public void dispatch() {
            if (this.mIsActive) {
                // Posts the scheduler to the activity's handler, so the current task's init and
                // run happen later, after the calling click or dialog handler returns.
                LocationSelectionMapActivity.this.getHandler().post(this);
                printInfo("called dispatch() : " + this.mCurr.getClass().getSimpleName());
            }
        }

        @Override
        public void run() {
            if (this.mIsActive) {
                // init runs only on the first run after a move, because every move resets
                // mInitDone.
                if (!this.mInitDone) {
                    this.mCurr.init();
                    this.mInitDone = true;
                    printInfo("exe init() : " + this.mCurr.getClass().getSimpleName());
                }
                this.mCurr.run();
                printInfo("exe run() : " + this.mCurr.getClass().getSimpleName());
            }
        }

        @Override
        public void onClick(final View v) {
            // Clicks pass while the scheduler is active or once the current task's init has run.
            if (this.mIsActive || this.mInitDone) {
                this.mCurr.onClick(v);
                printInfo("called onClick() : " + this.mCurr.getClass().getSimpleName());
            }
        }

        public void onTouchedPoi(final KankoPoiView poi, final MotionEvent e) {
            if (this.mIsActive) {
                this.mCurr.onTouchedPoi(poi, e);
            }
        }

        public boolean OnKeyDown(final int keyCode, final KeyEvent event) {
            // Returns false while inactive, so onKeyDown hands the key to the superclass.
            return !this.mIsActive ? false : this.mCurr.OnKeyDown(keyCode, event);
        }
    }

    /**
     * Task selecting the start type
     */
    private class SelectStartType extends Task {
        @Override
        public void run() {
            // The start dialog's rows store mStartType and advance; its Cancel and cancel both end
            // planning.
            showDialog(DIALOG_SELECT_START);
        }
    }

    /**
     * Picks the start by one of four types: a station, a non-station spot, the current location,
     * or a pin dropped at the map center.
     */
    private class SelectStartPoint extends BaseEndPoiTask {
        @Override
        public void init() {
            // Clears the flag and name of any earlier start before choosing again. The activity
            // field stays null until dispose stores the new pick.
            super.init(LocationSelectionMapActivity.this.mStartPntPoi, LocationSelectionMapActivity.this.mStartType);

            LocationSelectionMapActivity.this.mStartPntPoi = null;
            // Spot and station types show only the allowed pois and request a poi search and
            // clustering. Current place and on-the-map show only tour points and release
            // clustering.
            if (LocationSelectionMapActivity.this.mStartType == EndType.FROM_SPOT) {
                LocationSelectionMapActivity.this.dispPoisExceptStation();
                LocationSelectionMapActivity.this.dispMarkerPoisExceptStation();
                LocationSelectionMapActivity.this.requestSearchPoi();
                LocationSelectionMapActivity.this.requestCluster(true);
            } else if (LocationSelectionMapActivity.this.mStartType == EndType.STATION) {
                LocationSelectionMapActivity.this.dispStationPois();
                LocationSelectionMapActivity.this.setMarkerVisible(false);
                LocationSelectionMapActivity.this.requestSearchPoi();
                LocationSelectionMapActivity.this.requestCluster(true);
            } else if (LocationSelectionMapActivity.this.mStartType == EndType.CURR_PLACE ||
                    LocationSelectionMapActivity.this.mStartType == EndType.ON_THE_MAP) {
                LocationSelectionMapActivity.this.dispPoisOnlyMarked();
                LocationSelectionMapActivity.this.releaseCluster();
            }
            LocationSelectionMapActivity.this.mSettingEndType = LocationSelectionMapActivity.this.mStartType;
        }

        @Override
        public void run() {
            int res_id = 0;
            // Every type except the default shows a bottom message; the two pin types also start
            // placing the work pin.
            switch (LocationSelectionMapActivity.this.mStartType) {
                case STATION:
                    res_id = R.string.tour_select_start_ok_to_next;
                    break;
                case CURR_PLACE:
                    // msg box show
                    res_id = R.string.tour_select_start_movable_pin;
                    // Starts a location lookup. On success the work pin is placed at the fix and
                    // OK is enabled; on failure the task steps back to the start dialog.
                    this.callGetLocation();
                    break;
                case ON_THE_MAP:
                    // Drops the start work pin at the map center, which also starts its address
                    // lookup.
                    this.runOnTheMap();
                    res_id = R.string.tour_select_start_movable_pin;
                    break;
                case FROM_SPOT:
                    res_id = R.string.tour_select_start_ok_to_next;
                    break;
                default:
                    break;
            }
            if (res_id > 0) {
                LocationSelectionMapActivity.this.showMsgBox(res_id);
            }
        }

        @Override
        public void dispose() {
            super.dispose();

            // Hands the pick to the activity, where SelectGoalPoint's touch filter and
            // startTourSimulation read it.
            LocationSelectionMapActivity.this.mStartPntPoi = this.mCurrPoi;
            this.mCurrPoi = null;
            // No end point is being chosen after this task, so the touch filter no longer applies.
            LocationSelectionMapActivity.this.mSettingEndType = EndType.INVALID;
        }

        @Override
        public void onTouchedPoi(final KankoPoiView p, final MotionEvent e) {
            this.touchPoi(p, e, LocationSelectionMapActivity.this.mStartType);
        }
        @Override
        protected void setEndFlag(final KankoPoiView poi, final boolean stat) {
            // Work pins are skipped, since initWorkPoi already gave the start pin its start flag;
            // only real spots are flagged and unflagged.
            if (poi != null && !poi.getContDivision().equals("USER_LOCATION_SELECTION_WORK")) {
                poi.setTourStart(stat);
            }
        }
        @Override
        protected boolean checkEndFlag(final KankoPoiView poi) {
            return poi != null ? poi.isTourStart() : false;
        }
        @Override
        protected void setPntId(final String id) {LocationSelectionMapActivity.this.mStartPntId = id;}
        @Override
        protected String getPntId() {return LocationSelectionMapActivity.this.mStartPntId;}
        @Override
        protected EndType getEndType() {return LocationSelectionMapActivity.this.mStartType;}

        @Override
        protected KankoPoiView getWorkPoi() {return LocationSelectionMapActivity.this.mStartWorkPoi;}

        @Override
        protected void setShortened(final KankoPoiView poi) {poi.setShortenedName();}
    }

    /**
     * Shows the visit spot notice unless it has been turned off
     */
    private class SelectVisitSpotConfirm extends Task {
        @Override
        public void run() {
            // The preference is read each time the task runs. When the notice is turned off the
            // task advances at once, which is why backward moves over it jump two tasks.
            final KankoPreferences kp = new KankoPreferences(LocationSelectionMapActivity.this);
            if(kp.getBoolean(PreferenceKey.MAP_ROUTE_PLAN_VIA_DIALOG_DISABLE, false))
            {
                LocationSelectionMapActivity.this.mScheduler.setNextTask();
            }else {
                showDialog(DIALOG_SELECT_VISIT_SPOT);
            }
        }
    }

    /**
     * Visiting a spot
     */
    private class SelectVisitSpot extends Task {
        /**
         * Number to give the next spot, minus one. It matches the size of mTransPoint after every
         * add or cut.
         */
        private int mCurrIndex;

        @Override
        public void init() {
            LocationSelectionMapActivity.this.dispMenuSelect();
            // Entering clears any earlier picks, so coming back from the goal type dialog restarts
            // the visit-spot selection.
            this.cancelTransPoint();
            this.mCurrIndex = 0; // Current serial number initialization
            LocationSelectionMapActivity.this.dispPoisExceptStation();
            // OK stays disabled until at least one spot is picked, which also keeps mTransPoint
            // non-empty when the goal task reads its last entry.
            LocationSelectionMapActivity.this.mBtnOk.setEnabled(false);
            LocationSelectionMapActivity.this.requestSearchPoi();
            LocationSelectionMapActivity.this.requestCluster(true);
        }

		/**
		 * msg box show at bottom of screen
		 */
        @Override
        public void run() {
            LocationSelectionMapActivity.this.showMsgBox(R.string.tour_toast_select_visit_spot);
        }

        @Override
        public void dispose() {
            LocationSelectionMapActivity.this.hideMsgBox();
            LocationSelectionMapActivity.this.disappearMenuSelect();
        }

        @Override
        public void onClick(final View v) {
            // Cancel ends planning, Back clears the picks and steps back, and OK advances; dispose
            // then hides the message box and the bar.
            if (v.getId() == LocationSelectionMapActivity.this.mBtnCancel.getId()) {
                LocationSelectionMapActivity.this.finishLocationSelect();
            } else if (v.getId() == LocationSelectionMapActivity.this.mBtnReturnPrev.getId()) {
                this.backToPrevTask();
            } else if (v.getId() == LocationSelectionMapActivity.this.mBtnOk.getId()) {
                LocationSelectionMapActivity.this.mScheduler.setNextTask();
                LocationSelectionMapActivity.this.disappearMenuSelect();
            }
        }

        @Override
        public void onTouchedPoi(final KankoPoiView p, final MotionEvent e) {
            if (e.getAction() != MotionEvent.ACTION_UP) {
                // Only the release selects or deselects a spot
                return;
            }

            // Work pins, stations and airports cannot be visit spots. Touching them changes
            // nothing except the OK state below.
            if (!p.getContDivision().equals("USER_LOCATION_SELECTION_WORK") &&
                    !p.isStationOrAirport()) {
                // Touching a spot already in the list cuts the list there. For example, with A, B,
                // C, D picked, touching B clears the numbers on B, C and D, leaves [A] and makes
                // the next number 2.
                int ret = LocationSelectionMapActivity.this.mTransPoint.indexOf(p.getPoiId());
                if (ret >= 0) {
                    // Deselect the touched spot and every spot after it
                    int size = LocationSelectionMapActivity.this.mTransPoint.size();
                    for (int i = ret; i < size; i++) {
                        KankoPoiView poi = LocationSelectionMapActivity.this.getPoiById(LocationSelectionMapActivity.this.mTransPoint.get(i));
                        if (poi != null) {
                            poi.clearTourNumber();
                            LocationSelectionMapActivity.this.setPoiShortenedName(poi);
                        }
                    }
                    int i = 0;
                    // Removes through the iterator, so the list can shrink while it is walked;
                    // entries before the cut index are kept.
                    for (Iterator<String> it = LocationSelectionMapActivity.this.mTransPoint.iterator(); it.hasNext(); i++) {
                        it.next();
                        if (i >= ret) it.remove();
                    }
                    this.mCurrIndex = ret;
                } else if (LocationSelectionMapActivity.this.mTransPoint.size() < TRANS_POINT_MAX) {
                    p.setTourNumber(this.mCurrIndex + 1);
                    p.setRawName();
                    LocationSelectionMapActivity.this.mTransPoint.add(p.getPoiId());
                    this.mCurrIndex++;
                    printInfo("add " + (this.mCurrIndex - 1));
                } else {
                    LocationSelectionMapActivity.this.ToastShow(R.string.tour_simulation_transpoint_over_limit, Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
                }
            }

            // OK follows the list: enabled with one or more spots, disabled when the last one is
            // removed.
            if (LocationSelectionMapActivity.this.mTransPoint.size() > 0) {
                LocationSelectionMapActivity.this.mBtnOk.setEnabled(true);
            } else {
                LocationSelectionMapActivity.this.mBtnOk.setEnabled(false);
            }
        }

        @Override
        public boolean OnKeyDown(final int keyCode, final KeyEvent event) {
            boolean ret = false;
            // Back runs the same path as the Back button, so the picks are cleared and the notice
            // task is skipped when it is turned off.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                this.backToPrevTask();
                ret = true;
            }
            return ret;
        }

        private void cancelTransPoint() {
            // Clears the numbers on every picked spot still found on the map, restores short names
            // and empties the list; ids without a view are just dropped.
            int size = LocationSelectionMapActivity.this.mTransPoint.size();
            for (int i = 0; i < size; i++) {
                KankoPoiView poi = LocationSelectionMapActivity.this.getPoiById(LocationSelectionMapActivity.this.mTransPoint.get(i));
                if (poi != null) {
                    poi.clearTourNumber();
                    LocationSelectionMapActivity.this.setPoiShortenedName(poi);
                }
            }
            LocationSelectionMapActivity.this.mTransPoint.clear();
        }

        private void backToPrevTask() {
            // With the notice turned off, SelectVisitSpotConfirm would advance the moment it runs,
            // so back jumps two tasks to SelectStartPoint.
            this.cancelTransPoint();
            KankoPreferences kp = new KankoPreferences(LocationSelectionMapActivity.this);
            // Skip the notice task when the notice is turned off
            if(kp.getBoolean(PreferenceKey.MAP_ROUTE_PLAN_VIA_DIALOG_DISABLE, false)) {
                LocationSelectionMapActivity.this.mScheduler.setPrevTask(2);
            }else {
                LocationSelectionMapActivity.this.mScheduler.setPrevTask();
            }
        }
    }
    /**
     * Task selecting the goal type
     */
    private class SelectGoalType extends Task {
        @Override
        public void init() {
            // Coming back with the last visit spot as goal: clear its goal flag
            if (LocationSelectionMapActivity.this.mGoalPntPoi != null &&
                    LocationSelectionMapActivity.this.mGoalType == EndType.LAST_SEL_SPOT) {
                LocationSelectionMapActivity.this.mGoalPntPoi.setTourGoal(false);
                // setPoiShortenedName keeps the full name while the spot still has its visit
                // number, so the last spot stays named in full.
                LocationSelectionMapActivity.this.setPoiShortenedName(LocationSelectionMapActivity.this.mGoalPntPoi);
                LocationSelectionMapActivity.this.setDispPoisExceptRequested(true);
            }
        }
        @Override
        public void run() {
            LocationSelectionMapActivity.this.showDialog(DIALOG_SELECT_GOAL);
        }
    }

    /**
     * Goal counterpart of SelectStartPoint, with one more type, LAST_SEL_SPOT, that reuses the
     * last visit spot and advances straight away.
     */
    private class SelectGoalPoint extends BaseEndPoiTask {
        @Override
        public void init() {
            super.init(LocationSelectionMapActivity.this.mGoalPntPoi, LocationSelectionMapActivity.this.mGoalType);

            // Unlike the start task, choosing the goal requests no new poi search or clustering.
            LocationSelectionMapActivity.this.mGoalPntPoi = null;
            if (LocationSelectionMapActivity.this.mGoalType == EndType.FROM_SPOT) {
                LocationSelectionMapActivity.this.dispPoisExceptStation();
                LocationSelectionMapActivity.this.dispMarkerPoisExceptStation();
            } else if (LocationSelectionMapActivity.this.mGoalType == EndType.STATION) {
                LocationSelectionMapActivity.this.dispStationPois();
                LocationSelectionMapActivity.this.setMarkerVisible(false);
            } else if (LocationSelectionMapActivity.this.mGoalType == EndType.CURR_PLACE ||
                    LocationSelectionMapActivity.this.mGoalType == EndType.ON_THE_MAP) {
                LocationSelectionMapActivity.this.dispPoisOnlyMarked();
                LocationSelectionMapActivity.this.releaseCluster();
            }
            LocationSelectionMapActivity.this.mSettingEndType = LocationSelectionMapActivity.this.mGoalType;
        }

        @Override
        public void run() {
            int res_id = 0;
            switch (LocationSelectionMapActivity.this.mGoalType) {
                case STATION:
                    res_id = R.string.tour_select_goal_ok_to_next;
                    break;
                case CURR_PLACE:
                    // msg box show
                    res_id = R.string.tour_select_goal_curr_place;
                    this.callGetLocation();
                    break;
                case ON_THE_MAP:
                    this.runOnTheMap();
                    res_id = R.string.tour_select_goal_on_the_map;
                    break;
                case FROM_SPOT:
                    res_id = R.string.tour_select_goal_ok_to_next;
                    break;
                case LAST_SEL_SPOT: // take the goal from the last visit spot
                    // Takes the view of the last id in mTransPoint and flags it as goal. The
                    // scheduler then moves on at once, and dispose stores that view as
                    // mGoalPntPoi.
                    this.mCurrPoi = LocationSelectionMapActivity.this.getPoiById(LocationSelectionMapActivity.this.mTransPoint.get(LocationSelectionMapActivity.this.mTransPoint.size() - 1));
                    this.mCurrPoi.setTourGoal(true);
                    LocationSelectionMapActivity.this.mScheduler.setNextTask();
                    break;
                default:
                    break;
            }
            if (res_id > 0) {
                LocationSelectionMapActivity.this.showMsgBox(res_id);
            }
        }

        @Override
        public void dispose() {
            super.dispose();

            LocationSelectionMapActivity.this.mGoalPntPoi = this.mCurrPoi;
            this.mCurrPoi = null;
            LocationSelectionMapActivity.this.mSettingEndType = EndType.INVALID;
        }

        @Override
        public void onTouchedPoi(final KankoPoiView p, final MotionEvent e) {
            // A work pin can still be touched as long as it is not the start pin, which lets the
            // goal pin be dragged.
            if (!p.getContDivision().equals("USER_LOCATION_SELECTION_WORK") ||
                    !p.isTourStart()) { // It rejects only starting position
                this.touchPoi(p, e, LocationSelectionMapActivity.this.mGoalType);
            }
        }
        @Override
        protected void setEndFlag(final KankoPoiView poi, final boolean stat) {
            if (poi != null && !poi.getContDivision().equals("USER_LOCATION_SELECTION_WORK")) {
                poi.setTourGoal(stat);
            }
        }
        @Override
        protected boolean checkEndFlag(final KankoPoiView poi) {
            return poi != null ? poi.isTourGoal() : false;
        }
        @Override
        protected void setPntId(final String id) {LocationSelectionMapActivity.this.mGoalPntId = id;}
        @Override
        protected String getPntId() {return LocationSelectionMapActivity.this.mGoalPntId;}
        @Override
        protected EndType getEndType() {return LocationSelectionMapActivity.this.mGoalType;}

        @Override
        protected KankoPoiView getWorkPoi() {return LocationSelectionMapActivity.this.mGoalWorkPoi;}

        @Override
        protected void setShortened(final KankoPoiView poi) {LocationSelectionMapActivity.this.setPoiShortenedName(poi);}
    }
    /**
     * Task selecting the transportation
     */
    private class SelectTransportation extends Task {
        @Override
        public void run() {
            LocationSelectionMapActivity.this.showDialog(DIALOG_SELECT_TRANSPORTATION);
        }
    }
    /**
     * Task searching for route simulation result
     */
    private class ShowSimulationResult extends Task {
        @Override
        public void run() {
            // Starts the route search. The scheduler stays on this task until the result screen
            // returns or an error dialog steps back.
            LocationSelectionMapActivity.this.startTourSimulation();
        }
    }
    /**
     * Shared logic for choosing one end point. For stations and spots a tap toggles the pick; for
     * current place and on-the-map a draggable work pin is used, and its address is looked up
     * after each drop. Subclasses supply the flag, id field, work pin and name shortening.
     */
    private abstract class BaseEndPoiTask extends Task {
        protected abstract EndType getEndType();
        protected abstract KankoPoiView getWorkPoi();
        protected abstract void setShortened(KankoPoiView poi);

        protected abstract void setEndFlag(KankoPoiView poi, boolean stat);
        protected abstract boolean checkEndFlag(KankoPoiView poi);
        protected abstract void setPntId(String id);
        protected abstract String getPntId();
        protected KankoPoiView mCurrPoi;
        /**
         * False while a work pin is dropping in or being located. Dragging is ignored until the
         * animation callback or a successful fix sets it back to true.
         */
        private volatile boolean mIsTouchable = true;

        /**
         * Finger position and pin target at drag start. Each move offsets the pin from these
         * values, not from the previous move.
         */
        private float mTouchX;
        private float mTouchY;
        private ZdcTarget mTarget;

        public void moveOnTouch(final KankoPoiView p, final MotionEvent e) {
            // DOWN makes the pin take touches from the whole display through the delegate rect, so
            // a drag keeps going when the finger leaves the pin.
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                // set Delegate Rect
                p.setDelegateRect(new Rect(0, 0, LocationSelectionMapActivity.this.mDisplayWidth, LocationSelectionMapActivity.this.mDisplayHeight));

                this.mTouchX = e.getX();
                this.mTouchY = e.getY();
                this.mTarget = p.getPosition();
                if(this.mTarget != null)
                {
                    // The stored target takes the map's current pixel scale so later pixel offsets
                    // match the zoom at drag start.
                    this.mTarget.mPixelScale = LocationSelectionMapActivity.this.mMapView.getMapCenter().mPixelScale;
                }
            } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                if (mTarget != null) {
                    // move poi
                    ZdcTarget t = new ZdcTarget(this.mTarget, -e.getX() + this.mTouchX, -e.getY() + this.mTouchY);
                    p.setPosition(t.mX, t.mY);
                    p.setMapPosition(LocationSelectionMapActivity.this.mMapView.getMapCenter(), LocationSelectionMapActivity.this.mMapView.getWidth(), LocationSelectionMapActivity.this.mMapView.getHeight());
                    p.invalidate();
                    String text = LocationSelectionMapActivity.this.getString(R.string.map_request_data);
                    // While dragging, the pin shows map_request_data; the drop starts a new lookup
                    // that replaces it with an address.
                    if (!p.getRealName().equals(text)) {
                        p.setName(text);
                    }
                }
            } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                // Up or cancel ends the drag and removes the delegate rect. For the pin types, a
                // new address lookup replaces any request still pending.
                p.setDelegateRect(null);
                this.mTarget = null;
                if (getEndType() == EndType.CURR_PLACE || getEndType() == EndType.ON_THE_MAP) {
                    ZdcTarget t = p.getPosition();
                    if (LocationSelectionMapActivity.this.mAddressGetter != null) {
                        LocationSelectionMapActivity.this.mAddressGetter.cancelCgi();
                    }
                    LocationSelectionMapActivity.this.mAddressGetter = new AddressGetter(LocationSelectionMapActivity.this.getApplicationContext(), p, t.mX, t.mY);
                }
            }
        }

        @Override
        public void onClick(final View v) {
            // Cancel and Back undo the current pick before leaving. OK needs a pick, and shortens
            // an address name before advancing.
            if (v.getId() == LocationSelectionMapActivity.this.mBtnCancel.getId()) {
                this.cancel();
                LocationSelectionMapActivity.this.finishLocationSelect();
            } else if (v.getId() == LocationSelectionMapActivity.this.mBtnReturnPrev.getId()) {
                this.cancel();
                LocationSelectionMapActivity.this.mScheduler.setPrevTask();
            } else if (v.getId() == LocationSelectionMapActivity.this.mBtnOk.getId()) {
                if (this.mCurrPoi != null) {
                    if (this.mCurrPoi.getNameType() == KankoPoiView.NameType.ADDRESS) {
                        this.mCurrPoi.setShortenedName();
                    }

                    LocationSelectionMapActivity.this.mScheduler.setNextTask();
                    LocationSelectionMapActivity.this.disappearMenuSelect();
                }
            }
        }
        protected void cancel() {
            // Undoes the pick: a work pin is hidden, a pending address lookup is cancelled, and
            // the flag, name and id are reset. Nothing happens when there is no pick.
            if (this.mCurrPoi != null) {
                if (this.mCurrPoi.getContDivision().equals("USER_LOCATION_SELECTION_WORK")) {
                    this.mCurrPoi.setVisibility(View.INVISIBLE);
                }
                KankoPoiView wpoi = this.getWorkPoi();
                wpoi.setVisibility(View.INVISIBLE);
                if (LocationSelectionMapActivity.this.mAddressGetter != null) {
                    LocationSelectionMapActivity.this.mAddressGetter.cancelCgi();
                    LocationSelectionMapActivity.this.mAddressGetter = null;
                }
                this.setEndFlag(this.mCurrPoi, false);
                this.setShortened(this.mCurrPoi);
                this.setPntId("invalid_id");
                this.mCurrPoi = null;
            }
        }

        @Override
        public void dispose() {
            // Drops the lookup reference without cancelling it, so a reply still on its way can
            // name the chosen pin. mCurrPoi is left for the subclass dispose, which reads it after
            // this returns.
            LocationSelectionMapActivity.this.mAddressGetter = null;
            LocationSelectionMapActivity.this.disappearMenuSelect();
            LocationSelectionMapActivity.this.stopLocation();
            LocationSelectionMapActivity.this.hideMsgBox();
            LocationSelectionMapActivity.this.setMarkerVisible(true);
            this.mIsTouchable = true;
        }

        protected void init(final KankoPoiView poi, final EndType endType) {
            // Clears the earlier pick of this end and hides a work pin that was used for it. The
            // id becomes "invalid_id" even when there was no earlier pick.
            if (poi != null) {
                this.setShortened(poi);
                this.setEndFlag(poi, false);
                if (poi.getContDivision().equals("USER_LOCATION_SELECTION_WORK")) {
                    poi.setVisibility(View.INVISIBLE);
                }
            }
            this.setPntId("invalid_id");
            LocationSelectionMapActivity.this.dispMenuSelect();
            KankoPoiView wpoi = this.getWorkPoi();
            if (wpoi != null) {
                wpoi.setVisibility(View.INVISIBLE);
            }
            // OK starts disabled for stations, spots and the current place. For on-the-map it
            // stays enabled from dispMenuSelect, since run places the pin at once.
            switch (endType) {
                case STATION:
                case FROM_SPOT:
                    LocationSelectionMapActivity.this.mBtnOk.setEnabled(false);
                    this.mIsTouchable = true;
                    break;
                case CURR_PLACE:
                case ON_THE_MAP:
                    if (this.getEndType() == EndType.CURR_PLACE) LocationSelectionMapActivity.this.mBtnOk.setEnabled(false);
                    LocationSelectionMapActivity.this.setMarkerVisible(false);
                    break;
                default:
                    break;
            }
        }

        protected void touchPoi(final KankoPoiView p, final MotionEvent e, final EndType endType) {
            // For stations and spots, only an UP on a poi of the allowed kind counts. For the pin
            // types, only the pin carrying this end's flag can be dragged.
            switch (endType) {
                case STATION:
                case FROM_SPOT:
                    boolean selectable = true;
                    if (endType == EndType.FROM_SPOT) {
                        if (p.isStationOrAirport()) selectable = false;
                    } else if (endType == EndType.STATION) {
                        if (!p.isStationOrAirport()) selectable = false;
                    }

                    if (selectable) {
                        if (e.getAction() == MotionEvent.ACTION_UP) {
                            // A different poi replaces the pick; touching the picked poi again
                            // clears it and disables OK.
                            if (!p.getPoiId().equals(this.getPntId())) {
                                if (this.mCurrPoi != null) {
                                    this.setEndFlag(this.mCurrPoi, false);
                                    this.setShortened(this.mCurrPoi);
                                }
                                this.mCurrPoi = p;
                                p.setRawName();
                                this.setEndFlag(p, true);
                                this.setPntId(p.getPoiId());
                                LocationSelectionMapActivity.this.mBtnOk.setEnabled(true);
                            } else {
                                // Touching the selected spot again deselects it
                                if (this.mCurrPoi != null) {
                                    this.setEndFlag(this.mCurrPoi, false);
                                    this.setShortened(this.mCurrPoi);
                                }
                                this.mCurrPoi = null;
                                this.setPntId("invalid_id");
                                LocationSelectionMapActivity.this.mBtnOk.setEnabled(false);
                            }
                        }
                    }
                    break;
                case CURR_PLACE:
                case ON_THE_MAP:
                    // Drags mCurrPoi rather than p. checkEndFlag(p) is true only for the pin that
                    // carries this end's flag, and dragging waits for mIsTouchable.
                    if (this.checkEndFlag(p) && this.mIsTouchable) this.moveOnTouch(this.mCurrPoi, e);
                case LAST_SEL_SPOT:
                    break;
                default:
                    break;
            }
        }

        protected void runOnTheMap() {
            // Places the work pin at the map center. Dragging stays blocked until the drop
            // animation's callback runs.
            this.mIsTouchable = false;
            ZdcTarget target = LocationSelectionMapActivity.this.mMapView.getMapCenter();
            this.mCurrPoi = this.getWorkPoi();
            LocationSelectionMapActivity.this.setUpWorkPoi(this.mCurrPoi, target.mX, target.mY);
            this.mCurrPoi.setDescentAnimationDirection(false);
            this.mCurrPoi.toggleDescentAnimation(new Runnable() {
                @Override
                public void run() {
                    BaseEndPoiTask.this.mIsTouchable = true;
                }
            });
        }

        @Override
        public boolean OnKeyDown(final int keyCode, final KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                this.cancel();
            }
            return super.OnKeyDown(keyCode, event);
        }

        protected void callGetLocation() {
            // Check the network state
            ConnectivityManager cm = (ConnectivityManager) LocationSelectionMapActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();

            // Without an active, connected Wi-Fi network the IareaLocation lookup is used. On
            // Wi-Fi the network provider must be enabled; if it is not, a toast is shown and the
            // task steps back.
            if(info == null || info.getType() != ConnectivityManager.TYPE_WIFI || !info.isConnected()) {
                this.startIareaLocation();
            } else{
                LocationManager manager = (LocationManager) LocationSelectionMapActivity.this.getSystemService(Context.LOCATION_SERVICE);

                if(!manager.getProviders(true).contains(LocationManager.NETWORK_PROVIDER)) {
                    Toast.makeText(LocationSelectionMapActivity.this.getApplicationContext(), R.string.map_confirm_network_location_setting, Toast.LENGTH_LONG).show();
                    this.positioningFailed();
                } else{
                    this.getNetworkLocation();
                }
            }

        }

        private void positioningSucceed(final Location location) {
            // Converts degrees to the map's integer units. setUpWorkPoi takes lon before lat,
            // while setCenter takes lat first.
            final int lat = LocationLib.convertLat(location.getLatitude());
            final int lon = LocationLib.convertLon(location.getLongitude());

            this.mCurrPoi = this.getWorkPoi();

            // Placing the pin also starts its address lookup, and OK is enabled right away, before
            // the drop animation ends.
            LocationSelectionMapActivity.this.setUpWorkPoi(this.mCurrPoi, lon, lat);
            LocationSelectionMapActivity.this.mMapView.setCenter(lat, lon);
            this.mCurrPoi.setDescentAnimationDirection(false);
            this.mCurrPoi.toggleDescentAnimation(new Runnable() {
                @Override
                public void run() {
                    BaseEndPoiTask.this.mIsTouchable = true;
                }
            });
            LocationSelectionMapActivity.this.mBtnOk.setEnabled(true);
        }

        private void positioningFailed() {
            // Undoes any pick and steps back to the type dialog so a different type can be chosen.
            this.cancel();
            LocationSelectionMapActivity.this.mScheduler.setPrevTask();
        }

        private void startIareaLocation() {
            // Blocks dragging while the lookup runs and starts the lookup on the UI thread.
            this.mIsTouchable = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IareaLocation location = new IareaLocation(LocationSelectionMapActivity.this);
                    location.checkIareaLocation(false, new IareaListener());
                }
            });
        }

        private void getNetworkLocation() {
            // Starts the locator with the 60000 ms timeout. A false result means it could not
            // start, which is handled the same as a failed fix.
            final boolean result = LocationSelectionMapActivity.this.mLocator.startLocation(LocationSelectionMapActivity.this.getApplicationContext(), new LocationListener(), GPS_LOCATION_TIMEOUT, 2);
            if (!result) {
                Toast.makeText(LocationSelectionMapActivity.this.getApplicationContext(), R.string.failed_start_location, Toast.LENGTH_LONG).show();
                this.positioningFailed();
            }
        }

        /**
         * Success places the pin at the returned location; failure and cancel both step back to
         * the type dialog.
         */
        private class IareaListener implements IareaLocation.IareaLocationListener{

            @Override
            public void onSuccess(final Location location){
                BaseEndPoiTask.this.positioningSucceed(location);
            }

            @Override
            public void onFailed(){
                BaseEndPoiTask.this.positioningFailed();
            }

            @Override
            public void onCancel(){
                BaseEndPoiTask.this.positioningFailed();
            }
        }

        private class LocationListener implements KankoLocationListener{
            @Override
            public void OnLocationChangeCallback(final Location location) {
                // Convert to the Tokyo datum
                final Location tokyoLoction = LocationLib.convertWGS84ToTokyo(location.getLatitude(), location.getLongitude());
                // Updates stop after the first fix, so the pin is placed once.
                LocationSelectionMapActivity.this.mLocator.stopLocation(LocationSelectionMapActivity.this.getApplicationContext());
                BaseEndPoiTask.this.positioningSucceed(tokyoLoction);
            }

            @Override
            public void OnLocationTimeoutCallback() {
                // timeout
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The stop and step back are posted to the UI thread, since stepping back
                        // changes views and dialogs.
                        LocationSelectionMapActivity.this.mLocator.stopLocation(LocationSelectionMapActivity.this.getApplicationContext());
                        BaseEndPoiTask.this.positioningFailed();
                    }
                });
            }

            @Override
            public void OnProviderDisabledCallback(final String provider) {
                // ignore it
            }

            @Override
            public void OnProviderEnabledCallback(final String provider) {
                // ignore it
            }

            @Override
            public void OnStatusChangedCallback(final String provider,
                                                final int status, final Bundle extras) {
                // ignore it
            }

            @Override
            public void OnGetLastKnownLocation(final Location gpsLastLocation, final Location networkLastLocation){
            }
        }

    }
    /**
     * Filters overlapping pois by the current task. While picking visit spots only non-station
     * spots count. While picking the goal, the goal work pin wins and other pois must pass the end
     * type filter. Any other state uses the normal selector.
     */
    protected class TourPoiSelector extends NormalMapActivity.PoiSelector {
        @Override
        public <E extends View> boolean onOverlapTouch(final List<E> views, final MotionEvent event) {
            boolean ret = true;
            if (!LocationSelectionMapActivity.this.mScheduler.isActive()) {
                ret = super.onOverlapTouch(views, event);
            } else if (LocationSelectionMapActivity.this.mScheduler.getCurrentTask() instanceof SelectVisitSpot) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN :
                        // DOWN resets the selector and records which pois under the finger are
                        // eligible. If none are, the topmost view gets the event on its own.
                        this.init();
                        for (E view : views) {
                            if (view instanceof KankoPoiView) {
                                KankoPoiView poi = (KankoPoiView)view;
                                if (!poi.getContDivision().equals("USER_LOCATION_SELECTION_WORK") &&
                                        !poi.isStationOrAirport() ) {
                                    this.addSortedList(this.mTargetPoiViews, poi);
                                }
                            }
                        }
                        if (this.mTargetPoiViews.size() == 0) {
                            this.mTarget = views.get(0);
                            ret = this.dispatchSingleTarget(this.mTarget, event);
                        }
                        break;
                    case MotionEvent.ACTION_UP :
                        // UP keeps only the views that were eligible on DOWN. Two or more open the
                        // chooser dialog, one gets the event directly, and none sends the event to
                        // the DOWN target.
                        List<KankoPoiView> clickedPois = new ArrayList<>();
                        for (E view : views) {
                            if ((view instanceof KankoPoiView) &&  this.mTargetPoiViews.contains(view)) {
                                this.addSortedList(clickedPois, (KankoPoiView)view);
                            }
                        }
                        if (clickedPois.size() > 1) {
                            // The sorted list is reversed before it is shown in the chooser.
                            Collections.reverse(clickedPois);
                            mClickedPois = clickedPois;
                            mClickedPoisMotionEvent = event;
                            showDialog(DIALOG_SELECT_POI_NORMAL);
                        } else if (clickedPois.size() == 1) {
                            View clickedPoi = clickedPois.get(0);
                            ret = this.dispatchSingleTarget(clickedPoi, event);
                        } else if (this.mTarget != null) {
                            // Cancel the touch when the target is no longer under the finger
                            if (views.size() == 0 || views.get(0) != this.mTarget) {
                                event.setAction(MotionEvent.ACTION_CANCEL);
                            }
                            ret = this.dispatchSingleTarget(this.mTarget, event);
                        }
                        break;
                }
            } else if (LocationSelectionMapActivity.this.mScheduler.getCurrentTask() instanceof SelectGoalPoint) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN :
                        // The end type is read before init; it decides which pois pass the filter
                        // for this touch.
                        EndType endType = LocationSelectionMapActivity.this.getSettingEndType();
                        this.init();
                        for (E view : views) {
                            if (view == LocationSelectionMapActivity.this.mGoalWorkPoi) {
                                // The goal work pin takes the event before any other spot
                                this.mTarget = view;
                                return this.dispatchSingleTarget(this.mTarget, event);
                            } else if (view instanceof KankoPoiView) {
                               KankoPoiView poi = (KankoPoiView)view;

                                // A station goal accepts only stations and airports, a spot goal
                                // only other pois, and the pin types accept any poi.
                                boolean passedFilter;
                                if (endType == EndType.FROM_SPOT) {
                                    passedFilter = !poi.isStationOrAirport();
                                } else if (endType == EndType.STATION) {
                                    passedFilter = poi.isStationOrAirport();
                                } else {
                                    passedFilter = true;
                                }

                                if (passedFilter && !poi.getContDivision().equals("USER_LOCATION_SELECTION_WORK")){
                                    // Spots hidden by the current filter cannot be selected
                                    this.addSortedList(this.mTargetPoiViews, poi);
                                }
                            }
                        }
                        if (this.mTargetPoiViews.size() == 0) {
                            this.mTarget = views.get(0);
                            ret = this.dispatchSingleTarget(this.mTarget, event);
                        }
                        break;
                    case MotionEvent.ACTION_UP :
                        List<KankoPoiView> clickedPois = new ArrayList<>();
                        for (E view : views) {
                            if (view == LocationSelectionMapActivity.this.mGoalWorkPoi) {
                                // The goal work pin takes the event before any other spot
                                this.mTarget = view;
                                return this.dispatchSingleTarget(this.mTarget, event);
                            } else if ((view instanceof KankoPoiView) &&  this.mTargetPoiViews.contains(view)) {
                                this.addSortedList(clickedPois, (KankoPoiView)view);
                            }
                        }
                        if (clickedPois.size() > 1) {
                            Collections.reverse(clickedPois);
                            mClickedPois = clickedPois;
                            mClickedPoisMotionEvent = event;
                            showDialog(DIALOG_SELECT_POI_NORMAL);
                        } else if (clickedPois.size() == 1) {
                            View clickedPoi = clickedPois.get(0);
                            ret = this.dispatchSingleTarget(clickedPoi, event);
                        } else if (this.mTarget != null) {
                            // Cancel the touch when the target is no longer under the finger
                            if (views.size() == 0 || views.get(0) != this.mTarget) {
                                event.setAction(MotionEvent.ACTION_CANCEL);
                            }
                            ret = this.dispatchSingleTarget(this.mTarget, event);
                        }
                        break;
                    // Moves are forwarded only to the goal work pin, so it can be dragged while
                    // other pois ignore moves.
                    case MotionEvent.ACTION_MOVE :
                        for (E view : views) {
                            if (view == LocationSelectionMapActivity.this.mGoalWorkPoi) {
                                // The goal work pin takes the event before any other spot
                                this.mTarget = view;
                                ret = this.dispatchSingleTarget(this.mTarget, event);
                                break;
                            }
                        }
                        break;
                }
            } else {
                ret = super.onOverlapTouch(views, event);
            }

            return ret;
        }
    }
    /**
     * Looks up the address of a pin position and writes it as the pin's name. The request starts
     * in the constructor, and the pin shows map_request_data until the reply arrives.
     */
    static class AddressGetter {
        KankoCgi mCgi;
        KankoPoiView mPoi;
        Context mContext;

        public AddressGetter(final Context context, final KankoPoiView poi, final int lon, final int lat) {
            // On status "0000" the first result builds the name; any other status names the pin
            // nearest_location. A JSON error leaves the placeholder name in place.
            this.mCgi = new KankoCgi(context, new KankoCgi.KankoCgiListener() {
                @Override
                public void onLoadedCgiCallback(final JSONObject body, final JSONObject header) {
                    JSONArray jArray;

                    try {
                        if (header.getString("status").equals("0000")) {
                            jArray = body.getJSONArray("results");
                            JSONObject result = jArray.getJSONObject(0);
                            KankoPoiViewAttributeContens attr = new KankoPoiViewAttributeContens(result);

                            // The prefecture is cut to its first two characters, then the city and
                            // an optional capital follow. For example, prefecture "Abcde", city
                            // "X" and capital "Y" give "Ab X, Y".
                            String address = (attr.getPrefecture().length() > 2
                                    ? attr.getPrefecture().substring(0, 2)
                                    : attr.getPrefecture());
                            address += " " + attr.getCity();
                            address += attr.getCapital().length() > 0 ? ", " + attr.getCapital() : "";

                            AddressGetter.this.mPoi.setName(address);
                            AddressGetter.this.mPoi.setShortenedName();
                        } else {
                            AddressGetter.this.mPoi.setName(AddressGetter.this.mContext.getString(R.string.nearest_location));
                            LocationSelectionMapActivity.printInfo("CGI access fail!");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // The placeholder is set before the request starts, so the pin shows it while the
            // lookup is pending.
            poi.setName(context.getString(R.string.map_request_data));
            this.mPoi = poi;
            this.mContext = context;
            this.mCgi.getAddress(lat, lon);
        }
        public void cancelCgi() {
            // Cancels the request and drops the pin reference.
            if (this.mCgi != null) this.mCgi.cancel();
            this.mPoi = null;
        }
    }

    /**
     * Serves the prebuilt row views. convertView is ignored, so each row keeps its own layout.
     */
    private class TransDlgAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return LocationSelectionMapActivity.this.mDlgTitles.length;
        }

        @Override
        public Object getItem(final int position) {
            return LocationSelectionMapActivity.this.mDlgItems[position];
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Always returns the same prebuilt view for a position.
            return LocationSelectionMapActivity.this.mDlgItems[position];
        }
    }

    /**
     * Holds the activity only weakly; once the activity is collected, a cancel does nothing.
     */
    private static class BasicDialogCancelListener implements DialogInterface.OnCancelListener {
        WeakReference<LocationSelectionMapActivity> mThis;

        public BasicDialogCancelListener(final LocationSelectionMapActivity thisObj){
            mThis = new WeakReference<>(thisObj);
        }

        @Override
        public void onCancel(final DialogInterface dialog) {
            if (mThis.get() != null) {
                mThis.get().mScheduler.setPrevTask();
            }
        }
    }

    /**
     * Cancelling the start dialog ends the planning session instead of stepping back, since there
     * is no task before it.
     */
    private static class StartPointDialogCancelListener implements DialogInterface.OnCancelListener {
        WeakReference<LocationSelectionMapActivity> mThis;

        public StartPointDialogCancelListener(final LocationSelectionMapActivity thisObj){
            mThis = new WeakReference<>(thisObj);
        }

        @Override
        public void onCancel(final DialogInterface dialog) {
            if (mThis.get() != null) {
                mThis.get().finishLocationSelect();
            }
        }
    }

    private KankoPoiView createWorkPoi(final int lon, final int lat) {
        // Builds a pin with a name shown, touches sent to this activity, and the
        // USER_LOCATION_SELECTION_WORK division that other code uses to tell work pins from real
        // spots. It is added to the map's top layer.
        KankoPoiView poi = new KankoPoiView(getApplicationContext());

        poi.setPinType(PinType.NORMAL);
        poi.setPosition(lon, lat);
        poi.setShowName(true);
        poi.setOnTouchListener(this);
        poi.setVisibility(View.VISIBLE);
        // The ADDRESS name type makes BaseEndPoiTask shorten the pin's name when OK is pressed.
        poi.setContDivision("USER_LOCATION_SELECTION_WORK");
        poi.setNameType(NameType.ADDRESS);

        // set to top
        mMapView.addTopPoi(poi);

        return poi;
    }

    private void setUpWorkPoi(final KankoPoiView poi, final int lon, final int lat) {
        // Moves the pin to the position, shows it, updates its screen position from the map
        // center, and starts a new address lookup stored in mAddressGetter.
        if(poi != null){

            // set position and visible
            poi.setPinType(PinType.NORMAL);
            poi.setPosition(lon, lat);
            poi.setOnTouchListener(this);
            poi.setVisibility(View.VISIBLE);

            // set map position
            poi.setMapPosition(mMapView.getMapCenter(), mMapView.getWidth(), mMapView.getHeight());

            // set view to invalidate
            poi.invalidate();

            // get address
            mAddressGetter = new AddressGetter(getApplicationContext(), poi, lon, lat);
        }
    }

    /**
     * Create our custom dialog
     * @param isStart true for the start point dialog, false for the goal dialog
     */
    private Dialog createSelectionDialog(final boolean isStart){
        // Builds the start or goal type dialog from one layout. The start version ends planning on
        // Cancel or cancel; the goal version's Back and cancel step back to visit spots.
        Dialog dialog = new KankoDialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.location_selection_dialog_selection);
        TextView title = (TextView) dialog.findViewById(R.id.title_for_selection);
        title.setText(R.string.tour_select_start_point);
        String[] items = this.getResources().getStringArray(R.array.start_point_dialog_item);
        // The goal version swaps in the goal title and goal_point_dialog_item, whose rows index
        // GOAL_TYPES.
        if(!isStart){
            title.setText(R.string.tour_select_goal);
            items = this.getResources().getStringArray(R.array.goal_point_dialog_item);
        }
        ListView trans = (ListView) dialog.findViewById(R.id.list_for_selection);
        trans.setAdapter(new ArrayAdapter<>(this, R.layout.location_selection_list_item, items));
        if(isStart){
            trans.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // The clicked row indexes START_TYPES, then the scheduler advances to
                    // SelectStartPoint.
                    LocationSelectionMapActivity.this.mStartType = START_TYPES[position];
                    LocationSelectionMapActivity.this.mScheduler.setNextTask();
                    dialog.dismiss();
                }
            });
            Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View v) {
                    LocationSelectionMapActivity.this.finishLocationSelect();
                    dialog.dismiss();
                }
            });
            dialog.setOnCancelListener(mStartPointDialogCancelRunner);
        }else{
            trans.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // Row 0 maps to LAST_SEL_SPOT, so the first goal row reuses the last visit
                    // spot.
                    LocationSelectionMapActivity.this.mGoalType = GOAL_TYPES[position];
                    LocationSelectionMapActivity.this.mScheduler.setNextTask();
                    dialog.dismiss();
                }
            });
            trans.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    LocationSelectionMapActivity.this.mGoalType = GOAL_TYPES[position];
                    LocationSelectionMapActivity.this.mScheduler.setNextTask();
                    dialog.dismiss();
                }
            });
            Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
            btnCancel.setText(R.string.back);
            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Back steps from SelectGoalType to SelectVisitSpot, whose init clears the
                    // picked spots.
                    LocationSelectionMapActivity.this.mScheduler.setPrevTask();
                    dialog.dismiss();
                }
            });
            dialog.setOnCancelListener(mBasicCancelRunner);
        }
        return dialog;
    }

    /**
     * Shows the message box
     * @param res_id text resource to show
     */
    private  void showMsgBox(final int res_id){
        // Creates the message box once, at the bottom of the main layout, and afterwards only
        // changes its text and shows it.
        if(mMsgBox == null){
            // create the msg box
            mMsgBox = new TextView(this);
            DpiFactory dpi = new DpiFactory(getBaseContext());

            Resources res = this.getResources();

            mMsgBox.setBackgroundResource(R.drawable.location_selection_msgbox);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Margins and padding are scaled through DpiFactory; the 70 and 115 margins leave room
            // at the right and the bottom.
            params.setMargins(dpi.calcDpiScale(15), dpi.calcDpiScale(0), dpi.calcDpiScale(70), dpi.calcDpiScale(115));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            mMsgBox.setPadding(dpi.calcDpiScale(20), dpi.calcDpiScale(20), dpi.calcDpiScale(20), dpi.calcDpiScale(20));
            mMsgBox.setTextColor(res.getColor(R.color.white));
            mMsgBox.setLayoutParams(params);

            mLayoutMain.addView(mMsgBox);
        }
        this.mMsgBox.setText(res_id);
        this.mMsgBox.setVisibility(View.VISIBLE);
    }
    /**
     * Hides the message box
     */
    private  void hideMsgBox(){
        // Keeps the view in the layout but clears and hides it; showMsgBox sets new text when it
        // is shown again.
        if(this.mMsgBox != null){
            this.mMsgBox.setText("");
            this.mMsgBox.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Create a Tour Result information form the Json response
     * @param json Json information that is response the route search information
     * @return The result of the result information form creating the
     */
    private boolean createTourPlanResultContents(final JSONObject json) {
        // Runs on the worker thread started by the search reply. It fills the shared result from
        // the reply body, and returns false when a pick is missing or the route does not parse.
        boolean result = false;
        if (mStartPntPoi != null && mGoalPntPoi != null &&
                mTransPoint != null && mTransType != null) {
            TourPlanResultContens contents = TourPlanResultContens.getInstance();
            // The singleton is cleared before filling, so a failed parse leaves it empty apart
            // from the two dates set next.
            TourPlanResultContens.getInstance().clean();
            final Calendar now = Calendar.getInstance();
            contents.setRegistDate(now.getTime());
            contents.setUpdateDate(now.getTime());

            RouteOnMap routeOnMap = new RouteOnMap(getApplicationContext());
            // setUpRouteList reads the route from the singleton, so the route is stored before it
            // is called.
            if (routeOnMap.parse(json)) {
                contents.setRouteOnMap(routeOnMap);
                setUpRouteList();
                contents.setSpotNum(contents.getRouteList().size());
                contents.setTransType(mTransType.getValue());
                contents.setPhotoAndSubjectlist(getPhotoAndSubjectlist());
                contents.setDisplayShooting(mDisplayShootingLoc);

                // A walking request whose route has no leg with the walk code "2" is stored with
                // the car code "1".
                if (mTransType == TransType.WALK) {
                    boolean foundWalk = false;
                    List<Route> list = contents.getRouteList();
                    for (Route r: list) {
                        if (TransType.WALK.getValue().equals(r.getTransportation())) {
                            foundWalk = true;
                            break;
                        }
                    }
                    if (!foundWalk) {
                        contents.setTransType(TransType.CAR.getValue());
                    }
                }

                result = true;
            }
        }
        return result;
    }

    @Override
    protected void initLocationSelect(){
        // Starts a new session: clears any earlier plan, resets every pick to invalid, restarts
        // the scheduler at SelectStartType and prepares the work pins.
        setTitle(getResources().getString(R.string.tour_plan));

        // A plan created earlier in this screen still has its pins and flags, so they are disposed
        // before the reset.
        if(mCreatedTourPlan){
            disposeStartPoint();
            disposeGoalPoint();
            disposeTransPoint();
            disposeWorkPoi();
            mCreatedTourPlan = false;
        }
        mMenuLayoutSelect.setVisibility(View.GONE);
        mSelectedId = "invalid_id";
        mStartPntId = "invalid_id";
        mGoalPntId = "invalid_id";
        mTransPoint.clear();
        mStartPntPoi = null;
        mGoalPntPoi = null;
        mTransType = null;
        mStartType = EndType.INVALID;
        mGoalType = EndType.INVALID;
        mSettingEndType = EndType.INVALID;

        mMapView.clearPoiHighlight();

        //set Short Name
        synchronized(mPois) {
            // Every visible poi gets its short name. The loop runs under the mPois lock, as does
            // every pass over mPois in this class.
            for(KankoPoiView poi : mPois) {
                poi.setShortenedName();
            }
        }

        // dispatch only posts to the handler, so initWorkPoi and the requests below run before the
        // first task does.
        mScheduler.init();
        mScheduler.dispatch();
        // The work pins must exist before SelectStartPoint runs, since its init and touch handling
        // read them.
        initWorkPoi();
        requestPoiEvalDistanceAndScale();
        requestCluster(false);

    }

    /**
     * Dispose of tour planning by finishing action
     */
    public void finishLocationSelect(){
        // Ends planning from any task: drops all picks and pins, stops the scheduler, and brings
        // back the normal map with genre filtering and clustering.
        setTitle(getResources().getString(R.string.map));

        stopLocation();
        disposeStartPoint();
        disposeGoalPoint();
        disposeTransPoint();
        disposeWorkPoi();
        mCreatedTourPlan = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disappearMenuSelect();
                if(mMsgBox != null){
                    mMsgBox.setVisibility(View.GONE);
                }
            }
        });

        // The scheduler is disposed after the picks are undone, so no task's dispose runs here.
        mScheduler.dispose();
        mMenuSwitchLayer.setEnabled(true);
        mMenuSwitchLayer.setSelected(true);
        this.mSettingEndType = EndType.INVALID;

        // Restore the genre display and show normal cockpit
        mPoiGenre.setEnableAllGenre(false);
        // Genre filtering is restored for both poi views and marker pois.
        dispPoisEvalGenre();
        dispMarkerPoisEvalGenre();

        showNormalCockpit();

        //set Short Name
        synchronized(mPois) {
            for(KankoPoiView poi : mPois) {
                poi.setShortenedName();
            }
        }
        mMapView.setRouteData(null);

        requestSearchPoi();
        requestCluster(true);

    }

    /**
     * Returns the map to its normal state
     */
    private void translateNormalMap()
    {
        // Clears a shown tour and returns to plain map mode, restoring the photos stored with the
        // result.
        setTitle(getResources().getString(R.string.map));

        mCreatedTourPlan = false;
        mFromTourResult = false;
        mMenuSwitchLayer.setEnabled(true);
        mMenuSwitchLayer.setSelected(true);
        mSettingEndType = EndType.INVALID;

        mPoiGenre.clearPrimaryPoiName();

        clearPois();
        mMapView.setRouteData(null);

        mUpBtnCtrl.hidePlanned();
        mDispPlannedBtn.setVisibility(View.GONE);
        mRouteSaveBtn.setVisibility(View.VISIBLE);
        mTopButtons.setVisibility(View.GONE);
        mDispBtn.setVisibility(View.VISIBLE);
        mUpBtnCtrl.setVisible(false);
        mPoiGenre.setEnableAllGenre(false);

        // The photo state comes from the stored result, so this must run before the singleton is
        // cleared.
        recoveryRequestedPois();

        setUpGallery();
        requestPoiEvalDistanceAndScale();
        requestCluster(true);

        // When the map was opened to draw a route, the caller named in PARAMS_CALLER_ACTIVITY_NAME
        // is brought to the front with PARAM_ROUTE_CLEAR set.
        if (getIntent().getBooleanExtra("PARAM_CALLED_MAP_DRAWN_ROUTE", false)) {
            Intent intent = new Intent();
            intent.setClassName(this, getIntent().getStringExtra("PARAMS_CALLER_ACTIVITY_NAME"));
            intent.putExtra("PARAM_ROUTE_CLEAR", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }


    /**
     * Restores the pois requested before the simulation
     */
    private void recoveryRequestedPois() {
        // Takes the photo list and shooting flag stored with the result. With one or more photos
        // it shows shooting points or resorts by that flag and refreshes favorites.
        TourPlanResultContens contents = TourPlanResultContens.getInstance();

        mPhotoAndSubjectlist = contents.getPhotoAndSubjectlist();
        mDisplayShootingLoc = contents.isDisplayShooting();
        if (mPhotoAndSubjectlist != null && mPhotoAndSubjectlist.size() > 0) {
            if (contents.isDisplayShooting()) {
                setUpShotPoint();
            } else {
                setUpResort();
            }
            checkPoiFavorite();
        }
    }


    private void disposeStartPoint() {
        // A work pin is hidden and a real spot loses its start flag; either way the start work pin
        // is hidden and the field is cleared.
        if(this.mStartPntPoi != null){
            if(this.mStartPntPoi.getContDivision().equals("USER_LOCATION_SELECTION_WORK"))
                this.mStartPntPoi.setVisibility(View.INVISIBLE);
            else
                this.mStartPntPoi.setTourStart(false);
            this.mStartPntPoi = null;
            this.mStartWorkPoi.setVisibility(View.INVISIBLE);
        }
    }

    private void disposeGoalPoint() {
        if(this.mGoalPntPoi != null){
            if(this.mGoalPntPoi.getContDivision().equals("USER_LOCATION_SELECTION_WORK"))
                this.mGoalPntPoi.setVisibility(View.INVISIBLE);
            else
                this.mGoalPntPoi.setTourGoal(false);
            this.mGoalPntPoi = null;
            this.mGoalWorkPoi.setVisibility(View.INVISIBLE);
        }
    }

    private void disposeTransPoint() {
        // Unlike cancelTransPoint, this shortens every name directly, even for a spot that is also
        // the start or the goal.
        int size = mTransPoint.size();
        for(int i = 0; i < size; i++){
            KankoPoiView poi = getPoiById(mTransPoint.get(i));
            if(poi != null){
                poi.clearTourNumber();
                poi.setShortenedName();
            }
        }
        mTransPoint.clear();
    }

    private void disposeWorkPoi() {
        // Removes both pins from the map's top layer; the next session's initWorkPoi creates new
        // ones.
        mMapView.clearTopPoi(mStartWorkPoi);
        mMapView.clearTopPoi(mGoalWorkPoi);

        mStartWorkPoi = null;
        mGoalWorkPoi = null;
    }

    @Override
    protected boolean isActiveLocSelect(){
        return this.mScheduler.isActive();
    }

    /**
     * Transition to Tour result screen
     * @param temp whether the result screen recommends saving the route
     */
    private void startTourResultActivity(boolean temp) {
        // Opens the result screen with request code 1, which onActivityResult checks. This runs on
        // the search worker thread.
        Intent intent = new Intent();
        intent.putExtra("PARAM_TOAST_RECOMMEND_ROUTE_SAVE", temp);
        intent.setClass(this, TourResultActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, 1);
        // TourResultActivity needs to set task when returning without registering tour route
        mNeedSetPrevTask = true;
    }
    /**
     * Start drawing tour path
     */
    private void setUpTourRoute() {
        // Hands the route runner to the executer when one exists. Without one nothing happens, and
        // the route waits for the next onResume.
        if (mRouteSetUpExecuter != null) {
            synchronized (mRouteSetUpExecuter) {
                mRouteSetUpExecuter.setRunner(mSetUpRouteRunner);
                printInfo("route", "setUpTourRoute()");
            }
        }
    }
    /**
     * Starts the route simulation
     */
    private void startTourSimulation(){
        // Needs start, goal and transport. It shows a progress dialog, sends the start, visit
        // spots and goal to the route CGI, and handles the reply. Missing picks only show a toast.
        if (mStartPntPoi != null && mGoalPntPoi != null &&
                mTransPoint != null && mTransType != null) {
            showDialog(DIALOG_TOUR_SIMULATION_DURING);
            mSearchRouteCgi = new KankoCgi(this, new KankoCgiListener(){

                @Override
                public void onLoadedCgiCallback(final JSONObject body, final JSONObject header) {

                    try {
                        // A missing header and a status other than "0000" both throw
                        // FailedRouteSimulationException, so they share one error path.
                        if (header == null){
                            throw new FailedRouteSimulationException();
                        }
                        if(!header.getString("status").equals("0000")){
                            throw new FailedRouteSimulationException();
                        }

                        // Build the result on a worker thread because it takes time
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The result is built on a worker thread. The error dialog is
                                // posted back to the UI thread, while the result screen is opened
                                // directly from this thread.
                                boolean result = createTourPlanResultContents(body);
                                removeDialog(DIALOG_TOUR_SIMULATION_DURING);
                                if (result) {
                                    startTourResultActivity(true);
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isFinishing()) {
                                                showDialog(DIALOG_ERROR_FAILED_SIMULATION);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        thread.setName(THREAD_NAME_SEARCH_ROUTE);
                        thread.start();

                    } catch (FailedRouteSimulationException e) {
                        if (!isFinishing()) {
                            removeDialog(DIALOG_TOUR_SIMULATION_DURING);
                            showDialog(DIALOG_ERROR_FAILED_SIMULATION);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (!isFinishing()) {
                            removeDialog(DIALOG_TOUR_SIMULATION_DURING);
                            showDialog(DIALOG_ERROR_FAILED_SIMULATION);
                        }
                    } finally {
                        // Always clears the request field, so a later cancel of the progress
                        // dialog no longer steps back.
                        mSearchRouteCgi = null;
                    }
                }
            });

            // Positions carry longitude in mX and latitude in mY; the request takes latitude
            // first.
            ZdcTarget start = mStartPntPoi.getPosition();
            ZdcTarget goal = mGoalPntPoi.getPosition();

            List<String> trans_names = new ArrayList<>();
            List<Integer> trans_lat = new ArrayList<>();
            List<Integer> trans_lon = new ArrayList<>();

            // Create a list of via-points. This must not contains the location of a goal point.
            KankoPoiView poi;
            // The three lists run in parallel, sharing one index for name, lat and lon. Ids whose
            // view is not found are skipped.
            int size = mTransPoint.size();
            for (int i = 0; i < size; ++i) {
                poi = getPoiById(mTransPoint.get(i));
                if (poi != null) {
                    // The last visit spot is dropped when it is also the goal. For example, spots
                    // [A, B] with goal B send only A.
                    if (i == size - 1 && poi.getPoiId().equals(mGoalPntPoi.getPoiId())) {
                        break;
                    }
                    ZdcTarget trans = poi.getPosition();
                    trans_names.add(poi.getRealName());
                    trans_lat.add(trans.mY);
                    trans_lon.add(trans.mX);
                }
            }

            //requesting route search CGI
            mSearchRouteCgi.searchTourRoute(mTransType.getValue(),
                    mStartPntPoi.getRealName(),
                    start.mY,
                    start.mX,
                    trans_names,
                    trans_lat,
                    trans_lon,
                    mGoalPntPoi.getRealName(),
                    goal.mY,
                    goal.mX);
        } else{
            // Reached when a pick is missing; the scheduler stays on the simulation task.
            ToastShow(R.string.tour_simulation_failed, Toast.LENGTH_SHORT);
        }

    }

    /**
     * Unchecked exception used only to jump to the error handling inside the search callback.
     */
    private static class FailedRouteSimulationException extends RuntimeException {
    }

    private static class LocChangeCallback {
        /**
         * Only one runner is held. Setting a new one replaces the old, and null means the next
         * event is ignored.
         */
        private Runner mRunner = null;

        public void execute(final Location location) {
            if (mRunner != null) {
                mRunner.run(location);
            }
        }

        public void timeout() {
            if (mRunner != null) {
                mRunner.timeout();
            }
        }

        public void setRunner(final Runner runner) {
            mRunner = runner;
        }

        public interface Runner {
            void run(Location location);

            void timeout();
        }
    }

    public interface ResultListener {
        void onFailed();

        void onSuccess();
    }

    /**
     * Builds the route list of the simulation result
     */
    private void setUpRouteList() {
        // Builds one Route per stop in the order start, visit spots, goal. Each stop after the
        // start takes the next route node for the leg that leads to it, and stay times plus leg
        // times are summed into the total.
        TourPlanResultContens contents = TourPlanResultContens.getInstance();
        SearchRouteDetail detail = contents.getRouteOnMap().getRouteDetail();
        List<Route> list = contents.getRouteList();
        int totalTime = 0;
        KankoPoiView poi;
        int transTime = 0;
        int index = 0;
        int node_index = 0;
        SearchRouteDetail.Node node;

        int size;

        // The goal may be the last via-point, then it is not counted twice
        if (mGoalPntPoi.getPoiId().equals(mTransPoint.get(mTransPoint.size() - 1))) {
            // When the goal is the last visit spot, one stop fewer is needed. For example, 3 spots
            // and a separate goal give 5 stops; with the goal as the third spot, 4.
            size = mTransPoint.size() + 1;
        } else {
            size = mTransPoint.size() + 2;
        }

        for (int i = 0; i < size; ++i) {
            // The start has no incoming leg, so it gets no node and zero travel time.
            if (i == 0) {
                poi = mStartPntPoi;
                node = null;
                transTime = 0;
            } else if (i == size - 1){
                // The goal takes the next node. When the previous Route has the same id and pin
                // kind, the loop stops, so the goal is not added twice.
                poi = mGoalPntPoi;
                List<SearchRouteDetail.Node> nodes = detail.getRoute().getNodes();
                node = nodes.get(node_index++);

                // if goal point is the same as the last via-point, then the spot is already added
                Route prev = list.get(list.size() - 1);
                if (prev.getPointId().equals(poi.getPoiId()) && prev.getPinType() == poi.getPinKind()) {
                    break;
                }

                transTime = 0;
            } else {
                // A spot whose view is gone is skipped by the null check below, but its node is
                // still used up, so later stops stay paired with their own legs.
                poi = getPoiById(mTransPoint.get(index++));
                List<SearchRouteDetail.Node> nodes = detail.getRoute().getNodes();
                node = nodes.get(node_index++);
            }

            if (poi == null) {
                continue;
            }

            Route route = new Route();
            String name = poi.getRealName();
            // A pin whose address never arrived is named tour_unknown_area.
            if(name.equals(this.getString(R.string.map_request_data))){
                route.setPointName(getString(R.string.tour_unknown_area));
            }else{
                route.setPointName(name);
            }
            ZdcTarget pos = poi.getPosition();
            Coordinate coordinate = new Coordinate();
            coordinate.setLon(pos.mX);
            coordinate.setLat(pos.mY);
            route.setCoordinate(coordinate);

            // Shooting points store the id and division of their related poi instead of their own.
            if(poi.isShootPoint())
                route.setPointId(poi.getRelativePoiId());
            else
                route.setPointId(poi.getPoiId());

            Photo photo = poi.getPhoto();
            if (photo != null) {
                route.setPhotoId(poi.getPhotoId());
                route.setPhotoUrl(poi.getPhotoUrl());
                route.setAreaCode(photo.getAreaCode());
                route.setAreaName(photo.getAreaName());
                route.setPhotoName(photo.getName());
                route.setPhotoNameKana(photo.getNameKana());
                route.setGenreCategory(photo.getGenreCategory());
                route.setGenreCd(photo.getGenreCode());
                route.setPhotoInfoType(photo.getInfoType());
            }

            // The pin kind is stored and later compared by the goal duplicate check.
            route.setPinType(poi.getPinKind());

            // Leg data and travel time come from the node; without a node the travel time stays at
            // the 0 set above.
            if(node != null){
                route.setTransportation(node.getTransType());
                route.setTransportDistance(node.getDistance());
                route.setTransportTime(node.getTimeRide());
                route.setTransFare(node.getFare());
                transTime = node.getTimeRide();
            }

            // Work pins get no content division.
            if(!poi.getContDivision().equals("USER_LOCATION_SELECTION_WORK")){
                if(poi.isShootPoint())
                    route.setContDivision(poi.getRelativeContDivision());
                else
                    route.setContDivision(poi.getContDivision());
            }

            // For example, a stay time of "45" stays 45, while "0" or a non-number gives 30.
            // Stations, airports and work pins get 0.
            int stayTime = DEFAULT_STAY_TIME;
            try {
                if(poi.isStationOrAirport() ||
                        poi.getContDivision().equals("USER_LOCATION_SELECTION_WORK")){
                    stayTime = 0;
                } else {
                    stayTime = Integer.parseInt(poi.getStayTime());
                    if (stayTime == 0) {
                        stayTime = DEFAULT_STAY_TIME;
                    }
                }
            } catch (NumberFormatException e) {
            }
            route.setStayTime(stayTime);
            list.add(route);
            // For example, a work-pin start (0), a spot with stay 30 and a 12 leg, and a station
            // goal with a 20 leg and stay 0 give a total of 62.
            totalTime += stayTime + transTime;
        }
        contents.setTotalTime(totalTime);
    }

    private void setPoiShortenedName(KankoPoiView poi){
        // Shortens only pois with no start flag, goal flag or visit number, so marked tour points
        // keep their full names.
        if(poi !=null &&!poi.isTourStart() && !poi.isTourGoal() && !poi.hasTourNumber()){
            poi.setShortenedName();
        }
    }

    /**
     * Shows only stations and airports besides the tour points
     */
    private void dispStationPois() {
        // Tour points stay visible in this filter and in the two below; requestRender redraws the
        // map after each change.
        synchronized(mPois) {
            for(KankoPoiView poi : mPois) {
                if(poi.isTourPoint()|| poi.isStationOrAirport()){
                    poi.setVisibility(View.VISIBLE);
                } else {
                    poi.setVisibility(View.INVISIBLE);
                }
            }
        }

        this.mMapView.requestRender();
    }

    /**
     * Shows everything except stations and airports
     */
    private void dispPoisExceptStation() {
        // Shows every poi except stations and airports, keeping tour points visible.
        synchronized(mPois) {
            for(KankoPoiView poi : mPois) {
                if(poi.isTourPoint() || !poi.isStationOrAirport()){
                    poi.setVisibility(View.VISIBLE);
                } else {
                    poi.setVisibility(View.INVISIBLE);
                }
            }
        }

        this.mMapView.requestRender();
    }

    /**
     * Hides all but the marked pois
     */
    private void dispPoisOnlyMarked() {
        // Shows only tour points; used when the end point is a work pin.
        synchronized(mPois) {
            for(KankoPoiView poi : mPois) {
                if(poi.isTourPoint()){
                    poi.setVisibility(View.VISIBLE);
                } else {
                    poi.setVisibility(View.INVISIBLE);
                }
            }
        }

        this.mMapView.requestRender();
    }

    /**
     * Shows the marker pois except stations and airports
     */
    private void dispMarkerPoisExceptStation() {
        // Same filter for marker pois, which have no tour point exception.
        synchronized(mMarkerPois) {
            for(MarkerPoi markerPoi : mMarkerPois) {
                if(!markerPoi.isStationOrAirport()){
                    markerPoi.setVisibility(View.VISIBLE);
                } else {
                    markerPoi.setVisibility(View.INVISIBLE);
                }
            }
        }

        this.mMapView.requestRender();
    }

    /**
     * hide the planned cockpit
     */
    protected void hidePlannedCockpit() {
        // Hides the normal cockpit together with the planned buttons.
        hideNormalCockpit();
        mDispPlannedBtn.setVisibility(View.GONE);
        mTopPlannedButtons.setVisibility(View.GONE);
    }

    /**
     * Saves the tour to my tours
     */
    private void saveRegisterTour(){
        // Sends the stored result to my tours. Status "0000" marks the local DB as updated and
        // disables the save button, "0300" asks whether to overwrite, and anything else shows an
        // error.
        showDialog(DIALOG_RIGIST_TOUR_DURING);
        KankoCgi cgi = new KankoCgi(this, new KankoCgiListener() {
            @Override
            public void onLoadedCgiCallback(final JSONObject body,
                                            final JSONObject header) {
                // The progress dialog is removed before the status is read, so it also goes away
                // when parsing fails.
                removeDialog(DIALOG_RIGIST_TOUR_DURING);
                try {
                    final String status = header.getString("status");

                    if (status.equals("0000")) {
                        KankoDB db = KankoDB.getInstance(LocationSelectionMapActivity.this);
                        db.setMyTourUpdated(true);
                        LocationSelectionMapActivity.this.ToastShow(R.string.registerd_favorite, Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
                        TourPlanResultContens.getInstance().setSavedRoute(true);

                        LocationSelectionMapActivity.this.mRouteSaveBtn.setEnabled(false);
                    }else if("0300".equals(status)){
                        // Dialogs are shown only while the activity is not finishing.
                        if(!isFinishing()){
                            showDialog(DIALOG_CONFIRM_REGISTER_TOUR_OVERWRITE);
                        }
                    }else{
                        if(!isFinishing()){
                            showDialog(DIALOG_FAILED_REGISTER_ROUTE);
                        }

                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                    if(!isFinishing()){
                        showDialog(DIALOG_FAILED_REGISTER_ROUTE);
                    }
                }
            }
        });

        // The request is sent after the listener is set up; the tour uses the same name and
        // transport code as the overwrite path.
        TourPlanResultContens contents = TourPlanResultContens.getInstance();
        List<Route> list = contents.getRouteList();
        Tour tour = new Tour();
        tour.setTourName(createTourName());
        tour.setNaviType(contents.getTransType());
        tour.setPoints(list);
        cgi.setMyTour(tour);
    }

    /**
     * Transition to the photo display screen
     * @param photoAndSubjectlist Photo information
     */
    @Override
    protected void startPhotoActivity(final List<PhotoAndSubject> photoAndSubjectlist) {
        // Outside a shown tour the superclass opens the photos. For a shown tour they open through
        // a PhotoCgiAdapter with a fixed header of 1.
        if (!mFromTourResult && !mCreatedTourPlan) {
            super.startPhotoActivity(photoAndSubjectlist);
        } else {
            PhotoCgiAdapter adapter = new PhotoCgiAdapter(this, photoAndSubjectlist);
            adapter.setFixedHeader(1);
            startPhotoActivity(adapter);
        }
    }


    @Override
    protected EndType getSettingEndType(){
        // TourPoiSelector reads this to filter touched pois while the goal is being chosen.
        return mSettingEndType;
    }

    private void startSetUpRouteThread() {
        // Starts at most one executer thread. onPause nulls the field, so each resume starts a new
        // one.
        if (mRouteSetUpExecuter == null) {
            mRouteSetUpExecuter = new DataRequestExecuter();
            Thread thread = new Thread(mRouteSetUpExecuter);
            thread.setName(THREAD_NAME_SETUP_ROUTE);
            thread.start();
        }
    }

    private Runnable mSetUpRouteRunner = new Runnable() {
        @Override
        public void run() {
            // Runs on the executer thread. It builds section data for the area one full screen
            // beyond each edge, stores the center and scale used, and hands the sections to the
            // map.
            final RouteOnMap routeOnMap = TourPlanResultContens.getInstance().getRouteOnMap();
            if (routeOnMap != null) {
                final ZdcTarget center = mMapView.getMapCenter();
                Rect rect = new Rect();
                // Full-screen margins, twice those checked by checkTourRouteRefresh. For example,
                // a 1080-pixel-wide screen builds from -1080 to 2160 across.
                final int margin_lon = mDisplayWidth;
                final int margin_lat = mDisplayHeight;
                rect.top = mMapView.calcDisplayPointLat(mDisplayHeight + margin_lat);
                rect.left = mMapView.calcDisplayPointLon(0 - margin_lon);
                rect.bottom = mMapView.calcDisplayPointLat(0 - margin_lat);
                rect.right = mMapView.calcDisplayPointLon(mDisplayWidth + margin_lon);

                routeOnMap.setUpSectionData(center.mScale, rect);

                // Stored for checkTourRouteRefresh and onChangeScale, which compare the current
                // view against this center and scale.
                mRouteSetUpLat = center.mY;
                mRouteSetUpLon = center.mX;
                mRouteSetUpScale = center.mScale;

                final List<SectionData> list = routeOnMap.getSectionList();
                // The sections are handed to the map through notifyRerender rather than set from
                // this thread.
                mMapView.notifyRerender(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again when the runnable runs, because the tour may have been
                        // cleared after the sections were built.
                        if (mCreatedTourPlan || mFromTourResult) {
                            mMapView.setRouteData(list.toArray(new SectionData[list.size()]));
                            mMapView.translate(mMapView.getMapCenter());
                        }
                    }
                });
            }
        }
    };
    private Runnable mConfigChangeSetRouteRunner = new Runnable() {
        @Override
        public void run() {
            // Posted by onConfigurationChanged. It only rebuilds while a tour is still shown.
            if (mCreatedTourPlan || mFromTourResult) {
                setUpTourRoute();
            }
        }
    };

    @Override
    protected void movePoiToCenter(final PoiView poi) {
        super.movePoiToCenter(poi);
        // Centering a poi checks the route 500 ms later, while the touch and location paths check
        // with no delay.
        checkTourRouteRefresh(500);
    }


    /**
     * Back to Tour Planning as the state before
     */
    private void recoveryLocSelect(){
        // Revert poi highlighting in POI Cluster and button display
        mMapView.clearPoiHighlight();
        // Clusters are hidden and the requested pois are shown again, so the planning filters
        // start from a full view.
        setClusterVisible(false);
        setDispPoisExceptRequested(true);
        hidePlannedCockpit();

        mScheduler.setActive(true); // task proceeds, and the status returns
        // The scheduler is still on ShowSimulationResult, so this steps back to
        // SelectTransportation and shows the transport dialog again.
        mScheduler.setPrevTask();
        mCreatedTourPlan = false;

        mMenuSwitchLayer.setEnabled(true);
        mMenuSwitchLayer.setSelected(true);
        // The result is marked unsaved, since a new simulation will replace it.
        TourPlanResultContens.getInstance().setSavedRoute(false);

        // Clicks the poi name switch when it is off, so names are shown while planning resumes.
        if (!mMenuSwitchPoiName.isSelected()) {
            mMenuSwitchPoiName.performClick();
        }
    }
}
