package com.lanroren.android;

import static org.junit.Assert.fail;

import api.ApiClient;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import stubs.AndroidKeyStoreStandIn;
import stubs.BackendStandIn;

/** Test setup: the stand-ins the app reaches, and the app started as Android starts it. */
final class StandIns {
    private StandIns() {
    }

    /** Starts the backend stand-in (once), clears its state and registers the key store. */
    static BackendStandIn backend() throws Exception {
        AndroidKeyStoreStandIn.install();
        BackendStandIn backend = BackendStandIn.start();
        // start() returns the instance shared across the JVM, so state left by an earlier test is
        // cleared here.
        backend.reset();
        return backend;
    }

    /**
     * Gives a registered account its membership the way a user gets it, through the trial: logs in
     * through the stand-in's HTTP API, requests the verification mail, verifies with the mailed code
     * and logs out again.
     */
    static void trial(BackendStandIn backend, String email, String password) throws Exception {
        ApiClient api = new ApiClient("https://api.service.example");
        api.token = api.post("login/v3", new JSONObject().put("email", email).put("password", password)
                .put("platform", "android").put("first_login_operation_id", "0f".repeat(16))).getString("token");
        api.post("account/email", new JSONObject());
        api.post("account/email/verify", new JSONObject().put("email_token", backend.lastMailedCode(email)));
        api.post("logout", new JSONObject());
    }

    /** MainActivity through create, start and resume, on the Application Robolectric made. */
    static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper until the condition holds, while the app's executors work. */
    static void waitFor(String what, BooleanSupplier condition) {
        // 20 seconds from now; the loop fails the test once past it.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            // Runs callbacks posted to the main thread, then sleeps 20 ms so worker threads can
            // progress.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle, so work posted as the condition became true runs before the test asserts.
        ShadowLooper.idleMainLooper();
    }
}
