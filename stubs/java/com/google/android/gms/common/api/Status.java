// Stand-in for Google Play services' Status: the (always successful) outcome of a stand-in call.
package com.google.android.gms.common.api;

public class Status {
}
