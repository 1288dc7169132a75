/* Stand-in for the LG U+ in-app billing SDK's product record (not the vendor's code). */
package com.feelingk.lguiab.vo;

public class ProductItemInfo {
    private String mPid;
    private String mName;
    private String mEndDate;

    public ProductItemInfo(String pid, String name, String endDate) {
        mPid = pid;
        mName = name;
        mEndDate = endDate;
    }

    public String getPid() {
        return mPid;
    }

    public String getProductName() {
        return mName;
    }

    public String getEndDate() {
        return mEndDate;
    }
}
