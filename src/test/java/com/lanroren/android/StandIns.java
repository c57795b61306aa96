package com.lanroren.android;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;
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
        backend.reset();
        return backend;
    }

    /** MainActivity through create, start and resume, on the Application Robolectric made. */
    static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper until the condition holds, while the app's executors work. */
    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
