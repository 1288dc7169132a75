/*
 * Converts a gourmet list response into a GourmetList with overall counts and per-category groups.
 * Each group's entries are built by GetGourmetDetailJSONConverter.toBasicInfo.
 */
package melbevel.core.english.util.jsonconverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.Gourmet;
import melbevel.core.english.model.GourmetList;

public class GetGourmetListJSONConverter {

    public static GourmetList toGourmetList(JSONObject gtabiListJson) throws JSONException {
        GourmetList grmList = new GourmetList();
        // Both counts are copied as sent; nothing here checks them against the entries actually
        // parsed.
        grmList.setGtabiCnt(gtabiListJson.getInt("gtabi_cnt"));
        grmList.setGtabiGetCnt(gtabiListJson.getInt("gtabi_get_cnt"));

        List<GourmetList.CategoryInfo> catList = new ArrayList<>();
        JSONArray gtabiDataJson = gtabiListJson.getJSONArray("gtabi_data");
        for(int i = 0; i < gtabiDataJson.length(); i++) {
            JSONObject gtabiItemJson = gtabiDataJson.getJSONObject(i);
            GourmetList.CategoryInfo catInfo = new GourmetList.CategoryInfo();
            catInfo.setCategory(gtabiItemJson.getString("gourmet_category"));
            catInfo.setCategoryName(gtabiItemJson.getString("category_name"));
            catInfo.setCategoryCnt(gtabiItemJson.getInt("category_cnt"));
            // A category whose category_cnt is 0 is dropped before category_data is read, so such
            // a category may omit that array. For example, counts of 3, 0 and 2 yield two groups.
            if (catInfo.getCategoryCnt() == 0) continue;

            List<Gourmet> itemList = new ArrayList<>();
            // For a nonzero count, category_data is required. Its actual length, not category_cnt,
            // decides how many entries are built.
            JSONArray grmItemsJson = gtabiItemJson.getJSONArray("category_data");
            for(int j = 0; j < grmItemsJson.length(); j++) {
                Gourmet item = GetGourmetDetailJSONConverter.toBasicInfo(grmItemsJson.getJSONObject(j));
                itemList.add(item);
            }
            catInfo.setGourmetList(itemList);

            catList.add(catInfo);
        }
        grmList.setGtabiData(catList);
        return grmList;
    }

}
