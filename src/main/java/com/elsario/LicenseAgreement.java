/*
 * Shows a modal license dialog whose text comes from a network request made on a background
 * thread. The constructor creates a main-looper Handler, starts the fetch, then builds and shows
 * the dialog. The fetched text is posted back through the Handler so the TextView is updated on
 * the UI thread. The accept button and the dialog are public fields for callers to wire up and
 * close.
 */
package com.elsario;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elsario.https.RestClient;
import com.elsario.kaliviapackage.R;

public class LicenseAgreement {
    private Handler handler;

    public TextView tvAgreement;
    public Button btAccept;
    public Dialog dialog;

    Context localContext;


    /**
     * createHandler must run before getLicenseContentFromUrl, because the background thread posts
     * through the handler it creates.
     */
    public LicenseAgreement(Context context) {
        localContext = context;
        createHandler(localContext);
        getLicenseContentFromUrl();
        dialog = new Dialog(localContext, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.license_agreement);
        btAccept = (Button) dialog.findViewById(R.id.btAccept);
        tvAgreement = (TextView) dialog.findViewById(R.id.tvAgreement);
        // ScrollingMovementMethod lets the text view scroll long agreement text within its own
        // bounds.
        tvAgreement.setMovementMethod(new ScrollingMovementMethod());
        dialog.setCanceledOnTouchOutside(false);
        // With this and the line above, neither back nor an outside touch closes the dialog; only
        // code can dismiss it.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void getLicenseContentFromUrl() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final RestClient restClient = RestClient.getInstance();
                    final String data = restClient.getRequest();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvAgreement.setText(data);

                        }
                    });
                } catch (Exception e) {
                    // On any failure in the fetch the stack trace is printed and nothing is
                    // posted, so the text view keeps its layout text.
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }


    public void createHandler(Context localContext) {
        // The Handler is bound to the main looper, so runnables posted from any thread run on the
        // UI thread.
        handler = new Handler(localContext.getMainLooper());
    }

    private void runOnUiThread(Runnable r) {
        handler.post(r);
    }
}
