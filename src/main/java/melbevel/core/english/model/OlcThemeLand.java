/*
 * Theme-land entry built on Kanko, adding a photo, a shop count, a list title and a shop list,
 * with key names for the code that fills it. Unlike Gourmet, its own fields start as null and 0
 * rather than "".
 */
package melbevel.core.english.model;

import java.util.List;

public class OlcThemeLand extends Kanko {

    public static final String TML_ID = "tml_id";
    public static final String TML_NAME = "tml_name";
    public static final String PHOTO_ID = "photo_id";
    public static final String PHOTO_URL = "photo_url";
    public static final String COMMENTARY = "commentary";
    public static final String SHOP_CNT = "shop_cnt";
    public static final String SHOP_LIST_TITLE = "shop_list_title";
    public static final String SHOP_LIST = "shop_list";
    public static final String SHOP_DATA = "shop_data";

    /**
     * The photo and title getters return null, not "", until their setters run.
     */
    private String mPhotoId;
    private String mPhotoUrl;
    /**
     * Stored separately and never tied to the size of mShops.
     */
    private int mShopCnt;
    private String mShopListTitle;
    private List<Shop> mShops;

    public void setPhotoId(String photoId) {
        this.mPhotoId = photoId;
    }

    public String getPhotoId() {
        return mPhotoId;
    }

    public void setPhotoUrl(String photoUrl) {
        this.mPhotoUrl = photoUrl;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public void setShopCnt(int shopCnt) {
        this.mShopCnt = shopCnt;
    }

    public int getShopCnt() {
        return mShopCnt;
    }

    public void setShopListTitle(String shopListTitle) {
        this.mShopListTitle = shopListTitle;
    }

    public String getShopListTitle() {
        return mShopListTitle;
    }

    public void setShops(List<Shop> shops) {
        this.mShops = shops;
    }

    /**
     * Returns the stored reference, so caller changes to the list affect this object.
     */
    public List<Shop> getShops() {
        return mShops;
    }
}
