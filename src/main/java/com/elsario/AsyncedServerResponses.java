/*
 * Fetches one URL off the main thread and reports the server's answer to the MainActivity that
 * created the task. doInBackground reads the whole body into memory and decodes it as UTF-8 text,
 * or returns null when opening or reading throws. onPostExecute then runs on the UI thread, pulls
 * status and pin out of that text, and calls manageAsyncResults with them and the phase given at
 * construction, so the activity can tell which request answered.
 */
package com.elsario;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs a backend URL in the background and hands its answer, {"status":"..","pin":".."}, to
 * MainActivity.manageAsyncResults on the UI thread. A failed request reads as status -1 with no
 * pin.
 */
public class AsyncedServerResponses extends AsyncTask<String, Void, String> {
    MainActivity mainActivity;
    String phase;

    public AsyncedServerResponses(Context context, String phase) {
        // The cast requires the context to be MainActivity; any other Context throws
        // ClassCastException here, before anything is fetched.
        mainActivity = (MainActivity) context;
        this.phase = phase;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            // Only the first URL passed to execute is fetched; any further ones are ignored.
            HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e("com.autotaxi", "Request failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        // optString keeps these defaults for any key the JSON lacks, so a body of {"status":"2"}
        // reports status 2 with an empty pin, and text that is not JSON keeps both.
        String status = "-1";
        String pin = "";
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                status = json.optString("status", status);
                pin = json.optString("pin", pin);
            } catch (JSONException e) {
                Log.e("com.autotaxi", "Unreadable answer: " + response);
            }
        }
        mainActivity.manageAsyncResults(status, pin, phase);
    }
}
