/*
 * Part of the backend stand-in (stubs/test/kankostub/KankoServer): local gourmet, shops and
 * theme lands from the seed data.
 */
package kankostub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kankostub.KankoServer.Reply;

class Shops {
    private final JSONObject mSeed;

    Shops(KankoServer server) {
        mSeed = server.mSeed;
    }

    private JSONObject find(String key, String idKey, String id) throws Exception {
        JSONArray array = mSeed.getJSONArray(key);
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString(idKey).equals(id)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private List<JSONObject> gourmetOf(String collectionId) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray array = mSeed.getJSONArray("gourmet");
        for (int i = 0; i < array.length(); i++) {
            JSONObject g = array.getJSONObject(i);
            if (collectionId == null || g.getJSONArray("collection_ids").toString().contains('"' + collectionId + '"')) {
                list.add(g);
            }
        }
        return list;
    }

    private JSONObject gourmetBasic(JSONObject g) throws Exception {
        return new JSONObject().put("gtabi_id", g.getString("gtabi_id")).put("gtabi_name", g.getString("gtabi_name"))
                .put("commentary", g.getString("commentary")).put("introduction", g.getString("introduction"))
                .put("photo_id", g.getString("photo_id")).put("photo_url", Cgis.photoUrl(g.getString("photo_id")))
                .put("copyright", "(c) Japan Tourism Guide")
                .put("more_info_url", KankoServer.BASE + "/app/gourmet/" + g.getString("gtabi_id") + ".html");
    }

    private JSONObject shopBasic(JSONObject sh) throws Exception {
        return new JSONObject().put("poi_id", sh.getString("poi_id")).put("poi_name", sh.getString("poi_name"))
                .put("poi_name_kana", sh.getString("poi_name")).put("photo_id", "SP" + sh.getString("poi_id"))
                .put("photo_url", KankoServer.BASE + "/img/shop/" + sh.getString("poi_id") + "_m.jpg")
                .put("shop_url", sh.getString("shop_url")).put("introduction", sh.getString("introduction"))
                .put("access", sh.getString("access"));
    }

