// Stand-in for the app's servers (its backend, the flight-schedule API and S3 uploads), not the
// real services: one HTTPS server on this machine that stores what it receives in memory and
// answers from what it holds. The app's hosts are settings pointed at it.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Requests come in through one "/" context into dispatch, which tries the routes in the order they
 * were added. Handlers read a Call and return a Reply. They share state through store and through
 * the AES keys that addKey collects and decode uses.
 */
public final class StubServer {

    /** One request as the handlers see it. */
    static final class Call {
        final String method;
        final String path;
        final Map<String, String> query;
        final HttpExchange exchange;
        final byte[] body;
        /**
         * dispatch sets this only when a route matches both the path and the method, so group and
         * intGroup work only inside a handler.
         */
        Matcher match;

        /**
         * Reads the whole body up front, so handlers can call text or json as often as they like.
         * The path and query stay raw (percent-encoded) for matching, and parseQuery decodes the
         * query values.
         */
        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getRawPath();
            this.query = parseQuery(exchange.getRequestURI().getRawQuery());
            this.body = exchange.getRequestBody().readAllBytes();
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /**
         * A blank body gives an empty object instead of a parse error. Other text that is not JSON
         * throws, and dispatch turns that into a 400.
         */
        JSONObject json() {
            String text = text().trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }

        /**
         * Decodes the captured text as a form value, so both "%20" and "+" become a space.
         * intGroup does not decode, and it throws on non-digits, which ends in a 400.
         */
        String group(int i) {
            return URLDecoder.decode(match.group(i), StandardCharsets.UTF_8);
        }

        int intGroup(int i) {
            return Integer.parseInt(match.group(i));
        }
    }

    /** A handler's answer. */
    static final class Reply {
        final int status;
        final byte[] body;
        final String contentType;
        /**
         * dispatch sets these after Content-Type, so an entry named "Content-Type" here replaces
         * that header.
         */
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Reply json(int status, Object json) {
            return new Reply(status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        }

        static Reply text(int status, String text) {
            return new Reply(status, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
        }

        /**
         * For example, error(404, "Not found") sends {"result":{"message":"Not found"}}.
         */
        static Reply error(int status, String message) {
            return json(status, new JSONObject().put("result", new JSONObject().put("message", message)));
        }

        /**
         * A null type means dispatch sets no Content-Type, and the zero-length body is sent with
         * length -1.
         */
        static Reply empty(int status) {
            return new Reply(status, new byte[0], null);
        }
    }

    interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String regex, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    /**
     * Order matters: the first route whose pattern matches the whole path and whose method equals
     * the request's handles it.
     */
    private final List<Route> routes = new ArrayList<>();
    /**
     * decode tries these in the order addKey added them.
     */
    private final List<SecretKeySpec> keys = new ArrayList<>();
    final Store store = new Store();
    private HttpsServer server;
    private SSLContext clientContext;
    private File keystore;

    /** Starts on the given port of this machine (0: any free port). */
    public static StubServer start(int port) throws Exception {
        StubServer stub = new StubServer();
        stub.open(port);
        return stub;
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("stub server on " + stub.hostAndPort());
    }

    /** "localhost:port", the value the app's host settings take. */
    public String hostAndPort() {
        // Reads the bound port, so after start(0) this gives the port the system picked.
        return "localhost:" + server.getAddress().getPort();
    }

    /** An SSL context that trusts this server's certificate, for the clients of a run. */
    public SSLContext clientSslContext() {
        return clientContext;
    }

    /** A key of the payload encoding (three parts, joined and hashed as the app does). */
    public void addKey(String part1, String part2, String part3) throws Exception {
        // The three parts are hashed back to back with no separator, giving a 32-byte AES-256 key.
        // So ("ab", "c", "") and ("a", "bc", "") give the same key.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(part1.getBytes(StandardCharsets.UTF_8));
        digest.update(part2.getBytes(StandardCharsets.UTF_8));
        digest.update(part3.getBytes(StandardCharsets.UTF_8));
        keys.add(new SecretKeySpec(digest.digest(), "AES"));
    }

    /** Stores a flight schedule, as the schedule provider would hold it. */
    public void addFlight(JSONObject scheduledFlight) {
        store.flights.add(scheduledFlight);
    }

    /**
     * A PKCS12 trust store (password "stubpass") holding this server's certificate, for clients
     * that do not use the default HttpsURLConnection factory (OkHttp reads javax.net.ssl.trustStore).
     */
    public File trustStore() {
        return keystore;
    }

    public Store store() {
        return store;
    }

    public void stop() {
        server.stop(0);
    }

    private void open(int port) throws Exception {
        // Each server gets a new temporary directory, so servers started in one run never share a
        // keystore file.
        File dir = Files.createTempDirectory("stub-server").toFile();
        keystore = new File(dir, "stub.p12");
        // A certificate made at start for this machine's names.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "stubpass",
                "-keypass", "stubpass").redirectErrorStream(true).start();
        // Draining keytool's merged output before waitFor keeps it from blocking on a full pipe.
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key password must be the -keypass given to keytool above.
        kmf.init(ks, "stubpass".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        // Both contexts come from the same keystore. The server gets only its key, and clients get
        // only trust in that self-signed certificate.
        serverContext.init(kmf.getKeyManagers(), null, null);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);

        // Binds to loopback only. A backlog of 0 leaves the queue length to the system default.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        // Up to four requests run at once, so handlers that touch store concurrently rely on
        // Store's synchronized methods.
        server.setExecutor(Executors.newFixedThreadPool(4));
        // Routes are registered before the context exists and the server starts, so no request
        // ever sees a partial route list.
        new Routes(this).register();
        server.createContext("/", this::dispatch);
        server.start();
    }

