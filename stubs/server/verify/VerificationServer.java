/*
 * Stand-in for the verification server (https://verify.example, https://registry.example,
 * https://server.example), which can't be had: its PHP endpoints as the app calls them, on the
 * JDK's HTTP server. State lives in memory, seeded from seed.properties beside this file.
 * Run from the project's root: java stubs/server/verify/VerificationServer.java <port>
 * The app then reaches it with the system property trustdoc.server=http://127.0.0.1:<port>.
 */
package verify;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class VerificationServer {

    private static final Path DIR = Paths.get("stubs", "server", "verify");
    private static final String INVALID = "Invalid";

    private final SecretKeySpec key;
    private final Map<String, String[]> admins = new HashMap<>();   // UID -> name, company
    private final Map<String, String> products = new HashMap<>();   // UID -> lot number
    private final Map<String, Integer> counters = new HashMap<>();  // UID -> last accepted counter
    private final Map<String, String> pages = new HashMap<>();      // UID -> registered page
    private final HttpServer server;

    /** Starts on port of 127.0.0.1; 0 takes a free one. */
    public VerificationServer(int port) throws IOException {
        Properties seed = new Properties();
        try (Reader in = Files.newBufferedReader(DIR.resolve("seed.properties"))) {
            seed.load(in);
        }
        key = new SecretKeySpec(seed.getProperty("key").getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        for (String name : seed.stringPropertyNames()) {
            String uid = name.substring(name.indexOf('.') + 1).toUpperCase();
            if (name.startsWith("admin.")) {
                admins.put(uid, seed.getProperty(name).split(",", 2));
            } else if (name.startsWith("product.")) {
                products.put(uid, seed.getProperty(name));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        VerificationServer server = new VerificationServer(Integer.parseInt(args[0]));
        System.out.println("Stand-in verification server on http://127.0.0.1:" + server.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A tag's MAC: the first 8 bytes of HMAC-SHA256(key, UID + counter), upper-case hex. */
    public String mac(String uidCounter) {
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(key);
            byte[] digest = hmac.doFinal(uidCounter.getBytes(StandardCharsets.US_ASCII));
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                hex.append(String.format("%02X", digest[i]));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body;
        if (path.equals("/logo.png")) {
            body = Files.readAllBytes(DIR.resolve("logo.png"));
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            String code = query != null && query.startsWith("code=")
                    ? URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8) : "";
            String logo = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/logo.png";
            body = answer(path, code, logo).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** An endpoint's reply to the code parameter; a new page's logo is logo. */
    public synchronized String answer(String path, String code, String logo) {
        if (code.length() < 36 || !accept(code.substring(0, 36))) {
            return INVALID;
        }
        String uid = code.substring(0, 14);
        String reply = code.substring(0, 20).toLowerCase();   // UID + counter
        String rest = code.substring(36);
        boolean sameTag = rest.length() >= 20 && rest.substring(0, 14).equalsIgnoreCase(uid);
        switch (path) {
            case "/TrustDoc.php":
                return reply;
            case "/TrustDoc2.php":
                return sameTag && rest.length() == 20 && pages.containsKey(uid) ? pages.get(uid) : INVALID;
            case "/TrustDocLogin.php":
                return admins.containsKey(uid) ? uid.toLowerCase() + admins.get(uid)[0] : INVALID;
            case "/TrustDocRegister.php":
                return admins.containsKey(rest.toUpperCase()) ? reply : INVALID;
            case "/TrustDocRegister2.php":
                return sameTag && rest.length() >= 34 ? register(uid, rest.substring(20, 34).toUpperCase(),
                        rest.substring(34).split(",", -1), logo) : INVALID;
            case "/checkUid.php":
                return products.getOrDefault(uid, INVALID);
            default:
                return INVALID;
        }
    }

    /** Stores the page of fields title, page, date, name, email, version on uid. */
    private String register(String uid, String adminUid, String[] fields, String logo) {
        if (!admins.containsKey(adminUid) || fields.length != 6) {
            return INVALID;
        }
        String company = admins.get(adminUid)[1].replace(' ', '*');
        pages.put(uid, String.join(",", fields[0], fields[1], fields[5], fields[2], fields[3], company, logo, fields[4]));
        return "Registered";
    }

    /** Whether code (UID, counter, MAC) carries a good MAC and a counter above the last accepted. */
    private boolean accept(String code) {
        if (!code.matches("[0-9A-F]{20}[0-9A-Z]{16}") || !mac(code.substring(0, 20)).equals(code.substring(20))) {
            return false;
        }
        String uid = code.substring(0, 14);
        int counter = Integer.parseInt(code.substring(14, 20), 16);
        if (counter <= counters.getOrDefault(uid, -1)) {
            return false;
        }
        counters.put(uid, counter);
        return true;
    }
}
