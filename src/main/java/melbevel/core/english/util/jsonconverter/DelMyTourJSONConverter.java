/*
 * Reads a my-tour deletion result whose args object holds sid, did and output entries, each with a
 * value string and a check string. The did value is a comma-separated string that a private helper
 * splits into a list.
 */
package melbevel.core.english.util.jsonconverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.DelMyTour;

/**
 * マイツアー削除JSONコンバータ
 */
public class DelMyTourJSONConverter {
    /**
     * JSONオブジェクトからマイツアー削除結果を生成する。
     * @param json JSONオブジェクト
     * @return マイツアー削除結果
     * @throws JSONException JSON形式エラー
     */
    public static DelMyTour toDelMyTour(JSONObject json) throws JSONException {
        // All four nested objects are fetched before anything is set, so a missing one throws
        // before a DelMyTour is created.
        JSONObject args = json.getJSONObject("args");
        JSONObject sid = args.getJSONObject("sid");
        JSONObject did = args.getJSONObject("did");
        JSONObject output = args.getJSONObject("output");

        DelMyTour ret = new DelMyTour();
        ret.setStatus(json.getString("status"));

        ret.setSidValue(sid.getString("value"));
        ret.setSidCheck(sid.getString("check"));
        ret.setDidValue(DelMyTourJSONConverter.separate(did.getString("value")));
        ret.setDidCheck(did.getString("check"));
        ret.setOutputValue(output.getString("value"));
        ret.setOutputCheck(output.getString("check"));

        return ret;
    }

    /**
     * カンマ区切り文字のセパレータ
     * @param value カンマ区切りの文字列
     * @return 分割されたリスト
     */
    private static List<String> separate(String value) {
        List<String> ret = new ArrayList<String>();

        // Scans forward from st for each comma and adds the text before it. The tail after the
        // last comma is added on exit, so "a,,b" gives a, an empty entry, and b, while a value
        // with no comma gives a one-element list.
        int st = 0;
        while (true) {
            int end = value.indexOf(",", st);
            if(end < 0) {
                ret.add(value.substring(st, value.length()));
                break;
            }
            ret.add(value.substring(st, end));
            st = end+1;
        }

        return ret;
    }
}
