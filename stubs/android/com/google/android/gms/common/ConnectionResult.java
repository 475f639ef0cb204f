/*
 * Stand-in for com.google.android.gms.common.ConnectionResult from Google Play services, which
 * no open registry serves. Only the success code the app compares against is here.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
