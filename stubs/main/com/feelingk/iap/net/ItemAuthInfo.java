/* Stand-in for the SK T-store in-app purchase SDK's ItemAuthInfo type (not the vendor's code). */
package com.feelingk.iap.net;

public class ItemAuthInfo {
}
