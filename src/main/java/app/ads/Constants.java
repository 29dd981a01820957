/*
 * Holds app-wide defaults and permission lists. Every field is public, static and non-final, so
 * any code can reassign them at runtime.
 */
package app.ads;

import android.Manifest;

public abstract class Constants {
    public static int defaultMode = 1;
    public static int zeroMode = 0;
    public static String booksPath = "/books/patras";

    public static float defaultTextSize = 20;
    public static int defaultFontSize = 20;
    /**
     * Full permission list. The last two entries are plain strings rather than Manifest constants.
     */
    public static String[] permissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_SETTINGS,
            "com.android.vending.BILLING",
            "com.android.vending.CHECK_LICENSE"
    };

    /**
     * Only the two location permissions, which are also the first two entries of permissions.
     */
    public static String[] locationPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
}
