/*
 * Records heartbeats and turns the stored ones into a request header value, and registers itself
 * with the Firebase component system. component() declares the inputs (context, app persistence
 * key, marker set, user agent provider, background executor), and createInstance builds the
 * controller from them. recordHeartBeat and getHeartBeatHeader return Tasks that run
 * storeHeartBeat or encodeHeartBeats on that executor. Both of those methods lock on the
 * controller, so a store never interleaves with an encode's read-and-clear.
 */
package app.heartbeat;

import android.content.Context;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Qualified;
import com.google.firebase.inject.Provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.firebase.FirebaseApp;
import com.google.firebase.annotations.concurrent.Background;
import com.google.firebase.platforminfo.UserAgentPublisher;

/**
 * Records heartbeats and encodes the stored ones into a compressed, Base64 header value.
 */
public class  HeartBeatController implements HeartBeatHeaderProvider, HeartBeatFlusher {

    private final Context appContext;

    //the executor on which heartbeats are encoded and stored
    private final Executor executor;

    //the set of HeartBeatMarkers
    private final Set<HeartBeatMarker> markers;

    //the HeartBeatStore which will be used for processing and updating heartbeats.
    private final Provider<HeartBeatStore> storeProvider;

    //provides the user agent recorded with each heartbeat
    private final Provider<UserAgentPublisher> userAgentProvider;


    private HeartBeatController(Context context, String persistenceKey, Set markers, Provider userAgentProvider, Executor executor) {
        // The Provider passed in here becomes the user agent provider; the store provider is built from
        // context and persistenceKey.
        this(() -> createStore(context, persistenceKey), markers, executor, userAgentProvider, context);
    }
    /**
     * Registers under the class and both interfaces; each Dependency listed here is something
     * createInstance reads from the container, so a new constructor input needs its own Dependency
     * too.
     */
    public static Component component() {
        Qualified<Executor> backgroundExecutor = Qualified.qualified(Background.class, Executor.class);
        return Component.builder(HeartBeatController.class, HeartBeatHeaderProvider.class, HeartBeatFlusher.class).add(Dependency.required(Context.class)).add(Dependency.required(FirebaseApp.class)).add(Dependency.setOf(HeartBeatMarker.class)).add(Dependency.requiredProvider(UserAgentPublisher.class)).add(Dependency.required(backgroundExecutor)).factory(container ->   createInstance(backgroundExecutor, container)).build();
    }

    private static  HeartBeatController createInstance(Qualified<Executor> qualified, ComponentContainer container) {
        // The FirebaseApp is read only for its persistence key, which goes to every HeartBeatStore
        // that createStore builds.
        return new  HeartBeatController(container.get(Context.class), container.get(FirebaseApp.class).getPersistenceKey(), container.setOf(HeartBeatMarker.class), container.getProvider(UserAgentPublisher.class), container.get(qualified));
    }


    private String encodeHeartBeats() throws IOException, JSONException {
        OutputStream outputStream;

        //this method might be called by multiple threads
        synchronized (this) {
            // On the component path the provider runs createStore, so each call gets a new
            // HeartBeatStore.
            HeartBeatStore store = this.storeProvider.get();
            List<HeartBeatResult> heartBeats = store.getHeartBeats();
            // Clearing runs after the list is read, so this call still encodes the heartbeats it
            // already took.
            store.clearOldHeartBeats();
            JSONArray heartBeatsJson = new JSONArray();
            for (int i = 0; i < heartBeats.size(); i++) {
                HeartBeatResult heartBeat = heartBeats.get(i);
                JSONObject heartBeatJson = new JSONObject();
                heartBeatJson.put("agent", heartBeat.getUserAgent());
                heartBeatJson.put("dates", new JSONArray(heartBeat.getUsedDates()));
                heartBeatsJson.put(heartBeatJson);
            }
            // The payload holds a heartbeats array of {agent, dates} objects plus version "2".
            JSONObject payload = new JSONObject();
            payload.put("heartbeats", heartBeatsJson);
            payload.put("version", "2");
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Bytes pass from the JSON text through gzip and then Base64 into the in-memory
            // buffer, so the returned string is Base64 text of the compressed JSON.
            Base64OutputStream base64OutputStream = new Base64OutputStream(byteArrayOutputStream, 11);
            // Closing gzip first flushes its trailer into the Base64 stream, and closing Base64
            // afterwards writes its last characters into the buffer; reading the buffer before
            // both closes would give a truncated value. On failure, later close errors are
            // attached as suppressed and the first error is rethrown.
            try {
                outputStream = new GZIPOutputStream(base64OutputStream);
                try {
                    outputStream.write(payload.toString().getBytes("UTF-8"));
                } catch (Throwable th) {
                    try {
                        outputStream.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
                outputStream.close();
            } catch (Throwable th3) {
                try {
                    base64OutputStream.close();
                } catch (Throwable th4) {
                    th3.addSuppressed(th4);
                }
                throw th3;
            }
            base64OutputStream.close();
            return byteArrayOutputStream.toString("UTF-8");
        }
    }

    private static HeartBeatStore createStore(Context context, String persistenceKey) {
        return new HeartBeatStore(context, persistenceKey);
    }


    /**
     * Stores a heartbeat for the current time and user agent.
     *
     * @return always null
     */
    private Void storeHeartBeat() {
        synchronized (this) {
            // The time and user agent are read when this runs on the executor, not when
            // recordHeartBeat was called.
            storeProvider.get().addHeartBeat(System.currentTimeMillis(), userAgentProvider.get().getUserAgent());
            return null;
        }
    }

    @Override
    public Task getHeartBeatHeader() {
        // While the user is locked, the Task resolves to an empty string at once, without touching
        // the store or executor.
        return !UserManagerCompat.isUserUnlocked(appContext) ? Tasks.forResult("") : Tasks.call(executor, () -> encodeHeartBeats());
    }

    public Task recordHeartBeat() {
        // Resolves to null without storing when no HeartBeatMarker was registered or the user is
        // locked.
        return markers.size() <= 0 ? Tasks.forResult(null) : !UserManagerCompat.isUserUnlocked(appContext) ? Tasks.forResult(null) : Tasks.call(executor, () -> storeHeartBeat());
    }

    /**
     * Takes the store provider directly, so a caller can supply stores other than those from
     * createStore.
     */
    HeartBeatController(Provider<HeartBeatStore> storeProvider, Set<HeartBeatMarker> markers, Executor executor, Provider<UserAgentPublisher> userAgentProvider, Context context) {
        this.storeProvider = storeProvider;
        this.markers = markers;
        this.executor = executor;
        this.userAgentProvider = userAgentProvider;
        this.appContext = context;
    }

}
