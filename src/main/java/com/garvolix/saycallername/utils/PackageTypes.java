/*
 * Holds Android package names as string constants, for code that needs to recognise specific mail,
 * calendar and messaging apps by package.
 */
package com.garvolix.saycallername.utils;

public class PackageTypes {

    public static final String PACKAGE_GMAIL = "com.google.android.gm";
    public static final String PACKAGE_GMX = "de.gmx.mobile.android.mail";
    public static final String PACKAGE_WEBDE = "de.web.mobile.android.mail";
    public static final String PACKAGE_CALENDAR = "com.android.calendar";
    public static final String PACKAGE_WHATSAPP = "com.whatsapp";
    public static final String PACKAGE_HANGOUTS = "com.google.android.talk";
}
