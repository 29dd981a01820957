/*
 * Adds one anonymous HeartBeatMarker to the component set, so the controller's marker set is
 * non-empty.
 */
package app.heartbeat;

import com.google.firebase.components.Component;

public abstract class  HeartBeatRegistrar {
   public static Component heartBeatComponent() {
        return Component.intoSet(new HeartBeatMarker() { }, HeartBeatMarker.class);
    }
}