    private JSONArray shops(JSONArray ids) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            list.put(shopBasic(find("shops", "poi_id", ids.getString(i))));
        }
        return list;
    }

    /** index is 1-based, get_cnt the page size. */
    private static List<JSONObject> page(List<JSONObject> all, Map<String, String> q) throws Exception {
        int from = Math.min(all.size(), Math.max(1, Cgis.parse(q.get("index"), 1)) - 1);
        int count = Math.max(1, Cgis.parse(q.get("get_cnt"), 20));
        return all.subList(from, Math.min(all.size(), from + count));
    }

    /** Items grouped by category, in the order the categories first appear. */
    private static JSONArray byCategory(List<JSONObject> items, List<String> categories, String categoryKey) throws Exception {
        JSONArray groups = new JSONArray();
        List<String> seen = new ArrayList<String>();
        for (int i = 0; i < items.size(); i++) {
            String category = categories.get(i);
            if (!seen.contains(category)) {
                seen.add(category);
                groups.put(new JSONObject().put(categoryKey, String.valueOf(seen.size())).put("category_name", category)
                        .put("category_cnt", 0).put("category_data", new JSONArray()));
            }
            JSONObject group = groups.getJSONObject(seen.indexOf(category));
            group.getJSONArray("category_data").put(items.get(i));
            group.put("category_cnt", group.getJSONArray("category_data").length());
        }
        return groups;
    }

    Reply answer(String cgi, Map<String, String> q) throws Exception {
        switch (cgi) {
        case "getGourmetList": {
            List<JSONObject> all = gourmetOf(q.get("collection_id"));
            List<JSONObject> items = new ArrayList<JSONObject>();
            List<String> categories = new ArrayList<String>();
            for (JSONObject g : page(all, q)) {
                items.add(gourmetBasic(g));
                categories.add(g.getString("category"));
            }
            return KankoServer.ok(new JSONObject().put("gtabi_cnt", all.size()).put("gtabi_get_cnt", items.size())
                    .put("gtabi_data", byCategory(items, categories, "gourmet_category")));
        }
        case "getGourmetDetail": {
            JSONObject g = find("gourmet", "gtabi_id", String.valueOf(q.get("gtabi_id")));
            if (g == null) {
                return KankoServer.status("0400");
            }
            JSONArray shops = shops(g.getJSONArray("shop_ids"));
            return KankoServer.ok(gourmetBasic(g).put("title_ico_url", KankoServer.BASE + "/img/icon/gourmet.png")
                    .put("shop_data", new JSONObject().put("shop_cnt", shops.length()).put("shop_list_title", "Shops")
                            .put("shop_list", shops).put("banner_url", "Shop ranking")
                            .put("ranking_url", KankoServer.BASE + "/app/ranking/shops_" + g.getString("gtabi_id") + ".html"))
                    .put("field_ranking_data", new JSONObject().put("ranking_title", "Ranking")
                            .put("banner_url", "Local ranking")
                            .put("ranking_url", KankoServer.BASE + "/app/ranking/" + g.getString("gtabi_id") + ".html")
                            .put("introduction", g.getString("introduction")).put("commentary", g.getString("commentary"))
                            .put("photo_url", Cgis.photoUrl(g.getString("photo_id")))));
        }
        case "getShopList": {
            JSONObject g = find("gourmet", "gtabi_id", String.valueOf(q.get("gtabi_id")));
            if (g == null) {
                return KankoServer.status("0400");
            }
            List<JSONObject> all = new ArrayList<JSONObject>();
            JSONArray shops = shops(g.getJSONArray("shop_ids"));
            for (int i = 0; i < shops.length(); i++) {
                all.add(shops.getJSONObject(i));
            }
            return KankoServer.ok(new JSONObject().put("shop_cnt", all.size()).put("shop_data", new JSONArray(page(all, q))));
        }
        case "getShopDetail": {
            JSONObject sh = find("shops", "poi_id", String.valueOf(q.get("poi_id")));
            if (sh == null) {
                return KankoServer.status("0400");
            }
            JSONArray gourmet = new JSONArray();
            String collectionId = "";
            JSONArray all = mSeed.getJSONArray("gourmet");
            for (int i = 0; i < all.length(); i++) {
                JSONObject g = all.getJSONObject(i);
                if (g.getJSONArray("shop_ids").toString().contains('"' + sh.getString("poi_id") + '"')) {
                    gourmet.put(gourmetBasic(g));
                    collectionId = g.getJSONArray("collection_ids").getString(0);
                }
            }
            return KankoServer.ok(shopBasic(sh).put("cont_division", sh.getString("cont_division"))
                    .put("collection_id", collectionId).put("genre_category", sh.getString("genre_category"))
                    .put("genre_cd", sh.getString("genre_cd")).put("address", sh.getString("address"))
                    .put("tel", sh.getString("tel")).put("pin_type", sh.getInt("pin_type"))
                    .put("lttd", sh.getInt("lttd")).put("lgtd", sh.getInt("lgtd"))
                    .put("table_info", new JSONArray().put(new JSONObject().put("name", "Address").put("value", sh.getString("address")))
                            .put(new JSONObject().put("name", "Access").put("value", sh.getString("access"))))
                    .put("gtabi_cnt", gourmet.length()).put("gtabi_list_title", "Local gourmet").put("gtabi_data", gourmet));
        }
        case "getOlcThemeLand": {
            JSONObject t = find("theme_lands", "tml_id", String.valueOf(q.get("tml_id")));
            if (t == null) {
                return KankoServer.status("0400");
            }
            JSONArray shops = shops(t.getJSONArray("shop_ids"));
            // The detail previews the first shop; the whole list comes from getOlcShopList.
            JSONArray preview = new JSONArray().put(shops.getJSONObject(0));
            return KankoServer.ok(new JSONObject().put("tml_id", t.getString("tml_id")).put("tml_name", t.getString("tml_name"))
                    .put("commentary", t.getString("commentary")).put("photo_id", t.getString("photo_id"))
                    .put("photo_url", Cgis.photoUrl(t.getString("photo_id")))
                    .put("shop_data", new JSONObject().put("shop_cnt", shops.length()).put("shop_list_title", "Shops")
                            .put("shop_list", preview)));
        }
        case "getOlcShopList": {
            JSONObject t = find("theme_lands", "tml_id", String.valueOf(q.get("tml_id")));
            if (t == null) {
                return KankoServer.status("0400");
            }
            List<JSONObject> all = new ArrayList<JSONObject>();
            List<String> categories = new ArrayList<String>();
            JSONArray ids = t.getJSONArray("shop_ids");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject sh = find("shops", "poi_id", ids.getString(i));
                all.add(shopBasic(sh));
            }
            List<JSONObject> items = page(all, q);
            for (JSONObject item : items) {
                categories.add(find("shops", "poi_id", item.getString("poi_id")).getString("genre_category"));
            }
            return KankoServer.ok(new JSONObject().put("shop_cnt", all.size()).put("shop_get_cnt", items.size())
                    .put("shop_data", byCategory(items, categories, "shop_category")));
        }
        default:
            return null;
        }
    }
}
