/*
 * Builds an OlcShopList from a categorised shop response. Totals come from shop_cnt and
 * shop_get_cnt, then each shop_data element becomes a CategoryInfo whose shops are parsed by
 * GetShopDetailJSONConverter.toBasicInfo. Categories reporting a zero category_cnt are dropped.
 */
package melbevel.core.english.util.jsonconverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.OlcShopList;
import melbevel.core.english.model.OlcShopList.CategoryInfo;
import melbevel.core.english.model.Shop;

public class GetOlcShopListJSONConverter {

	public static OlcShopList toShopList(JSONObject shopListJson) throws JSONException {
		OlcShopList shopList = new OlcShopList();
		shopList.setShopCnt(shopListJson.getInt("shop_cnt"));
		shopList.setShopGetCnt(shopListJson.getInt("shop_get_cnt"));
    	List<CategoryInfo> catList = new ArrayList<CategoryInfo>();
    	JSONArray shopDataJson = shopListJson.getJSONArray("shop_data");
		for (int i = 0; i < shopDataJson.length(); i++) {
			JSONObject shopItemJson = (JSONObject) shopDataJson.getJSONObject(i);
			CategoryInfo catInfo = new CategoryInfo();
			// The category key is the element's position in shop_data, taken before the zero-count
			// filter, so if element 1 is dropped the kept keys are 0 and 2.
			catInfo.setCategory(String.valueOf(i));
			catInfo.setCategoryName(shopItemJson.getString("category_name"));
			catInfo.setCategoryCnt(shopItemJson.getInt("category_cnt"));
			// category_data is only read when the count is non-zero, so empty categories need not
			// carry it.
			if (catInfo.getCategoryCnt() != 0) {
				List<Shop> itemList = new ArrayList<Shop>();
				JSONArray grmItemsJson = shopItemJson.getJSONArray("category_data");
				for (int j = 0; j < grmItemsJson.length(); j++) {
					Shop item = GetShopDetailJSONConverter.toBasicInfo(grmItemsJson.getJSONObject(j));
					itemList.add(item);
				}
				catInfo.setShopList(itemList);
				catList.add(catInfo);
			}
		}
		shopList.setShopsData(catList);
		return shopList;
	}
}
