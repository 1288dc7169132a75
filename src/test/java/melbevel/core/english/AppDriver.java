package melbevel.core.english;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kankostub.KankoServer;

/**
 * Plays Android's part for the tests and the start command: one task's back stack. It starts the
 * activities the app asks for (pausing the one below; the new one's window gets the focus), finishes
 * those that finish (resuming the one below), hands results back, and lets the main thread run while
 * the stand-in server answers.
 */
public class AppDriver {
    private static final long TIMEOUT_MILLIS = 20000;
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();

    /** Each driver is a new process: the app's singletons start empty, as after a cold start. */
    public AppDriver() {
        RootActivity.sAppBootStatus = 0;
        clearStatic(melbevel.core.english.util.KankoWebView.class, "sWebView");
        clearStatic(melbevel.core.english.util.ForeignRoamingChecker.class, "sRoamingChecker");
        clearStatic(melbevel.core.english.database.KankoDB.class, "sInstance");
        melbevel.core.english.map.activity.MapActivity.sPhotoAndSubjects = null;
        melbevel.core.english.map.TourPlanResultContens.getInstance().clean();
    }

    private static void clearStatic(Class<?> cls, String field) {
        try {
            java.lang.reflect.Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static KankoServer server() {
        try {
            return KankoServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, and finishes what finished, until the condition holds. */
    public void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = mStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = mStack.get(i);
            if (c.get().isFinishing()) {
                boolean top = i == mStack.size() - 1;
                if (top) {
                    c.pause();
                }
                c.stop().destroy();
                mStack.remove(i);
                if (top && !mStack.isEmpty()) {
                    ActivityController<? extends Activity> below = mStack.get(mStack.size() - 1);
                    below.restart().start().resume();
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    public Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /** Waits for the next activity that the given one starts. */
    public Intent nextStarted(Activity activity) {
        final ShadowActivity shadow = shadowOf(activity);
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the next activity that the given one starts for a result. */
    public ShadowActivity.IntentForResult nextStartedForResult(Activity activity) {
        final ShadowActivity shadow = shadowOf(activity);
        final ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        waitUntil(() -> (next[0] = shadow.getNextStartedActivityForResult()) != null);
        shadow.getNextStartedActivity(); // the same start, as the plain queue records it too
        return next[0];
    }

    /**
     * Starts the activity an intent names on top of the stack, as Android would: CLEAR_TASK empties
     * the stack first; CLEAR_TOP or REORDER_TO_FRONT with that activity in the stack brings it back
     * with onNewIntent.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        String name = intent.getComponent().getClassName();
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (int i = mStack.size() - 1; i >= 0; i--) {
                mStack.get(i).get().finish();
            }
            idle();
        } else if ((flags & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) != 0) {
            for (int i = mStack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = mStack.get(i);
                if (c.get().getClass().getName().equals(name)) {
                    if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                        for (int j = mStack.size() - 1; j > i; j--) {
                            mStack.get(j).get().finish();
                        }
                        idle();
                        c.pause();
                    } else if (c != mStack.get(mStack.size() - 1)) {
                        mStack.get(mStack.size() - 1).pause();
                        mStack.remove(i);
                        mStack.add(c);
                        c.restart().start();
                    } else {
                        c.pause();
                    }
                    c.newIntent(intent);
                    c.resume();
                    idle();
                    return (T) c.get();
                }
            }
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(name);
            if (!mStack.isEmpty()) {
                mStack.get(mStack.size() - 1).pause();
            }
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
            if (!mStack.isEmpty()) {
                mStack.get(mStack.size() - 1).stop();
            }
            mStack.add(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts what the activity starts next. */
    public <T extends Activity> T follow(Activity activity) {
        return start(nextStarted(activity));
    }

    /** Hands the finished activity's result to the one that started it. */
    public void deliverResult(Activity caller, ShadowActivity.IntentForResult request, Activity finished) {
        shadowOf(caller).receiveResult(request.intent, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    /** The launcher's intent for the app. */
    public static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(context, Splash.class.getName());
        return intent;
    }

    /** GPS on, as on a phone whose user allows location. */
    public static void enableGps() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The phone's active, connected network: ConnectivityManager.TYPE_WIFI, TYPE_MOBILE, ... */
    public static void setActiveNetwork(int type) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, type, 0, true, android.net.NetworkInfo.State.CONNECTED));
    }

    /** Starts the app from the launcher, agrees to the terms of use, and returns the home screen. */
    public TopPage bootToTop() {
        return start(boot(launcherIntent()));
    }

    /** Splash started by another app with these extras: agrees to the terms and returns what the boot opens. */
    public Intent bootFromOutside(Intent extras) {
        return boot(new Intent(extras).setClassName(RuntimeEnvironment.getApplication(), Splash.class.getName()));
    }

    private Intent boot(Intent toSplash) {
        server();
        enableGps();
        Splash splash = start(toSplash);
        RootActivity root = follow(splash);
        ShadowActivity.IntentForResult terms = nextStartedForResult(root);
        TermOfService tos = start(terms.intent);
        click(tos, R.id.agree);
        deliverResult(root, terms, tos);
        return nextStarted(root);
    }

    /** A backend call as the app makes it, for what a test registers or reads beside the app. */
    public static JSONObject call(String cgi, String... keyValues) throws Exception {
        StringBuilder url = new StringBuilder(KankoServer.BASE + "/kanko/" + cgi + ".php?output=0");
        for (int i = 0; i < keyValues.length; i += 2) {
            url.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return new JSONObject(out.toString("UTF-8")).getJSONObject("result");
    }

    public void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    /** Taps a list's row as its user can: only one that is on screen. */
    public void clickItem(AdapterView<?> list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null || !row.isShown()) {
            throw new AssertionError("row " + position + " not on screen: " + list);
        }
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Taps a view as its user can: only one that is on screen. */
    public void click(View view) {
        if (!view.isShown()) {
            throw new AssertionError("not on screen: " + view);
        }
        view.performClick();
        idle();
    }
}
