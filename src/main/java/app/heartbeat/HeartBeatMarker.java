package app.heartbeat;

/**
 * Registered into a set; heartbeats are recorded only while at least one marker is registered.
 */
public interface HeartBeatMarker {
}
