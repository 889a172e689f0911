/*
 * Runs a loopback-only HTTP relay that streams video takes from an upstream server and adds the
 * current access key to each upstream request. A daemon accept thread hands each connection to a
 * four-thread pool that runs serve. serve parses the request, checks the path secret, Host,
 * Origin, enabled flag and Target, then copies the upstream status, selected headers and body.
 * Live sockets and upstream connections are kept in concurrent sets so that stopStreams and close
 * can cut them off.
 */
package com.mitavik.subtitleprompter.actor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

final class VideoProxy implements AutoCloseable {
  private final ServerSocket server;
  private final ExecutorService workers = Executors.newFixedThreadPool(4);
  private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
  private final Set<HttpURLConnection> upstreams = ConcurrentHashMap.newKeySet();
  /**
   * 32 random hex characters placed in every proxied path; a request without it gets 403.
   */
  private final String secret = UUID.randomUUID().toString().replace("-", "");
  private final Supplier<Target> connection;
  private final BooleanSupplier enabled;
  private volatile boolean closed;

  VideoProxy(Supplier<Target> connection, BooleanSupplier enabled) throws IOException {
    this.connection = connection;
    this.enabled = enabled;
    // Port 0 picks any free port, with a backlog of 8, on the loopback interface only.
    this.server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
    var accept = new Thread(() -> {
      while (!closed)
        try {
          var socket = server.accept();
          // The set also holds sockets still queued in the pool, so at most 8 are admitted at once
          // and any extra ones are closed straight away.
          if (clients.size() >= 8) { socket.close(); continue; }
          clients.add(socket);
          // execute throws once the pool is shut down, so the socket is removed and closed here
          // rather than left in the set.
          try { workers.execute(() -> serve(socket)); } catch (RejectedExecutionException rejected) { clients.remove(socket); socket.close(); }
        } catch (IOException ignored) {}
    }, "ActorVideoProxy");
    accept.setDaemon(true); accept.start();
  }

