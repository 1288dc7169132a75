/* Stand-in for the KT olleh in-app purchase SDK's response type (not the vendor's code). */
package com.kt.olleh.inapp.net;

public class Response {
}
