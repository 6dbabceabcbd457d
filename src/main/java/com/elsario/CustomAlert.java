/*
 * Builds a two-button dialog from R.layout.alert and shows it as soon as it is constructed.
 * Callers then hide views, set texts and attach click listeners on the already visible dialog, and
 * close it through the public dialog field.
 */
package com.elsario;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elsario.kaliviapackage.R;

public class CustomAlert {

    public Button btLeft, btRight;
    public TextView tvAlert;
    public EditText etAlert;
    public Dialog dialog;
    Context localContext;

    public CustomAlert(Context context) {
        this.localContext = context;
        dialog = new Dialog(localContext, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert);
        dialog.setCanceledOnTouchOutside(true);
        btLeft = (Button) dialog.findViewById(R.id.bt_left);
        btRight = (Button) dialog.findViewById(R.id.bt_right);
        etAlert = (EditText) dialog.findViewById(R.id.et_alert);
        tvAlert = (TextView) dialog.findViewById(R.id.tv_alert);
        dialog.show();
    }

    /**
     * Stops the back key from cancelling the dialog.
     */
    public void falsifyCancelable() {
        dialog.setCancelable(false);
    }

}
