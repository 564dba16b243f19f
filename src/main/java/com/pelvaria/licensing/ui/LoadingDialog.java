package com.pelvaria.licensing.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.pelvaria.ares.R;

/**
 * Spinner shown while a licensing request is under way. Callers show it under the "loading" tag
 * and later find it by that tag to dismiss it.
 */
public class LoadingDialog extends DialogFragment {

    public LoadingDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.progress_wait_msg));
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
