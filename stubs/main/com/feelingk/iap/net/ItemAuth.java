/* Stand-in for the SK T-store in-app purchase SDK's ItemAuth type (not the vendor's code). */
package com.feelingk.iap.net;

public class ItemAuth {
}
