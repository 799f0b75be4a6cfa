package com.telvenor.ic.base.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.telvenor.ic.base.R;
import com.telvenor.ic.base.activity.TestActivity;

/**
 * A dialog that asks the user to retest.
 */
public class ReTestDialogView {

    /**
     * Must be an Activity, because confirming casts it to start the test for a result.
     */
    private Context context;

    public ReTestDialogView(Context context) {
        this.context = context;
    }

    /**
     * Asks to retest; confirming opens the symptom test for a result that the home screen handles as
     * it does a retest from the result screen (MainActivity's REQUEST_RESULT, 1001).
     */
    public void showRetestDialog() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.dlg_retest_title)
                .setMessage(R.string.dlg_retest_message)
                .setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) context).startActivityForResult(new Intent(context, TestActivity.class), 1001);
                    }
                })
                .setNegativeButton(R.string.dlg_cancel, null)
                .show();
    }
}
