package com.bradatec.baraa;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** Serves files over HTTP on this machine, and records local broadcasts, for the service tests. */
final class HttpFixture extends BroadcastReceiver implements AutoCloseable {

    final List<Intent> received = new CopyOnWriteArrayList<>();
    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    HttpFixture(Context context, String... actions) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    /** Serves body at path; a held body sends its first half, then waits for release. */
    String serve(String path, int status, String type, byte[] body, boolean held) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int half = held ? body.length / 2 : body.length;
                out.write(body, 0, half);
                if (held) {
                    out.flush();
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

    /** Runs the main looper until the count-th broadcast of action has come, and returns it. */
    Intent await(String action, int count) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            int seen = 0;
            for (Intent intent : received) {
                if (action.equals(intent.getAction()) && ++seen == count) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        fail("no broadcast " + action);
        return null;
    }

    long count(String action) {
        return received.stream().filter(intent -> action.equals(intent.getAction())).count();
    }

    @Override
    public void close() {
        release.countDown();
        server.stop(0);
    }
}
