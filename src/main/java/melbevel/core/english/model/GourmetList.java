/*
 * Groups gourmet entries in two levels. The outer object carries two counts and a list of
 * CategoryInfo, and each CategoryInfo carries a category name, a code, a count and its own list of
 * Gourmet. Key constants sit beside the fields they correspond to. Accessors only store and
 * return, and lists are kept by reference without copying.
 */
package melbevel.core.english.model;

import java.util.List;

public class GourmetList {

    //API GTabi用定数
    public static final String GTABI_CNT = "gtabi_cnt";
    public static final String GTABI_GET_CNT = "gtabi_get_cnt";
    public static final String GTABI_DATA = "gtabi_data";
    public static final int PAGE_CNT = 100;

    /**
     * Both counts are stored independently; neither is computed from mGtabiData.size(), so they
     * can differ from the list length.
     */
    private int mGtabiCnt;
    private int mGtabiGetCnt;
    private List<CategoryInfo> mGtabiData;

    public void setGtabiCnt(int gtabiCnt) {
        this.mGtabiCnt = gtabiCnt;
    }

    public int getGtabiCnt() {
        return mGtabiCnt;
    }

    public void setGtabiGetCnt(int gtabiGetCnt) {
        this.mGtabiGetCnt = gtabiGetCnt;
    }

    public int getGtabiGetCnt() {
        return mGtabiGetCnt;
    }

    public void setGtabiData(List<CategoryInfo> gtabiData) {
        this.mGtabiData = gtabiData;
    }

    public List<CategoryInfo> getGtabiData() {
        return mGtabiData;
    }

    /**
     * Static nested, so it is created without a GourmetList instance and holds no link back to an
     * enclosing list.
     */
    public static class CategoryInfo {

        //API GTabi用定数
        public static final String CATEGORY_CNT = "category_cnt";
        public static final String CATEGORY_NAME = "category_name";
        public static final String CATEGORY_DATA = "category_data";
        public static final String GOURMET_CATEGORY = "gourmet_category";

        /**
         * Name and code start as "", the count at 0 and mGourmetList at null until the setters
         * run.
         */
        private String mCategoryName = "";
        private String mCategory = "";
        private int mCategoryCnt;
        private List<Gourmet> mGourmetList;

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

        public void setGourmetList(List<Gourmet> gourmetList) {
            this.mGourmetList = gourmetList;
        }

        public List<Gourmet> getGourmetList() {
            return mGourmetList;
        }
    }
}
