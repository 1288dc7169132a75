/*
 * Handles the reply to an address lookup made for the getter's POI. With a header status of "0000"
 * and a body, the POI is named with the address converted from the body; otherwise, or when
 * reading the reply throws, it gets the tour_unknown_area string. The getter's POI, request and
 * context are then cleared.
 */
package melbevel.core.english.map.activity;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.R;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.jsonconverter.GetAddressJSONConverter;

class LocationSelectionMapActivity$AddressGetter$1
  implements KankoCgi.KankoCgiListener
{
  final LocationSelectionMapActivity.AddressGetter getter;

  LocationSelectionMapActivity$AddressGetter$1(LocationSelectionMapActivity.AddressGetter getter)
  {
    this.getter = getter;
  }

  @Override
  public void onLoadedCgiCallback(JSONObject body, JSONObject header)
  {
    // A null POI skips the naming, but the references below are still cleared.
    if (this.getter.mPoi != null)
    {
      try
      {
        if ((header != null) && (header.getString("status").equals("0000")) && (body != null))
          this.getter.mPoi.setName(GetAddressJSONConverter.toAddress(body));
        else
          this.getter.mPoi.setName(this.getter.mContext.getString(R.string.tour_unknown_area));
      }
      catch (JSONException e)
      {
        e.printStackTrace();
        this.getter.mPoi.setName(this.getter.mContext.getString(R.string.tour_unknown_area));
      }
    }
    // release references once the address lookup has finished
    this.getter.mPoi = null;
    this.getter.mCgi = null;
    this.getter.mContext = null;
  }
}
