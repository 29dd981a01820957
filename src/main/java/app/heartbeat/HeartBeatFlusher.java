/*
 * Records the current heartbeat and returns a Play services Task for the result.
 */
package app.heartbeat;

import com.google.android.gms.tasks.Task;

/**
 * Writes a heartbeat for now into the store.
 */
public interface HeartBeatFlusher {
    Task recordHeartBeat();
}
