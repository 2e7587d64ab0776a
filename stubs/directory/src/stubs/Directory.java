/*
 * Stand-in for the domain directory, which can't be had here (issue 5): GET
 * https://directory.example/<directory id>/<e-mail domain> answers the domain's applications and
 * environments from domains.json beside this folder's src/, or 404 for an unknown domain. The
 * app names both directory hosts in its code; the run maps them to this server through the JVM
 * hosts file (jdk.net.hosts.file, written here) and trusts its certificate through the trust
 * store (javax.net.ssl.trustStore). It listens on port 443 of a free loopback address.
 * ${time}, ${root} and ${idp} in domains.json become the time server's and identity provider's
 * URLs.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.net.ssl.SSLContext;

public final class Directory {
    static final String[] HOSTS = {"directory.example", "directory-dev.example"};
    /** Kept across starts in one JVM, as the JVM caches the hosts' address for a while. */
    private static InetAddress lastAddress;

    private final HttpsServer server;
    private final JsonNode domains;

    private Directory(HttpsServer server, JsonNode domains) {
        this.server = server;
        this.domains = domains;
        server.createContext("/", this::handle);
        server.start();
    }

    /** Binds port 443 on the first free loopback address and points the directory hosts at it. */
    static Directory start(Path domainsFile, Map<String, String> urls, SSLContext tls) throws IOException {
        String text = Files.readString(domainsFile);
        for (Map.Entry<String, String> url : urls.entrySet()) {
            text = text.replace("${" + url.getKey() + "}", url.getValue());
        }
        JsonNode domains = Http.JSON.readTree(text);
        IOException failure = null;
        for (int i = 0; i < 254; i++) {
            InetAddress address = i == 0 && lastAddress != null ? lastAddress
                    : InetAddress.getByAddress(new byte[]{127, 0, 0, (byte) (1 + (i + ProcessHandle.current().pid()) % 254)});
            try {
                HttpsServer server = Http.https(new InetSocketAddress(address, 443), tls);
                lastAddress = address;
                writeHostsFile(address);
                return new Directory(server, domains);
            } catch (BindException e) {
                failure = e;
            }
        }
        throw failure;
    }

    static void writeHostsFile(InetAddress directory) throws IOException {
        String file = System.getProperty("jdk.net.hosts.file");
        if (file == null) return;
        String lines = InetAddress.getLoopbackAddress().getHostAddress() + " localhost\n"
                + (directory == null ? "" : directory.getHostAddress() + " " + String.join(" ", HOSTS) + "\n");
        Files.writeString(Path.of(file), lines);
    }

    /** The loopback address and port it listens on, e.g. /127.0.0.5:443 */
    public String address() {
        return server.getAddress().toString();
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String domain = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
            JsonNode applications = domains.get(domain);
            if (!"GET".equals(ex.getRequestMethod()) || applications == null) {
                Http.text(ex, 404, "Unknown domain " + domain);
            } else {
                Http.send(ex, 200, "application/json; charset=utf-8", applications.toString().getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }
}
