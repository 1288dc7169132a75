/*
 * Builds a gourmet detail by filling basic fields through toBasicInfo, then adding the title icon,
 * shop data and field ranking data. toBasicInfo is also called directly by the gourmet list
 * converter for lightweight entries. Each shop in shop_list is built through
 * GetShopDetailJSONConverter.toBasicInfo.
 */
package melbevel.core.english.util.jsonconverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.Gourmet;
import melbevel.core.english.model.Shop;

public class GetGourmetDetailJSONConverter {

    public static Gourmet toGourmet(JSONObject grmDetailJson) throws JSONException {
        Gourmet grm = toBasicInfo(grmDetailJson);
        // Gtabi specific.
        grm.setTitleIconUrl(grmDetailJson.getString("title_ico_url"));

        // Shop data.
        JSONObject shopDataJson = grmDetailJson.getJSONObject("shop_data");
        // The banner and ranking URLs are optional, while shop_cnt and shop_list_title must exist.
        // shop_cnt is stored as sent, not counted from shop_list.
        grm.setBannerUrl(shopDataJson.optString("banner_url"));
        grm.setRankingUrl(shopDataJson.optString("ranking_url"));
        grm.setShopCnt(shopDataJson.getInt("shop_cnt"));
        grm.setShopListTitle(shopDataJson.getString("shop_list_title"));

        List<Shop> shopList = new ArrayList<>();
        JSONArray shopListJson = shopDataJson.optJSONArray("shop_list");
        // A missing shop_list leaves the Gourmet with an empty shop list, never null.
        if (shopListJson != null) {
            int cnt = shopListJson.length();
            for(int i = 0; i < cnt; i++) {
                JSONObject shopJson = shopListJson.getJSONObject(i);
                Shop shop = GetShopDetailJSONConverter.toBasicInfo(shopJson);
                shopList.add(shop);
            }
        }

        grm.setShops(shopList);

        // Gourmet Ranking
        JSONObject fieldRankingJson = grmDetailJson.getJSONObject("field_ranking_data");
        grm.setGtabiLankingTitle(fieldRankingJson.getString("ranking_title"));
        grm.setGtabiBannerUrl(fieldRankingJson.optString("banner_url"));
        grm.setGtabiRankingUrl(fieldRankingJson.optString("ranking_url"));
        grm.setFieldIntroduction(fieldRankingJson.getString("introduction"));
        grm.setFieldCommentary(fieldRankingJson.getString("commentary"));
        grm.setFieldPhotoUrl(fieldRankingJson.getString("photo_url"));

        return grm;
    }

    /**
     * Gtabi詳細の基本情報だけ作成する。
     * @param grmDetailJson 詳細JSON.
     * @return Gtabi.
     * @throws JSONException エラー.
     */
    public static Gourmet toBasicInfo(JSONObject grmDetailJson) throws JSONException {
        final Gourmet grm = new Gourmet();

        grm.setId(grmDetailJson.getString("gtabi_id"));
        grm.setName(grmDetailJson.getString("gtabi_name"));
        // The description comes from commentary, while introduction is kept separately a few lines
        // below.
        grm.setDescription(grmDetailJson.optString("commentary"));
        grm.setRepresentativePhotoId(grmDetailJson.optString("photo_id"));
        grm.setRepresentativePhotoUrl(grmDetailJson.optString("photo_url"));
        grm.setCopyright(grmDetailJson.optString("copyright"));
        grm.setMoreInfoUrl(grmDetailJson.optString("more_info_url"));
        grm.setIntroduction(grmDetailJson.optString("introduction"));

        return grm;
    }

}
