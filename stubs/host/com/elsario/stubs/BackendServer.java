/*
 * Stand-in for the app's backend, backend.example and push-backend.example, which can't be had
 * here. It listens on 127.0.0.1, port 443 (https, with the certificate that
 * tools/build-android.sh makes), and keeps its users while it runs:
 *   register.php?action=register1  number, email, name: -3 invalid data, -2 number taken with
 *                                  another e-mail, 2 already registered, 1 a new PIN is "texted"
 *   register.php?action=register2  number, userpin: 1 and the pin when it is the number's, else 0
 *   register.php?action=loginmanual number, email: 1 and the user's pin, else 0 with no pin
 *   register.php?action=savetoken  number, userpin, token: keeps the token of that user
 *   license.php                    the licence agreement text
 *   client/<item>/                 a plain page for each drawer item
 * Answers are {"status":"..","pin":".."}, as AsyncedServerResponses reads them. The SMS gateway is
 * not rebuilt: the PIN that would be texted is printed.
 */
package com.elsario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {
    public static final String LICENSE = "Όροι χρήσης της υπηρεσίας ταξί: με την αποδοχή τους συμφωνείτε "
            + "να χρησιμοποιείται ο αριθμός σας για την επικοινωνία με τον οδηγό.";
    private static final Pattern NUMBER = Pattern.compile("[0-9]{5,18}");
    private static final Pattern MAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
    private static BackendServer running;

    static class User {
        String email, pin, token;
        boolean confirmed;
    }

    private final Map<String, User> users = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Starts the stand-in once for this JVM and returns it. */
    public static synchronized BackendServer start() throws Exception {
        if (running == null) {
            BackendServer backend = new BackendServer();
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext("target/backend.p12")));
            https.createContext("/", backend::handle);
            https.start();
            running = backend;
        }
        return running;
    }

    private static SSLContext sslContext(String keyStoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String body;
        String type = "application/json";
        if (path.endsWith("/register.php")) {
            body = answer(query);
        } else if (path.endsWith("/license.php")) {
            body = LICENSE;
            type = "text/plain";
        } else if (path.contains("/client/")) {
            String item = path.replaceAll(".*/client/([^/]+)/?$", "$1");
            body = "<html><body><h1>" + item + "</h1><p>" + query.get("number") + "</p></body></html>";
            type = "text/html";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    synchronized String answer(Map<String, String> q) {
        String number = q.getOrDefault("number", "");
        User user = users.get(number);
        switch (q.getOrDefault("action", "")) {
            case "register1":
                String email = q.getOrDefault("email", "");
                String name = q.getOrDefault("name", "").trim();
                if (!NUMBER.matcher(number).matches() || !MAIL.matcher(email).matches() || name.isEmpty()) {
                    return json("-3", "");
                }
                if (user != null && user.confirmed) {
                    return json(user.email.equals(email) ? "2" : "-2", "");
                }
                user = new User();
                user.email = email;
                user.pin = String.format("%04d", random.nextInt(10000));
                users.put(number, user);
                System.out.println("SMS to " + number + ": your PIN is " + user.pin);
                return json("1", "");
            case "register2":
                if (user != null && user.pin.equals(q.get("userpin"))) {
                    user.confirmed = true;
                    return json("1", user.pin);
                }
                return json("0", "");
            case "loginmanual":
                if (user != null && user.confirmed && user.email.equals(q.get("email"))) {
                    return json("1", user.pin);
                }
                return json("0", "");
            case "savetoken":
                if (user != null && user.confirmed && user.pin.equals(q.get("userpin"))) {
                    user.token = q.get("token");
                    return json("1", "");
                }
                return json("0", "");
            default:
                return json("-1", "");
        }
    }

    /** The PIN last texted to this number, or null. */
    public synchronized String smsSentTo(String number) {
        User user = users.get(number);
        return user == null ? null : user.pin;
    }

    /** The push token kept for this number, or null. */
    public synchronized String tokenOf(String number) {
        User user = users.get(number);
        return user == null ? null : user.token;
    }

    private static String json(String status, String pin) {
        return "{\"status\":\"" + status + "\",\"pin\":\"" + pin + "\"}";
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend stand-in listening on 127.0.0.1:443");
    }
}
