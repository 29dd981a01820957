/*
 * Heartbeat dates live in a private SharedPreferences file named after the persistence key, as one
 * string set of yyyy-MM-dd UTC dates per user agent. addHeartBeat records a date at most once
 * across all agents. getHeartBeats returns every non-empty set as sorted results and remembers
 * them. clearOldHeartBeats then deletes exactly the dates from that last read. All three methods
 * are synchronized on the store, and clearing does something only after a read.
 */
package app.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Per persistence key, the days (UTC) on which each user agent recorded a heartbeat, one a day.
 */
class HeartBeatStore {

    private final SharedPreferences preferences;

    /**
     * Holds the results of the last getHeartBeats. clearOldHeartBeats uses them and then empties
     * the list, so calling it without a read first clears nothing.
     */
    private final List<HeartBeatResult> read = new ArrayList<>();

    HeartBeatStore(Context context, String persistenceKey) {
        preferences = context.getSharedPreferences("FirebaseHeartBeat" + persistenceKey, Context.MODE_PRIVATE);
    }

    synchronized void addHeartBeat(long millis, String userAgent) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        // UTC fixes the day whatever the device's zone: 23:30 in a zone at UTC-2 is 01:30 UTC and
        // is stored under the next date.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = format.format(new Date(millis));
        // If any agent already has this date, nothing is added, so each date appears at most once
        // in the whole store.
        for (Object dates : preferences.getAll().values()) {
            if (((Set) dates).contains(date)) {
                return;
            }
        }
        // Copies the stored set, because a set returned by SharedPreferences must not be modified
        // in place.
        Set<String> dates = new HashSet<>(preferences.getStringSet(userAgent, new HashSet<>()));
        dates.add(date);
        preferences.edit().putStringSet(userAgent, dates).commit();
    }

    synchronized List<HeartBeatResult> getHeartBeats() {
        read.clear();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Copies each set into a list so its dates can be sorted. The yyyy-MM-dd format sorts
            // in date order.
            List<String> dates = new ArrayList<>((Set<String>) entry.getValue());
            if (!dates.isEmpty()) {
                dates.sort(null);
                read.add(HeartBeatResult.create(entry.getKey(), dates));
            }
        }
        // Returns a copy, so callers cannot change the list that clearOldHeartBeats later uses.
        return new ArrayList<>(read);
    }

    synchronized void clearOldHeartBeats() {
        SharedPreferences.Editor editor = preferences.edit();
        for (HeartBeatResult result : read) {
            Set<String> dates = new HashSet<>(preferences.getStringSet(result.getUserAgent(), new HashSet<>()));
            // Removes only the dates that were reported, so dates recorded after the read survive.
            // An agent left with no dates is dropped from the file.
            dates.removeAll(result.getUsedDates());
            if (dates.isEmpty()) {
                editor.remove(result.getUserAgent());
            } else {
                editor.putStringSet(result.getUserAgent(), dates);
            }
        }
        editor.commit();
        read.clear();
    }
}
