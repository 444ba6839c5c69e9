package com.jallerel.streetfood.shared;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The host's part for tests: the stand-in server, the intent services that the app starts, and
 * the main looper.
 */
public class TestHost {
    /** What the stand-in server has printed, a line each. */
    public static final List<String> SERVER_OUTPUT = Collections.synchronizedList(new ArrayList<String>());
    private static Process server;
    private static String serverData;

    /**
     * Starts the stand-in server from stubs/ in its own process, as the README does (TLS inside
     * this JVM goes through Robolectric's Conscrypt), or keeps it when it already serves that data.
     */
    public static synchronized void startServer(String data) throws Exception {
        if (server != null && server.isAlive() && data.equals(serverData)) {
            return;
        }
        stopServer();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/ScheduleServer.java", data).redirectErrorStream(true).start();
        serverData = data;
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        String line = output.readLine();
        if (line == null || !line.startsWith("Schedule server stand-in on")) {
            throw new IllegalStateException("stand-in server did not start: " + line);
        }
        Thread reader = new Thread(() -> output.lines().forEach(SERVER_OUTPUT::add));
        reader.setDaemon(true);
        reader.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
    }

    public static void startServer() throws Exception {
        startServer("stubs/schedule.txt");
    }

    public static synchronized void stopServer() throws InterruptedException {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    /** Runs the service's onHandleIntent as its worker thread would, then the main looper. */
    public static <T extends Service> T runService(Class<T> serviceClass, Intent intent) throws Exception {
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        Method onHandleIntent = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Runs every service that the app has started, in order. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            runService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent);
        }
    }

    /** Idles the main looper until the condition holds, as loaders deliver from their threads. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    /**
     * Idles the main looper until the support loaders' background queries are done, twice in a
     * row. Robolectric makes a provider on its first use with the application of that moment, so a
     * query that outlives a test would hand the next test a provider over this test's database.
     */
    public static void finishLoads() throws Exception {
        Field field = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
        field.setAccessible(true);
        ThreadPoolExecutor loads = (ThreadPoolExecutor) field.get(null);
        int[] quietChecks = {0};
        idleUntil(() -> (quietChecks[0] = loads.getActiveCount() == 0 && loads.getQueue().isEmpty() ? quietChecks[0] + 1 : 0) > 1);
    }
}
