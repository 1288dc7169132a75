package melbevel.core.english.util;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks judgePosition.php whether a point (ms of arc) lies in the service region.
 */
public class JudgePosition {
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * 0 inside the region, another value outside; -1 when the server gave no answer. The request
     * runs on its own thread, since the caller is the UI thread.
     */
    public static int judgePositionResult(final String url, final String lat, final String lon) {
        final int[] result = {-1};
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url + "?lttd=" + lat + "&lgtd=" + lon
                            + "&output=0").openConnection();
                    conn.setConnectTimeout(TIMEOUT_MILLIS);
                    conn.setReadTimeout(TIMEOUT_MILLIS);
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    for (int n; (n = in.read(buf)) != -1;) {
                        body.write(buf, 0, n);
                    }
                    in.close();
                    JSONObject reply = new JSONObject(body.toString("UTF-8")).getJSONObject("result");
                    if ("0000".equals(reply.getJSONObject("header").getString("status"))) {
                        result[0] = reply.getJSONObject("body").getInt("judge");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
        try {
            thread.join(TIMEOUT_MILLIS * 2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result[0];
    }
}
