/*
 * A test helper that combines a loopback HTTP server, a local broadcast receiver and a pump for
 * started services. Tests name the actions to record, serve bodies with serve, start a service,
 * then call await. await repeatedly starts the services the app queued, idles the main looper and
 * scans the recorded intents. One latch is shared by all held responses and opens once; close
 * opens it, stops the server and unregisters the receiver.
 */
package com.bradatec.baraa;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Serves files over HTTP on this machine, runs the services that the app starts, and records local
 * broadcasts, for the service tests.
 */
final class HttpFixture extends BroadcastReceiver implements AutoCloseable {

    /**
     * Copy-on-write, so the scans in await and count work on a snapshot and an add during a scan
     * cannot throw.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();
    /**
     * Counting down once releases every held handler, both the waiting ones and any served later.
     */
    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;
    private final Application app;

    HttpFixture(Application app, String... actions) throws IOException {
        this.app = app;
        // Port 0 lets the system pick a free port, which serve reads back for the URL; a backlog
        // of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An IntentFilter with no categories rejects intents that carry one, so DEFAULT is added
        // to also accept broadcasts with that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
    }

    /** Serves body at path; a held body sends its first half, then waits for release. */
    String serve(String path, int status, String type, byte[] body, boolean held) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Content-Length is always the full body length, even when held, so the client waits
            // for the rest; a zero-length body would switch to chunked encoding instead.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For a held 300000-byte body the first write sends 150000 bytes; an unheld body
                // goes out whole and the second write is empty.
                int half = held ? body.length / 2 : body.length;
                out.write(body, 0, half);
                if (held) {
                    out.flush();
                    // This blocks the server's handler thread, not the test thread.
                    release.await();
                }
                out.write(body, half, body.length - half);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Runs the main looper and started services until the count-th broadcast of action has come. */
    Intent await(String action, int count) throws Exception {
        // Up to 1000 rounds with a 10 ms sleep each, so roughly ten seconds plus work time before
        // the test fails.
        for (int i = 0; i < 1000; i++) {
            // The shadow only records services the app starts; each one is built and started here,
            // as a new instance with startId 1, so its work and broadcasts happen.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends Service> service =
                        Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(service, started).create().startCommand(0, 1);
            }
            // Idling delivers broadcasts queued on the main looper, which fills received.
            shadowOf(Looper.getMainLooper()).idle();
            int seen = 0;
            for (Intent intent : received) {
                // count is 1-based: the first match in arrival order is count 1.
                if (action.equals(intent.getAction()) && ++seen == count) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        fail("no broadcast " + action);
        // fail always throws; the return only satisfies the compiler.
        return null;
    }

    long count(String action) {
        return received.stream().filter(intent -> action.equals(intent.getAction())).count();
    }

    @Override
    public void close() {
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
    }
}
