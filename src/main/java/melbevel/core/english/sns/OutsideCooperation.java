/*
 * Each subclass supplies the preference key, the path segment and the name string; the rest is
 * shared. executeAuthorize, tokenCheck and postMessage each start a new thread and send one form
 * POST through request. Each then passes a boolean to its listener through runOnUiThread, whether
 * the call worked or threw. request builds the URL from the action and returns the body on HTTP
 * 200, null otherwise. The token lives only in KankoPreferences: authorize writes it, clearToken
 * removes it, and the check and post read it back with getToken.
 */
package melbevel.core.english.sns;

import android.app.Activity;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.net.URLEncoder;

import melbevel.core.english.R;
import melbevel.core.english.model.KankoPreferences;
import melbevel.core.english.model.KankoPreferences.PreferenceKey;
import melbevel.core.english.util.CloseableHttpClient;

/**
 * Login, token check and posting for one social network. The access token is kept in the app's
 * preferences. The service is reached under cgi_url + "sns/" + its path; every answer comes back
 * on the UI thread.
 */
public abstract class OutsideCooperation {
    public interface TokenCheckListener {
        void onCheck(boolean valid);
    }

    public interface AuthFinishListhener {
        void onFinish(boolean result);
    }

    public interface PostMessageListener {
        void onPostMessage(boolean result);
    }

    /**
     * Used for preferences, string resources and posting results to the UI thread.
     */
    private final Activity mActivity;
    private final PreferenceKey mTokenKey;
    private final String mPath;
    private final int mNameId;

    protected OutsideCooperation(Activity activity, PreferenceKey tokenKey, String path, int nameId) {
        mActivity = activity;
        mTokenKey = tokenKey;
        mPath = path;
        mNameId = nameId;
    }

    /**
     * An empty string stands for no token, as getToken asks for "" as its default.
     */
    public boolean isTokenSaved() {
        return getToken().length() > 0;
    }

    public void clearToken() {
        KankoPreferences pref = new KankoPreferences(mActivity);
        // The removal sits between startEdit and commitEdit, the same bracket that authorize uses
        // to write.
        pref.startEdit();
        pref.remove(mTokenKey);
        pref.commitEdit();
    }

    public String getServiceName() {
        return mActivity.getString(mNameId);
    }

    private String getToken() {
        return new KankoPreferences(mActivity).getString(mTokenKey, "");
    }

    /** Signs in and keeps the token the service hands back. */
    public void executeAuthorize(final AuthFinishListhener listener) {
        new Thread(new Runnable() {
            public void run() {
                String token = null;
                try {
                    // A refused request gives a null body, and a reply without access_token fails
                    // getString; both end in the catch with token still null.
                    token = new JSONObject(request("authorize", "app=" + mActivity.getPackageName()))
                            .getString("access_token");
                    KankoPreferences pref = new KankoPreferences(mActivity);
                    pref.startEdit();
                    pref.putString(mTokenKey, token);
                    pref.commitEdit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // True once access_token was read from the reply; the listener is called on the UI
                // thread either way.
                final boolean ok = token != null;
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        listener.onFinish(ok);
                    }
                });
            }
        }).start();
    }

    /** Asks the service whether the saved token is still valid. */
    public void tokenCheck(final TokenCheckListener listener) {
        new Thread(new Runnable() {
            public void run() {
                boolean valid = false;
                try {
                    // Without a saved token no request is sent and the answer is false; otherwise
                    // only an HTTP 200 from verify counts as valid.
                    valid = isTokenSaved() && request("verify", "access_token=" + enc(getToken())) != null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setTokenResult(listener, valid);
            }
        }).start();
    }

    /** Hands a known check result to the listener on the UI thread. */
    public void setTokenResult(final TokenCheckListener listener, final boolean valid) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                listener.onCheck(valid);
            }
        });
    }

    public void postMessage(final String message, final PostMessageListener listener) {
        new Thread(new Runnable() {
            public void run() {
                boolean ok = false;
                try {
                    // Both values are form-encoded, so a message "a b&c" is sent as
                    // message=a+b%26c. The saved token is sent as found, which is "" when none is
                    // saved.
                    ok = request("post", "access_token=" + enc(getToken()) + "&message=" + enc(message)) != null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final boolean result = ok;
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        listener.onPostMessage(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Declared to throw because URLEncoder.encode throws a checked exception for the charset name;
     * UTF-8 is always supported.
     */
    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /** POSTs the form to the service; the reply body, or null when the service refused. */
    private String request(String action, String form) throws Exception {
        // For TwitterManager and the action "verify", the URL is cgi_url followed by
        // sns/twitter/verify.
        HttpPost post = new HttpPost(mActivity.getString(R.string.cgi_url) + "sns/" + mPath + "/" + action);
        post.setEntity(new StringEntity(form, "application/x-www-form-urlencoded", "UTF-8"));
        CloseableHttpClient http = new CloseableHttpClient();
        try {
            HttpResponse response = http.execute(post);
            // Any status other than 200 yields null, which every caller treats as failure.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } finally {
            // Closes the client after a reply, a refusal or an exception.
            http.close();
        }
    }
}
