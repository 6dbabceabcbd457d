/*
 * getInstance creates one shared RestClient on its first call. getRequest then blocks while it
 * reads the whole response body into memory and decodes it as UTF-8. Android rejects network calls
 * on the main thread, so callers must run it in the background.
 */
package com.elsario.https;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Fetches the licence agreement text from the backend over HTTPS.
 */
public class RestClient {
    private static final String LICENSE_URL = "https://backend.example/develop/scripts/elsario2/license.php";
    private static RestClient instance;

    /**
     * synchronized keeps two simultaneous first callers from each building an instance.
     */
    public static synchronized RestClient getInstance() {
        if (instance == null) {
            instance = new RestClient();
        }
        return instance;
    }

    public String getRequest() throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(LICENSE_URL).openConnection();
        InputStream in = conn.getInputStream();
        // The finally closes the stream whether the read succeeds or throws; failures from opening
        // or reading reach the caller as IOException.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
