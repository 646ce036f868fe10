/*
 * Stand-in for the licence library's callback, which cannot be had here. Only the members that
 * SCNLicenseCheck uses are present.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    public void allow(int reason);

    public void dontAllow(int reason);

    public void applicationError(int errorCode);
}