  String url(String takeId) {
    // Only 32 lowercase hex characters pass, the same pattern serve checks; anything else, or a
    // closed proxy, gives an empty string.
    return takeId != null && takeId.matches("[a-f0-9]{32}") && !closed ? "http://127.0.0.1:" + server.getLocalPort() + "/api/actor-video/" + secret + "/" + takeId : "";
  }
  private static String line(InputStream input) throws IOException {
    var value = new ByteArrayOutputStream();
    // Reads byte by byte up to LF or end of stream and drops CR, so "Range: x\r\n" yields "Range:
    // x"; end of stream returns what was read, possibly empty.
    for (int next; (next = input.read()) != -1 && next != '\n';) {
      if (value.size() >= 4096) throw new IOException("Header too large");
      if (next != '\r') value.write(next);
    }
    return value.toString("US-ASCII");
  }
  private static void header(OutputStream output, int status, String extra, long length) throws IOException {
    // Every other status, such as 403 or 416, is sent with the reason "Unavailable".
    var reason = status == 206 ? "Partial Content" : status == 200 ? "OK" : "Unavailable";
    // Each entry in extra must already end in CRLF; the final CRLF closes the header block.
    output.write(("HTTP/1.1 " + status + " " + reason + "\r\nConnection: close\r\nCache-Control: no-store\r\nContent-Length: " + length + "\r\n" + extra + "\r\n").getBytes(StandardCharsets.US_ASCII));
  }
  private void serve(Socket socket) {
    HttpURLConnection connector = null;
    try (socket) {
      // A client that stalls for 5 seconds makes a read throw, which ends the request.
      socket.setSoTimeout(5000);
      var input = new BufferedInputStream(socket.getInputStream());
      var output = socket.getOutputStream();
      var request = line(input).split(" ");
      var headers = new HashMap<String, String>();
      String next;
      for (int count = 0; (next = line(input)).isEmpty() == false;) {
        if (count++ >= 32) throw new IOException("Too many headers");
        var separator = next.indexOf(':');
        if (separator <= 0) throw new IOException("Invalid header");
        // Names are lowercased for lookup, and a repeated header keeps its last value.
        headers.put(next.substring(0, separator).toLowerCase(Locale.ROOT), next.substring(separator + 1).trim());
      }
      // This Target snapshot is compared again later, so a switch of base or key during the
      // request can be detected.
      var current = connection.get();
      var prefix = "/api/actor-video/" + secret + "/";
      var base = current.base; var key = current.key;
      if (request.length != 3 || (!request[0].equals("GET") && !request[0].equals("HEAD")) || !request[1].startsWith(prefix) || !request[1].substring(prefix.length()).matches("[a-f0-9]{32}") || !headers.getOrDefault("host", "").equals("127.0.0.1:" + server.getLocalPort()) || headers.containsKey("origin") || !enabled.getAsBoolean() || closed || base.isEmpty() || key.isEmpty()) { header(output, 403, "", 0); return; }
      var range = headers.get("range");
      // Accepts "bytes=100-", "bytes=100-199" or "bytes=-500"; multiple ranges or other units get
      // 416.
      if (range != null && !range.matches("bytes=(?:[0-9]+-[0-9]*|-[0-9]+)")) { header(output, 416, "", 0); return; }
      connector = (HttpURLConnection) new URL(base + "/api/actor/video/" + request[1].substring(prefix.length())).openConnection();
      // Registered before connecting so that stopStreams can disconnect it while it is still
      // waiting on the upstream.
      upstreams.add(connector);
      connector.setConnectTimeout(5000); connector.setReadTimeout(8000); connector.setInstanceFollowRedirects(false); connector.setRequestMethod(request[0]);
      connector.setRequestProperty("X-Actor-Key", key);
      if (range != null) connector.setRequestProperty("Range", range);
      int status = connector.getResponseCode();
      // If the target changed, the proxy was disabled, or the upstream answered anything but 200
      // or 206, the client gets 403 and none of the upstream body.
      if (!enabled.getAsBoolean() || !current.matches(connection.get()) || status != 200 && status != 206) { header(output, 403, "", 0); return; }
      // The copy loop counts down from this length, so an upstream response without one is
      // dropped.
      long length = connector.getContentLengthLong(); if (length < 0) throw new IOException("Missing media length");
      var headersToSend = new StringBuilder();
      for (var name : new String[]{"Content-Type", "Content-Range", "Accept-Ranges"}) {
        var value = connector.getHeaderField(name);
        // Values containing CR or LF are skipped so they cannot add header lines of their own.
        if (value != null && !value.contains("\r") && !value.contains("\n")) headersToSend.append(name).append(": ").append(value).append("\r\n");
      }
      header(output, status, headersToSend.toString(), length);
      if (request[0].equals("HEAD")) return;
      try (InputStream source = connector.getInputStream()) {
        var buffer = new byte[65536]; long remaining = length;
        // For example, a length of 150000 copies 65536, 65536 and then 18928 bytes, and the loop
        // stops early if the proxy is disabled or closed or the target changes.
        while (remaining > 0 && enabled.getAsBoolean() && !closed && current.matches(connection.get())) {
          int read = source.read(buffer, 0, (int) Math.min(buffer.length, remaining));
          if (read < 0) break;
          output.write(buffer, 0, read); remaining -= read;
        }
      }
    } catch (IOException ignored) {} finally { clients.remove(socket); if (connector != null) { upstreams.remove(connector); connector.disconnect(); } }
  }
  /**
   * Closing the sockets makes blocked reads or writes in serve throw; the server socket stays open
   * for new requests.
   */
  void stopStreams() { for (var socket : clients) try { socket.close(); } catch (IOException ignored) {} for (var upstream : upstreams) upstream.disconnect(); }
  /**
   * closed is set first so the accept loop exits when server.close breaks its accept call.
   */
  public void close() { closed = true; stopStreams(); try { server.close(); } catch (IOException ignored) {} workers.shutdownNow(); }
  static final class Target { final String base, key; Target(String base, String key) { this.base = base; this.key = key; } boolean matches(Target other) { return base.equals(other.base) && key.equals(other.key); } }
}
