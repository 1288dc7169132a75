/*
 * Settings screen that lets the user clear stored data, reset app preferences, link or unlink
 * Twitter, Facebook and mixi, and pick a slide-show interval and whether facility names are shown.
 * Clicks reach onClick, which opens managed dialogs by integer id. The OK handlers of those
 * dialogs either call initMyData, which sends a server request and then updates the local
 * database, or reset preferences and tokens directly. The service buttons work through
 * mCurrentOutside and mCurrentOutsideButton, which hold the pending service between the click and
 * the dialog button and survive recreation by button id. Slide-show and facility-name choices live
 * only in fields until onPause writes them.
 */
package melbevel.core.english;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.database.KankoDB;
import melbevel.core.english.model.KankoPreferences;
import melbevel.core.english.model.KankoPreferences.PreferenceKey;
import melbevel.core.english.sns.FacebookManager;
import melbevel.core.english.sns.MixiManager;
import melbevel.core.english.sns.OutsideCooperation;
import melbevel.core.english.sns.OutsideCooperation.AuthFinishListhener;
import melbevel.core.english.sns.TwitterManager;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.PoiGenrePreference;
import melbevel.core.english.util.jsonconverter.CommHeaderJsonConverter;
import melbevel.core.english.widget.KankoAlertDialog;
import melbevel.core.english.widget.KankoDialog;

public class KankoSetting extends KankoActivity implements OnClickListener, OnCheckedChangeListener {
    /**
     * The first five ids open a confirmation dialog for each clear action. These ids share one
     * namespace with the superclass's dialogs, such as DIALOG_COMM_PROGRESS, so a new id must not
     * take a value the superclass already handles.
     */
    private final static int DIALOG_INIT_FAVORITE_PHOTO = 1;
    private final static int DIALOG_INIT_FAVORITE = 2;
    private final static int DIALOG_INIT_VISIT_LOG = 3;
    private final static int DIALOG_INIT_TOUR_REGISTRATION = 4;
    private final static int DIALOG_INIT_APPLI_SETTING = 5;

    private final static int DIALOG_FAILED_SETTING_CHANGE = 6;
    private final static int DIALOG_OUTSIDE_AUTH_CONFIRM = 7;
    private final static int DIALOG_OUTSIDE_DELETE_CONFIRM = 8;
    private final static int DIALOG_FAILED_INIT_MY_DATA = 9;

    /**
     * Bundle key holding the view id of the service button whose dialog was pending, so onCreate
     * can rebuild mCurrentOutside after recreation.
     */
    private final static String STATE_CURRENT_OUTSIDE_BUTTON = "current_outside_button";

    private RelativeLayout mInitFavoritePhoto;
    private RelativeLayout mInitFavorite;
    private RelativeLayout mInitVisitLog;
    private RelativeLayout mInitTourRegistration;
    private RelativeLayout mInitAppliSetting;

    private Button mTwitterSetBtn;
    private Button mFacebookSetBtn;
    private Button mMixiSetBtn;

    private RelativeLayout mDispFacilityLayout;
    private CheckBox mDispFacilityNameCheck;

    private RadioGroup mSlideShowGroup;

    private KankoCgi mExecuteCgi;
    /**
     * Created once per activity and handed to the progress dialog before each request, so Back
     * during a request can reach mExecuteCgi.
     */
    private final DialogInterface.OnCancelListener mExecuteCgiCancelListener = new ExecuteCgiCancelListener(this);

    /**
     * Working copy of the slide interval in milliseconds: 3000, 5000 or 10000 once a radio is
     * picked. It is persisted only in onPause.
     */
    private int mSlideShowTime;
    private boolean mIsDispFacilityName;

    /**
     * Set by setupOutsideButton and cleared by every auth and delete dialog button.
     * onPrepareDialog and the OK handlers dereference it, so it must be non-null whenever those
     * two dialogs are shown.
     */
    OutsideCooperation mCurrentOutside;
    Button mCurrentOutsideButton;

