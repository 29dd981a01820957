/*
 * A callback that receives a task's result as an untyped Object.
 */
package app.async;

/**
 * Told the outcome of a task that a TaskLauncher ran.
 */
public interface TaskCallback {
    void onComplete(Object result);
}
