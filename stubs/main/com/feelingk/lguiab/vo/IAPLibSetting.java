/* Stand-in for the LG U+ in-app billing SDK's settings (not the vendor's code). */
package com.feelingk.lguiab.vo;

import android.app.Activity;

import com.feelingk.lguiab.LguIAPLib;

public class IAPLibSetting {
    private final LguIAPLib.OnClientListener mListener;

    public IAPLibSetting(Activity activity, String appId, String bpIp, String bpPort, boolean testServer,
            LguIAPLib.OnClientListener listener) {
        mListener = listener;
    }

    public LguIAPLib.OnClientListener getClientListener() {
        return mListener;
    }
}
