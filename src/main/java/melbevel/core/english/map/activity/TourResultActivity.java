/*
 * Displays a tour plan held in the shared TourPlanResultContens singleton as one row per route
 * point. From there the user can save the plan as a personal tour, check the route on a map, or
 * open details for a spot. init builds the rows through setUpResultView and finishes with
 * RESULT_FAILED_SEARCH_ROUTE when the route list is empty. Saving goes through a confirm dialog
 * and then a KankoCgi request; a "0300" status leads to an overwrite confirm and
 * TourFavoriteItemOverwrite. Spot and route lookups share mExecuteCgi, which the weakly bound
 * cancel listener stops. The singleton's saved-route flag decides whether the save button is
 * enabled, and it is re-read on resume and after the overwrite screen returns.
 */
package melbevel.core.english.map.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.collection.ShopDetailInfo;
import melbevel.core.english.database.KankoDB;
import melbevel.core.english.map.RouteOnMap;
import melbevel.core.english.map.TourPlanRegisterDialog;
import melbevel.core.english.map.TourPlanResultContens;
import melbevel.core.english.map.TourPlanResultView;
import melbevel.core.english.map.TourPlanResultView.ItemSpotAndTrans;
import melbevel.core.english.map.TourPlanResultView.ItemSpotAndTransTop;
import melbevel.core.english.model.PhotoAndSubject;
import melbevel.core.english.model.Resort;
import melbevel.core.english.model.Route;
import melbevel.core.english.model.Tour;
import melbevel.core.english.mypage.TourFavoriteItemOverwrite;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.jsonconverter.ResortJSONConverter;
import melbevel.core.english.widget.KankoAlertDialog;
import melbevel.core.english.widget.KankoImageView;

/**
 * Screen that lists a finished tour plan; its dialogs use the platform's managed
 * showDialog/onCreateDialog flow, and it uses inherited members such as mIsNextShowing and the
 * DIALOG_COMM_* ids.
 */
public class TourResultActivity extends KankoActivity {
    /**
     * Request Parameters
     */
    private static final int REQUEST_TOUR_OVERWRITTEN = 1;

    /**
     * Result Parameters
     */
    public static final int RESULT_FAILED_SEARCH_ROUTE = 2;

    /**
     * 作成したツアープランを地図に表示することを示すフラグ
     */
    public static final String PARAM_BOOT_MAP_CREATED_TOUR_PLAN = "PARAM_BOOT_MAP_CREATED_TOUR_PLAN";

    /**
     * TourResultActivityから起動されたことを示すフラグ
     */
    public static final String PARAM_BOOT_MAP_FROM_TOUR_RESULT = "PARAM_BOOT_MAP_FROM_TOUR_RESULT";

    /**
     * マイページから起動されたときのフラグ
     */
    public static final String PARAM_FROM_MYPAGE = "PARAM_FROM_MYPAGE";

    /**
     * 保存ボタンを促すトーストを表示する
     */
    public static final String PARAM_TOAST_RECOMMEND_ROUTE_SAVE = "PARAM_TOAST_RECOMMEND_ROUTE_SAVE";

    /**
     * ProgressDialog
     */
    private static final int DIALOG_REQUEST_ROUTE_INFO = 4;
    /**
     * Dialog ids handled in onCreateDialog; any id that matches one of these is built here and
     * never reaches super.onCreateDialog, so they must not collide with the inherited dialog ids.
     */
    private static final int DIALOG_RIGIST_TOUR_DURING = 3;

    /**
     * Dialog
     */
    private static final int DIALOG_REGISTER_TOUR_CONFIRM = 1;
    /**
     * Shown when the save request answers with status "0300", which the save callback treats as a
     * duplicate.
     */
    private static final int DIALOG_CONFIRM_REGISTER_TOUR_OVERWRITE = 2;
    /**
     * Shown when the save request answers with any status other than "0000" or "0300", including
     * the empty status used for a null header.
     */
    private static final int DIALOG_FAILED_REGISTER_ROUTE = 5;

    /**
     * ツアーシミュレーション失敗Dialog
     */
    private static final int DIALOG_ERROR_FAILED_SIMULATION = 6;

    /**
     * リクエストコード
     */
    private final int REQUEST_FIRE = 2;

    /**
     * 通信中のCGI
     */
    private KankoCgi mExecuteCgi;

    /**
     * View Object
     */
    private TourPlanResultView mResultView;

    /**
     * マイページ/マップからの起動の判定
     */
    private boolean mHasComeFromMypage;

    /**
     * 情報読み込み成功フラグ
     */
    boolean dataReadSuccess = false;

