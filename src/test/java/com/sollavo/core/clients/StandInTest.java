/*
 * Base class for the client tests. Once per class it starts BackendStandIn on a free port, with
 * data from stubs/backend/data.json and a temporary upload folder. Before each test it points the
 * app's server URLs at it, nulls the static instance field of each listed singleton, and sets
 * SollavoClient back to INITIAL. await drives Robolectric's main looper while it polls, since
 * server answers come on other threads. open, startClient and Answer.send are all built on it.
 */
package com.sollavo.core.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.sollavo.core.models.Model;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.triton.TritonRequestHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app's classes against the backend stand-in, with fresh singletons in every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    /**
     * Shared by every test in a class and stopped once after the last one.
     */
    static BackendStandIn server;
    /** Where the stand-in keeps the files the app uploads, a folder per upload type. */
    protected static File uploads;

    @BeforeClass
    public static void startServer() throws Exception {
        uploads = Files.createTempDirectory("uploads").toFile();
        // Port 0 lets the server pick a free port; tests reach it through baseUrl().
        server = BackendStandIn.start(0, new File("stubs/backend/data.json"), uploads);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("sollavo.server.url");
    }

    @Before
    public void resetApp() throws Exception {
        // The URLs are set before the singletons are rebuilt, so new instances read the server's
        // address.
        System.setProperty("sollavo.server.url", server.baseUrl());
        System.setProperty("sollavo.triton.url", server.baseUrl());
        System.setProperty("sollavo.probe.url", server.baseUrl() + "/images/probe.png");
        for (Class<?> type : new Class<?>[]{SollavoDataStore.class, PlaybackDataStore.class, AppConfigDataStore.class,
                FavoritesManager.class, RegistrationManager.class, RemindersManager.class, PreferenceSettings.class, LocaleUtils.class,
                TritonRequestHelper.class}) {
            // Each listed class must declare a static field named instance; otherwise the setup
            // fails with NoSuchFieldException. Passing null as the target sets the static field.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // SollavoClient.INSTANCE is not nulled, so its state is set back instead, letting
        // startClient run a full start in every test.
        SollavoClient.INSTANCE.setState(SollavoClient.ClientState.INITIAL);
    }

    /** Runs the main looper until done holds (the server answers on other threads). */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // A ten-second deadline. fail throws an AssertionError that ends the test.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Runs the tasks queued on the main thread, then sleeps 5 ms so the server threads can
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Waits for the next screen started, checks it is of type, and runs it. */
    protected static Activity open(Class<? extends Activity> type) throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // peek waits without consuming. getNextStartedActivity then removes the intent, so the
        // next open sees the following start.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        // Compares the started component's class name, so a screen of any other class fails here.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Starts the client loader and waits for it to end. */
    static SollavoClient.ClientState startClient(boolean force) throws InterruptedException {
        final boolean[] called = {false};
        // The callback only raises the flag; the state is read after it.
        SollavoClient.INSTANCE.start(client -> called[0] = true, force);
        await(() -> called[0]);
        return SollavoClient.INSTANCE.getState();
    }

    /** Sends a request and waits for its answer: the model, or the failure. */
    static class Answer implements ModelRequest.ResponseHandler {
        /**
         * The fields are written by the callbacks. done is read on each await poll.
         */
        Model model;
        Throwable error;
        String response;
        boolean done;

        Answer send(ModelRequest request) throws InterruptedException {
            // If neither callback ever runs, await times out after ten seconds and fails the test.
            request.send(this);
            await(() -> done);
            return this;
        }

        @Override
        public void onSuccess(ModelRequest request, Model model) {
            this.model = model;
            done = true;
        }

        @Override
        public void onFailure(ModelRequest request, Throwable error, String response) {
            this.error = error;
            this.response = response;
            done = true;
        }
    }
}
