/* Stand-in for the SK T-store in-app purchase SDK's settings (not the vendor's code). */
package com.feelingk.iap;

public class IAPLibSetting {
    public String AppID;
    public String BP_IP;
    public int BP_Port;
    public IAPLib.OnClientListener ClientListener;
}
