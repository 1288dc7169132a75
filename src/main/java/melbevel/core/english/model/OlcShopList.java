/*
 * Groups shops in two levels, mirroring GourmetList but holding Shop rather than Gourmet. The
 * outer object has two counts and a list of CategoryInfo, and each CategoryInfo has a name, a
 * code, a count and its own Shop list. Accessors only store and return, and lists are kept by
 * reference.
 */
package melbevel.core.english.model;

import java.util.List;

public class OlcShopList {

    public static final int PAGE_CNT = 100;
    public static final String SHOP_CNT = "shop_cnt";
    public static final String SHOP_GET_CNT = "shop_get_cnt";
    public static final String SHOP_DATA = "shop_data";

    /**
     * Counts are stored as given and are not derived from mShopsData or the nested lists.
     */
    private int mShopCnt;
    private int mShopGetCnt;
    private List<CategoryInfo> mShopsData;

    public void setShopCnt(int shopCnt) {
        this.mShopCnt = shopCnt;
    }

    public int getShopCnt() {
        return mShopCnt;
    }

    public void setShopGetCnt(int shopGetCnt) {
        this.mShopGetCnt = shopGetCnt;
    }

    public int getShopGetCnt() {
        return mShopGetCnt;
    }

    public void setShopsData(List<CategoryInfo> shopsData) {
        this.mShopsData = shopsData;
    }

    public List<CategoryInfo> getShopsData() {
        return mShopsData;
    }

    /**
     * A separate type from GourmetList.CategoryInfo despite the same simple name, so code
     * importing both must qualify one.
     */
    public static class CategoryInfo {

        public static final String CATEGORY_CNT = "category_cnt";
        public static final String CATEGORY_NAME = "category_name";
        public static final String CATEGORY_DATA = "category_data";

        private String mCategoryName = "";
        private String mCategory = "";
        private int mCategoryCnt;
        /**
         * Null until setShopList runs, while name and code start as "" and the count at 0.
         */
        private List<Shop> mShopList;

        public void setCategoryName(String categoryName) {
            this.mCategoryName = categoryName;
        }

        public String getCategoryName() {
            return mCategoryName;
        }

        public void setCategory(String category) {
            this.mCategory = category;
        }

        public String getCategory() {
            return mCategory;
        }

        public void setCategoryCnt(int categoryCnt) {
            this.mCategoryCnt = categoryCnt;
        }

        public int getCategoryCnt() {
            return mCategoryCnt;
        }

        public void setShopList(List<Shop> shopList) {
            this.mShopList = shopList;
        }

        public List<Shop> getShopList() {
            return mShopList;
        }
    }
}
