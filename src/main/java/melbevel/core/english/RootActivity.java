package melbevel.core.english;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;

import melbevel.core.english.check.Check;
import melbevel.core.english.collection.CollectionInfo;
import melbevel.core.english.collection.CollectionListPrefs;
import melbevel.core.english.database.KankoDB;
import melbevel.core.english.map.activity.LocationSelectionMapActivity;
import melbevel.core.english.map.activity.MapActivity;
import melbevel.core.english.model.Announce;
import melbevel.core.english.model.KankoPreferences;
import melbevel.core.english.model.KankoPreferences.PreferenceKey;
import melbevel.core.english.model.VersionUp;
import melbevel.core.english.util.CloseableHttpClient;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.KankoWebView;
import melbevel.core.english.util.NetworkState;
import melbevel.core.english.util.jsonconverter.AnnounceJSONConverter;
import melbevel.core.english.util.jsonconverter.FirstContactJSONConverter;
import melbevel.core.english.widget.GpsWarningDialog;
import melbevel.core.english.widget.KankoAlertDialog;
import melbevel.core.english.widget.RoamingWarnDialog;

/**
 * Boots the app: warnings, user authentication, terms of use, FirstContact with the server, forced
 * update, then the home screen or the screen an outside app asked for. It stays at the bottom of
 * the task.
 */
public class RootActivity extends KankoActivity {
    /** 0 not booted, 1 booting, 2 booted. */
    public static int sAppBootStatus = 0;

    private static final int DIALOG_OFFLINE = 0;
    private static final int DIALOG_BOOT_ERROR = 1;
    private static final int DIALOG_AIRPLANE_MODE = 4;
    private static final int DIALOG_ROAMING = 6;
    private static final int DIALOG_GPS = 7;
    private static final int REQUEST_AUTH = 1;
    private static final int REQUEST_TERMS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setBootedCheckable(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        CloseableHttpClient.setDefaultUserAgent(this);
        KankoWebView.init(this);
        CookieSyncManager.createInstance(this);
        boot();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (sAppBootStatus == 2 && !intent.getBooleanExtra("reauth", false)) {
            startTarget(null);
        } else {
            boot();
        }
    }

    private void boot() {
        sAppBootStatus = 1;
        KankoPreferences pref = new KankoPreferences(this);
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (pref.getBoolean(PreferenceKey.ROAMING_CHECK, true) && tm != null && tm.isNetworkRoaming()) {
            showDialog(DIALOG_ROAMING);
        } else if (pref.getBoolean(PreferenceKey.GPS_CHECK, true)
                && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showDialog(DIALOG_GPS);
        } else if (isAirplainMode()) {
            showDialog(DIALOG_AIRPLANE_MODE);
        } else if (isOffline()) {
            showDialog(DIALOG_OFFLINE);
        } else {
            AppUserAuthentication.loadAuthTime(this);
            validateAppUserAuth();
        }
    }

    public boolean isAirplainMode() {
        return Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    public boolean isOffline() {
        return NetworkState.getState(this) == -1;
    }

    /** Authenticates the user when needed, then goes on to the terms of use. */
    public void validateAppUserAuth() {
        if (AppUserAuthentication.needAuth(this)) {
            Intent intent = new Intent(this, AppUserAuthentication.class);
            intent.putExtra("splash", true);
            startActivityForResult(intent, REQUEST_AUTH);
        } else {
            checkTermOfService();
        }
    }

    /** The terms are agreed once per app version. */
    private void checkTermOfService() {
        int agreed = new KankoPreferences(this).getInt(PreferenceKey.VERSION_CODE, -1);
        if (agreed != getVersionCode()) {
            startActivityForResult(new Intent(this, TermOfService.class), REQUEST_TERMS);
        } else {
            firstContact();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_AUTH) {
            if (resultCode == RESULT_OK) {
                checkTermOfService();
            } else {
                intentFinishApp();
            }
        } else if (requestCode == REQUEST_TERMS) {
            if (resultCode == RESULT_OK) {
                firstContact();
            } else {
                intentFinishApp();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void firstContact() {
        setCommProgressCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                intentFinishApp();
            }
        });
        showDialog(DIALOG_COMM_PROGRESS);
        final KankoPreferences pref = new KankoPreferences(this);
        Announce announce = new Announce();
        announce.setId(pref.getString(PreferenceKey.ANNOUNCE_ID, ""));
        announce.setDspCount(pref.getInt(PreferenceKey.ANNOUNCE_DISPLAYED_COUNT, 0));
        new KankoCgi(this, new KankoCgi.KankoCgiListener() {
            public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
                dismissDialog(DIALOG_COMM_PROGRESS);
                if (body == null || header == null || !"0000".equals(header.optString("status"))) {
                    showDialog(DIALOG_BOOT_ERROR);
                    return;
                }
                try {
                    onFirstContact(body);
                } catch (Exception e) {
                    e.printStackTrace();
                    showDialog(DIALOG_BOOT_ERROR);
                }
            }
        }).getFirstContact(announce);
    }

    private void onFirstContact(JSONObject body) throws Exception {
        KankoDB db = KankoDB.getInstance(this);
        db.setFirstContact(this, body);
        db.getMyDataUpdateInfo(this);

        JSONObject cache = new JSONObject();
        cache.put(FirstContactJSONConverter.TOP_INFO, body.getJSONObject(FirstContactJSONConverter.TOP_INFO));
        OutputStream out = openFileOutput(TopPage.TOPPAGE_JSON_FILE, MODE_PRIVATE);
        out.write(cache.toString().getBytes("UTF-8"));
        out.close();

        VersionUp versionUp = FirstContactJSONConverter.toVersionupInfo(body);
        if (versionUp != null) {
            Intent intent = new Intent(this, VersionUpActivity.class);
            intent.putExtra(VersionUpActivity.INST_URL, versionUp.getInstUrl());
            intent.putExtra(VersionUpActivity.VERUP_URL, versionUp.getVerupUrl());
            startActivity(intent);
            return;
        }
        sAppBootStatus = 2;
        startTarget(announceToShow(body));
    }

