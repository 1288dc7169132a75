/*
 * Part of the backend stand-in (stubs/test/kankostub/KankoServer): the CGIs, computed from the
 * request, the seed data and what each user registered.
 */
package kankostub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kankostub.KankoServer.Reply;
import kankostub.KankoServer.User;

class Cgis {
    private static final String IMG = KankoServer.BASE + "/img/";
    private final KankoServer mServer;
    private final JSONObject mSeed;

    Cgis(KankoServer server) {
        mServer = server;
        mSeed = server.mSeed;
    }

    // ---- seed look-ups -------------------------------------------------------------------

    private List<JSONObject> all(String key) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray array = mSeed.getJSONArray(key);
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private JSONObject find(String key, String idKey, String id) throws Exception {
        for (JSONObject o : all(key)) {
            if (o.getString(idKey).equals(id)) {
                return o;
            }
        }
        return null;
    }

    private JSONObject spot(String poiId) throws Exception {
        return find("spots", "poi_id", poiId);
    }

    private JSONObject seedPhoto(String photoId) throws Exception {
        return find("photos", "photo_id", photoId);
    }

    private JSONObject collection(String id) throws Exception {
        return find("collections", "collection_id", id);
    }

    private List<JSONObject> photosOf(String poiId) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject p : all("photos")) {
            if (p.getString("poi_id").equals(poiId)) {
                list.add(p);
            }
        }
        return list;
    }

    private JSONObject collectionOf(String poiId) throws Exception {
        for (JSONObject c : all("collections")) {
            if (list(c.getJSONArray("poi_ids")).contains(poiId)) {
                return c;
            }
        }
        return null;
    }

    private static List<String> list(JSONArray array) throws Exception {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    static String photoUrl(String photoId) {
        return IMG + "photo/" + photoId + "_m.jpg";
    }

    // ---- JSON shapes the app reads -------------------------------------------------------

    /** A photo with its spot, as searchPhotograph, FirstContact and getSpotDetail give it. */
    JSONObject photoJson(JSONObject p) throws Exception {
        JSONObject s = spot(p.getString("poi_id"));
        JSONArray table = new JSONArray().put(new JSONObject().put("name", "Spot").put("value", s.getString("poi_name")))
                .put(new JSONObject().put("name", "Area").put("value", s.getString("area_name")));
        return new JSONObject().put("photo_id", p.getString("photo_id")).put("photo_name", p.getString("photo_name"))
                .put("photo_name_kana", p.getString("photo_name")).put("area_cd", s.getString("area_cd"))
                .put("area_name", s.getString("area_name")).put("genre_cd", s.getString("genre_cd"))
                .put("genre_category", s.getString("genre_category")).put("info_type", "0")
                .put("photo_detail_type", "0").put("photo_url", photoUrl(p.getString("photo_id")))
                .put("copyright", p.getString("copyright")).put("attr_flg", 1).put("point_flg", 1)
                .put("represent_flg", p.getInt("represent_flg")).put("cont_division", s.getString("cont_division"))
                .put("photo_detail", new JSONObject().put("lttd", p.getInt("lttd")).put("lgtd", p.getInt("lgtd"))
                        .put("table_info", table))
                .put("poi_detail", new JSONObject().put("poi_id", s.getString("poi_id"))
                        .put("poi_name", s.getString("poi_name")).put("pin_type", pinType(s))
                        .put("stay_time", s.getInt("stay_time")).put("lttd", s.getInt("lttd"))
                        .put("lgtd", s.getInt("lgtd")));
    }

    private int pinType(JSONObject spot) throws Exception {
        return collectionOf(spot.getString("poi_id")) != null ? 1 : spot.getInt("pin_type");
    }

    private JSONObject spotJson(JSONObject s) throws Exception {
        JSONObject c = collectionOf(s.getString("poi_id"));
        JSONArray photos = new JSONArray();
        for (JSONObject p : photosOf(s.getString("poi_id"))) {
            photos.put(photoJson(p));
        }
        return new JSONObject().put("poi_id", s.getString("poi_id")).put("poi_name", s.getString("poi_name"))
                .put("poi_name_kana", s.getString("poi_name_kana")).put("lttd", s.getInt("lttd"))
                .put("lgtd", s.getInt("lgtd")).put("cont_division", s.getString("cont_division"))
                .put("collection_flg", c != null ? 1 : 0).put("coll_id", c != null ? c.getString("collection_id") : "")
                .put("genre_cd", s.getString("genre_cd")).put("genre_category", s.getString("genre_category"))
                .put("introduction", s.getString("introduction")).put("tel", s.getString("tel"))
                .put("wiki_url", s.getString("wiki_url")).put("stay_time", s.getInt("stay_time"))
                .put("zip_code", s.getString("zip_code")).put("address", s.getString("address"))
                .put("pin_type", pinType(s)).put("icon_id", s.getString("icon_id"))
                .put("icon_url", IMG + "icon/" + s.getString("icon_id") + ".png")
                .put("table_info", new JSONArray().put(new JSONObject().put("name", "Address").put("value", s.getString("address")))
                        .put(new JSONObject().put("name", "Stay").put("value", s.getInt("stay_time") + " min")))
                .put("photo_data", photos);
    }

    private JSONObject stationJson(JSONObject st) throws Exception {
        return new JSONObject().put("poi_id", st.getString("poi_id")).put("poi_name", st.getString("poi_name"))
                .put("poi_name_kana", st.getString("poi_name")).put("cont_division", "BIDX_EKI").put("cont_type", "BIDX_EKI")
                .put("genre_cd", "").put("genre_category", "Station").put("lttd", st.getInt("lttd"))
                .put("lgtd", st.getInt("lgtd")).put("pin_type", 4).put("stay_time", 0);
    }

    private JSONObject shopPoiJson(JSONObject sh) throws Exception {
        return new JSONObject().put("poi_id", sh.getString("poi_id")).put("poi_name", sh.getString("poi_name"))
                .put("poi_name_kana", sh.getString("poi_name")).put("cont_division", sh.getString("cont_division"))
                .put("genre_cd", sh.getString("genre_cd")).put("genre_category", sh.getString("genre_category"))
                .put("address", sh.getString("address")).put("lttd", sh.getInt("lttd")).put("lgtd", sh.getInt("lgtd"))
                .put("pin_type", sh.getInt("pin_type")).put("stay_time", 30);
    }

    private JSONObject collectionSummary(JSONObject c) throws Exception {
        return new JSONObject().put("collection_id", c.getString("collection_id"))
                .put("collection_name", c.getString("collection_name")).put("introduction", c.getString("introduction"))
                .put("photo_id", c.getString("photo_id")).put("photo_url", photoUrl(c.getString("photo_id")))
                .put("docimg_id", "D" + c.getString("collection_id"))
                .put("docimg_url", IMG + "doc/" + c.getString("collection_id") + ".png")
                .put("poi_cnt", c.getJSONArray("poi_ids").length());
    }

    // ---- requests that need no user -------------------------------------------------------

    Reply firstContact(Map<String, String> q, String userAgent) throws Exception {
        String sid = mServer.signIn(q.get("oli"));
        JSONObject body = new JSONObject();
        body.put("control_info", new JSONObject().put("poi_search_lvl", 13).put("marker_search_lvl", 10)
                .put("free_period", 0));
        body.put("user_info", new JSONObject().put("sid", sid));
        String date = "20260101000000";
        body.put("version_info", new JSONObject().put("genre_layer_lastupdate", date)
                .put("genre_photo_lastupdate", date).put("cluster_tod_lastupdate", date)
                .put("cluster_area_lastupdate", date).put("badge_icon_lastupdate", date));
        JSONArray photos = new JSONArray();
        for (JSONObject p : all("photos")) {
            if (p.getInt("premium") == 1) {
                photos.put(photoJson(p));
            }
        }
        JSONArray collections = new JSONArray().put(collectionSummary(all("collections").get(0)));
        body.put("top_info", new JSONObject().put("photo_data", photos).put("collection_data", collections));
        JSONObject notice = mSeed.optJSONObject("notice");
        if (notice != null) {
            body.put("notice_info", notice);
        }
        if (appVersionCode(userAgent) < mServer.mNewestVersionCode) {
            body.put("app_verup_info", new JSONObject().put("app_name", "Japan Tourism Guide").put("terminal", "android")
                    .put("newest_version", mSeed.getString("newest_version"))
                    .put("inst_url", KankoServer.BASE + "/app/update.html")
                    .put("verup_url", KankoServer.BASE + "/app/download.html"));
        }
        return KankoServer.ok(body);
    }

    /** The version code in the app's user agent ".../<name>-<code>/..."; 0 when absent. */
    static int appVersionCode(String userAgent) {
        if (userAgent == null) {
            return 0;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^[^/]*/[^/]*-(\\d+)/").matcher(userAgent);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    Reply notice() throws Exception {
        JSONObject notice = mSeed.optJSONObject("notice");
        return notice == null ? KankoServer.status("0200") : KankoServer.ok(new JSONObject().put("notice_info", notice));
    }

    /** 0 inside Japan's box (ms of arc), 1 outside. */
    Reply judgePosition(Map<String, String> q) throws Exception {
        java.util.concurrent.CountDownLatch gate = mServer.mJudgeGate;
        if (gate != null) {
            gate.await();
        }
        int lat = Integer.parseInt(q.get("lttd"));
        int lon = Integer.parseInt(q.get("lgtd"));
        boolean inside = lat >= 20 * 3600000 && lat <= 46 * 3600000 && lon >= 122 * 3600000 && lon <= 154 * 3600000;
        return KankoServer.ok(new JSONObject().put("judge", inside ? 0 : 1));
    }

    /** The CGIs that answer alike for every user; null when cgi is not one of them. */
    Reply common(String cgi, Map<String, String> q) throws Exception {
        switch (cgi) {
        case "getAreaList":
            return areaList(q.get("pref_code"));
        case "getGenreList":
            return KankoServer.ok(new JSONObject().put("genre_data",
                    mSeed.getJSONArray("1".equals(q.get("kind")) ? "genres_photo" : "genres_map")));
        case "getSpotDetail":
            return spotDetail(q.get("poi_id"));
        case "getPhotographDetail": {
            JSONObject p = seedPhoto(q.get("photo_id"));
            return p == null ? KankoServer.status("0400") : KankoServer.ok(photoJson(p));
        }
        case "searchPhotograph":
            return searchPhotograph(q);
        case "getPoiList":
            return poiList(q, false);
        case "getMarkerPoiList":
            return poiList(q, true);
        case "getAddress":
            return address(Integer.parseInt(q.get("lttd")), Integer.parseInt(q.get("lgtd")));
        case "searchSpot":
            return searchSpot(q);
        case "searchRoute":
            return Routes.search(q);
        case "getCollectionList":
            return collectionList(q.get("pref_code"));
        default:
            return new Shops(mServer).answer(cgi, q);
        }
    }

    private Reply areaList(String prefCode) throws Exception {
        for (JSONObject p : all("prefs")) {
            if (p.getString("pref_code").equals(prefCode)) {
                JSONArray areas = new JSONArray();
                JSONArray seedAreas = p.getJSONArray("areas");
                for (int i = 0; i < seedAreas.length(); i++) {
                    JSONObject a = seedAreas.getJSONObject(i);
                    areas.put(new JSONObject().put("area_id", a.getString("area_id")).put("area_name", a.getString("area_name")));
                }
                return KankoServer.ok(new JSONObject().put("pref_code", prefCode).put("pref_name", p.getString("pref_name"))
                        .put("area_data", areas));
            }
        }
        return KankoServer.status("0200");
    }

    private Reply spotDetail(String poiId) throws Exception {
        JSONObject s = spot(poiId);
        if (s != null) {
            return KankoServer.ok(spotJson(s));
        }
        JSONObject st = find("stations", "poi_id", poiId);
        if (st == null) {
            JSONObject sh = find("shops", "poi_id", poiId);
            return sh == null ? KankoServer.status("0400") : KankoServer.ok(shopPoiJson(sh).put("photo_data", new JSONArray()));
        }
        return KankoServer.ok(stationJson(st).put("photo_data", new JSONArray()));
    }

    boolean prohibited(String text) throws Exception {
        if (text == null) {
            return false;
        }
        for (String word : list(mSeed.getJSONArray("prohibited_words"))) {
            if (text.toLowerCase().contains(word)) {
                return true;
            }
        }
        return false;
    }

    /** Whether one of the names holds the keyword, both without spaces: the app sends keywords without them. */
    static boolean holds(String keyword, String... names) {
        for (String name : names) {
            if (name.replace(" ", "").toLowerCase().contains(keyword.replace(" ", "").toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Premium photos from stid on (stid, premium_flg), or photos by keyword, area (prefecture or
     * area code) and genres; paged by page (1-based) and get_cnt.
     */
    Reply searchPhotograph(Map<String, String> q) throws Exception {
        String keyword = q.get("keyword");
        if (prohibited(keyword)) {
            return KankoServer.status("0100");
        }
        List<JSONObject> hits = new ArrayList<JSONObject>();
        boolean premium = q.containsKey("premium_flg");
        for (JSONObject p : all("photos")) {
            JSONObject s = spot(p.getString("poi_id"));
            if (premium) {
                if ("1".equals(q.get("premium_flg")) && p.getInt("premium") != 1) {
                    continue;
                }
            } else {
                String area = q.get("area");
                String genre = q.get("genre");
                if (keyword != null && !keyword.isEmpty() && !holds(keyword, p.getString("photo_name"), s.getString("poi_name"),
                        s.getString("area_name"))) {
                    continue;
                }
                if (area != null && !area.isEmpty() && !area.equals(s.getString("pref_code"))
                        && !area.equals(s.getString("area_cd"))) {
                    continue;
                }
                if (genre != null && !genre.isEmpty() && !("," + genre + ",").contains("," + s.getString("genre_cd") + ",")) {
                    continue;
                }
            }
            hits.add(p);
        }
        String stid = q.get("stid");
        if (premium && stid != null) {
            for (int i = 0; i < hits.size(); i++) {
                if (hits.get(i).getString("photo_id").equals(stid)) {
                    hits.add(0, hits.remove(i));
                }
            }
        }
        if (hits.isEmpty()) {
            return KankoServer.status("0200");
        }
        int page = Math.max(1, parse(q.get("page"), 1));
        int count = Math.max(1, parse(q.get("get_cnt"), 100));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * count; i < Math.min(hits.size(), page * count); i++) {
            data.put(photoJson(hits.get(i)));
        }
        return KankoServer.ok(new JSONObject().put("search_cnt", hits.size()).put("photo_data", data));
    }

    static int parse(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static boolean inBox(JSONObject o, Map<String, String> q) throws Exception {
        int lat = o.getInt("lttd");
        int lon = o.getInt("lgtd");
        return lat >= parse(q.get("ldy"), 0) && lat <= parse(q.get("ruy"), 0) && lon >= parse(q.get("ldx"), 0)
                && lon <= parse(q.get("rux"), 0);
    }

    /** Spots, stations and shops inside the box ldy/ldx - ruy/rux; markers give position only. */
    Reply poiList(Map<String, String> q, boolean markers) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject s : all("spots")) {
            if (inBox(s, q)) {
                JSONObject poi = spotJson(s);
                poi.remove("photo_data");
                List<JSONObject> photos = photosOf(s.getString("poi_id"));
                if (!photos.isEmpty()) {
                    poi.put("photo_data", photoJson(photos.get(0)));
                }
                found.add(poi);
            }
        }
        for (JSONObject st : all("stations")) {
            if (inBox(st, q)) {
                found.add(stationJson(st));
            }
        }
        for (JSONObject sh : all("shops")) {
            if (inBox(sh, q)) {
                found.add(shopPoiJson(sh));
            }
        }
        int max = parse(q.get("get_cnt"), found.size());
        JSONArray data = new JSONArray();
        for (JSONObject poi : found.subList(0, Math.min(max, found.size()))) {
            data.put(markers ? new JSONObject().put("lttd", poi.getInt("lttd")).put("lgtd", poi.getInt("lgtd"))
                    .put("cont_division", poi.getString("cont_division")).put("genre_cd", poi.getString("genre_cd")) : poi);
        }
        return KankoServer.ok(new JSONObject().put("poi_cnt", data.length()).put("poi_data", data));
    }

    private static long sq(long v) {
        return v * v;
    }

    /** The seed area nearest to the point, with its prefecture. */
    JSONObject[] nearestArea(int lat, int lon) throws Exception {
        JSONObject[] best = null;
        long bestDist = Long.MAX_VALUE;
        for (JSONObject p : all("prefs")) {
            JSONArray areas = p.getJSONArray("areas");
            for (int i = 0; i < areas.length(); i++) {
                JSONObject a = areas.getJSONObject(i);
                long d = sq(a.getInt("lttd") - lat) + sq(a.getInt("lgtd") - lon);
                if (d < bestDist) {
                    bestDist = d;
                    best = new JSONObject[] {p, a};
                }
            }
        }
        return best;
    }

    Reply address(int lat, int lon) throws Exception {
        JSONObject[] pa = nearestArea(lat, lon);
        String address = pa[1].getString("area_name") + ", " + pa[0].getString("pref_name");
        return KankoServer.ok(new JSONObject().put("address", address).put("results", new JSONArray().put(
                new JSONObject().put("prefecture", pa[0].getString("pref_name")).put("city", pa[1].getString("area_name"))
                        .put("capital", ""))));
    }

    /** Stations and spots whose name holds the keyword; possibly_div 1 stations, 2 spots, 0 both. */
    Reply searchSpot(Map<String, String> q) throws Exception {
        String keyword = q.get("keyword") == null ? "" : q.get("keyword").toLowerCase();
        if (prohibited(keyword)) {
            return KankoServer.status("0100");
        }
        List<JSONObject> stations = new ArrayList<JSONObject>();
        for (JSONObject st : all("stations")) {
            if (!keyword.isEmpty() && holds(keyword, st.getString("poi_name"))) {
                stations.add(stationJson(st));
            }
        }
        List<JSONObject> spots = new ArrayList<JSONObject>();
        for (JSONObject s : all("spots")) {
            if (!keyword.isEmpty() && holds(keyword, s.getString("poi_name"))) {
                JSONObject poi = spotJson(s).put("cont_type", s.getString("cont_division"));
                poi.put("photo_data", photoJson(photosOf(s.getString("poi_id")).get(0)));
                spots.add(poi);
            }
        }
        if (stations.isEmpty() && spots.isEmpty()) {
            return KankoServer.status("0200");
        }
        String div = q.get("possibly_div");
        int index = Math.max(1, parse(q.get("index"), 1));
        JSONObject body = new JSONObject().put("search_cnt", stations.size() + spots.size())
                .put("possibly_st_cnt", stations.size()).put("possibly_poi_cnt", spots.size())
                .put("top_poi_data", spots.isEmpty() ? stations.get(0) : spots.get(0));
        if (!"2".equals(div)) {
            body.put("possibly_st_data", new JSONArray(page(stations, index)));
        }
        if (!"1".equals(div)) {
            body.put("possibly_poi_data", new JSONArray(page(spots, index)));
        }
        return KankoServer.ok(body);
    }

    /** 20 items from the 1-based index on. */
    static List<JSONObject> page(List<JSONObject> items, int index) throws Exception {
        int from = Math.min(items.size(), index - 1);
        return items.subList(from, Math.min(items.size(), from + 20));
    }

    Reply collectionList(String prefCode) throws Exception {
        JSONArray data = new JSONArray();
        for (JSONObject c : all("collections")) {
            if (c.getString("pref_code").equals(prefCode)) {
                data.put(collectionSummary(c));
            }
        }
        return data.length() == 0 ? KankoServer.status("0200")
                : KankoServer.ok(new JSONObject().put("collection_cnt", data.length()).put("collection_data", data));
    }

    // ---- requests of one user -------------------------------------------------------------

    private Reply changed(User user, Runnable touch) throws Exception {
        touch.run();
        return KankoServer.ok(new JSONObject());
    }

    /** The user's CGIs; null when cgi is unknown. The caller holds the user's lock. */
    Reply mine(String cgi, Map<String, String> q, final User user) throws Exception {
        switch (cgi) {
        case "getUpdateInfo":
            return KankoServer.ok(new JSONObject().put("my_photo_lastupdate", user.photoUpdate)
                    .put("my_badge_lastupdate", user.badgeUpdate).put("my_tour_lastupdate", user.tourUpdate));
        case "syncData":
            return syncData(q.get("get_flg"), user);
        case "delMyData":
            return delMyData(q.get("del_flg"), user);
        case "setMyPhoto":
            return setMyPhoto(q, user);
        case "delMyPhoto":
            return delete(user.photos, q.get("did")) ? changed(user, () -> user.photoUpdate = KankoServer.now())
                    : KankoServer.status("0400");
        case "setMyCollection":
            return setMyCollection(q.get("collection_id"), user);
        case "delMyCollection":
            return delete(user.collections, q.get("did")) ? KankoServer.ok(new JSONObject()) : KankoServer.status("0400");
        case "getMyCollectionList":
            return myCollectionList(user);
        case "getCollectionDetail":
            return collectionDetail(q.get("collection_id"), user);
        case "getMyBadgeAreaList":
            return badges(user);
        case "getCheckInPoiList":
            return checkInList(q, user);
        case "CheckIn":
            return checkIn(q, user);
        case "getMyLogList":
            return logList(user);
        case "getMyLogDetail":
            return logDetail(q, user);
        case "setMyLogComment":
            return setLogComment(q, user);
        case "delMyLog":
            return delete(user.logs, q.get("did")) ? changed(user, () -> user.badgeUpdate = KankoServer.now())
                    : KankoServer.status("0400");
        case "setMyTour":
            return Routes.setMyTour(mServer, q, user);
        case "getMyTourList":
            return Routes.tourList(user);
        case "getMyTourDetail":
            return Routes.tourDetail(q.get("did"), user);
        case "delMyTour":
            return Routes.delMyTour(q, user);
        case "writeProbe":
            synchronized (mServer.mProbes) {
                mServer.mProbes.add(q.get("prb"));
            }
            return KankoServer.ok(new JSONObject());
        default:
            return null;
        }
    }

    /** Removes the entries whose did is in the comma list; false when none matched. */
    static boolean delete(List<JSONObject> entries, String dids) throws Exception {
        if (dids == null) {
            return false;
        }
        List<String> ids = java.util.Arrays.asList(dids.split(","));
        boolean removed = false;
        for (Iterator<JSONObject> it = entries.iterator(); it.hasNext();) {
            if (ids.contains(it.next().getString("did"))) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    private static boolean bit(String flags, int fromRight) {
        return flags != null && flags.length() > fromRight && flags.charAt(flags.length() - 1 - fromRight) == '1';
    }

    Reply syncData(String flags, User user) throws Exception {
        JSONObject body = new JSONObject();
        String date = "20260101000000";
        if (bit(flags, 7)) {
            body.put("genre_layer", new JSONObject().put("lastupdate", date).put("data_list", mSeed.getJSONArray("genres_map")));
        }
        if (bit(flags, 6)) {
            body.put("genre_photo", new JSONObject().put("lastupdate", date).put("data_list", mSeed.getJSONArray("genres_photo")));
        }
        if (bit(flags, 5)) {
            JSONArray list = new JSONArray();
            for (JSONObject p : all("prefs")) {
                list.put(new JSONObject().put("pref_code", p.getString("pref_code")).put("pref_name", p.getString("pref_name"))
                        .put("lttd", p.getInt("lttd")).put("lgtd", p.getInt("lgtd")).put("min_lvl", 0).put("max_lvl", 6)
                        .put("jump_lvl", 9).put("jump_lttd", p.getInt("lttd")).put("jump_lgtd", p.getInt("lgtd")));
            }
            body.put("cluster_tod", new JSONObject().put("lastupdate", date).put("data_list", list));
        }
        if (bit(flags, 4)) {
            JSONArray list = new JSONArray();
            for (JSONObject c : all("collections")) {
                JSONObject rep = spot(c.getString("rep_poi_id"));
                list.put(new JSONObject().put("collection_id", c.getString("collection_id"))
                        .put("collection_name", c.getString("collection_name")).put("lttd", rep.getInt("lttd"))
                        .put("lgtd", rep.getInt("lgtd")).put("min_lvl", 7).put("max_lvl", 10).put("jump_lvl", 12)
                        .put("jump_lttd", rep.getInt("lttd")).put("jump_lgtd", rep.getInt("lgtd")));
            }
            body.put("cluster_area", new JSONObject().put("lastupdate", date).put("data_list", list));
        }
        if (bit(flags, 3)) {
            body.put("my_photo", new JSONObject().put("lastupdate", user.photoUpdate).put("cnt", user.photos.size())
                    .put("data_list", new JSONArray(user.photos)));
        }
        if (bit(flags, 2)) {
            body.put("my_collection", new JSONObject().put("lastupdate", date).put("cnt", user.collections.size())
                    .put("data_list", new JSONArray(user.collections)));
        }
        if (bit(flags, 1)) {
            JSONArray list = new JSONArray();
            for (String poiId : visitedSpots(user)) {
                list.put(new JSONObject().put("p", poiId + "," + poiId + ".png"));
            }
            body.put("my_badge", new JSONObject().put("lastupdate", user.badgeUpdate).put("cnt", list.length())
                    .put("icon_path", IMG + "badge/").put("data_list", list));
        }
        if (bit(flags, 0)) {
            body.put("my_tour", new JSONObject().put("lastupdate", user.tourUpdate).put("cnt", user.tours.size())
                    .put("data_list", new JSONArray(user.tours)));
        }
        return KankoServer.ok(body);
    }

    /** del_flg bits from the right: tours, visit log, collections, photos. */
    Reply delMyData(String flags, User user) throws Exception {
        String now = KankoServer.now();
        if (bit(flags, 3)) {
            user.photos.clear();
            user.photoUpdate = now;
        }
        if (bit(flags, 2)) {
            user.collections.clear();
        }
        if (bit(flags, 1)) {
            user.logs.clear();
            user.badgeUpdate = now;
        }
        if (bit(flags, 0)) {
            user.tours.clear();
            user.tourUpdate = now;
        }
        return KankoServer.ok(new JSONObject());
    }

    /** 0301 for a photo already registered, 0300 at the limit. */
    Reply setMyPhoto(Map<String, String> q, User user) throws Exception {
        String photoId = q.get("photo_id");
        if (photoId == null || photoId.isEmpty()) {
            return KankoServer.status("0400");
        }
        for (JSONObject p : user.photos) {
            if (p.getString("photo_id").equals(photoId)) {
                return KankoServer.status("0301");
            }
        }
        if (user.photos.size() >= mServer.mMyDataLimit) {
            return KankoServer.status("0300");
        }
        JSONObject entry = new JSONObject(q);
        entry.remove("sid");
        entry.remove("output");
        entry.put("did", mServer.newId("mp")).put("regist_date", KankoServer.now()).put("update_date", KankoServer.now());
        for (String key : new String[] {"lttd", "lgtd", "pin_type", "represent_flg"}) {
            entry.put(key, parse(q.get(key), 0));
        }
        user.photos.add(entry);
        user.photoUpdate = KankoServer.now();
        return KankoServer.ok(new JSONObject().put("did", entry.getString("did")));
    }

    Reply setMyCollection(String collectionId, User user) throws Exception {
        JSONObject c = collectionId == null ? null : collection(collectionId);
        if (c == null) {
            return KankoServer.status("0400");
        }
        for (JSONObject mine : user.collections) {
            if (mine.getString("collection_id").equals(collectionId)) {
                return KankoServer.status("0301");
            }
        }
        if (user.collections.size() >= mServer.mMyDataLimit) {
            return KankoServer.status("0300");
        }
        user.collections.add(new JSONObject().put("did", mServer.newId("mc")).put("collection_id", collectionId));
        return KankoServer.ok(new JSONObject());
    }

    private List<String> visitedSpots(User user) throws Exception {
        List<String> visited = new ArrayList<String>();
        for (JSONObject log : user.logs) {
            if (!visited.contains(log.getString("poi_id"))) {
                visited.add(log.getString("poi_id"));
            }
        }
        return visited;
    }

    private int badgeCount(JSONObject c, User user) throws Exception {
        int n = 0;
        List<String> visited = visitedSpots(user);
        for (String poiId : list(c.getJSONArray("poi_ids"))) {
            if (visited.contains(poiId)) {
                n++;
            }
        }
        return n;
    }

    Reply myCollectionList(User user) throws Exception {
        JSONArray data = new JSONArray();
        for (JSONObject mine : user.collections) {
            JSONObject c = collection(mine.getString("collection_id"));
            data.put(collectionSummary(c).put("did", mine.getString("did")).put("badge_cnt", badgeCount(c, user)));
        }
        return KankoServer.ok(new JSONObject().put("collection_cnt", data.length()).put("collection_data", data));
    }

    Reply collectionDetail(String collectionId, User user) throws Exception {
        JSONObject c = collectionId == null ? null : collection(collectionId);
        if (c == null) {
            return KankoServer.status("0400");
        }
        List<String> visited = visitedSpots(user);
        JSONArray pois = new JSONArray();
        for (String poiId : list(c.getJSONArray("poi_ids"))) {
            JSONObject s = spot(poiId);
            String photoId = photosOf(poiId).get(0).getString("photo_id");
            pois.put(new JSONObject().put("poi_id", poiId).put("poi_name", s.getString("poi_name"))
                    .put("cont_division", s.getString("cont_division")).put("genre_category", s.getString("genre_category"))
                    .put("genre_cd", s.getString("genre_cd")).put("pin_type", 1).put("lttd", s.getInt("lttd"))
                    .put("lgtd", s.getInt("lgtd")).put("photo_id", photoId).put("photo_url", photoUrl(photoId))
                    .put("icon_id", s.getString("icon_id")).put("icon_url", IMG + "icon/" + s.getString("icon_id") + ".png")
                    .put("checkin_flg", visited.contains(poiId) ? 1 : 0));
        }
        // The detail carries the guide's first five gourmet entries; gtabi_cnt counts them all.
        JSONArray gourmet = new JSONArray();
        List<String> gtabiIds = list(c.getJSONArray("gtabi_ids"));
        for (String gtabiId : gtabiIds.subList(0, Math.min(5, gtabiIds.size()))) {
            JSONObject g = find("gourmet", "gtabi_id", gtabiId);
            gourmet.put(new JSONObject().put("gtabi_id", gtabiId).put("gtabi_name", g.getString("gtabi_name"))
                    .put("introduction", g.getString("introduction")).put("photo_id", g.getString("photo_id"))
                    .put("photo_url", photoUrl(g.getString("photo_id"))));
        }
        int tried = 0;
        int completed = 0;
        for (User other : mServer.users()) {
            int n = other == user ? badgeCount(c, user) : badgeCountSafe(c, other);
            tried += n > 0 ? 1 : 0;
            completed += n == c.getJSONArray("poi_ids").length() ? 1 : 0;
        }
        JSONObject body = collectionSummary(c).put("category_id", c.getString("category_id"))
                .put("category_name", c.getString("category_name")).put("commentary", c.getString("commentary"))
                .put("detail_type", 0).put("map_url", c.getString("map_url")).put("partici_num", tried)
                .put("complete_num", completed).put("rep_poi_id", c.getString("rep_poi_id"))
                .put("poi_list_title", "Spots").put("poi_data", pois).put("gtabi_cnt", gtabiIds.size())
                .put("gtabi_list_title", "Local gourmet").put("gtabi_data", gourmet);
        return KankoServer.ok(body);
    }

    private int badgeCountSafe(JSONObject c, User other) throws Exception {
        synchronized (other) {
            return badgeCount(c, other);
        }
    }

    /** badge_sts: 0 not tried, 1 in progress, 2 completed. */
    Reply badges(User user) throws Exception {
        JSONArray data = new JSONArray();
        for (JSONObject c : all("collections")) {
            int n = badgeCount(c, user);
            int total = c.getJSONArray("poi_ids").length();
            data.put(new JSONObject().put("collection_id", c.getString("collection_id"))
                    .put("collection_name", c.getString("collection_name"))
                    .put("icon_url", IMG + "badge/" + c.getString("collection_id") + ".png")
                    .put("badge_sts", n == 0 ? 0 : n < total ? 1 : 2));
        }
        return KankoServer.ok(new JSONObject().put("collection_data", data));
    }

    static int meters(int lat1, int lon1, int lat2, int lon2) {
        double dy = (lat1 - lat2) * 0.0308;
        double dx = (lon1 - lon2) * 0.0308 * Math.cos(Math.toRadians(lat1 / 3600000.0));
        return (int) Math.round(Math.sqrt(dx * dx + dy * dy));
    }

    /** Spots within the check-in radius of lttd/lgtd, nearest first. */
    Reply checkInList(Map<String, String> q, User user) throws Exception {
        final int lat = Integer.parseInt(q.get("lttd"));
        final int lon = Integer.parseInt(q.get("lgtd"));
        List<JSONObject> near = new ArrayList<JSONObject>();
        for (JSONObject s : all("spots")) {
            if (Math.abs(s.getInt("lttd") - lat) <= KankoServer.CHECK_IN_RADIUS
                    && Math.abs(s.getInt("lgtd") - lon) <= KankoServer.CHECK_IN_RADIUS) {
                near.add(s);
            }
        }
        if (near.isEmpty()) {
            return KankoServer.status("0200");
        }
        Collections.sort(near, Comparator.comparingInt(
                (JSONObject s) -> meters(lat, lon, s.optInt("lttd"), s.optInt("lgtd"))));
        List<String> visited = visitedSpots(user);
        JSONArray data = new JSONArray();
        for (JSONObject s : near) {
            data.put(new JSONObject().put("poi_id", s.getString("poi_id")).put("poi_name", s.getString("poi_name"))
                    .put("cont_division", s.getString("cont_division"))
                    .put("collection_flg", collectionOf(s.getString("poi_id")) != null ? 1 : 0)
                    .put("icon_id", s.getString("icon_id")).put("icon_url", IMG + "icon/" + s.getString("icon_id") + ".png")
                    .put("checkin_flg", visited.contains(s.getString("poi_id")) ? 1 : 0)
                    .put("distance", meters(lat, lon, s.getInt("lttd"), s.getInt("lgtd"))).put("pin_type", pinType(s)));
        }
        String center = address(lat, lon).body.getString("address");
        return KankoServer.ok(new JSONObject().put("center_add", center).put("poi_data", data));
    }

    private static long time(String stamp) {
        try {
            return new SimpleDateFormat("yyyyMMddHHmmss").parse(stamp).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Records a visit. 0501 when the list it was chosen from is older than the interval, 0500 when
     * the same spot was checked in within the interval.
     */
    Reply checkIn(Map<String, String> q, User user) throws Exception {
        JSONObject s = spot(q.get("poi_id"));
        if (s == null) {
            return KankoServer.status("0400");
        }
        long now = System.currentTimeMillis();
        if (now - time(q.get("search_poi_time")) > KankoServer.CHECK_IN_INTERVAL_MILLIS) {
            return KankoServer.status("0501");
        }
        for (JSONObject log : user.logs) {
            if (log.getString("poi_id").equals(s.getString("poi_id"))
                    && now - time(log.getString("regist_date")) < KankoServer.CHECK_IN_INTERVAL_MILLIS) {
                return KankoServer.status("0500");
            }
        }
        JSONObject photo = photosOf(s.getString("poi_id")).get(0);
        JSONObject log = new JSONObject().put("did", mServer.newId("lg")).put("poi_id", s.getString("poi_id"))
                .put("poi_name", s.getString("poi_name")).put("regist_date", KankoServer.now()).put("comment", "")
                .put("photo_id", photo.getString("photo_id")).put("photo_name", photo.getString("photo_name"))
                .put("photo_url", photoUrl(photo.getString("photo_id")));
        user.logs.add(0, log);
        user.badgeUpdate = KankoServer.now();
        JSONObject c = collectionOf(s.getString("poi_id"));
        JSONObject body = new JSONObject().put("did", log.getString("did")).put("lttd", s.getInt("lttd"))
                .put("lgtd", s.getInt("lgtd")).put("poi_id", s.getString("poi_id")).put("poi_name", s.getString("poi_name"))
                .put("genre_cd", s.getString("genre_cd")).put("genre_category", s.getString("genre_category"))
                .put("photo_id", photo.getString("photo_id")).put("photo_url", photoUrl(photo.getString("photo_id")))
                .put("info_type", "0").put("cont_division", s.getString("cont_division")).put("icon_id", s.getString("icon_id"))
                .put("icon_url", IMG + "icon/" + s.getString("icon_id") + ".png").put("pin_type", pinType(s));
        if (c == null) {
            return KankoServer.ok(body.put("status", 0).put("area_cd", s.getString("area_cd"))
                    .put("area_name", s.getString("area_name")));
        }
        int checked = badgeCount(c, user);
        int total = c.getJSONArray("poi_ids").length();
        body.put("status", checked < total ? 1 : 2).put("area_cd", c.getString("collection_id"))
                .put("area_name", c.getString("collection_name"));
        body.put("collection_data", new JSONObject().put("did", log.getString("did")).put("photo_id", c.getString("photo_id"))
                .put("photo_url", photoUrl(c.getString("photo_id"))).put("poi_cnt", total).put("badge_cnt", checked)
                .put("result_img_id", "R" + c.getString("collection_id"))
                .put("result_img_url", IMG + "badge/" + c.getString("collection_id") + ".png"));
        return KankoServer.ok(body);
    }

    /** The months with visits, newest first. */
    Reply logList(User user) throws Exception {
        JSONArray data = new JSONArray();
        List<String> months = new ArrayList<String>();
        for (JSONObject log : user.logs) {
            String month = log.getString("regist_date").substring(0, 6);
            if (!months.contains(month)) {
                months.add(month);
                data.put(new JSONObject().put("year_month", month).put("photo_id", log.getString("photo_id"))
                        .put("photo_url", log.getString("photo_url")));
            }
        }
        return KankoServer.ok(new JSONObject().put("log_data", data));
    }

    /** The visits of year_month (yyyyMM), or with an empty month the latest get_cnt ones. */
    Reply logDetail(Map<String, String> q, User user) throws Exception {
        String month = q.get("year_month") == null ? "" : q.get("year_month");
        int max = parse(q.get("get_cnt"), Integer.MAX_VALUE);
        JSONArray data = new JSONArray();
        for (JSONObject log : user.logs) {
            if (data.length() < max && (month.isEmpty() || log.getString("regist_date").startsWith(month))) {
                data.put(log);
            }
        }
        return KankoServer.ok(new JSONObject().put("log_data", data));
    }

    Reply setLogComment(Map<String, String> q, User user) throws Exception {
        for (JSONObject log : user.logs) {
            if (log.getString("did").equals(q.get("did"))) {
                log.put("comment", q.get("comment") == null ? "" : q.get("comment"));
                return KankoServer.ok(new JSONObject());
            }
        }
        return KankoServer.status("0400");
    }

    static String date(long millis) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(millis));
    }
}
