package kankostub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** The backend stand-in's rules that the app's jobs rest on, through HTTP as the app calls them. */
public class KankoServerTest {
    private static String sSid;

    @BeforeClass
    public static void startServer() throws Exception {
        KankoServer.start();
    }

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

    static String status(JSONObject result) throws Exception {
        return result.getJSONObject("header").getString("status");
    }

    static String newUser() throws Exception {
        return call("FirstContact", "oli", "null").getJSONObject("body").getJSONObject("user_info").getString("sid");
    }

    @Test
    public void photoSearchPagesAreDisjointAndCountAll() throws Exception {
        JSONObject p1 = call("searchPhotograph", "area", "13", "page", "1", "get_cnt", "3").getJSONObject("body");
        JSONObject p2 = call("searchPhotograph", "area", "13", "page", "2", "get_cnt", "3").getJSONObject("body");
        assertEquals(18, p1.getInt("search_cnt")); // Tokyo's nine spots, two photos each
        assertEquals(3, p1.getJSONArray("photo_data").length());
        String first = p1.getJSONArray("photo_data").toString();
        JSONArray second = p2.getJSONArray("photo_data");
        for (int i = 0; i < second.length(); i++) {
            assertFalse(first.contains(second.getJSONObject(i).getString("photo_id")));
        }
        assertEquals("0200", status(call("searchPhotograph", "keyword", "nothing-like-this")));
        assertEquals("0100", status(call("searchPhotograph", "keyword", "badword")));
    }

    @Test
    public void poiListKeepsToTheBox() throws Exception {
        // A box around Tokyo Station: Tokyo's spots, none of Kyoto's.
        JSONArray pois = call("getPoiList", "map_scale", "13", "ldy", "128300000", "ldx", "503000000", "ruy",
                "128600000", "rux", "503300000").getJSONObject("body").getJSONArray("poi_data");
        assertTrue(pois.length() > 0);
        for (int i = 0; i < pois.length(); i++) {
            JSONObject poi = pois.getJSONObject(i);
            assertTrue(poi.getInt("lttd") >= 128300000 && poi.getInt("lttd") <= 128600000);
            assertFalse(poi.getString("poi_name").startsWith("Kinkaku"));
        }
    }

    @Test
    public void registeredPhotosRefuseRepeatsAndStopAtTwenty() throws Exception {
        String sid = newUser();
        assertEquals("0000", status(call("setMyPhoto", "sid", sid, "photo_id", "X0")));
        assertEquals("0301", status(call("setMyPhoto", "sid", sid, "photo_id", "X0")));
        for (int i = 1; i < 20; i++) {
            assertEquals("0000", status(call("setMyPhoto", "sid", sid, "photo_id", "X" + i)));
        }
        assertEquals("0300", status(call("setMyPhoto", "sid", sid, "photo_id", "X99")));
        assertEquals("0600", status(call("setMyPhoto", "sid", "unknown", "photo_id", "X1")));
    }

    @Test
    public void checkInRefusesTheSameSpotTooSoonAndAStaleList() throws Exception {
        String sid = newUser();
        JSONObject list = call("getCheckInPoiList", "sid", sid, "lttd", "128464200", "lgtd", "503150040");
        String time = list.getJSONObject("header").getString("time_stamp");
        String poi = list.getJSONObject("body").getJSONArray("poi_data").getJSONObject(0).getString("poi_id");
        assertEquals("0000", status(call("CheckIn", "sid", sid, "poi_id", poi, "search_poi_time", time)));
        assertEquals("0500", status(call("CheckIn", "sid", sid, "poi_id", poi, "search_poi_time", time)));
        assertEquals("0501", status(call("CheckIn", "sid", sid, "poi_id", "P0002", "search_poi_time", "20000101000000")));
        assertEquals("0200", status(call("getCheckInPoiList", "sid", sid, "lttd", "0", "lgtd", "0")));
    }

    @Test
    public void routeHasALegPerPairOfPoints() throws Exception {
        JSONObject body = call("searchRoute", "navitype", "2", "st_nm", "A", "st_lat", "128464200", "st_lon", "503150040",
                "way_nm1", "B", "way_lat1", "128470000", "way_lon1", "503160000", "ed_nm", "C", "ed_lat", "128480000",
                "ed_lon", "503170000").getJSONObject("body");
        JSONObject route = body.getJSONArray("route").getJSONObject(0);
        JSONArray nodes = route.getJSONArray("node");
        assertEquals(2, nodes.length());
        assertEquals(route.getInt("dist"), nodes.getJSONObject(0).getInt("dist") + nodes.getJSONObject(1).getInt("dist"));
        assertEquals("B", nodes.getJSONObject(1).getString("st_nm"));
        assertEquals(128470000, route.getInt("way_y1"));
        assertEquals(2, body.getJSONArray("navi_sct").length());
        assertEquals("0702", status(call("searchRoute", "navitype", "2", "st_nm", "A", "st_lat", "1", "st_lon", "1",
                "ed_nm", "B", "ed_lat", "1", "ed_lon", "1")));
    }
}
