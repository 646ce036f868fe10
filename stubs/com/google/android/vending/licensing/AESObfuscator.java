/*
 * Stand-in for the licence library's obfuscator, which cannot be had here. The licence server it
 * belongs to always refuses, so nothing is stored and nothing needs obfuscating; it only takes what
 * SCNLicenseCheck passes in.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
