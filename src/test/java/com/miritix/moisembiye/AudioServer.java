package com.miritix.moisembiye;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A local HTTP server for the tests: NAME.mp3 is audio, slow.mp3 holds its second half until released,
 * NAME.html is a page, missing.mp3 and anything else are not found.
 */
class AudioServer {

  /**
   * Counted down once to finish every held slow.mp3 answer; once at zero, later answers pass at
   * once.
   */
  final CountDownLatch release = new CountDownLatch(1);

  final AtomicInteger requests = new AtomicInteger();

  /**
   * Volatile because the handler thread writes it and the test thread reads it.
   */
  volatile String accept;

  private final ExecutorService executor = Executors.newCachedThreadPool();

  private final HttpServer server;

  AudioServer() throws IOException {
    // Port 0 lets the system pick a free port, which url reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(executor);
    server.createContext("/", exchange -> {
      requests.incrementAndGet();
      accept = exchange.getRequestHeaders().getFirst("Accept");
      String path = exchange.getRequestURI().getPath();
      byte[] body = body(path);
      if ((path.endsWith(".html")) || ((path.endsWith(".mp3")) && (!path.endsWith("missing.mp3")))) {
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
        // The full 20000-byte length is declared before any data, so a client knows the size while
        // only half has come.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body, 0, body.length / 2);
          out.flush();
          if (path.endsWith("slow.mp3")) {
            // Waits at most 10 seconds, then sends the rest anyway.
            release.await(10, TimeUnit.SECONDS);
          }
          out.write(body, body.length / 2, body.length - body.length / 2);
        }
        catch (IOException | InterruptedException e) {
          // The client went away
        }
      }
      else {
        // A length of -1 sends the 404 with no body.
        exchange.sendResponseHeaders(404, -1);
      }
      exchange.close();
    });
    server.start();
  }

  String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  // What the server answers for a path: 20000 bytes of it
  static byte[] body(String path) {
    byte[] body = new byte[20000];
    // Every byte is the low 8 bits of the path's hash, so the content shows which path a file came
    // from.
    Arrays.fill(body, (byte) path.hashCode());
    return body;
  }

  void stop() {
    release.countDown();
    server.stop(0);
    // shutdownNow interrupts handler threads still blocked in the latch.
    executor.shutdownNow();
  }
}
