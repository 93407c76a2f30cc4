package ua.renvenix.navigator.stub;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardCopyOption.ATOMIC_MOVE;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's route-service (https://route-service.example), which can't be reached
 * here. It listens on 127.0.0.1:443 with a self-signed certificate for route-service.example made
 * at its first start with the JDK's keytool; the app's JVM reaches it by settings alone
 * (-Djdk.net.hosts.file=stubs/route-service/hosts and -Djavax.net.ssl.trustStore pointing at the
 * trust store written here).
 * <ul>
 * <li>/navigator-auth/... and /navigator-photo/... (sign-in, licence, chat, photo): always
 * 403 {"error":{"code":"no_entitlement"}}. It is the licence server's stand-in and never issues a
 * licence or token.</li>
 * <li>/navigator-updates/v1/manifest.json (written at start with the size and SHA-256 of the
 * placeholder APK) and /navigator-updates/v1/renvenix-navigator-41.apk.</li>
 * <li>/navigator-maps/v1/... and any other file under www/: GET by its path; 404 otherwise.</li>
 * </ul>
 * It serves a copy of route.stub.files in ${route.stub.dir}/www, so a test may overwrite a served
 * file there (and restores it).
 */
public final class RouteServiceStandIn {
    private static final String HOST = "route-service.example";
    private static final String PASSWORD = "changeit";
    private static final String APK = "navigator-updates/v1/renvenix-navigator-41.apk";
    private static final String MANIFEST = "navigator-updates/v1/manifest.json";
    private static final byte[] REFUSED = "{\"error\":{\"code\":\"no_entitlement\"}}".getBytes(UTF_8);
    private static final byte[] NOT_FOUND = "{\"error\":{\"code\":\"not_found\"}}".getBytes(UTF_8);
    // String literals are interned JVM-wide, so copies of this class in other class loaders
    // (Robolectric sandboxes) share this lock and never make key material at the same time.
    private static final Object LOCK = "ua.renvenix.navigator.stub.RouteServiceStandIn";

    private static boolean ready;

    private RouteServiceStandIn() {
    }

    public static void main(String[] args) throws InterruptedException {
        if (!start()) {
            System.err.println("port 443 of 127.0.0.1 is already in use");
            System.exit(1);
        }
        System.out.println("route-service stand-in on https://" + HOST + " (127.0.0.1:443), trust store "
                + dir().resolve("truststore.p12"));
        Thread.currentThread().join();
    }

    /**
     * Starts the server unless this JVM or another process already serves port 443. Either way the
     * trust store exists on return, before the JVM's first TLS use reads it.
     */
    public static void ensureStarted() {
        start();
    }

    /** False when port 443 was already bound by someone else. */
    private static boolean start() {
        synchronized (LOCK) {
            if (ready) {
                return true;
            }
            final Path dir = dir();
            final Path files = Paths.get(System.getProperty("route.stub.files", "stubs/route-service/files"))
                    .toAbsolutePath();
            final Path www = dir.resolve("www");
            try {
                makeKeyMaterial(dir);
                final HttpsServer server;
                try {
                    server = HttpsServer.create(
                            new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443), 0);
                } catch (BindException alreadyServed) {
                    // Another class loader or a standalone instance serves; leave its files alone.
                    if (!Files.isDirectory(www)) {
                        copyFiles(files, www);
                    }
                    ready = true;
                    return false;
                }
                copyFiles(files, www);
                server.setHttpsConfigurator(new HttpsConfigurator(sslContext(dir.resolve("route-service.p12"))));
                server.createContext("/", exchange -> handle(exchange, www));
                server.setExecutor(Executors.newCachedThreadPool(task -> {
                    final Thread thread = new Thread(task, "route-service-stand-in");
                    thread.setDaemon(true);
                    return thread;
                }));
                // The dispatcher thread takes the daemon flag of the thread that starts it: started
                // from a daemon thread, the server never keeps a test JVM alive (main() waits itself).
                final Thread starter = new Thread(server::start, "route-service-stand-in-start");
                starter.setDaemon(true);
                starter.start();
                starter.join();
                ready = true;
                return true;
            } catch (IOException | java.security.GeneralSecurityException | InterruptedException e) {
                throw new IllegalStateException("route-service stand-in did not start", e);
            }
        }
    }

    private static Path dir() {
        return Paths.get(System.getProperty("route.stub.dir", "target/stub")).toAbsolutePath();
    }

    /** Server key store, its certificate as PEM (for curl --cacert) and the JVM's trust store. */
    private static void makeKeyMaterial(Path dir) throws IOException {
        final Path keyStore = dir.resolve("route-service.p12");
        final Path pem = dir.resolve("route-service.pem");
        final Path trustStore = dir.resolve("truststore.p12");
        final Path partial = dir.resolve("truststore.p12.part");
        if (Files.exists(keyStore) && Files.exists(trustStore)) {
            return;
        }
        Files.createDirectories(dir);
        for (Path stale : Arrays.asList(keyStore, pem, partial)) {
            Files.deleteIfExists(stale);
        }
        keytool("-genkeypair", "-alias", "route-service", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=" + HOST, "-ext", "san=dns:" + HOST,
                "-keystore", keyStore.toString(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "route-service", "-keystore", keyStore.toString(),
                "-storepass", PASSWORD, "-file", pem.toString());
        keytool("-importcert", "-noprompt", "-alias", HOST, "-file", pem.toString(),
                "-keystore", partial.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        // Appears whole: a JVM that reads it meanwhile never sees half a file.
        Files.move(partial, trustStore, REPLACE_EXISTING, ATOMIC_MOVE);
    }

    private static void keytool(String... args) throws IOException {
        final List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(Arrays.asList(args));
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final String output = new String(process.getInputStream().readAllBytes(), UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool " + args[0] + " failed: " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("keytool interrupted", e);
        }
    }

    private static SSLContext sslContext(Path keyStore) throws IOException, java.security.GeneralSecurityException {
        final KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** Copies the committed files and writes the update manifest for the APK among them. */
    private static void copyFiles(Path from, Path www) throws IOException, java.security.GeneralSecurityException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                final Path target = www.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, REPLACE_EXISTING);
                }
            }
        }
        final byte[] apk = Files.readAllBytes(www.resolve(APK));
        final String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        final String manifest = "{\"versionCode\":41,\"versionName\":\"0.25.4\",\"apkPath\":\"/" + APK
                + "\",\"size\":" + apk.length + ",\"sha256\":\"" + sha256 + "\"}";
        Files.write(www.resolve(MANIFEST), manifest.getBytes(UTF_8));
    }

    private static void handle(HttpExchange exchange, Path www) throws IOException {
        try (exchange) {
            exchange.getRequestBody().readAllBytes();
            final String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/navigator-auth/") || path.startsWith("/navigator-photo/")) {
                send(exchange, 403, "application/json", REFUSED);
                return;
            }
            final Path file = www.resolve(path.substring(1)).normalize();
            if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(www) || !Files.isRegularFile(file)) {
                send(exchange, 404, "application/json", NOT_FOUND);
                return;
            }
            final String name = file.getFileName().toString();
            send(exchange, 200, name.endsWith(".json") ? "application/json"
                    : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                    : "application/octet-stream", Files.readAllBytes(file));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // 0 would mean chunked to HttpServer; -1 is an empty body.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
