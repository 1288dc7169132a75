/*
 * Copies the three header strings cgi_code, status and time_stamp into a CommHeader. status stays
 * a string, and any missing key makes getString throw JSONException.
 */
package melbevel.core.english.util.jsonconverter;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.CommHeader;

/**
 * 通信ヘッダ部Jsonコンバータ.
 */
public class CommHeaderJsonConverter {

    /**
     * 通信ヘッダ部Jsonを通信ヘッダ部モデルに変換します。
     *
     * @param json JSONオブジェクト.
     * @return 通信ヘッダ部モデル.
     * @throws JSONException JSON形式エラー.
     */
    public static CommHeader toCommHeader(JSONObject json) throws JSONException, ParseException {
        CommHeader header = new CommHeader();
        header.setCgiCode(json.getString("cgi_code"));
        header.setStatus(json.getString("status"));
        // The timestamp is stored as raw text; no date parsing happens here.
        header.setTimeStamp(json.getString("time_stamp"));
        return header;
    }
}
