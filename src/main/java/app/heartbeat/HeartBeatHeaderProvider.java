/*
 * Supplies the stored heartbeats as a header value through a Task.
 */
package app.heartbeat;

import com.google.android.gms.tasks.Task;

/**
 * Gives the stored heartbeats as a header value; see HeartBeatController.
 */
public interface HeartBeatHeaderProvider {
    Task getHeartBeatHeader();
}
