/*
 * Tests the heart-beat components inside a hand-built Firebase ComponentRuntime:
 * HeartBeatFlusher.recordHeartBeat stores a beat and HeartBeatHeaderProvider returns the stored
 * beats as a compressed, encoded JSON header. runtime wires a context, a named FirebaseApp, a
 * fixed user agent and a direct background executor, adding HeartBeatRegistrar's component only
 * when withMarker is true. Every Task is settled through result before its value is read.
 */
package app.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.annotations.concurrent.Background;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.components.Qualified;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatTest {

    /**
     * The app name differs between the two variants, so each builds its own FirebaseApp; the
     * direct executor runs background work at once on the caller's thread.
     */
    private ComponentRuntime runtime(boolean withMarker) {
        Context context = RuntimeEnvironment.getApplication();
        FirebaseApp app = FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("p").build(), "hb" + withMarker);
        Executor direct = Runnable::run;
        ComponentRuntime.Builder builder = ComponentRuntime.builder(direct)
                .addComponent(Component.of(context, Context.class))
                .addComponent(Component.of(app, FirebaseApp.class))
                .addComponent(Component.of((UserAgentPublisher) () -> "kitabi/1", UserAgentPublisher.class))
                .addComponent(Component.of(direct, Qualified.qualified(Background.class, Executor.class)))
                .addComponent(HeartBeatController.component());
        if (withMarker) {
            builder.addComponent(HeartBeatRegistrar.heartBeatComponent());
        }
        return builder.build();
    }

    /**
     * Idles the main looper so callbacks posted there run, then reads the result; getResult throws
     * if the task is still pending or failed.
     */
    private static Object result(Task task) {
        shadowOf(Looper.getMainLooper()).idle();
        return task.getResult();
    }

    /**
     * Reverses the header encoding: URL-safe Base64 without padding or line breaks, then gzip,
     * then UTF-8 JSON, read byte by byte to the end of the stream.
     */
    static JSONObject decode(String header) throws Exception {
        byte[] zipped = Base64.decode(header, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        return new JSONObject(out.toString("UTF-8"));
    }

    @Test
    public void recordedHeartBeatsAreReadOnceADayPerAgentIntoTheHeader() throws Exception {
        ComponentRuntime runtime = runtime(true);
        HeartBeatFlusher flusher = runtime.get(HeartBeatFlusher.class);
        // The first record completes with a null result; recording twice on one day still lists
        // today's date once, under the one agent.
        assertNull(result(flusher.recordHeartBeat()));
        result(flusher.recordHeartBeat());
        // Header dates are UTC days in yyyy-MM-dd, so the expected date is formatted the same way.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        String header = (String) result(runtime.get(HeartBeatHeaderProvider.class).getHeartBeatHeader());
        // Android's JSON writer escapes the slash, hence \/ in the agent; keys keep the order of
        // the decoded text.
        assertEquals("{\"heartbeats\":[{\"agent\":\"kitabi\\/1\",\"dates\":[\"" + day.format(new Date())
                + "\"]}],\"version\":\"2\"}", decode(header).toString());
        // A second read returns an empty list, so reading the header consumes what it returned.
        String again = (String) result(runtime.get(HeartBeatHeaderProvider.class).getHeartBeatHeader());
        assertEquals("{\"heartbeats\":[],\"version\":\"2\"}", decode(again).toString());
    }

    @Test
    public void nothingIsRecordedWithoutAMarker() throws Exception {
        // Without the marker component, the record call still completes but the header holds no
        // beats.
        ComponentRuntime runtime = runtime(false);
        result(runtime.get(HeartBeatFlusher.class).recordHeartBeat());
        String header = (String) result(runtime.get(HeartBeatHeaderProvider.class).getHeartBeatHeader());
        assertEquals(0, decode(header).getJSONArray("heartbeats").length());
    }
}
