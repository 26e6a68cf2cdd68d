/*
 * Tests the GarnoVik session SDK against a local server started from stubs/backend/data.json.
 * Before each test, the SDK's singletons are cleared by reflection and the SDK is started again
 * with key "key-1". The first test checks the JSON of one finished session. The second test points
 * the URL at a port with nothing listening, so sessions are stored in the "garnovik" preferences;
 * a connectivity broadcast then sends them once the URL is good again. Because sending happens in
 * the background, each test waits with await.
 */
package com.garnovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.garnovik.helper.PreferenceHelper;
import com.garnovik.helper.SessionManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GarnoVikSessionTest {

    /**
     * Static and shared by both tests; baseUrl gives its address.
     */
    static BackendStandIn server;
    private final Context context = ApplicationProvider.getApplicationContext();

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendStandIn.start(0, new File("stubs/backend/data.json"), Files.createTempDirectory("uploads").toFile());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Clearing the property keeps the URL set in freshSdk from outliving the stopped server.
        System.clearProperty("sollavo.server.url");
    }

    @Before
    public void freshSdk() throws Exception {
        // Each class must declare a static INSTANCE field, or getDeclaredField throws. Nulling
        // them before init lets each test's getInstance calls build new objects.
        for (Class<?> type : new Class<?>[]{GarnoVik.class, Listeners.class, PreferenceHelper.class, SessionManager.class}) {
            Field instance = type.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // GarnoVik.init puts in a crash handler that ends the process: the runner's stays, so that
        // another test's stray thread can't end the run
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Both tests start against the server. The second test changes this property after init,
        // and relies on the SDK reading it when it sends.
        System.setProperty("sollavo.server.url", server.baseUrl());
        GarnoVik.init(context, "key-1");
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void aListeningSessionReachesTheServer() throws Exception {
        GarnoVik vik = GarnoVik.getInstance();
        vik.addData(GarnoVik.TrackURL, server.baseUrl() + "/episodes/e1.wav");
        vik.addData(GarnoVik.TrackName, "Morning");
        vik.addData("streamDuration", "60");
        vik.onSongStart();
        vik.onIsPlayingChanged(true);
        vik.addData(GarnoVik.SessionEvents.PLAYER_FORWARD, "30 seconds");
        vik.onSongEnd();

        // The session goes out in the background, so the test polls until the server holds exactly
        // one.
        await(() -> server.sessions().size() == 1);
        JsonObject session = server.sessions().get(0);
        assertEquals("key-1", session.get("apiKey").getAsString());
        assertEquals(PreferenceHelper.getInstance().getDeviceId(), session.get("device_id").getAsString());
        assertEquals(server.baseUrl() + "/episodes/e1.wav", session.get("file_url").getAsString());
        assertEquals("Morning", session.get("file_title").getAsString());
        assertNotNull(session.get("creation_date"));
        List<String> events = new ArrayList<>();
        for (JsonElement e : session.getAsJsonArray("session_events")) {
            events.add(e.getAsJsonObject().get("type").getAsString());
        }
        // containsAll rather than equality, because the SDK adds events of its own. device_battery
        // is never added by the test.
        assertTrue(events.toString(), events.containsAll(List.of("device_battery", "player_play", "player_forward")));
        Map<String, String> extra = new HashMap<>();
        for (JsonElement e : session.getAsJsonArray("extra_values")) {
            extra.put(e.getAsJsonObject().get("key").getAsString(), e.getAsJsonObject().get("value").getAsString());
        }
        // streamDuration appears as the test added it, next to session_close = manual, which the
        // test never adds. The named keys (TrackURL, TrackName, PLAYER_FORWARD) do not appear
        // here.
        assertEquals(Map.of("streamDuration", "60", "session_close", "manual"), extra);
        // a new session only on the next start
        assertTrue(!SessionManager.getInstance().isSessionLive());
    }

    @Test
    public void aSessionThatCannotBeSentGoesWhenTheConnectionIsBack() throws Exception {
        int closed;
        // Java picks a free port for port 0. Closing the socket leaves nothing listening there, so
        // sending to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("sollavo.server.url", "http://127.0.0.1:" + closed);
        GarnoVik vik = GarnoVik.getInstance();
        vik.onSongStart();
        vik.onSongEnd();
        // A session that cannot be sent is kept as the no-internet session.
        await(() -> PreferenceHelper.getInstance().getNoInternetCurrentSession() != null);
        String id = PreferenceHelper.getInstance().getNoInternetCurrentSession().getId();
        // a second session, ended while still offline
        SharedPreferences prefs = context.getSharedPreferences("garnovik", Context.MODE_PRIVATE);
        // The raw stored value is saved first. When the stored value changes, the second session
        // has been stored too.
        String kept = prefs.getString("no_internet_session", null);
        vik.onSongStart();
        vik.onSongEnd();
        await(() -> !kept.equals(prefs.getString("no_internet_session", null)));

        // The count is taken before reconnecting, so the wait below needs both stored sessions to
        // arrive.
        int sent = server.sessions().size();
        System.setProperty("sollavo.server.url", server.baseUrl());
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> server.sessions().size() == sent + 2);
        // The first session's id must be among those sent, so storing the second did not drop it.
        assertTrue(server.sessions().stream().anyMatch(s -> s.get("id").getAsString().equals(id)));
        // After sending, the stored session is cleared.
        await(() -> PreferenceHelper.getInstance().getNoInternetCurrentSession() == null);
    }

    /**
     * Waits up to 10 s of wall time. Each pass idles the main looper, so posted callbacks and the
     * broadcast run, and sleeps 5 ms for background threads. On timeout the test fails.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