    TwitterManager mTwitter;
    FacebookManager mFacebook;
    MixiManager mMixi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // bindViews must run before initViews, because initViews works on the radio group and
        // checkbox fields that bindViews fills. Checking a radio there fires onCheckedChanged,
        // which writes the same value back to mSlideShowTime.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kanko_setting);
        bindViews();
        initViews();
        // Dialogs opened with showDialog are restored by the framework after onCreate, and their
        // prepare step reads mCurrentOutside, so the pending service is rebuilt here first.
        if (savedInstanceState != null) {
            int buttonId = savedInstanceState.getInt(STATE_CURRENT_OUTSIDE_BUTTON, View.NO_ID);
            if (buttonId == R.id.btn_setting_twitter) {
                setOutsideCurrentItem(mTwitter, mTwitterSetBtn);
            } else if (buttonId == R.id.btn_setting_facebook) {
                setOutsideCurrentItem(mFacebook, mFacebookSetBtn);
            } else if (buttonId == R.id.btn_setting_mixi) {
                setOutsideCurrentItem(mMixi, mMixiSetBtn);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when no service dialog is pending. onCreate then reads View.NO_ID,
        // matches no button and leaves the fields null.
        if (mCurrentOutsideButton != null) {
            outState.putInt(STATE_CURRENT_OUTSIDE_BUTTON, mCurrentOutsideButton.getId());
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The platform builds each id's dialog once and caches it. Text that changes from show to
        // show therefore belongs in onPrepareDialog, not here.
        Dialog dialog = null;
        switch (id) {
        case DIALOG_INIT_FAVORITE_PHOTO: {
            InitConfirmDialog dlg = new InitConfirmDialog(this);
            dialog = dlg;
            dlg.setMsg(getString(R.string.favorite_photo_init_confirm_msg));
            dlg.setBtnOkListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog(DIALOG_INIT_FAVORITE_PHOTO);
                    // Bit flag 8 is favorite photos. On success, the callback in initMyData also
                    // marks them updated and refreshes them in the local database.
                    initMyData(8);
                }
            });
            break;
        }
        case DIALOG_INIT_FAVORITE: {
            InitConfirmDialog dlg = new InitConfirmDialog(this);
            dialog = dlg;
            dlg.setMsg(getString(R.string.area_guide_init_confirm_msg));
            dlg.setBtnOkListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog(DIALOG_INIT_FAVORITE);
                    // Flag 4 only goes to the server. On success the callback does no local work
                    // for it beyond the done toast.
                    initMyData(4);
                }
            });
            break;
        }
        case DIALOG_INIT_VISIT_LOG: {
            InitConfirmDialog dlg = new InitConfirmDialog(this);
            dialog = dlg;
            dlg.setMsg(getString(R.string.visit_log_init_confirm_msg));
            dlg.setBtnOkListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog(DIALOG_INIT_VISIT_LOG);
                    // Flag 2 likewise has no local follow-up in the success callback.
                    initMyData(2);
                }
            });
            break;
        }
        case DIALOG_INIT_TOUR_REGISTRATION: {
            InitConfirmDialog dlg = new InitConfirmDialog(this);
            dialog = dlg;
            dlg.setMsg(getString(R.string.route_plan_init_confirm_msg));
            dlg.setBtnOkListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog(DIALOG_INIT_TOUR_REGISTRATION);
                    // Flag 1 also makes the success callback set the my-tour updated mark in
                    // KankoDB.
                    initMyData(1);
                }
            });
            break;
        }
        case DIALOG_INIT_APPLI_SETTING: {
            InitConfirmDialog dlg = new InitConfirmDialog(this);
            dialog = dlg;
            dlg.setMsg(getString(R.string.app_setting_init_confirm_msg));
            dlg.setBtnOkListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes every listed key, stored service tokens included, in one edit that
                    // is committed before initViews re-reads the defaults. Next it clears cached
                    // POI genre data, calls clearToken on each manager and relabels all three
                    // buttons as login.
                    KankoPreferences pref = new KankoPreferences(KankoSetting.this);
                    pref.startEdit();
                    pref.remove(PreferenceKey.SET_SLIDE_SHOW_SWITCH_TIME);
                    pref.remove(PreferenceKey.SET_DISP_FACILITY_NAME);
                    pref.remove(PreferenceKey.SNS_FACEBOOK_ACESS_TOKEN);
                    pref.remove(PreferenceKey.SNS_MIXI_REFRESH_TOKEN);
                    pref.remove(PreferenceKey.SNS_MIXI_ACCESS_TOKEN);
                    pref.remove(PreferenceKey.SNS_MIXI_EXPIRE_DATE);
                    pref.remove(PreferenceKey.SNS_TWITTER_ACCESS_TOKEN);
                    pref.remove(PreferenceKey.SNS_TWITTER_ACCESS_TOKEN_SECRET);
                    pref.remove(PreferenceKey.MAP_SCALE);
                    pref.remove(PreferenceKey.MAP_PIXELSCALE);
                    pref.remove(PreferenceKey.MAP_GALLERY_VISIBLE);
                    pref.remove(PreferenceKey.MAP_POI_NAME_VISIBLE);
                    pref.remove(PreferenceKey.MAP_ROUTE_PLAN_DIALOG_DISABLE);
                    pref.remove(PreferenceKey.MAP_ROUTE_PLAN_VIA_DIALOG_DISABLE);
                    pref.remove(PreferenceKey.MAP_POI_GENRE_NEED_REFRESH);
                    pref.commitEdit();
                    // This resets mSlideShowTime to MID and mIsDispFacilityName to true. onPause
                    // writes both back, so those two keys return holding the defaults.
                    initViews();
                    new PoiGenrePreference(KankoSetting.this).clearData();
                    mTwitter.clearToken();
                    mFacebook.clearToken();
                    mMixi.clearToken();
                    setSnsStatus(false, mTwitterSetBtn);
                    setSnsStatus(false, mFacebookSetBtn);
                    setSnsStatus(false, mMixiSetBtn);
                    // Drops any pending service, so a later auth or delete dialog cannot act on a
                    // stale one.
                    setOutsideCurrentItem(null, null);
                    CookieManager.getInstance().removeAllCookie();
                    CookieSyncManager.getInstance().sync();

                    showInitDoneToast();
                    dismissDialog(DIALOG_INIT_APPLI_SETTING);
                }
            });
            break;
        }
        case DIALOG_OUTSIDE_AUTH_CONFIRM: {
            KankoAlertDialog dlg = new KankoAlertDialog(this);
            dialog = dlg;
            dlg.setTitle(R.string.confirm);
            dlg.setMessage(""); // 使いまわしを想定しているのでダミー。
            dlg.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Authorization finishes asynchronously through the listener. The
                            // pending item is cleared only inside onFinish, so
                            // mCurrentOutsideButton is still set when the result relabels it.
                            mCurrentOutside.executeAuthorize(new AuthFinishListhener() {
                                @Override
                                public void onFinish(boolean result) {
                                    Log.v("SETTING SNS", "service:" + mCurrentOutside.getServiceName() + " return:" + result);
                                    // A true result labels the button logout; false keeps the
                                    // login label.
                                    setSnsStatus(result, mCurrentOutsideButton);
                                    setOutsideCurrentItem(null, null);
                                }
                            });
                        }
                    });
            dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel only forgets the pending service; tokens and labels are
                            // untouched.
                            setOutsideCurrentItem(null, null);
                        }
                    });
            break;
            }
        case DIALOG_OUTSIDE_DELETE_CONFIRM: {
            KankoAlertDialog dlg = new KankoAlertDialog(this);
            dialog = dlg;
            dlg.setTitle(R.string.confirm);
            dlg.setMessage(""); // 使いまわしを想定しているのでダミー。
            dlg.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Unlinking clears the saved token, shows a toast and sets the button
                            // back to login. Only after that is the pending service forgotten.
                            mCurrentOutside.clearToken();
                            Toast.makeText(getApplicationContext(), R.string.release_done, Toast.LENGTH_LONG).show();
                            setSnsStatus(false, mCurrentOutsideButton);
                            setOutsideCurrentItem(null, null);
                        }
                    });
            dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setOutsideCurrentItem(null, null);
                        }
                    });
            break;
        }
        case DIALOG_FAILED_SETTING_CHANGE: {
            KankoAlertDialog dlg = new KankoAlertDialog(this);
            dialog = dlg;
            dlg.setTitle(R.string.error);
            dlg.setMessage(R.string.setting_failed_change);
            dlg.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK on this error closes the whole settings screen, not just the
                            // dialog.
                            finish();
                        }
                    });
            break;
        }
        case DIALOG_FAILED_INIT_MY_DATA: {
            KankoAlertDialog dlg = new KankoAlertDialog(this);
            dialog = dlg;
            dlg.setTitle(R.string.error);
            dlg.setMessage(R.string.failed_init_my_data);
            // A null listener means OK just closes the dialog and the screen stays open.
            dlg.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), (DialogInterface.OnClickListener) null);
            break;
        }
        default:
            // Ids not handled here, such as the progress dialog, are built by KankoActivity.
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DIALOG_OUTSIDE_AUTH_CONFIRM:
            {
                KankoAlertDialog dlg = (KankoAlertDialog)dialog;
                // The message is the service name followed by a fixed text, for example "Twitter"
                // plus the auth confirm string. String.valueOf turns a null name into the text
                // "null" rather than throwing.
                dlg.setMessage(new StringBuilder(String.valueOf(mCurrentOutside.getServiceName()))
                        .append(getString(R.string.outside_auth_confirm_msg)).toString());
            }
            break;
        case DIALOG_OUTSIDE_DELETE_CONFIRM:
            {
                KankoAlertDialog dlg = (KankoAlertDialog)dialog;
                dlg.setMessage(new StringBuilder(String.valueOf(mCurrentOutside.getServiceName()))
                        .append(getString(R.string.init_outsid_confirm_msg)).toString());
            }
            break;
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id, because every row and button shares the single listener set in
        // bindViews.
        int clickedId = v.getId();

        if (clickedId == R.id.init_favorite_photo_layout) {
            showDialog(DIALOG_INIT_FAVORITE_PHOTO);
        } else if (clickedId == R.id.init_favorite_layout) {
            showDialog(DIALOG_INIT_FAVORITE);
        } else if (clickedId == R.id.init_visit_log_layout) {
            showDialog(DIALOG_INIT_VISIT_LOG);
        } else if (clickedId == R.id.init_tour_registration_layout) {
            showDialog(DIALOG_INIT_TOUR_REGISTRATION);
        } else if (clickedId == R.id.init_appli_setting_layout) {
            showDialog(DIALOG_INIT_APPLI_SETTING);
        } else if (clickedId == R.id.btn_setting_twitter) {
            setupOutsideButton((Button)v, mTwitter);
        } else if (clickedId == R.id.btn_setting_facebook) {
            setupOutsideButton((Button)v, mFacebook);
        } else if (clickedId == R.id.btn_setting_mixi) {
            setupOutsideButton((Button)v, mMixi);
        } else if (clickedId == R.id.disp_facility_layout) {
            // A tap on the whole row toggles the field and the checkbox together. The checkbox has
            // no listener of its own, so the field is what onPause saves.
            mIsDispFacilityName = !mIsDispFacilityName;
            mDispFacilityNameCheck.setChecked(mIsDispFacilityName);
        } else {
            Log.v(toString(), "onClick() dispatch error? " + v);
        }
    }

    /**
     * The service and its button are recorded first, because both dialogs and their prepare step
     * read mCurrentOutside. A saved token means the button reads logout, so the delete confirm
     * opens instead of the auth confirm.
     */
    private void setupOutsideButton(Button button, OutsideCooperation outside) {
        this.setOutsideCurrentItem(outside, button);

        if (mCurrentOutside.isTokenSaved()) {
            showDialog(DIALOG_OUTSIDE_DELETE_CONFIRM);
        } else {
            showDialog(DIALOG_OUTSIDE_AUTH_CONFIRM);
        }

    }

    private void bindViews() {
        // The five clear rows, the facility row and all three service buttons route clicks to
        // onClick. The radio group routes to onCheckedChanged.
        mInitFavoritePhoto = (RelativeLayout) findViewById(R.id.init_favorite_photo_layout);
        mInitFavoritePhoto.setOnClickListener(this);
        mInitFavorite = (RelativeLayout) findViewById(R.id.init_favorite_layout);
        mInitFavorite.setOnClickListener(this);
        mInitVisitLog = (RelativeLayout) findViewById(R.id.init_visit_log_layout);
        mInitVisitLog.setOnClickListener(this);
        mInitTourRegistration = (RelativeLayout) findViewById(R.id.init_tour_registration_layout);
        mInitTourRegistration.setOnClickListener(this);
        mInitAppliSetting = (RelativeLayout) findViewById(R.id.init_appli_setting_layout);
        mInitAppliSetting.setOnClickListener(this);

        mSlideShowGroup = (RadioGroup) findViewById(R.id.radioGroup_slide_show);
        mSlideShowGroup.setOnCheckedChangeListener(this);

        mDispFacilityLayout = (RelativeLayout)findViewById(R.id.disp_facility_layout);
        mDispFacilityLayout.setOnClickListener(this);
        mDispFacilityNameCheck = (CheckBox) findViewById(R.id.disp_facility_name);

        // Each manager is created before its button is labelled, so the start label reflects
        // isTokenSaved: logout when a token exists, login otherwise.
        mTwitter = new TwitterManager(this);
        mTwitterSetBtn = (Button) findViewById(R.id.btn_setting_twitter);
        mTwitterSetBtn.setOnClickListener(this);
        setSnsStatus(mTwitter.isTokenSaved(), mTwitterSetBtn);

        mFacebook = new FacebookManager(this);
        mFacebookSetBtn = (Button) findViewById(R.id.btn_setting_facebook);
        mFacebookSetBtn.setOnClickListener(this);
        setSnsStatus(mFacebook.isTokenSaved(), mFacebookSetBtn);

        mMixi = new MixiManager(this);
        mMixiSetBtn = (Button) findViewById(R.id.btn_setting_mixi);
        mMixiSetBtn.setOnClickListener(this);
        setSnsStatus(mMixi.isTokenSaved(), mMixiSetBtn);
    }

    private void initViews() {
        KankoPreferences pref = new KankoPreferences(this);
        // Defaults to MID, the photo viewer's own default. If the stored value equals none of the
        // three enum times, no radio is checked and mSlideShowTime keeps the stored value until the
        // user picks one.
        mSlideShowTime = pref.getInt(PreferenceKey.SET_SLIDE_SHOW_SWITCH_TIME, SlideShowTime.MID
                .getTime());
        // Matches the stored value against the enum times. For example, a stored 10000 checks the
        // max radio.
        if (mSlideShowTime == SlideShowTime.MIN.getTime()) {
            mSlideShowGroup.check(R.id.slide_time_min);
        } else if (mSlideShowTime == SlideShowTime.MID.getTime()) {
            mSlideShowGroup.check(R.id.slide_time_middle);
        } else if (mSlideShowTime == SlideShowTime.MAX.getTime()) {
            mSlideShowGroup.check(R.id.slide_time_max);
        }
        // Facility names are shown when the key is absent, for example right after the app-setting
        // reset.
        mIsDispFacilityName = pref.getBoolean(PreferenceKey.MAP_POI_NAME_VISIBLE, true);
        mDispFacilityNameCheck.setChecked(mIsDispFacilityName);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Unknown checked ids, including -1 from a cleared group, leave mSlideShowTime unchanged.
        if (group.getId() == R.id.radioGroup_slide_show) {
            if (checkedId == R.id.slide_time_min) {
                mSlideShowTime = SlideShowTime.MIN.getTime();
            } else if (checkedId == R.id.slide_time_middle) {
                mSlideShowTime = SlideShowTime.MID.getTime();
            } else if (checkedId == R.id.slide_time_max) {
                mSlideShowTime = SlideShowTime.MAX.getTime();
            }
        }
    }

    /**
     * Writes both working values in one edit and returns commitEdit's result.
     */
    private boolean saveSettingChange() {
        boolean isCommitPreference = false;

        KankoPreferences pref = new KankoPreferences(this);
        pref.startEdit();
        pref.putInt(PreferenceKey.SET_SLIDE_SHOW_SWITCH_TIME, mSlideShowTime);
        pref.putBoolean(PreferenceKey.MAP_POI_NAME_VISIBLE, mIsDispFacilityName);
        isCommitPreference = pref.commitEdit();

        return isCommitPreference;
    }

    /**
     * true means the service is linked, so the button offers logout; false offers login.
     */
    private void setSnsStatus(boolean stat, Button btn) {
        if (stat) {
            btn.setText(R.string.logout);
        } else {
            btn.setText(R.string.login);
        }
    }

    /**
     * Both fields change together. Passing null, null is how every dialog path ends a pending
     * service action.
     */
    private void setOutsideCurrentItem(OutsideCooperation otusideCooperation, Button button) {
        mCurrentOutside = otusideCooperation;
        mCurrentOutsideButton = button;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Settings are saved on every pause, whether the screen is covered or finishing; there is
        // no separate save action.
        saveSettingChange();
    }

    public void showInitDoneToast() {
        Toast.makeText(getApplicationContext(), R.string.clear_done, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the shared progress dialog with the cancel listener, then starts the request. The
     * callback dismisses progress and treats a header status other than "0000", or a JSON or parse
     * exception, as failure. Otherwise it applies local updates for the set bits and shows the
     * done toast.
     */
    private void initMyData(final int dataFlag) {
        setCommProgressCancelListener(mExecuteCgiCancelListener);
        showDialog(DIALOG_COMM_PROGRESS);
        mExecuteCgi = new KankoCgi(this, new KankoCgi.KankoCgiListener() {

            @Override
            public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
                dismissDialog(DIALOG_COMM_PROGRESS);
                try {
                    // エラー
                    if (!CommHeaderJsonConverter.toCommHeader(header).getStatus().equals("0000")) {
                        showDialog(DIALOG_FAILED_INIT_MY_DATA);
                        return;
                    }

                    KankoDB db = KankoDB.getInstance(KankoSetting.this);

                    // お気に入り写真
                    if ((dataFlag & 8) != 0) {
                        db.setFavoritePhotoUpdated(true);
                        db.updateFavoritePhotos(KankoSetting.this);
                    }
                    // マイツアー登録状態
                    if ((dataFlag & 1) != 0) {
                        db.setMyTourUpdated(true);
                    }

                    showInitDoneToast();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showDialog(DIALOG_FAILED_INIT_MY_DATA);
                    return;
                } catch (ParseException e) {
                    e.printStackTrace();
                    showDialog(DIALOG_FAILED_INIT_MY_DATA);
                    return;
                } finally {
                    // Runs after the early returns as well, so mExecuteCgi is null after any
                    // outcome and the cancel listener does nothing to a finished request.
                    mExecuteCgi = null;
                }
            }
        });
        // Started only after the field is assigned, so a cancel during the request reaches this
        // same instance.
        mExecuteCgi.initData(dataFlag);
    }

    /**
     * Holds the activity through a WeakReference, so this field-held listener does not keep a
     * strong reference to it. On cancel it aborts the running request and drops it, so a second
     * cancel does nothing.
     */
    private static class ExecuteCgiCancelListener implements OnCancelListener {
        private final WeakReference<KankoSetting> mKankoSetting;

        public ExecuteCgiCancelListener(KankoSetting setting) {
            mKankoSetting = new WeakReference<KankoSetting>(setting);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            KankoSetting setting = mKankoSetting.get();
            if (setting != null && setting.mExecuteCgi != null) {
                setting.mExecuteCgi.cancel();
                setting.mExecuteCgi = null;
            }
        }
    }

    /**
     * Title-less confirm dialog with OK and Cancel. Cancel dismisses by default. The caller's OK
     * listener must dismiss the dialog itself, as each case in onCreateDialog does.
     */
    static class InitConfirmDialog extends KankoDialog {
        private TextView mMsgBody;
        private Button mBtnOk;
        private Button mBtnCancel;

        public InitConfirmDialog(Context context) {
            super(context);
            // requestWindowFeature has to come before setContentView, or the window rejects the
            // feature.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.init_confirm_dialog_view);
            mMsgBody = (TextView) findViewById(R.id.msg_body);
            mBtnOk = (Button) findViewById(R.id.btn_ok);
            mBtnCancel = (Button) findViewById(R.id.btn_cancel);
            setBtnCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        public void setMsg(String msg) {
            mMsgBody.setText(msg);
        }

        public void setBtnOkListener(android.view.View.OnClickListener listener) {
            mBtnOk.setOnClickListener(listener);
        }

        public void setBtnCancelListener(android.view.View.OnClickListener listener) {
            mBtnCancel.setOnClickListener(listener);
        }
    }

    // 地図の状態
    public enum MapSetting {
        FIXED,
        MOVABLE;
    }

    /**
     * Slide intervals in milliseconds. These getTime values are what the preference stores, so
     * changing one makes older stored values match no radio in initViews.
     */
    public enum SlideShowTime {
        MIN(3000), MID(5000), MAX(10000);

        private int mTime;

        private SlideShowTime(int time) {
            mTime = time;
        }

        public int getTime() {
            return mTime;
        }
    };

}
