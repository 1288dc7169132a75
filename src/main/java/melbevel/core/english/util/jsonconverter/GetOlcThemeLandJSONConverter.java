/*
 * Builds an OlcThemeLand from a theme land response. Identity and photo fields sit at the top
 * level, while the shop count, list title and shops sit inside the shop_data object. Each shop is
 * parsed with GetShopDetailJSONConverter.toBasicInfo, and commentary is the only optional
 * top-level field.
 */
package melbevel.core.english.util.jsonconverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.OlcThemeLand;
import melbevel.core.english.model.Shop;

public class GetOlcThemeLandJSONConverter {

	public static OlcThemeLand toBasicInfo(JSONObject themeLandJson) throws JSONException {
    	OlcThemeLand themeLand = new OlcThemeLand();
		themeLand.setId(themeLandJson.getString("tml_id"));
		themeLand.setName(themeLandJson.getString("tml_name"));
		themeLand.setDescription(themeLandJson.optString("commentary"));
		themeLand.setPhotoId(themeLandJson.getString("photo_id"));
		themeLand.setPhotoUrl(themeLandJson.getString("photo_url"));
		JSONObject shopDataJson = themeLandJson.getJSONObject("shop_data");
		themeLand.setShopCnt(shopDataJson.getInt("shop_cnt"));
		themeLand.setShopListTitle(shopDataJson.getString("shop_list_title"));
		List<Shop> shopList = new ArrayList<Shop>();
		// shop_list may be absent; the theme land then gets an empty list rather than null, while
		// shop_cnt is still required.
		if (shopDataJson.has("shop_list")) {
			JSONArray shopListJson = shopDataJson.getJSONArray("shop_list");
			int cnt = shopListJson.length();
			for (int i = 0; i < cnt; i++) {
				JSONObject shopJson = (JSONObject)shopListJson.getJSONObject(i);
				shopList.add(GetShopDetailJSONConverter.toBasicInfo(shopJson));
			}
		}
		themeLand.setShops(shopList);
		return themeLand;
	}
}
