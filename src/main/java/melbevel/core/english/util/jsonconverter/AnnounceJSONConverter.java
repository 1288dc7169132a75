/*
 * Builds an Announce from one JSON object by copying five fields. Every key except dsp_cnt is read
 * with getString, so a missing key makes the call throw JSONException.
 */
package melbevel.core.english.util.jsonconverter;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.Announce;

/**
 * お知らせJSONコンバータ
 */
public class AnnounceJSONConverter {

    /**
     * JSONオブジェクトからお知らせを生成する。
     *
     * @param json 変換対象のJSONオブジェクト
     * @return お知らせ
     */
    public static Announce toAnnounce(JSONObject json) throws JSONException {
        Announce announce = new Announce();

        announce.setId(json.getString("id"));
        announce.setTitle(json.getString("title"));
        announce.setMessage(json.getString("message"));
        // optInt returns 0 when dsp_cnt is absent, so a missing count defaults instead of failing.
        announce.setDspCount(json.optInt("dsp_cnt"));
        announce.setInfoUrl(json.getString("info_url"));

        return announce;
    }
}
