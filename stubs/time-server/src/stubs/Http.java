/*
 * Plumbing shared by the server stand-ins in stubs/ (time server, domain directory, token
 * endpoint), which replace servers that can't be had here: request bodies with the app's zlib
 * compression, JSON replies, form bodies, and the TLS context that all HTTPS listeners use.
 */
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Http {
    static final ObjectMapper JSON = new ObjectMapper();
    /** Key store with the stand-ins' key and certificate; the test run trusts the same file. */
    static final String KEY_STORE = System.getProperty("stubs.keystore",
            System.getProperty("javax.net.ssl.trustStore", "target/stubs-tls.p12"));
    static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();

    private Http() {}

    static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            byte[] bytes = in.readAllBytes();
            return compressed(ex) ? new InflaterInputStream(new java.io.ByteArrayInputStream(bytes)).readAllBytes() : bytes;
        }
    }

    /** The app deflates (zlib) a body and says so in Content-Encoding; its reply is read the same way. */
    static boolean compressed(HttpExchange ex) {
        return "deflate".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"));
    }

    static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void text(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** A JSON reply, zlib-compressed when the request was. */
    static void json(HttpExchange ex, int code, Object value) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(value);
        if (compressed(ex)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (DeflaterOutputStream out = new DeflaterOutputStream(buffer)) {
                out.write(bytes);
            }
            send(ex, code, "application/octet-stream", buffer.toByteArray());
        } else {
            send(ex, code, "application/json; charset=utf-8", bytes);
        }
    }

    static Map<String, String> form(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /**
     * The JDK server writes every header name as "Xxxx-xxxx"; the app looks for
     * "WWW-Authenticate" in a case-sensitive map, so that name is put in as written (the test run
     * opens jdk.httpserver's package for this).
     */
    @SuppressWarnings("unchecked")
    static void headerAsWritten(Headers headers, String name, String value) {
        try {
            Field field = Headers.class.getDeclaredField("map");
            field.setAccessible(true);
            ((Map<String, List<String>>) field.get(headers)).put(name, new ArrayList<>(List.of(value)));
        } catch (ReflectiveOperationException | RuntimeException e) {
            headers.add(name, value);
        }
    }

    static SSLContext tls() throws IOException {
        try (InputStream in = Files.newInputStream(Path.of(KEY_STORE))) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, KEY_STORE_PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, KEY_STORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Can't load the stand-ins' key store " + KEY_STORE, e);
        }
    }

    static HttpsServer https(InetSocketAddress address, SSLContext tls) throws IOException {
        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }
}
