/*
 * Base for the server-backed tests. Before each test it serves a fresh temp directory from an
 * AppServer on a free loopback port, points the app.server and app.updates system properties at
 * it, and resets MyApp's statics and the cached database helpers, so no state leaks from an
 * earlier test. After each test the server stops. drain and waitFor let tests synchronise with
 * AsyncTasks that run on real threads while the main looper stays paused.
 */
package com.zendelor.childmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import app.db.AppDbHelper;
import app.db.RecordDbHelper;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import server.AppServer;

/** Starts the server's stand-in on a free loopback port, points the app at it and clears the app's statics. */
public abstract class ServerTestBase {
    public AppServer server;
    public File files;

    @Before
    public void startServer() throws Exception {
        files = Files.createTempDirectory("server").toFile();
        new File(files, "apk/advanced").mkdirs();
        // Port 0 lets the OS choose a free port; port() gives the one actually bound for the URLs
        // below.
        server = new AppServer(0, files);
        server.start();
        System.setProperty("app.server", "http://127.0.0.1:" + server.port() + "/");
        System.setProperty("app.updates", "http://127.0.0.1:" + server.port() + "/");
        // Nulling the cached helpers makes the next getInstance build new ones for this test's
        // application.
        RecordDbHelper.instance = null;
        AppDbHelper.instance = null;
        MyApp.mainActivity = null;
        MyApp.latestVersion = 0;
        MyApp.username = "";
        MyApp.password = "";
        MyApp.accountStatus = -1;
        MyApp.vipLevel = 0;
        MyApp.screenLockEnabled = false;
        MyApp.locationEnabled = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Points the app at a loopback port where nothing listens, so that its requests fail. */
    public static void offline() throws Exception {
        // Binding port 0 and closing it at once leaves a port that nothing listens on; only
        // app.server changes, so update URLs still reach the running server.
        ServerSocket s = new ServerSocket(0);
        s.close();
        System.setProperty("app.server", "http://127.0.0.1:" + s.getLocalPort() + "/");
    }

    /** Waits for the AsyncTasks queued so far, without running the main looper. */
    public static void drain() throws Exception {
        // SERIAL_EXECUTOR runs tasks one at a time in queue order, so this no-op finishes only
        // after every task queued before it; results they post to the main looper stay
        // undelivered.
        FutureTask<Object> f = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(f);
        f.get();
    }

    /** Runs the main looper until the condition holds: AsyncTasks work on real background threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 seconds; each pass idles the main looper first, so posted results
        // such as onPostExecute are applied before the condition is checked.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
