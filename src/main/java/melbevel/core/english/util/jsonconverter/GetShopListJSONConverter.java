/*
 * Parses the shop_data array of a shop list response into basic Shop objects via
 * GetShopDetailJSONConverter.toBasicInfo, keeping array order; one malformed entry makes the whole
 * call throw JSONException.
 */
package melbevel.core.english.util.jsonconverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.Shop;

public class GetShopListJSONConverter {

	public static List<Shop> toShopList(JSONObject shopListJson) throws JSONException {
		List<Shop> shopList = new ArrayList<Shop>();
		JSONArray shopItemsJson = shopListJson.getJSONArray("shop_data");
		for (int i = 0; i < shopItemsJson.length(); i++){
			Shop shop = GetShopDetailJSONConverter.toBasicInfo((JSONObject)shopItemsJson.getJSONObject(i));
			shopList.add(shop);
		}
		return shopList;
	}
}
