/*
 * Pulls three independent parts out of one first-contact response: a photo list, a collection list
 * and optional version-up info, found under the key constants. Each method reads the same object
 * on its own, and none calls another. photo_data and collection_data are required arrays, while
 * app_verup_info may be absent.
 */
package melbevel.core.english.util.jsonconverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.Collection;
import melbevel.core.english.model.Photo;
import melbevel.core.english.model.VersionUp;

public class FirstContactJSONConverter {

    /**
     * Top-level key names of the first-contact response, public so they can be referenced outside
     * this class.
     */
    public static final String PHOTO_DATA = "photo_data";
    public static final String TOP_INFO = "top_info";
    public static final String COLLECTION_DATA = "collection_data";
    public static final String APP_VERUP_INFO = "app_verup_info";

    public static List<Photo> toPhotoList(JSONObject json) throws JSONException {
        List<Photo> photos = new ArrayList<>();

        // Photos
        JSONArray photoData = json.getJSONArray(PHOTO_DATA);
        for (int i = 0; i < photoData.length(); i++) {
            JSONObject photoJson = photoData.getJSONObject(i);
            // Each element is handed to PhotoJSONConverter, so the layout of a photo entry is
            // defined there, not here.
            Photo photo = PhotoJSONConverter.toPhoto(photoJson);
            photos.add(photo);
        }
        return photos;
    }
    public static List<Collection> toCollectionList(JSONObject json) throws JSONException {
        List<Collection> collections = new ArrayList<>();

        // Collections
        JSONArray collectionData = json.getJSONArray(COLLECTION_DATA);
        for (int i = 0; i < collectionData.length(); i++) {
            // Only the basic collection fields are filled here. Unlike the collection detail
            // converter, no POI or gourmet lists are set, so those stay as the Collection model
            // initialises them.
            Collection collection = new Collection();
            JSONObject collectionJson = collectionData.getJSONObject(i);
            collection.setId(collectionJson.getString("collection_id"));
            collection.setName(collectionJson.getString("collection_name"));
            collection.setRepresentativePhotoId(collectionJson.getString("photo_id"));
            collection.setRepresentativePhotoUrl(collectionJson.getString("photo_url"));
            collection.setDescription(collectionJson.getString("introduction"));
            collection.setDocumentImageId(collectionJson.getString("docimg_id"));
            collection.setDocumentImageUrl(collectionJson.getString("docimg_url"));
            collections.add(collection);
        }

        return collections;
    }

    public static VersionUp toVersionupInfo(JSONObject json) throws JSONException {
        // Returns null when app_verup_info is absent, so callers must handle null. When it is
        // present, all five of its string keys are required, and a missing one throws
        // JSONException.
        VersionUp versionUp = null;

        // Version up info.
        if (json.has(APP_VERUP_INFO)) {
            JSONObject verInfoJson = json.getJSONObject(APP_VERUP_INFO);
            versionUp = new VersionUp();
            versionUp.setAppName(verInfoJson.getString("app_name"));
            versionUp.setTerminal(verInfoJson.getString("terminal"));
            versionUp.setNewestVersion(verInfoJson.getString("newest_version"));
            versionUp.setInstUrl(verInfoJson.getString("inst_url"));
            versionUp.setVerupUrl(verInfoJson.getString("verup_url"));
        }

        return versionUp;
    }

}
