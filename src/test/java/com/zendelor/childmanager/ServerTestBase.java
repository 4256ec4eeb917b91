package com.zendelor.childmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.db.AppDbHelper;
import app.db.RecordDbHelper;

import java.io.File;
import java.nio.file.Files;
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
        server = new AppServer(0, files);
        server.start();
        System.setProperty("app.server", "http://127.0.0.1:" + server.port() + "/");
        System.setProperty("app.updates", "http://127.0.0.1:" + server.port() + "/");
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

    /** Runs the main looper until the condition holds: AsyncTasks work on real background threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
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
