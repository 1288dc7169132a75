/*
 * Part of the backend stand-in (stubs/test/kankostub/KankoServer): route search between the
 * given points, and the user's registered tours.
 */
package kankostub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kankostub.KankoServer.Reply;
import kankostub.KankoServer.User;

class Routes {
    /** navitype -> node type_id, name, metres per minute, yen per km, longest leg in metres. */
    private static final Object[][] MODES = {
        {"2", "3", "Walk", 80, 0, 50000},
        {"8", "8", "Bicycle", 250, 0, 100000},
        {"1", "4", "Car", 500, 30, 500000},
    };
    /** Points closer than this cannot be routed (0702). */
    static final int MIN_LEG_METERS = 10;

    private static Object[] mode(String navitype) {
        for (Object[] m : MODES) {
            if (m[0].equals(navitype)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Legs between st, way_1..n and ed in a straight line; time, distance and fare from the
     * transport. 0701 for an unknown transport, 0702 for points too close, 0703 too far.
     */
    static Reply search(Map<String, String> q) throws Exception {
        Object[] mode = mode(q.get("navitype"));
        if (mode == null) {
            return KankoServer.status("0701");
        }
        List<String> names = new ArrayList<String>();
        List<int[]> points = new ArrayList<int[]>();
        names.add(q.get("st_nm"));
        points.add(new int[] {Cgis.parse(q.get("st_lat"), 0), Cgis.parse(q.get("st_lon"), 0)});
        for (int i = 1; q.containsKey("way_lat" + i); i++) {
            names.add(q.get("way_nm" + i));
            points.add(new int[] {Cgis.parse(q.get("way_lat" + i), 0), Cgis.parse(q.get("way_lon" + i), 0)});
        }
        names.add(q.get("ed_nm"));
        points.add(new int[] {Cgis.parse(q.get("ed_lat"), 0), Cgis.parse(q.get("ed_lon"), 0)});

        JSONArray nodes = new JSONArray();
        JSONArray boxes = new JSONArray();
        JSONArray lines = new JSONArray();
        int minutes = 0;
        int total = 0;
        for (int i = 0; i + 1 < points.size(); i++) {
            int[] a = points.get(i);
            int[] b = points.get(i + 1);
            int dist = Cgis.meters(a[0], a[1], b[0], b[1]);
            if (dist < MIN_LEG_METERS) {
                return KankoServer.status("0702");
            }
            if (dist > (Integer) mode[5]) {
                return KankoServer.status("0703");
            }
            int time = Math.max(1, (int) Math.ceil(dist / (double) (Integer) mode[3]));
            int fare = (Integer) mode[4] * dist / 1000;
            nodes.put(new JSONObject().put("type_id", mode[1]).put("type_nm", mode[2]).put("st_nm", names.get(i))
                    .put("st_time", minutes).put("ed_nm", names.get(i + 1)).put("ed_time", minutes + time)
                    .put("fare", fare).put("dist", dist).put("time", time));
            boxes.put(Math.min(a[0], b[0]) + "," + Math.min(a[1], b[1]) + "," + Math.max(a[0], b[0]) + ","
                    + Math.max(a[1], b[1]));
            lines.put(new JSONObject().put("yxc", a[0] + "," + a[1] + ",1").put("ofs", (b[0] - a[0]) + "," + (b[1] - a[1]) + ",1"));
            minutes += time;
            total += dist;
        }
        JSONObject route = new JSONObject().put("route_flg", 1).put("t_time", minutes).put("dist", total)
                .put("st_y", points.get(0)[0]).put("st_x", points.get(0)[1])
                .put("ed_y", points.get(points.size() - 1)[0]).put("ed_x", points.get(points.size() - 1)[1])
                .put("node", nodes);
        for (int i = 1; i + 1 < points.size(); i++) {
            route.put("way_y" + i, points.get(i)[0]).put("way_x" + i, points.get(i)[1]);
        }
        return KankoServer.ok(new JSONObject().put("route", new JSONArray().put(route))
                .put("navi_info", new JSONObject().put("sct_bnd_box", boxes).put("l_ver", lines)).put("navi_sct", lines));
    }

    /** Keeps the tour as the app sent it; 0300 at the limit. */
    static Reply setMyTour(KankoServer server, Map<String, String> q, User user) throws Exception {
        if (user.tours.size() >= server.mMyDataLimit) {
            return KankoServer.status("0300");
        }
        if (q.get("st_nm") == null || q.get("ed_nm") == null) {
            return KankoServer.status("0100");
        }
        JSONObject tour = new JSONObject(q);
        tour.remove("sid");
        tour.remove("output");
        int total = Cgis.parse(q.get("st_staytime"), 0) + Cgis.parse(q.get("ed_staytime"), 0) + Cgis.parse(q.get("ed_time"), 0);
        int spots = 2;
        for (int i = 1; q.containsKey("way_nm" + i); i++) {
            total += Cgis.parse(q.get("way_staytime" + i), 0) + Cgis.parse(q.get("way_time" + i), 0);
            spots++;
        }
        String now = KankoServer.now();
        tour.put("did", server.newId("tr")).put("total_time", total).put("spot_cnt", spots).put("regist_date", now)
                .put("update_date", now).put("val01", "");
        user.tours.add(tour);
        user.tourUpdate = now;
        return KankoServer.ok(new JSONObject().put("did", tour.getString("did")));
    }

    static Reply tourList(User user) throws Exception {
        JSONArray data = new JSONArray();
        for (JSONObject t : user.tours) {
            data.put(new JSONObject().put("did", t.getString("did")).put("tour_name", t.getString("tour_name"))
                    .put("total_time", t.getInt("total_time")).put("spot_cnt", t.getInt("spot_cnt"))
                    .put("regist_date", t.getString("regist_date")));
        }
        return KankoServer.ok(new JSONObject().put("search_cnt", data.length()).put("tour_cnt", data.length())
                .put("tour_data", data));
    }

    static Reply tourDetail(String did, User user) throws Exception {
        for (JSONObject t : user.tours) {
            if (t.getString("did").equals(did)) {
                return KankoServer.ok(new JSONObject(t.toString()).put("total_time", String.valueOf(t.getInt("total_time"))));
            }
        }
        return KankoServer.status("0400");
    }

    /** The reply's header echoes the arguments, as the app's DelMyTour reads them. */
    static Reply delMyTour(Map<String, String> q, User user) throws Exception {
        boolean removed = Cgis.delete(user.tours, q.get("did"));
        if (removed) {
            user.tourUpdate = KankoServer.now();
        }
        JSONObject args = new JSONObject();
        for (String key : new String[] {"sid", "did", "output"}) {
            args.put(key, new JSONObject().put("value", q.get(key) == null ? "" : q.get(key)).put("check", "OK"));
        }
        return new Reply(removed ? "0000" : "0400", new JSONObject(), new JSONObject().put("args", args));
    }
}
