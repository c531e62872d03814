/*
 * Base class for the app's Robolectric tests. Before each test it starts a ShopServer on port
 * 18080 and stops it afterwards, so no state carries over between tests. signIn writes the session
 * keys that the app's screens read, and waitFor keeps the main looper running while the server's
 * answers arrive, so a test can act only once a screen has reacted.
 */
package co.pelrovel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

/**
 * Runs each test against a fresh shop server stand-in on the port that R.string.endpoint names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTest {
    protected ShopServer server;

    @Before
    public void startServer() throws Exception {
        server = ShopServer.start(18080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Stores the server's seeded session where GueUtils reads it. */
    protected void signIn() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(GueUtils.PREF_SESI, Context.MODE_PRIVATE).edit()
                .putString("id_user", "1").putString("token", "tok-demo-1").commit();
    }

    /** Runs the main looper until the condition holds, as answers arrive from the network. */
    protected void waitFor(BooleanSupplier condition) {
        // The ten-second deadline is only checked between polls, so a condition that blocks can
        // still hang the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Running queued main-thread work lets callbacks that network threads post to the main
            // looper take effect; the short sleep gives those threads time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs work posted when the condition became true, so views and toasts are settled before
        // the caller asserts. This also runs once when the condition already held at the first
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