    void route(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, handler));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call(exchange);
            reply = null;
            // Tells apart a path that some route knows but not with this method (405) from an
            // unknown path (404).
            boolean pathKnown = false;
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(call.path);
                if (!m.matches()) {
                    continue;
                }
                pathKnown = true;
                // The method must match exactly. A HEAD request to a path with only a GET route
                // therefore gets a 405.
                if (route.method.equals(call.method)) {
                    call.match = m;
                    reply = route.handler.handle(call);
                    break;
                }
            }
            // A matched handler that returns null also ends here, and it gets a 405 because
            // pathKnown is set.
            if (reply == null) {
                reply = pathKnown ? Reply.error(405, "Method not allowed") : Reply.error(404, "Not found");
            }
        } catch (Exception e) {
            // Failures from reading the body, parsing JSON, decoding or a handler all become a
            // 400. A null message is sent as the text "null".
            reply = Reply.error(400, String.valueOf(e.getMessage()));
        }
        if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        // A length of -1 tells HttpExchange there is no body. A HEAD reply sends its headers but
        // never writes its bytes.
        boolean noBody = reply.body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        // Closing also ends exchanges whose response stream was never opened.
        exchange.close();
    }

    /** Decodes a Base64 AES payload with the first configured key that opens it. */
    String decode(String base64) throws Exception {
        // An invalid Base64 string throws here, before any key is tried.
        byte[] data = Base64.getDecoder().decode(base64.trim());
        // This is what gets thrown when addKey was never called.
        Exception last = new IllegalStateException("no key configured");
        for (SecretKeySpec key : keys) {
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, key);
                return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
            } catch (Exception e) {
                last = e;
            }
        }
        // Only the last key's failure is reported. Failures from earlier keys are dropped.
        throw last;
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        // A later duplicate name overwrites an earlier one: "a=1&a=2" gives a=2. A bare "flag"
        // maps to "".
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.put(name, value);
        }
        return map;
    }

    /** The text fields of a multipart/form-data body, by name. */
    static Map<String, String> formFields(Call call) {
        Map<String, String> fields = new HashMap<>();
        String type = call.header("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return fields;
        }
        // For example, "multipart/form-data; boundary=\"xyz\"" gives "--xyz", the marker written
        // before each part.
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
        // Quoted because boundary characters may be regex metacharacters. The preamble and the
        // closing "--" chunk have no blank line, so the check below skips them.
        for (String part : call.text().split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, split));
            if (name.find()) {
                // A value runs up to the next boundary, and the CRLF that precedes the boundary is
                // stripped. The body was read as UTF-8 text, so only text fields come out intact.
                String value = part.substring(split + 4);
                fields.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
            }
        }
        return fields;
    }

    /**
     * Gives 32 lowercase hex characters. A negative byte formats unsigned, so (byte) 0xFF becomes
     * "ff".
     */
    static String md5Hex(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Keeps the list's order.
     */
    static JSONArray toArray(List<JSONObject> items) {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) {
            array.put(item);
        }
        return array;
    }

    /**
     * Reads to end of stream but leaves closing the stream to the caller.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