    /**
     * トーストの連続表示を抑止する間隔(ミリ秒)
     */
    private static int SHOW_TOAST_MARGIN_TIME = 2200;
    /**
     * Time of the last toast actually shown; it starts at 0, so the first toast always passes the
     * 2200 ms check in showToast.
     */
    private long mLastShowToastTime;

    // //////////////////////////////////////////////////////////////////////////////
    // Initializer
    // //////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All view setup happens in init, which may finish the activity at once when there is no
        // route to show.
        init();
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, so per-show values
     * are set in onPrepareDialog rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret = null;
        if (id == DIALOG_REGISTER_TOUR_CONFIRM) {
            // マイルート保存確認ダイアログ作成
            ret = new TourPlanRegisterDialog(this);

        } else if (id == DIALOG_CONFIRM_REGISTER_TOUR_OVERWRITE) {
            // 上書き確認のアラート
            KankoAlertDialog alert = new KankoAlertDialog(this);
            // ret is assigned before configuring, so every branch returns the dialog it built.
            ret = alert;
            alert.setTitle(R.string.confirm);
            alert.setMessage(R.string.tour_confirm_favorite_overwrite_msg);
            // Rebuilds the same Tour that saveRegisterTour sends, passes it through the static
            // TourFavoriteItemOverwrite.putTour, and opens that screen; its return is handled
            // under REQUEST_TOUR_OVERWRITTEN.
            alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TourPlanResultContens contens = TourPlanResultContens.getInstance();
                    List<Route> routeList = contens.getRouteList();
                    Tour tourData = new Tour();
                    tourData.setTourName(createTourName());
                    tourData.setNaviType(contens.getTransType());
                    tourData.setPoints(routeList);

                    TourFavoriteItemOverwrite.putTour(tourData);
                    startActivityForResult(new Intent(TourResultActivity.this, TourFavoriteItemOverwrite.class),
                            REQUEST_TOUR_OVERWRITTEN);
                }
            });
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, (CharSequence)getString(R.string.cancel), (DialogInterface.OnClickListener)null);

        } else if (id == DIALOG_RIGIST_TOUR_DURING) {
            // マイルートを保存中のダイアログ
            ProgressDialog dlg = new ProgressDialog(this);
            ret = dlg;
            // This save spinner gets no cancel listener, unlike the route-search spinner below, so
            // nothing here stops the save request.
            dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dlg.setMessage(getString(R.string.tour_register_during));

        } else if (id == DIALOG_REQUEST_ROUTE_INFO) {
            // 通信中ダイアログ
            ProgressDialog dlg = new ProgressDialog(this);
            ret = dlg;
            dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dlg.setMessage(getString(R.string.tour_search_route));
            // Cancelling the route-search spinner cancels whatever request is in mExecuteCgi and
            // resets mIsNextShowing.
            dlg.setOnCancelListener(mExecuteCgiCancelListener);

        } else if (id == DIALOG_FAILED_REGISTER_ROUTE) {
            // マイルートの保存に失敗したときのアラートダイアログ
            KankoAlertDialog alert = new KankoAlertDialog(this);
            ret = alert;
            alert.setTitle(R.string.error);
            alert.setMessage(R.string.register_favorite_error);
            alert.setButton(DialogInterface.BUTTON_POSITIVE, (CharSequence)getString(R.string.ok), (DialogInterface.OnClickListener)null);

        } else if (id == DIALOG_ERROR_FAILED_SIMULATION) {
            // ツアーシュミュレーションに失敗したときのアラートダイアログ
            KankoAlertDialog alert = new KankoAlertDialog(this);
            ret = alert;
            alert.setTitle(R.string.error);
            alert.setMessage(R.string.tour_simulation_failed_simulation);
            alert.setButton(DialogInterface.BUTTON_POSITIVE, (CharSequence)getString(R.string.ok), (DialogInterface.OnClickListener)null);
            // Resetting mIsNextShowing on dismiss lets the my-page route-check button run again
            // after a failed route search.
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mIsNextShowing = false;
                }
            });
        } else {
            // Unknown ids, such as the inherited communication progress and error dialogs, are
            // built by the superclass.
            ret = super.onCreateDialog(id);
        }
        return ret;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        // Runs on every show of the cached save dialog, so the tour name and transport icon always
        // reflect the current singleton contents.
        if (id == DIALOG_REGISTER_TOUR_CONFIRM && dialog instanceof TourPlanRegisterDialog) {
            // ツアー保存 確認ダイアログの場合
            final TourPlanRegisterDialog registerDlg = (TourPlanRegisterDialog)dialog;

            // ルート名の設定
            registerDlg.setTourName(createTourName());

            // 交通アイコンの設定
            registerDlg.setTransImage(TourPlanResultContens.getInstance().getTransType());

            // クリックイベントの設定
            registerDlg.setRegisterBtnOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request is started before the dialog closes; its own spinner
                    // (DIALOG_RIGIST_TOUR_DURING) replaces this dialog on screen.
                    saveRegisterTour();
                    registerDlg.dismiss();
                }
            });
            registerDlg.setCancelBtnOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerDlg.dismiss();
                }
            });
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only two request codes are handled; other results are ignored after the superclass call.
        switch (requestCode) {
            case REQUEST_TOUR_OVERWRITTEN:
                // Whatever the overwrite screen returned, the save button is re-read from the
                // singleton's saved-route flag.
                evalSaveBtnSaveRegister();
                break;
            case REQUEST_FIRE:
                // 0 is RESULT_CANCELED, so this branch runs when the started activity returns
                // without setting RESULT_OK.
                if (resultCode == 0) {
                    // 施設情報の設定
                    setResortInfo(mResort, null);
                    dataReadSuccess = true;
                    mExecuteCgi = null;
                    // Closes the inherited communication progress dialog opened before that
                    // activity was started.
                    this.dismissDialog(DIALOG_COMM_PROGRESS);
                    if (!dataReadSuccess) {
                        showDialog(DIALOG_COMM_ERROR);
                    }
                }
                break;
        }
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The saved-route flag lives in the shared singleton and can change while another screen
        // is on top, so the button is re-evaluated each time this screen returns.
        evalSaveBtnSaveRegister();
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Leaving back to the top screen drops the shared tour result so a later visit does not
        // show a stale plan.
        if (isGoingBackToTop()) {
            TourPlanResultContens.getInstance().clean();
        }
    }

    /**
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A back press while mIsNextShowing is already set passes straight to the superclass
            // without clearing the singleton a second time.
            if(mIsNextShowing) {
                return super.onKeyDown(keyCode, event);
            }
            mIsNextShowing = true;
            if (mHasComeFromMypage) {
                // When opened from my page, backing out clears the shared plan that was loaded for
                // this view.
                TourPlanResultContens.getInstance().clean();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Removing FLAG_ACTIVITY_REORDER_TO_FRONT makes startActivity create a fresh instance that
        // re-runs init on the new intent, instead of reordering this finishing one; then this
        // instance finishes.
        intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    private void init() {
        // マイページからの起動かどうか
        Intent intent = getIntent();
        // Decides which features are offered: my page gets no save button and a route check that
        // re-searches the route through the server.
        mHasComeFromMypage = intent.getBooleanExtra(PARAM_FROM_MYPAGE, false);

        // 結果の初期化
        setResult(RESULT_CANCELED);

        // setUpResultView returns null only when the singleton's route list is empty.
        mResultView = setUpResultView();
        if (mResultView == null) {
            // The caller is told the route search failed and the activity closes without setting a
            // content view.
            setResult(RESULT_FAILED_SEARCH_ROUTE);
            finish();
        } else {
            setContentView(mResultView.getLayoutBody());

            // イベントリスナの登録
            if (!mHasComeFromMypage) {
                // The save button is wired only when opened from the map, where the plan may not
                // be saved yet.
                mResultView.setBtnSaveRegisterTourClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDialog(DIALOG_REGISTER_TOUR_CONFIRM);
                    }
                });
                // ルートが保存されたかどうかの判定
                evalSaveBtnSaveRegister();
            } else {
                mResultView.setBtnSaveRegisterVisible(View.GONE);
            }

            // ルート確認ボタンのリスナ
            if (mHasComeFromMypage) {
                // From my page the stored points are searched again through the server before the
                // map opens; from the map the already computed route is shown directly.
                mResultView.setBtnRouteCheckClickListener(mBtnRouteCheckListenerFromMypage);
            } else {
                mResultView.setBtnRouteCheckClickListener(mBtnRouteCheckListenerFromMap);
            }

            // 保存ボタンを促すトーストを表示する
            if (getIntent().getBooleanExtra(PARAM_TOAST_RECOMMEND_ROUTE_SAVE, false)) {
                // Goes through the throttled showToast, so it is skipped if another toast was
                // shown within the last 2200 ms.
                showToast(R.string.tour_result_recommend_save, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * ツアーをお気に入り登録する
     */
    private void saveRegisterTour() {
        // The spinner is removed (not just dismissed) in the callback, so a new instance is built
        // on the next save.
        showDialog(DIALOG_RIGIST_TOUR_DURING);

        KankoCgi cgi = new KankoCgi(this, new KankoCgi.KankoCgiListener() {
            @Override
            public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
                removeDialog(DIALOG_RIGIST_TOUR_DURING);

                try {
                    // A null header yields an empty status, which falls into the generic failure
                    // branch.
                    String status = header != null ? header.getString("status") : "";
                    // On success the local DB is told the personal tours changed, the singleton is
                    // marked saved and the button is disabled, so onResume and
                    // evalSaveBtnSaveRegister keep it disabled.
                    if (status.equals("0000")) {
                        KankoDB.getInstance(TourResultActivity.this).setMyTourUpdated(true);
                        showToast(R.string.registerd_favorite, Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
                        TourPlanResultContens.getInstance().setSavedRoute(true);
                        mResultView.setBtnSaveRegisterEnable(false);
                    } else if ("0300".equals(status)){
                        // Duplicate
                        if (!isFinishing()){
                            // Dialogs are not shown once the activity is finishing.
                            showDialog(DIALOG_CONFIRM_REGISTER_TOUR_OVERWRITE);
                        }
                    } else {
                        if (!isFinishing()){
                            showDialog(DIALOG_FAILED_REGISTER_ROUTE);
                        }
                        MapActivity.printInfo("Failed to Register Tour : status = " + status);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The request body is built after the callback is registered; setMyTour sends the tour
        // with the same name that createTourName gave the confirm dialog.
        TourPlanResultContens contens = TourPlanResultContens.getInstance();
        List<Route> routeList = contens.getRouteList();
        Tour tourData = new Tour();
        tourData.setTourName(createTourName());
        tourData.setNaviType(contens.getTransType());
        tourData.setPoints(routeList);
        cgi.setMyTour(tourData);
    }

    /**
     * Builds one row per route point from the singleton; the first point becomes a summary row
     * with start, goal, spot count, transport type, total time and optional update date.
     */
    private TourPlanResultView setUpResultView() {
        TourPlanResultContens contens = TourPlanResultContens.getInstance();

        // The view is created before the empty check and simply discarded when there is nothing to
        // show.
        TourPlanResultView ret = TourPlanResultView.create(this);

        if (contens.getRouteList().isEmpty()) {
            ret = null;

        } else {
            List<Route> route = contens.getRouteList();
            int size = route.size();

            // ツアーの基礎情報を作成
            MapActivity.printInfo("TourPlan Result");
            // Rows after the first show the transport mode, distance, time and fare stored on that
            // route item, plus the spot itself.
            for (int index = 0; index < size; index++) {
                Route item = route.get(index);

                final ItemSpotAndTrans spot;
                if (index == 0) {
                    // 最初の行の場合
                    ItemSpotAndTransTop topitem = new ItemSpotAndTransTop(this);
                    topitem.setFromName(contens.getStart().getPointName());
                    topitem.setToName(contens.getGoal().getPointName());
                    topitem.setSpotNumber(contens.getSpotNum());
                    topitem.setTransType(contens.getTransType());
                    // Total time is in minutes and goes through convertTime, e.g. 135 becomes the
                    // hours-and-minutes string for 2 and 15.
                    topitem.setRequired(convertTime(contens.getTotalTime()));

                    // 日付のセット
                    if (contens.getUpdateDate() != null) {
                        // The date is converted to a Calendar only when the plan has an update
                        // date; otherwise the top row's date is left as is.
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(contens.getUpdateDate());
                        topitem.setDateTime(cal);
                    }
                    spot = topitem;
                } else {

                    // 移動手段の情報を表示する
                    spot = new ItemSpotAndTrans(this);
                    spot.setTransType(item.getTransportation());
                    spot.setTransDistance(convertDistance(item.getTransportDistance()));
                    spot.setTransTime(convertTime(item.getTransportTime()));

                    int fare = item.getTransFare();
                    // A fare of 0 or less is not shown at all rather than shown as 0.
                    if (fare > 0) {
                        spot.setTransFare(convertFare(fare));
                    }

                    // 最後の行はゴール用の種別
                    if (index == size - 1) {
                        // The last row gets -200 and every middle row -300; the first row keeps
                        // the top item's own type.
                        spot.setSpotType(-200);
                    } else {
                        spot.setSpotType(-300);
                    }
                }

                // 画像の表示
                String url = item.getPhotoUrl();
                // A null or empty photo URL removes the image area instead of starting a load.
                if (url != null && url.length() > 0) {
                    url = KankoCgi.toSSizeUrl(url);
                    // On success and on failure the image area is made visible and the loading bar
                    // hidden; only success also redraws the image.
                    spot.getImage().setImageURI(url, new KankoImageView.LoadListener() {
                        @Override
                        public void onSuccess() {
                            spot.getImage().postInvalidate();
                            spot.setVisibleImage();
                            spot.hideLoadingBar();
                        }

                        @Override
                        public void onFailed() {
                            spot.setVisibleImage();
                            spot.hideLoadingBar();
                        }
                    });
                } else {
                    spot.disappearSpotImage();
                }

                // 名前(施設名)
                spot.setSpotName(item.getPointName());

                // 滞在時間
                spot.setSpotStayTime(convertTime(item.getStayTime()));

                // POIiD, PhotoIDを保持
                spot.setPoiId(item.getPointId());
                // POI id, photo id and content division are kept on the row because the click
                // listener uses them to decide which detail to fetch.
                spot.setPhotoId(item.getPhotoId());

                // コンテンツ区分を保持
                spot.setContDivision(item.getContDivision());

                // 背景色設定
                spot.setTransBackgroundAtRandom();

                // PinTypeにより表示させるアイコンを変更させる
                spot.setPinType(item.getPinType());
                // Must run after setPinType, since the header icon is chosen from the pin type.
                spot.evalSpotHeaderIcon();

                // 行のクリックで情報を表示する
                spot.getBaseLayout().setOnClickListener(mInfomationListener);

                // クリック時に参照する行をタグに保持
                spot.getBaseLayout().setTag(spot);

                // 滞在時間の表示切り替え
                int pinType = spot.getPinType();
                // Stay time: pin 8 always shows it, pins 4 and 5 always hide it, and other pins
                // hide it only when the content division is empty, otherwise keeping the row's
                // default.
                if (pinType == 8) {
                    spot.setVisibleStayTimeLayout(true);
                } else if (pinType == 4
                        || pinType == 5) {
                    spot.setVisibleStayTimeLayout(false);

                } else {
                    if (spot.getContDivision().length() == 0) {
                        // コンテンツ区分が存在しない
                        spot.setVisibleStayTimeLayout(false);
                    }
                }

                // The info icon is shown for exactly the cases mInfomationListener acts on: pin 6,
                // 7 or 8, or one of the three division values. Every other row gets a plain white
                // background, and clicking it does nothing.
                if (spot.getContDivision().equals("KNK_ZPOI_ENG") || spot.getContDivision().equals("KNK_IMG_ENG")
                        || spot.getContDivision().equals("KNK_OLC")
                        || pinType == 6
                        || pinType == 7
                        || pinType == 8) {
                    spot.setInfoImageVisibility(true);
                } else {
                    spot.getBaseLayout().setBackgroundDrawable(null);
                    spot.getBaseLayout().setBackgroundColor(Color.WHITE);
                }

                // Rows are added in route order, so the first row in the view is always the
                // summary row.
                ret.add(spot);
            }
        }

        return ret;
    }

    /**
     * ルート名の作成
     *
     * @return ルート名
     */
    private String createTourName() {
        TourPlanResultContens contens = TourPlanResultContens.getInstance();
        // Start and goal names fill the tour name template; the confirm dialog, the save request
        // and the overwrite flow all use this, so the name stays the same across them.
        return getString(R.string.tour_name_skeleton, contens.getStart().getPointName(), contens.getGoal().getPointName());
    }

    private void showToast(int res_id, int duration) {
        long time = System.currentTimeMillis();
        // Throttle: a toast is shown only if more than 2200 ms passed since the last shown one.
        // With one at 10000 ms, a call at 11500 is dropped and one at 12300 is shown. Dropped
        // calls do not move the timestamp.
        if (time - mLastShowToastTime > SHOW_TOAST_MARGIN_TIME) {
            Toast.makeText(getApplicationContext(), res_id, duration).show();
            mLastShowToastTime = time;
        }
    }

    private void showToast(int res_id, int duration, int gravity, int xOffset, int yOffset) {
        long time = System.currentTimeMillis();
        // Same throttle as the two-argument overload, and it shares mLastShowToastTime with it, so
        // a centered toast also holds back a plain one.
        if (time - mLastShowToastTime > SHOW_TOAST_MARGIN_TIME) {
            Toast toast = Toast.makeText(getApplicationContext(), res_id, duration);
            toast.setGravity(gravity, xOffset, yOffset);
            toast.show();
            mLastShowToastTime = time;
        }
    }

    /**
     * 時間を見やすい表記に変換する
     *
     * @param arg_minutes
     *            分単位の時間
     * @return 表記時間
     */
    private String convertTime(int arg_minutes) {
        // 時間と分に分解
        int hour = arg_minutes / 60;
        // Splits minutes into hours and minutes, e.g. 135 gives hour 2 and minute 15, and 45 gives
        // hour 0 and minute 45.
        int minute = arg_minutes % 60;

        String ret;
        // From 100 hours up (6000 minutes or more) a fixed over-limit string replaces the figure.
        if (hour >= 100) {
            ret = getString(R.string.tour_over_time_limit);
        } else {
            if (hour > 0) {
                ret = getString(R.string.tour_cost_hour_minutes, hour, minute);
            } else {
                ret = getString(R.string.tour_cost_minutes, minute);
            }
        }
        return ret;
    }

    /**
     * 距離を見やすい表記に変換する
     *
     * @param distance
     *            メートル単位の距離
     * @return 表記距離
     */
    private String convertDistance(int distance) {
        // Metres become kilometres as a float, e.g. 1500 gives 1.5, which the resource template
        // then formats.
        float kilo = distance / 1000f;
        return getString(R.string.tour_distance, kilo);
    }

    /**
     * 運賃を見やすい表記に変換する
     *
     * @param fare
     *            運賃
     * @return 表記運賃
     */
    private String convertFare(int fare) {
        // Groups thousands using the default locale's symbols, e.g. 12345 becomes "12,345" where
        // the separator is a comma.
        DecimalFormat format = new DecimalFormat("#,###");
        return getString(R.string.tour_fare, format.format(fare));
    }

    /**
     * Static class that holds the activity only through a WeakReference, so the dialogs that keep
     * this listener do not keep the activity alive; if the activity is gone, cancel does nothing.
     */
    private static class ExecuteCgiCancelListener implements DialogInterface.OnCancelListener {
        private final WeakReference<TourResultActivity> mTourResultActivity;
        public ExecuteCgiCancelListener(TourResultActivity tourResultActivity) {
            mTourResultActivity = new WeakReference<TourResultActivity>(tourResultActivity);
        }
        @Override
        public void onCancel(DialogInterface dialog) {
            TourResultActivity tourResultActivity = mTourResultActivity.get();
            if(tourResultActivity != null){
                // Cancels whichever request is current, a route search or a spot lookup, and
                // clears the field so later callbacks' null checks see no active request.
                final KankoCgi executeCgi = tourResultActivity.mExecuteCgi;
                if (executeCgi != null) {
                    executeCgi.cancel();
                    tourResultActivity.mExecuteCgi = null;
                }
                // Re-enables the guarded route-check button after a cancelled search.
                tourResultActivity.mIsNextShowing = false;
            }
        }
    }

    /**
     * One shared instance serves both the route-search spinner and the inherited communication
     * progress dialog, through setCommProgressCancelListener.
     */
    private final DialogInterface.OnCancelListener mExecuteCgiCancelListener = new ExecuteCgiCancelListener(this);

    /**
     * My-page route check: guarded by mIsNextShowing against repeat taps, it re-searches the route
     * through the server, stores the parsed route in the singleton and opens the map.
     */
    private View.OnClickListener mBtnRouteCheckListenerFromMypage = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mIsNextShowing) {
                mIsNextShowing = true;
                showDialog(DIALOG_REQUEST_ROUTE_INFO);
                mExecuteCgi = new KankoCgi(TourResultActivity.this, new KankoCgi.KankoCgiListener() {
                    public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
                        // Stays "" unless a header and body arrive, so the finally block treats
                        // missing data as failure.
                        String status = "";
                        try {
                            if (header != null && body != null) {
                                status = header.getString("status");
                                if (status.equals("0000")) {
                                    // ルートを表現するクラスの作成(地図)
                                    RouteOnMap routeOnMap = new RouteOnMap(getApplicationContext());
                                    //　マップのデータ処理
                                    boolean route_parse = routeOnMap.parse(body);
                                    // A body that RouteOnMap cannot parse counts as failure even
                                    // when the status is "0000".
                                    if (route_parse) {
                                        //　ツアー結果にルートを設定
                                        TourPlanResultContens contens = TourPlanResultContens.getInstance();
                                        contens.setRouteOnMap(routeOnMap);
                                        // Marks the singleton as coming from my page before the
                                        // map is opened.
                                        contens.setCallFromMyPage(true);

                                        // 写真&観光施設のセット
                                        setPhotoAndSubject();

                                        // ツアー経路の表示
                                        Intent intent = new Intent(TourResultActivity.this, LocationSelectionMapActivity.class);
                                        intent.putExtra("PrimaryNameIsRouteInfo", true);
                                        intent.putExtra(PARAM_BOOT_MAP_FROM_TOUR_RESULT, true);
                                        // Brings an existing map instance forward instead of
                                        // stacking a new one.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        startActivity(intent);
                                    } else {
                                        status = "";
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // Runs on every path, so the request field and spinner are always
                            // cleaned up, even after a JSON error.
                            mExecuteCgi = null;
                            removeDialog(DIALOG_REQUEST_ROUTE_INFO);

                            // status is "" when header or body is null, reading it throws or the
                            // route does not parse. So the failure dialog covers those cases as
                            // well as any status other than "0000".
                            if (!status.equals("0000") && !isFinishing()) {
                                showDialog(DIALOG_ERROR_FAILED_SIMULATION);
                            }
                        }
                    }
                });

                // The first and last points are start and goal, and indices 1 to size-2 become
                // waypoints; with 4 points, indices 1 and 2 are sent. This listener is only
                // attached after init found a non-empty list.
                TourPlanResultContens contens = TourPlanResultContens.getInstance();
                List<Route> list = contens.getRouteList();
                Route start = list.get(0);
                Route goal = list.get(list.size() - 1);
                List<String> trans_names = new ArrayList<String>();
                List<Integer> trans_lat = new ArrayList<Integer>();
                List<Integer> trans_lon = new ArrayList<Integer>();
                for (int i = 1; i < list.size() - 1; i++) {
                    Route trans = list.get(i);
                    trans_names.add(trans.getPointName());
                    trans_lat.add(trans.getCoordinate().getLat());
                    trans_lon.add(trans.getCoordinate().getLon());
                }
                // Sends the transport type, start, waypoint lists and goal; the waypoint name,
                // latitude and longitude lists line up index by index.
                mExecuteCgi.searchTourRoute(contens.getTransType(), start.getPointName(), start.getCoordinate().getLat(),
                        start.getCoordinate().getLon(), trans_names, trans_lat, trans_lon, goal.getPointName(), goal
                                .getCoordinate().getLat(), goal.getCoordinate().getLon());
            }
        }
    };

    /**
     * Map route check: no request and no mIsNextShowing guard; it opens the map on the already
     * computed route, centred on the start point's coordinates.
     */
    private View.OnClickListener mBtnRouteCheckListenerFromMap = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 写真&観光施設のセット
            setPhotoAndSubject();

            // ルート確認
            Intent intent = new Intent(TourResultActivity.this, LocationSelectionMapActivity.class);
            intent.putExtra("PrimaryNameIsRouteInfo", true);
            intent.putExtra(PARAM_BOOT_MAP_CREATED_TOUR_PLAN, true);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            Route start = TourPlanResultContens.getInstance().getStart();
            intent.putExtra("ParamsLatitude", start.getCoordinate().getLat());
            intent.putExtra("ParamsLongitude", start.getCoordinate().getLon());
            startActivity(intent);
        }
    };

    /**
     * 情報ボタンを押したら呼ばれるリスナ
     */
    private final View.OnClickListener mInfomationListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The row stored itself as the tag in setUpResultView, so the tag identifies the
            // clicked spot.
            Object tagData = view.getTag();
            if (tagData != null && tagData instanceof ItemSpotAndTrans) {
                ItemSpotAndTrans item = (ItemSpotAndTrans)tagData;
                String conte = item.getContDivision();
                if (conte != null) {
                    int pinType = item.getPinType();
                    // Pin 8 is checked first, so such a row opens shooting-spot info even if its
                    // division is one of the resort values.
                    if (pinType == 8) {
                        showShootingSpotInfo(item);
                    } else if (conte.equals("KNK_ZPOI_ENG")
                            || conte.equals("KNK_IMG_ENG") || conte.equals("KNK_OLC")) {
                        showResortInfo(item);
                    } else if (pinType == 6
                            || pinType == 7) {
                        showShopDetailInfo(item);
                    }
                }
            }
        }
    };

    /** 観光施設の情報表示ダイアログ向け作成情報 */
    private Resort mResort;

    /**
     * 撮影スポットの情報を表示する
     */
    private void showShootingSpotInfo(final ItemSpotAndTrans item) {
        // A resort already on the row is shown at once; otherwise a lookup runs only when both
        // photo id and POI id are non-empty, and if either is missing nothing happens.
        if (item != null) {
            final Resort resort = item.getInfomationAsResort();
            if (resort == null) {
                final String photoId = item.getPhotoId();
                final String poiId = item.getPoiId();
                if (photoId != null && photoId.length() > 0 && poiId != null && poiId.length() > 0) {
                    // 観光施設情報の作成
                    setCommProgressCancelListener(mExecuteCgiCancelListener);
                    // dataReadSuccess is cleared before the request and set only on a "0000"
                    // response, so the finally block shows the error dialog on every other
                    // outcome.
                    dataReadSuccess = false;
                    showDialog(DIALOG_COMM_PROGRESS);
                    mExecuteCgi = new KankoCgi(this, new KankoCgi.KankoCgiListener() {
                        @Override
                        public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
                            try {
                                if (header != null && body != null) {
                                    String status = header.getString("status");
                                    if (status.equals("0000")) {
                                        Resort resort = ResortJSONConverter.toResort(body);
                                        // 写真IDも合わせて渡す
                                        setResortInfo(resort, photoId);
                                        // The photo id is passed along with the resort so the info
                                        // dialog can tie the spot to its photo.
                                        showDialog(DIALOG_SHOOTING_POINT_INFO);
                                        dataReadSuccess = true;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } finally {
                                mExecuteCgi = null;
                                dismissDialog(DIALOG_COMM_PROGRESS);
                                if (!dataReadSuccess) {
                                    showDialog(DIALOG_COMM_ERROR);
                                }
                            }
                        }
                    });
                    // The content division is sent with the POI id to select which resort data to
                    // return.
                    mExecuteCgi.getResort(item.getPoiId(), item.getContDivision());
                }
            } else {
                setResortInfo(resort, item.getPhotoId());
                showDialog(DIALOG_SHOOTING_POINT_INFO);
            }
        }
    }

    /**
     * 観光施設の情報を表示する
     */
    private void showResortInfo(final ItemSpotAndTrans item) {
        // Uses a resort already on the row when present; otherwise fetches it when the POI id is
        // non-empty and then hands it to checkPayNeeded.
        if (item != null) {
            Resort resort = item.getInfomationAsResort();
            if (resort == null) {
                String poi_id = item.getPoiId();
                if (poi_id != null && poi_id.length() > 0) {
                    // 観光施設情報の作成
                    setCommProgressCancelListener(mExecuteCgiCancelListener);
                    dataReadSuccess = false;
                    this.showDialog(DIALOG_COMM_PROGRESS);
                    mExecuteCgi = new KankoCgi(this, new KankoCgi.KankoCgiListener() {
                        @Override
                        public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
                            try {
                                if (header != null && body != null) {
                                    String status = header.getString("status");
                                    if (status.equals("0000")) {
                                        // The fetched resort is kept in mResort, which
                                        // onActivityResult later passes to setResortInfo under
                                        // REQUEST_FIRE.
                                        mResort = ResortJSONConverter.toResort(body);
                                        checkPayNeeded(mResort);
                                        // Returning here skips the cleanup below, so on success
                                        // mExecuteCgi and the progress dialog are left to the code
                                        // that follows checkPayNeeded.
                                        return;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // On a JSON error or a failed response the stored resort and the
                            // request are cleared and the progress dialog is dismissed.
                            mResort = null;
                            mExecuteCgi = null;
                            dismissDialog(DIALOG_COMM_PROGRESS);
                            if (!dataReadSuccess) {
                                showDialog(DIALOG_COMM_ERROR);
                            }
                        }
                    });
                    mExecuteCgi.getResort(item.getPoiId(), item.getContDivision());
                }
            } else {
                mResort = resort;
                // The cached path sets the dialog info directly, with no photo id, before the pay
                // check.
                setResortInfo(mResort, null);
                checkPayNeeded(mResort);
            }
        }
    }

    /**
     * 店舗の詳細情報を表示する
     */
    private void showShopDetailInfo(ItemSpotAndTrans item) {
        // Shop rows open a separate detail screen, identified by POI id and flagged as coming from
        // the map.
        if (item != null) {
            Intent intent = new Intent(this, ShopDetailInfo.class);
            intent.putExtra("poi_id", item.getPoiId());
            intent.putExtra("from_map", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    /**
     * ツアーの写真&観光地の名前を設定する
     */
    private void setPhotoAndSubject() {
        // ArrayListの作成
        List<PhotoAndSubject> list = new ArrayList<PhotoAndSubject>();
        // ツアー経路情報の取得
        TourPlanResultContens contens = TourPlanResultContens.getInstance();
        List<Route> routeList = contens.getRouteList();
        // リストを作成
        for (Route route : routeList) {
            // One entry per route point, in route order, each built from that point's photo and
            // resort conversions.
            PhotoAndSubject item = new PhotoAndSubject(route.convertPhoto(), route.convertResort());
            list.add(item);
        }
        // ツアー経路情報をマップへ
        LocationSelectionMapActivity.sPhotoAndSubjects = list;
    }

    /**
     * 適切な保存ボタンの状態を設定する
     */
    public void evalSaveBtnSaveRegister() {
        // ルートが保存されたかどうかの判定
        if (TourPlanResultContens.getInstance().isSavedRoute()) {
            // Depends on mResultView being set, which holds whenever init did not finish the
            // activity.
            mResultView.setBtnSaveRegisterEnable(false);
        } else {
            mResultView.setBtnSaveRegisterEnable(true);
        }
    }
}
