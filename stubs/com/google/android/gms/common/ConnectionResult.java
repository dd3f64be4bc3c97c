// Stands in for com.google.android.gms:play-services-base (ConnectionResult), which is not served here:
// only the result codes that the app compares with.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
