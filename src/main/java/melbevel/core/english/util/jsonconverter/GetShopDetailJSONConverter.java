/*
 * Maps shop JSON to Shop objects at two levels of detail. toBasicInfo reads the identity, name,
 * photo and text fields shared by list entries, and the shop list, OLC shop list and theme land
 * converters reuse it. toShop starts from toBasicInfo and adds location, genre, contact, pin type,
 * the name/value table and the related gourmet entries parsed through
 * GetGourmetDetailJSONConverter.
 */
package melbevel.core.english.util.jsonconverter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.Gourmet;
import melbevel.core.english.model.Shop;

public class GetShopDetailJSONConverter {

	public static Shop toShop(JSONObject shopDetailJson) throws JSONException {
		Shop shop = toBasicInfo(shopDetailJson);
		shop.setContentDivision(shopDetailJson.getString("cont_division"));
		shop.setCoordinate(CoordinateJSONConverter.extracteCoordinate(shopDetailJson));
		shop.setCollectionId(shopDetailJson.getString("collection_id"));
		shop.setGenreName(shopDetailJson.getString("genre_category"));
		shop.setGenreId(shopDetailJson.getString("genre_cd"));
		shop.setAddress(shopDetailJson.optString("address"));
		shop.setTel(shopDetailJson.optString("tel"));
		shop.setShopUrl(shopDetailJson.optString("shop_url"));
		shop.setPinType(shopDetailJson.getInt("pin_type"));
		LinkedHashMap<String, String> tableList = new LinkedHashMap<String, String>();
		// A missing or null table_info leaves an empty map. Entries keep array order, and a
		// repeated name keeps its first position but takes the later value.
		if (!shopDetailJson.isNull("table_info")) {
			JSONArray tableJson = shopDetailJson.getJSONArray("table_info");
			for (int i = 0; i < tableJson.length(); i++) {
				JSONObject itemJson = tableJson.getJSONObject(i);
				tableList.put(itemJson.getString("name"), itemJson.getString("value"));
			}
		}
		shop.setTableInfo(tableList);
		shop.setGtabiCnt(shopDetailJson.getInt("gtabi_cnt"));
		shop.setGtabiListTitle(shopDetailJson.getString("gtabi_list_title"));
		// gtabi_data is optional and gives an empty list when absent, yet gtabi_cnt and
		// gtabi_list_title above are required and throw when missing.
		JSONArray gtabiListJson = shopDetailJson.optJSONArray("gtabi_data");
		List<Gourmet> gtabiList = new ArrayList<Gourmet>();
		if (gtabiListJson != null) {
			for(int i = 0; i < gtabiListJson.length(); i++){
				JSONObject itemJson = gtabiListJson.getJSONObject(i);
				gtabiList.add(GetGourmetDetailJSONConverter.toBasicInfo(itemJson));
			}
		}
		shop.setGtabiList(gtabiList);
		return shop;
	}

	/**
	 * Only poi_id and poi_name are required; every other field becomes an empty string when
	 * missing.
	 */
	public static Shop toBasicInfo(JSONObject shopDetailJson) throws JSONException {
		Shop shop = new Shop();
		shop.setId(shopDetailJson.getString("poi_id"));
		shop.setName(shopDetailJson.getString("poi_name"));
		shop.setNameKana(shopDetailJson.optString("poi_name_kana", ""));
		shop.setRepresentativePhotoId(shopDetailJson.optString("photo_id"));
		shop.setRepresentativePhotoUrl(shopDetailJson.optString("photo_url"));
		shop.setShopUrl(shopDetailJson.optString("shop_url"));
		shop.setDescription(shopDetailJson.optString("introduction"));
		shop.setAccess(shopDetailJson.optString("access", ""));
		return shop;
	}
}
