package app.async;

import java.util.concurrent.Executor;

/**
 * Contract for launching a task of the given type on an executor with a callback.
 */
public interface TaskLauncher {
    /**
     * Implementations run a task of taskType on the supplied pool and report through callback; all
     * three are given per call.
     */
    void launch(Class<?> taskType, Executor pool, TaskCallback callback);
}
