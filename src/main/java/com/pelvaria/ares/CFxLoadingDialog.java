package com.pelvaria.ares;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Spinner dialog with a title and a message, shown while cloud files load. With a cancel listener
 * the user may cancel it (back button), and the listener is told; without one it stays until
 * dismissed.
 */
public class CFxLoadingDialog extends ProgressDialog
{
    public interface OnCancelListener
    {
        void onCancelled();
    }

    public CFxLoadingDialog(Context context, String title, String message, final OnCancelListener listener)
    {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setIndeterminate(true);
        setTitle(title);
        setMessage(message);
        setCanceledOnTouchOutside(false);
        setCancelable(listener != null);
        if (listener != null)
        {
            setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    listener.onCancelled();
                }
            });
        }
    }
}
