/* Stand-in for the LG U+ in-app billing SDK's item-use record (not the vendor's code). */
package com.feelingk.lguiab.vo;

public class UseItemInfo {
    private String mPid;
    private String mName;
    private int mCnt;

    public UseItemInfo(String pid, String name, int cnt) {
        mPid = pid;
        mName = name;
        mCnt = cnt;
    }

    public String getPid() {
        return mPid;
    }

    public String getProductName() {
        return mName;
    }

    public int getCnt() {
        return mCnt;
    }
}
