/*
 * Delegates to TourDetail.create, which does the whole conversion and passes its JSON and parse
 * exceptions to the caller.
 */
package melbevel.core.english.util.jsonconverter;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.TourDetail;

public class TourDetailJSONConverter {

    public static TourDetail toTourDetail(final JSONObject json) throws JSONException, ParseException {
        return TourDetail.create(json);
    }
}
