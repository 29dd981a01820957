package app.heartbeat;

import java.util.List;

/**
 * Holds a user agent together with the dates on which it recorded heartbeats.
 */
public abstract class HeartBeatResult {
    public abstract String getUserAgent();

    public abstract List getUsedDates();


    /**
     * Both arguments must be non-null; the implementation throws NullPointerException otherwise.
     */
    public static HeartBeatResult create(String userAgent, List usedDates) {
        return new HeartBeatResultImpl
                (userAgent, usedDates);
    }
}
