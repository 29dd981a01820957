/*
 * Holds the application context in a static field, for code that has no context of its own.
 */
package app.ads;

import android.content.Context;

/** The application context, set by KitabiApplication before any activity starts. */
public abstract class ContextHolder {
    public static Context context;
}
