/*
 * Creates WebViews and reports when that fails. getWebView turns any exception from WebView
 * construction into null, and showErrorMessage shows a modal error whose OK button and cancel path
 * both notify an optional listener.
 */
package com.pelvaria.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.webkit.WebView;

import com.pelvaria.ares.R;

public class CFxWebViewAvailableChecker {

    /**
     * Any Exception from the constructor yields null, so callers test for null instead of
     * catching.
     */
    public static WebView getWebView(Context context) {
        try {
            return new WebView(context);
        } catch (Exception e) {
            final String exceptionMessage = e.getMessage();
            if (exceptionMessage != null) {
                final String lowerCaseExceptionMessage = exceptionMessage.toLowerCase();
                return lowerCaseExceptionMessage.contains("webview") ? null : null;
            } else {
                return null;
            }
        }
    }

    /**
     * The listener may be null. The OK button dismisses without cancelling, so each way of closing
     * the dialog triggers exactly one of the two callbacks.
     */
    public static void showErrorMessage(Context context, final CFxWebViewAvailableChecker.OnErrorMessageClosedListener onErrorMessageClosedListener) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.error_lbl);
        alertDialogBuilder.setMessage("Failed to load WebView provider: No WebView installedPlease install: https://play.google.com/store/apps/details?id=com.google.android.webview");
        alertDialogBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
            if (onErrorMessageClosedListener != null) {
                onErrorMessageClosedListener.onErrorMessageClosed();
            }
        });
        alertDialogBuilder.setOnCancelListener(dialog -> {
            if (onErrorMessageClosedListener != null) {
                onErrorMessageClosedListener.onErrorMessageClosed();
            }
        });
        final AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    /**
     * Called when the error dialog is closed by its button or by being cancelled.
     */
    public interface OnErrorMessageClosedListener {
        void onErrorMessageClosed();
    }
}
