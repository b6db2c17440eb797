/*
 * Shows a progress dialog with the loading text; the public field holds the most recent dialog
 * shown.
 */
package com.lorritix.piano.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.lorritix.drumkitstave.R;

public class LoadingDialog {

    public Dialog dialog;

    public void show(Context context) {
        dialog = ProgressDialog.show(context, null, context.getString(R.string.loading));
    }
}
