package app.heartbeat;

import e7.c_2;

public abstract class  HeartBeatRegistrar {
   public static c_2 heartBeatComponent() {
        // An empty anonymous marker; recordHeartBeat only checks how many markers there are.
        return c_2.l(new HeartBeatMarker() { }, HeartBeatMarker.class);
    }
}