    /**
     * An announcement is shown at most dsp_cnt times; the count restarts for a new announcement.
     */
    private String announceToShow(JSONObject body) throws JSONException {
        JSONObject info = body.optJSONObject(Announce.INFO);
        if (info == null) {
            return null;
        }
        Announce announce = AnnounceJSONConverter.toAnnounce(info);
        KankoPreferences pref = new KankoPreferences(this);
        int shown = announce.getId().equals(pref.getString(PreferenceKey.ANNOUNCE_ID, ""))
                ? pref.getInt(PreferenceKey.ANNOUNCE_DISPLAYED_COUNT, 0) : 0;
        if (shown >= announce.getDspCount()) {
            return null;
        }
        pref.startEdit();
        pref.putString(PreferenceKey.ANNOUNCE_ID, announce.getId());
        pref.putString(PreferenceKey.ANNOUNCE_TITLE, announce.getTitle());
        pref.putString(PreferenceKey.ANNOUNCE_MESSAGE, announce.getMessage());
        pref.putString(PreferenceKey.ANNOUNCE_INFO_URL, announce.getInfoUrl());
        pref.putInt(PreferenceKey.ANNOUNCE_DISPLAYED_COUNT, shown + 1);
        pref.commitEdit();
        return announce.getInfoUrl();
    }

    /**
     * Opens the screen that an outside app named with "class" (extras, or the query of the "uri"
     * extra), or without a class the map at its "lttd" and "lgtd", else the home screen.
     */
    private void startTarget(String announceUrl) {
        Intent in = getIntent();
        Bundle extras = in.getExtras() != null ? new Bundle(in.getExtras()) : new Bundle();
        String uri = extras.getString(Splash.URI);
        if (uri != null) {
            Uri data = Uri.parse(uri);
            for (String key : data.getQueryParameterNames()) {
                extras.putString(key, data.getQueryParameter(key));
            }
        }
        String target = extras.getString(Splash.CLASS);
        boolean asTop = extras.getBoolean(Splash.START_AS_TOP, false)
                || "true".equals(extras.getString(Splash.START_AS_TOP));
        Intent intent;
        if (Splash.CLASS_CHECK.equals(target)) {
            intent = new Intent(this, Check.class);
        } else if (Splash.CLASS_COLLECTION_LIST_PREFS.equals(target)) {
            intent = new Intent(this, CollectionListPrefs.class);
        } else if (Splash.CLASS_COLLECTION_INFO.equals(target)) {
            intent = new Intent(this, CollectionInfo.class);
        } else if (target == null && extras.containsKey(Splash.LAT) && extras.containsKey(Splash.LON)) {
            // The map at the given point, showing the given genres, as Launcher.testMap opens it.
            intent = new Intent(this, LocationSelectionMapActivity.class);
            intent.putExtra(MapActivity.PARAMS_IS_EXTERNAL_BOOT, true);
            intent.putExtra(MapActivity.PARAMS_CENTER_LATTUDE, Integer.parseInt(String.valueOf(extras.get(Splash.LAT))));
            intent.putExtra(MapActivity.PARAMS_CENTER_LONGITUDE, Integer.parseInt(String.valueOf(extras.get(Splash.LON))));
            intent.putExtra(MapActivity.PARAMS_EXTERNAL_VISIBLE_GENRE_CODE, extras.getString(Splash.GENRE_CD));
            intent.putExtra(MapActivity.PARAMS_VISIBLE_POIS, true);
        } else {
            intent = new Intent(this, TopPage.class);
            if (announceUrl != null) {
                intent.putExtra(TopPage.ANNOUNCE_URL, announceUrl);
            }
            if (extras.containsKey(TopPage.TAPPED_ID_FOR_REAUTH)) {
                intent.putExtra(TopPage.TAPPED_ID_FOR_REAUTH, extras.getInt(TopPage.TAPPED_ID_FOR_REAUTH));
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return;
        }
        intent.putExtras(extras);
        intent.putExtra(Splash.START_AS_TOP, asTop);
        startActivity(intent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                showDialog(DIALOG_EXIT_APP);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_ROAMING:
            return new RoamingWarnDialog(this);
        case DIALOG_GPS:
            return new GpsWarningDialog(this);
        case DIALOG_OFFLINE:
            return createBootAlert(R.string.new_networkerr_title, R.string.new_networkerr_msg);
        case DIALOG_AIRPLANE_MODE:
            return createBootAlert(R.string.error, R.string.boot_airplain_mode);
        case DIALOG_BOOT_ERROR:
            KankoAlertDialog error = new KankoAlertDialog(this);
            error.setTitle(R.string.error);
            error.setMessage(R.string.boot_error);
            error.setCancelable(false);
            error.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.reboot), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    firstContact();
                }
            });
            error.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.exit), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    intentFinishApp();
                }
            });
            return error;
        default:
            return super.onCreateDialog(id);
        }
    }

    /** Retry boots again; OK leaves the app. */
    private Dialog createBootAlert(int titleId, int messageId) {
        KankoAlertDialog dialog = new KankoAlertDialog(this);
        dialog.setTitle(titleId);
        dialog.setMessage(messageId);
        dialog.setCancelable(false);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.new_networkerr_buttonok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        intentFinishApp();
                    }
                });
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.new_networkerr_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        boot();
                    }
                });
        return dialog;
    }
}
