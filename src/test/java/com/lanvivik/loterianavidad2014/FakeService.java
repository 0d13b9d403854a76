/*
 * Runs a small HTTP server on a free local port, started once when the class is first used. It
 * answers the app's results requests from a map that each test fills, and records every requested
 * n so a test can tell whether the app asked at all. The helpers build summary and prize bodies in
 * the shape the app parses, text prefixes included.
 */
package com.lanvivik.loterianavidad2014;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The results service as each test sets it: the body for each value of n, a 404 for any other.
 * It points the app's base address at itself before the app reads it.
 */
final class FakeService {
    /**
     * Concurrent collections, because the server's handler thread reads them while the test thread
     * writes them.
     */
    static final Map<String, String> ANSWERS = new ConcurrentHashMap<>();
    static final List<String> ASKED = new CopyOnWriteArrayList<>();

    static {
        try {
            // Port 0 lets the system pick a free port, which is read back below.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/ws/LoteriaNavidadPremiados", exchange -> {
                // The query is "n=" plus the value, so dropping two characters gives the key, e.g.
                // "resumen" or "123".
                String n = exchange.getRequestURI().getQuery().substring(2);
                ASKED.add(n);
                String body = ANSWERS.get(n);
                byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
            // This must happen before ApiUrls is loaded, since ApiUrls reads the property only
            // once.
            System.setProperty("lottery.api", "http://127.0.0.1:" + server.getAddress().getPort() + "/ws/");
        } catch (Exception e) {
            // Any failure to start makes loading this class fail.
            throw new IllegalStateException(e);
        }
    }

    static void reset() {
        ANSWERS.clear();
        ASKED.clear();
    }

    /** A summary with the given status and error, and the numbers 1 to 13 as given, "-1" for the rest. */
    static void summary(String error, int status, int... numbers) {
        // Example: summary("0", 4, 79432) gives numero1 79432 and numero2 to numero13 -1, after
        // the prefix "info=". The timestamp is in seconds.
        StringBuilder json = new StringBuilder("info={\"error\":\"" + error + "\",\"timestamp\":1766404800,\"status\":" + status);
        for (int i = 1; i <= 13; i++) {
            json.append(",\"numero").append(i).append("\":").append(i <= numbers.length ? numbers[i - 1] : -1);
        }
        // listaPDF and urlAudio are sent empty, and a new summary replaces the previous one.
        ANSWERS.put("resumen", json.append(",\"listaPDF\":\"\",\"urlAudio\":\"\"}").toString());
    }

    static void prize(int numero, int premio, int error) {
        // The error is sent as a number here but as a string in summaries, and the prefix is
        // "busqueda=".
        ANSWERS.put(String.valueOf(numero), "busqueda={\"numero\":" + numero + ",\"premio\":" + premio
                + ",\"timestamp\":1766404800,\"status\":4,\"error\":" + error + "}");
    }
}
