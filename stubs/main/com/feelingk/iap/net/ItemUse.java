/* Stand-in for the SK T-store in-app purchase SDK's ItemUse type (not the vendor's code). */
package com.feelingk.iap.net;

public class ItemUse {
}
