package com.fenreria.fenreria;

import android.Manifest;
import android.os.Looper;

import com.fenreria.fenreria.activity.HomeActivity;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.util.AuthObject;
import com.fenreria.fenreria.api.util.AuthService;
import com.fenreria.stubserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh stand-in server on the port the app's settings name, and clears
 * the app's singletons afterwards, so that the next test starts the app as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final int PORT = 18089;
    protected ApiServer server;
    private static ApiServer running;

    @Before
    public void startServer() {
        // Granted at install on a device; Robolectric grants nothing by itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        server = ApiServer.start(PORT);
        running = server;
    }

    @After
    public void stopServerAndResetApp() throws Exception {
        server.stop();
        // Requests still under way now fail at once; their callbacks reach the main looper within
        // this pause, and Robolectric drops them with it, instead of running them in the next test.
        Thread.sleep(300);
        resetApp();
    }

    /** Clears the app's singletons, as a new process of the app would find them. */
    protected void resetApp() throws Exception {
        Path root = Paths.get("target/classes");
        ClassLoader loader = getClass().getClassLoader();
        try (Stream<Path> files = Files.walk(root.resolve("com/fenreria/fenreria"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = root.relativize(file).toString();
                if (!name.endsWith(".class") || name.contains("$") || name.endsWith("/R.class")) {
                    continue;
                }
                clearSelfTypedStatics(Class.forName(name.replace('/', '.').replace(".class", ""), false, loader));
            }
        }
        clearSelfTypedStatics(Class.forName("android.support.v4.content.LocalBroadcastManager", false, loader));
        // Segment's client runs on a thread that Robolectric ends with the test; the next start
        // makes a new one under the same key.
        Class<?> segment = Class.forName("com.segment.analytics.Analytics", false, loader);
        clearSelfTypedStatics(segment);
        Field instances = segment.getDeclaredField("INSTANCES");
        instances.setAccessible(true);
        ((java.util.List<?>) instances.get(null)).clear();
    }

    private static void clearSelfTypedStatics(Class<?> c) throws IllegalAccessException {
        for (Field f : c.getDeclaredFields()) {
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && f.getType() == c) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
    }

    /**
     * Starts the app at its launcher and waits until the start-up chain (settings, anonymous
     * token, store and tabs) has run against the server.
     */
    protected HomeActivity startApp() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitUntil("the home tabs", () -> !TaxonomyManager.getInstance().getTabs("shop").isEmpty());
        return home;
    }

    /** Logs in with a seeded user's email and password through the app's own session code. */
    protected static void logIn(String email) throws Exception {
        AuthObject auth = new AuthObject();
        auth.setProvider(AuthService.Email);
        auth.setEmail(email);
        auth.setPassword("password123");
        SessionManager.getInstance().logInUser(auth);
        waitUntil("the login of " + email, () -> SessionManager.getInstance().getCurrentUser() != null
                && SessionManager.getInstance().getCurrentUser().getId() == running.userId(email));
        // A log-in reloads the user, the store, the tabs and the journey: let them arrive, as a
        // person would before tapping on.
        waitUntil("the tabs for " + email, () -> !TaxonomyManager.getInstance().getTabs("shop").isEmpty());
        letRequestsLand();
    }

    /** Runs the main looper for half a second, so that the requests under way are answered. */
    protected static void letRequestsLand() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the condition holds: the app's HTTP callbacks arrive there. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // The app's clock moves with the wait, so its animations and delayed posts run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
