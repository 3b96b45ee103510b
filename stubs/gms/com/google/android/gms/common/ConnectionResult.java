// Stand-in for Google Play services, which no registry here serves: only what the library reads.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
