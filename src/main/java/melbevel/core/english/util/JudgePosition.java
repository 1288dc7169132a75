package melbevel.core.english.util;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

/**
 * Asks judgePosition.php whether a point (ms of arc) lies in the service region.
 */
public class JudgePosition {
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * 0 inside the region, another value outside; -1 when the server gave no answer. The request
     * runs on the caller's thread, so callers run this off the UI thread.
     */
    public static int judgePositionResult(String url, String lat, String lon) {
        int result = -1;
        CloseableHttpClient http = new CloseableHttpClient();
        HttpConnectionParams.setConnectionTimeout(http.getParams(), TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(http.getParams(), TIMEOUT_MILLIS);
        try {
            String body = http.execute(new HttpGet(url + "?lttd=" + lat + "&lgtd=" + lon + "&output=0"),
                    new BasicResponseHandler());
            JSONObject reply = new JSONObject(body).getJSONObject("result");
            if ("0000".equals(reply.getJSONObject("header").getString("status"))) {
                result = reply.getJSONObject("body").getInt("judge");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            http.close();
        }
        return result;
    }
}
