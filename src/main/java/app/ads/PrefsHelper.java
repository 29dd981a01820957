/*
 * Static wrappers around the default SharedPreferences of ContextHolder.context, which must be set
 * before any call. Each getter returns the stored value, or the supplied default when the key is
 * absent. Each put method and remove opens its own editor, makes one change and commits it. So a
 * batch of N puts means N separate writes.
 */
package app.ads;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class PrefsHelper {
    /**
     * As with SharedPreferences, reading a key that holds a different type throws
     * ClassCastException instead of returning the default.
     */
    public static boolean getBoolean(String key, boolean v) {
        return PreferenceManager.getDefaultSharedPreferences(ContextHolder.context)
                .getBoolean(key, v);
    }

    public static float getFloat(String key, float v) {
        return PreferenceManager.getDefaultSharedPreferences(ContextHolder.context)
                .getFloat(key, v);
    }

    public static int getInt(String key, int v) {
        return PreferenceManager.getDefaultSharedPreferences(ContextHolder.context)
                .getInt(key, v);
    }

    public static long getLong(String key, long v) {
        return PreferenceManager.getDefaultSharedPreferences(ContextHolder.context)
                .getLong(key, v);
    }

    public static String getString(String key, String v) {
        return PreferenceManager.getDefaultSharedPreferences(ContextHolder.context)
                .getString(key, v);
    }

    public static void putBoolean(String key, boolean v) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ContextHolder.context)
                .edit();
        edit.putBoolean(key, v);
        // commit writes synchronously on the calling thread and returns a success flag, which this
        // method ignores.
        edit.commit();
    }

    public static void putFloat(String key, float v) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ContextHolder.context)
                .edit();
        edit.putFloat(key, v);
        edit.commit();
    }

    public static void putInt(String key, int v) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ContextHolder.context)
                .edit();
        edit.putInt(key, v);
        edit.commit();
    }

    public static void putLong(String key, long v) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ContextHolder.context)
                .edit();
        edit.putLong(key, v);
        edit.commit();
    }

    public static void putString(String key, String v) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ContextHolder.context)
                .edit();
        edit.putString(key, v);
        edit.commit();
    }

    /**
     * Removing a key that is not present still commits, and leaves the stored data unchanged.
     */
    public static void remove(String key) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ContextHolder.context)
                .edit();
        edit.remove(key);
        edit.commit();
    }
}
