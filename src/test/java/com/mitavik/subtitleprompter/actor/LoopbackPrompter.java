/*
 * Runs an HttpServer on a free loopback port for one test. The handler records every request into
 * requests before routing, and tests check those records directly or through count. key is
 * volatile so a test can change it mid-run and the handler threads see the change. fetch talks to
 * a server over a bare socket, so a test sees the exact status line and headers.
 */
package com.mitavik.subtitleprompter.actor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The prompter that a test plays on loopback: it records each request as "METHOD URI KEY BODY",
 * answers connects from a queue (the last answer repeats; a number is an HTTP status), wants
 * X-Actor-Key on everything else (401 without it), and serves VIDEO with one range.
 */
final class LoopbackPrompter implements AutoCloseable {
    /**
     * The access token in the default connect answer, and the key expected at first; 64 lowercase
     * hex characters.
     */
    static final String KEY = "ab".repeat(32);
    static final byte[] VIDEO = "0123456789abcdefghij".getBytes(StandardCharsets.US_ASCII);
    /**
     * Handler threads append while the test thread reads, hence the concurrent collections.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    final ConcurrentLinkedDeque<String> connects = new ConcurrentLinkedDeque<>();
    volatile String key = KEY;
    final String base;
    private final HttpServer server;

    /**
     * Port 0 lets the system pick a free port, and base is built from the port actually bound.
     */
    LoopbackPrompter(String... connectAnswers) throws IOException {
        connects.addAll(List.of(connectAnswers.length > 0 ? connectAnswers
                : new String[] {"{\"ok\":true,\"accessToken\":\"" + KEY + "\"}"}));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    long count(String prefix) {
        return requests.stream().filter(request -> request.startsWith(prefix)).count();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String sent = exchange.getRequestHeaders().getFirst("X-Actor-Key");
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + sent + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (path.equals("/api/actor/connect")) {
            // poll removes the head while more than one answer remains, so the last repeats, e.g.
            // ("500", "{...}") gives 500 once and then the JSON answer forever.
            String answer = connects.size() > 1 ? connects.poll() : connects.peek();
            // An answer not starting with "{" is read as a status code and also sent as the body.
            reply(exchange, answer.startsWith("{") ? 200 : Integer.parseInt(answer), answer.getBytes(StandardCharsets.UTF_8));
        } else if (!key.equals(sent)) {
            reply(exchange, 401, "{}".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/api/actor/video/") && range != null) {
            // Expects "bytes=FROM-TO" with both bounds; e.g. bytes=2-5 answers "2345" with
            // Content-Range bytes 2-5/20.
            String[] bounds = range.substring(6).split("-");
            int from = Integer.parseInt(bounds[0]), to = Integer.parseInt(bounds[1]);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + VIDEO.length);
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            reply(exchange, 206, java.util.Arrays.copyOfRange(VIDEO, from, to + 1));
        } else {
            reply(exchange, 200, ("{\"ok\":true,\"path\":\"" + path + "\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] data) throws IOException {
        // The declared length is the exact byte count, and closing the stream ends the exchange.
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(data);
        }
    }

    /**
     * One raw HTTP/1.1 request to a loopback url, with the given header lines; the whole answer.
     */
    static String fetch(String url, String... headers) throws IOException {
        java.net.URI uri = java.net.URI.create(url);
        try (Socket socket = new Socket("127.0.0.1", uri.getPort())) {
            // Only the raw path is sent; a query in the url is left out.
            StringBuilder request = new StringBuilder("GET " + uri.getRawPath() + " HTTP/1.1\r\n");
            for (String header : headers)
                request.append(header).append("\r\n");
            socket.getOutputStream().write(request.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
            try (InputStream input = socket.getInputStream()) {
                return new String(input.readAllBytes(), StandardCharsets.US_ASCII);
            }
        }
    }

    @Override public void close() {
        server.stop(0);
    }
}
