/*
 * Holds one gourmet entry on top of the shared Kanko fields. It adds a representative photo,
 * banner and ranking links, a shop list and a second group of "Field" text and link values. The
 * string constants are key names and category codes for the code that fills this object; the class
 * itself never reads them. Every accessor is a plain field read or write, so nothing checks
 * values, keeps mShopCnt in step with mShops, or needs calls in any order.
 */
package melbevel.core.english.model;

import java.util.List;

public class Gourmet extends Kanko {

    /**
     * The category codes are the strings "1" to "4", so they are held and matched as text rather
     * than as numbers.
     */
    public static final String CATEGORY_LOCAL = "1";
    public static final String CATEGORY_B = "2";
    public static final String CATEGORY_SWEETS = "3";
    public static final String CATEGORY_SOUVENIR = "4";

    //API GTabi用定数
    public static final String SHOP_CNT = "shop_cnt";
    public static final String SHOP_LIST_TITLE = "shop_list_title";
    public static final String SHOP_LIST = "shop_list";
    public static final String PHOTO_ID = "photo_id";
    public static final String PHOTO_URL = "photo_url";
    public static final String MORE_INFO_URL = "more_info_url";
    public static final String BANNER_URL = "banner_url";
    public static final String RANKING_URL = "ranking_url";
    public static final String WEBTO_URL = "webto_url";
    public static final String INTRODUCTION = "introduction";
    /**
     * DESCRIPTION here is "commentary" and hides Kanko.DESCRIPTION ("introduction"), so
     * Gourmet.DESCRIPTION and Kanko.DESCRIPTION name different keys; INTRODUCTION carries
     * "introduction", and FIELD_COMMENTARY repeats "commentary".
     */
    public static final String DESCRIPTION = "commentary";
    public static final String TITLE_ICON_URL = "title_ico_url";
    public static final String COPYRIGHT = "copyright";
    public static final String SHOP_DATA = "shop_data";
    public static final String GTABI_ID = "gtabi_id";
    public static final String GTABI_NAME = "gtabi_name";
    public static final String GTABI_DETAIL = "gtabi_detail";
    public static final String GTABI_LANKING_TITLE = "ranking_title";
    public static final String FIELD_RANKING_DATA = "field_ranking_data";
    public static final String FIELD_COMMENTARY = "commentary";

    /**
     * Most string fields start as "" so their getters return empty text rather than null before
     * any setter runs; mCopyright, mIntroduction and mShops start as null and mShopCnt as 0.
     */
    private String mTitleIconUrl = "";
    private String mRepresentativePhotoId = "";
    private String mRepresentativePhotoUrl = "";
    private String mCopyright;
    /**
     * Stored exactly as given; it is never derived from or checked against the size of mShops, so
     * the two can disagree.
     */
    private int mShopCnt;
    private String mShopListTitle = "";
    private List<Shop> mShops;
    private String mMoreInfoUrl = "";
    private String mBannerUrl = "";
    private String mRankingUrl = "";
    private String mIntroduction;
    private String mGtabiLankingTitle = "";
    private String mGtabiBannerUrl = "";
    private String mGtabiRankingUrl = "";
    private String mFieldIntroduction = "";
    private String mFieldCommentary = "";
    private String mFieldPhotoId = "";
    private String mFieldPhotoUrl = "";
    private String mFieldWebtoUrl = "";

    public Gourmet() {
        super();
    }

    /**
     * Setters store null as given, replacing the empty default, so a getter can return null after
     * a set.
     */
    public void setTitleIconUrl(String titleIconUrl) {
        this.mTitleIconUrl = titleIconUrl;
    }

    public String getTitleIconUrl() {
        return mTitleIconUrl;
    }

    public String getRepresentativePhotoId() {
        return mRepresentativePhotoId;
    }

    public void setRepresentativePhotoId(String representativePhotoId) {
        this.mRepresentativePhotoId = representativePhotoId;
    }

    public String getRepresentativePhotoUrl() {
        return mRepresentativePhotoUrl;
    }

    public void setRepresentativePhotoUrl(String representativePhotoUrl) {
        this.mRepresentativePhotoUrl = representativePhotoUrl;
    }

    /**
     * Returns null until setCopyright is called, unlike the text getters whose fields default to
     * "".
     */
    public String getCopyright() {
        return mCopyright;
    }

    public void setCopyright(String copyright) {
        this.mCopyright = copyright;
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

    /**
     * Returns the stored list reference itself, so changes the caller makes through it show up in
     * this object; null until setShops runs.
     */
    public List<Shop> getShops() {
        return mShops;
    }

    /**
     * Keeps the caller's list without copying it; passing null makes getShops return null again.
     */
    public void setShops(List<Shop> shops) {
        mShops = shops;
    }

    public void setMoreInfoUrl(String moreInfoUrl) {
        this.mMoreInfoUrl = moreInfoUrl;
    }

    public String getMoreInfoUrl() {
        return mMoreInfoUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.mBannerUrl = bannerUrl;
    }

    public String getBannerUrl() {
        return mBannerUrl;
    }

    public void setRankingUrl(String rankingUrl) {
        this.mRankingUrl = rankingUrl;
    }

    public String getRankingUrl() {
        return mRankingUrl;
    }

    public void setIntroduction(String introduction) {
        this.mIntroduction = introduction;
    }

    /**
     * Returns null until setIntroduction is called, because mIntroduction has no "" default.
     */
    public String getIntroduction() {
        return mIntroduction;
    }

    public void setGtabiLankingTitle(String gtabiLankingTitle) {
        this.mGtabiLankingTitle = gtabiLankingTitle;
    }

    public String getGtabiLankingTitle() {
        return mGtabiLankingTitle;
    }

    public void setGtabiBannerUrl(String gtabiBannerUrl) {
        this.mGtabiBannerUrl = gtabiBannerUrl;
    }

    public String getGtabiBannerUrl() {
        return mGtabiBannerUrl;
    }

    public void setGtabiRankingUrl(String gtabiRankingUrl) {
        this.mGtabiRankingUrl = gtabiRankingUrl;
    }

    public String getGtabiRankingUrl() {
        return mGtabiRankingUrl;
    }

    public void setFieldIntroduction(String fieldIntroduction) {
        this.mFieldIntroduction = fieldIntroduction;
    }

    public String getFieldIntroduction() {
        return mFieldIntroduction;
    }

    public void setFieldCommentary(String fieldCommentary) {
        this.mFieldCommentary = fieldCommentary;
    }

    public String getFieldCommentary() {
        return mFieldCommentary;
    }

    public void setFieldPhotoId(String fieldPhotoId) {
        this.mFieldPhotoId = fieldPhotoId;
    }

    public String getFieldPhotoId() {
        return mFieldPhotoId;
    }

    public void setFieldPhotoUrl(String fieldPhotoUrl) {
        this.mFieldPhotoUrl = fieldPhotoUrl;
    }

    public String getFieldPhotoUrl() {
        return mFieldPhotoUrl;
    }

    public void setFieldWebtoUrl(String fieldGtabiUrl) {
        this.mFieldWebtoUrl = fieldGtabiUrl;
    }

    public String getFieldWebtoUrl() {
        return mFieldWebtoUrl;
    }
}
