/*
 * Fetches a messaging instance token and sends it, together with the caller's number and userpin,
 * to a registration endpoint. registerPushNotifications runs both steps on a new background thread
 * because token retrieval and the HTTP request block. getToken feeds sendTokenToServer, which
 * returns early when no token was obtained.
 */
package com.elsario.push;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class PushRegistrator {
    Context callerContext;

    public PushRegistrator(Context callerContext){
        this.callerContext = callerContext;
    }

    public void registerPushNotifications(final String number, final String userpin){
        // Each call starts its own thread, so repeated calls can run registrations at the same
        // time.
        Thread thread = new Thread(){
            @Override
            public void run() {
                sendTokenToServer(getToken(), number, userpin);
            }
        };
        thread.start();
    }

    private String getToken() {
        InstanceID instanceID = InstanceID.getInstance(callerContext);
        String token = null;
        try {
            // On IOException the token stays null and nothing is sent.
            token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only whether a token exists is logged, not the token itself.
        Log.d("com.autotaxi", "Token received: " + (token != null));
        return token;
    }

    private void sendTokenToServer(String token, String number, String userpin){
        if (token == null) {
            return;
        }

        try {
            // Query values are encoded; null values are sent as "null"
            String link = "https://push-backend.example/develop/scripts/elsario2/register.php?action=savetoken&number=" +
                    URLEncoder.encode(String.valueOf(number), "UTF-8") +
                    "&userpin=" + URLEncoder.encode(String.valueOf(userpin), "UTF-8") +
                    "&token=" + URLEncoder.encode(String.valueOf(token), "UTF-8");
            URL url = new URL(link);
            Log.e("com.autotaxi", url.getPath());
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.connect();
            // Getting the input stream makes the request complete, and it throws IOException on a
            // connection failure or an error status, which the catch below absorbs.
            InputStream inputStream = conn.getInputStream();
            new BufferedReader(new InputStreamReader(inputStream));
            inputStream.close();
            conn.disconnect();

        } catch (IOException e) {
            // Failures are only printed and are not retried here.
            e.printStackTrace();
        }
    }
}
