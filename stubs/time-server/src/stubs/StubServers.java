/*
 * Starts the server stand-ins of stubs/ (issue 5) in this JVM: the time server (TimeServer), the
 * identity provider's token endpoint (TokenEndpoint) and the domain directory (Directory), and
 * stops them. Tests call StubServers.start() and close(); main() runs them alone until killed.
 * The run must set jdk.net.hosts.file (written here, so that directory.example reaches the
 * directory), javax.net.ssl.trustStore (the key store made by the build, which the HTTPS
 * listeners serve) and --add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED; pom.xml sets
 * them for the tests. The data files are read below the stubs/ folder (property stubs.dir).
 */
package stubs;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import javax.net.ssl.SSLContext;

public final class StubServers implements AutoCloseable {
    public final TimeServer time;
    public final TokenEndpoint idp;
    /** Null when no port 443 could be had; the directory's domains are then unknown hosts. */
    public final Directory directory;

    private StubServers(TimeServer time, TokenEndpoint idp, Directory directory) {
        this.time = time;
        this.idp = idp;
        this.directory = directory;
    }

    public static StubServers start() throws IOException {
        Path stubs = Path.of(System.getProperty("stubs.dir", "stubs"));
        Directory.writeHostsFile(null);
        SSLContext tls = Http.tls();
        TokenEndpoint idp = new TokenEndpoint(tls);
        TimeServer time = new TimeServer(stubs.resolve("time-server/data.json"), idp, tls);
        Directory directory;
        try {
            directory = Directory.start(stubs.resolve("directory/domains.json"),
                    Map.of("time", time.url(), "root", time.root(), "idp", idp.url()), tls);
        } catch (IOException e) {
            System.err.println("Domain directory stand-in not started (port 443): " + e);
            directory = null;
        }
        return new StubServers(time, idp, directory);
    }

    @Override
    public void close() {
        time.stop();
        idp.stop();
        if (directory != null) directory.stop();
    }

    public static void main(String[] args) throws Exception {
        StubServers servers = start();
        System.out.println("Time server:    " + servers.time.url() + "  (plain HTTP: " + servers.time.httpUrl() + ")");
        System.out.println("Token endpoint: " + servers.idp.url() + "/token  (authorize: /authorize)");
        System.out.println("Directory:      https://" + Directory.HOSTS[0] + "/YOUR_DIRECTORY_ID/<domain>  at "
                + (servers.directory == null ? "(not started)" : servers.directory.address()));
        Thread.currentThread().join();
    }
}
