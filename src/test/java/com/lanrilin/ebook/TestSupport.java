/*
 * Each test's setUp calls reset, which starts or reuses the one BookServer and points HttpClient's
 * server property at it before any screen is built. From then on, tests move the app forward only
 * through waitFor, which turns the paused main looper while the app's own threads and the servers
 * work on theirs.
 */
package com.lanrilin.ebook;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanrilin.ebook.database.EbookDbHelper;
import com.lanrilin.ebook.net.client.HttpClient;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import bookserver.BookServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.greenrobot.eventbus.EventBus;

/**
 * Shared by the tests: one book server on a free loopback port that the app's host setting points
 * at, waiting on the main looper, and the app's own singletons cleared between tests (Robolectric
 * gives each test a new application but keeps static fields).
 */
public final class TestSupport {

    /**
     * Created on the first call to server(), and TestSupport never stops it, so later tests in the
     * same JVM reuse its port and data.
     */
    private static BookServer server;

    private TestSupport() {
    }

    /**
     * synchronized so that two callers can't both see null and start two servers. The property is
     * set on every call, which is how a test that pointed the app elsewhere points it back.
     */
    public static synchronized BookServer server() throws Exception {
        if (server == null) {
            server = new BookServer(0, BookServer.appVersionCode(), false);
        }
        System.setProperty(HttpClient.SERVER_PROPERTY, server.baseUrl());
        return server;
    }

    /**
     * A server on a free loopback port for answers the book server never gives, such as a refusal
     * or a slow cover: the handler answers each request, on a thread of its own. Returns its base URL.
     */
    public static String serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port. Each call starts another server, which nothing
        // here stops, and its cached pool gives every request a thread, so a slow answer holds up
        // no other.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", handler);
        other.setExecutor(Executors.newCachedThreadPool());
        other.start();
        return "http://127.0.0.1:" + other.getAddress().getPort();
    }

    public static void answer(HttpExchange exchange, byte[] body) throws IOException {
        // The body's exact length is sent first, and closing the stream in the try block ends the
        // response.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Starts the shared server and clears what an earlier test left in static fields. */
    public static void reset() throws Exception {
        server();
        EventBus.getDefault().removeAllStickyEvents();
        // Setting the field to null makes the next database use create a helper for this test's
        // new application instead of reusing one tied to the previous test's.
        Field helper = EbookDbHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    /**
     * Runs the main looper, moving its clock on a little at a time (so layout passes and short
     * delays run), until the condition holds, while background work goes on.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Each pass moves looper time on by 10 ms and sleeps 10 ms of real time, so a task posted
        // 500 ms ahead runs after about 50 passes. The 15 s real-time limit fails the test instead
        // of letting it hang.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
