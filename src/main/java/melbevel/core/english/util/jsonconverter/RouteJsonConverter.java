/*
 * Converts the route points of a tour: toRoute copies one JSON object onto a Route using only
 * required getters, and toRoutes applies it to every array element in order.
 */
package melbevel.core.english.util.jsonconverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.Route;

/**
 * ツアー案内:ルート情報のJSONコンバータ
 *
 */
public class RouteJsonConverter {

    /**
     * JSONからRouteを作成する
     * @param routeJson 指定のJSON
     * @return ルート情報
     * @throws JSONException 
     */
    public static Route toRoute(JSONObject routeJson) throws JSONException {
        Route result = new Route();

        // Every key is mandatory, so one missing field throws JSONException and no partially
        // filled Route is returned.
        result.setContDivision(routeJson.getString("cont_division"));
        result.setPointId(routeJson.getString("point_id"));
        result.setPointName(routeJson.getString("point_name"));
        result.setCoordinate(CoordinateJSONConverter.extracteCoordinate(routeJson));
        result.setPhotoId(routeJson.getString("photo_id"));
        result.setPhotoUrl(routeJson.getString("photo_url"));
        // stay_time is an int here, whereas the resort converters store it as a string.
        result.setStayTime(routeJson.getInt("stay_time"));
        result.setTransportation(routeJson.getString("transportation"));
        result.setTransportTime(routeJson.getInt("transport_time"));
        result.setTransportDistance(routeJson.getInt("transport_distance"));

        return result;
    }

    
    /**
     * JSONからRoute配列を作成する
     * @param routesJson 指定のJSON
     * @return ルート情報
     * @throws JSONException 
     */
    public static List<Route> toRoutes(JSONArray routesJson) throws JSONException {
        List<Route> result = new ArrayList<Route>();
        JSONObject tmp;
        
        // An empty array yields an empty list; a failure on any element aborts the whole list.
        for(int i = 0; i < routesJson.length(); i++) {
            tmp = routesJson.getJSONObject(i);
            result.add(toRoute(tmp));
        }
        
        return result;
    }
}
