/* Stand-in for the KT olleh in-app purchase SDK's listener (not the vendor's code). */
package com.kt.olleh.inapp;

import com.kt.olleh.inapp.net.Response;

public interface OnInAppListener {
    void OnResultAPI(String request, Response data);

    void OnResultOLDAPI(String request, String data);

    void OnError(String request, String data);

    void OnResultPurchase(String data);

    void OnResultFileURL(String response, String fileUrl);
}
