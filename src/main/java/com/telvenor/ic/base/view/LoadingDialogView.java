package com.telvenor.ic.base.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The "loading" progress dialog.
 */
public class LoadingDialogView {

    private Context context;
    private ProgressDialog dialog;

    public LoadingDialogView(Context context) {
        this.context = context;
    }

    /**
     * Shows the dialog.
     *
     * @param textRes string resource of the message
     */
    public void showLoadingDialog(int textRes) {
        // One dialog is reused across calls; later calls only change its message.
        if (dialog == null) {
            dialog = new ProgressDialog(context);
            // Back cannot close it; only dismissDialog does.
            dialog.setCancelable(false);
        }
        dialog.setMessage(context.getString(textRes));
        dialog.show();
    }

    /**
     * Closes the dialog; does nothing when none shows.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
