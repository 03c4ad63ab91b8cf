package com.bridelor.rallymaster;

/**
 * Sizes shared by the screens' arrays, and the release shown in their titles.
 */
public class rallymaster_constants {
    public static final int MAXCARS = 100;
    public static final int MAXCHECKPOINTS = 20;
    public static final int MAXEVENTS = 100;
    public static final String getAppRelease = BuildConfig.VERSION_NAME;
}
