package com.evvalin.classroommonitor;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Semaphore;

import org.junit.rules.ExternalResource;

/**
 * A portal on 127.0.0.1 that the test controls: each path gives its queued answers in turn, the
 * last one again and again (status 0 closes the connection unanswered). The app is pointed at it
 * through cm.api.base while a test runs, and it keeps the bodies that it was sent.
 */
final class FakePortal extends ExternalResource {
    private final List<String> requests = new ArrayList<>();
    private final Map<String, Deque<Object[]>> answers = new ConcurrentHashMap<>();
    private HttpServer server;
    /** Answers wait while a test holds this. */
    final Semaphore hold = new Semaphore(1);

    @Override
    protected void before() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            synchronized (requests) {
                requests.add(path + " " + new String(ex.getRequestBody().readAllBytes(), UTF_8));
            }
            hold.acquireUninterruptibly();
            hold.release();
            Deque<Object[]> queue = answers.get(path);
            Object[] a = queue == null ? new Object[] {404, ""} : queue.size() > 1 ? queue.poll() : queue.peek();
            if ((int) a[0] == 0) {
                ex.close();
                return;
            }
            byte[] body = ((String) a[1]).getBytes(UTF_8);
            ex.sendResponseHeaders((int) a[0], body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.setProperty("cm.api.base", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    FakePortal answer(String path, int code, String body) {
        answers.computeIfAbsent(path, k -> new ConcurrentLinkedDeque<>()).add(new Object[] {code, body});
        return this;
    }

    /** The bodies sent to path, oldest first. */
    List<String> sent(String path) {
        List<String> out = new ArrayList<>();
        synchronized (requests) {
            for (String r : requests) {
                if (r.startsWith(path + " ")) out.add(r.substring(path.length() + 1));
            }
        }
        return out;
    }

    @Override
    protected void after() {
        stop();
    }

    void stop() {
        server.stop(0);
        System.clearProperty("cm.api.base");
    }
}
