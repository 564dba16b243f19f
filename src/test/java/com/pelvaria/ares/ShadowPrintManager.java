package com.pelvaria.ares;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's print spooler, which Robolectric does not have: PrintManager.print takes
 * the adapter as the spooler does, asks it for its layout and then has it write all pages into a
 * PDF file named after the job (in the cache folder's "print"). Each job's file is in printed.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager
{
    /** The files of the jobs the spooler received, in order. */
    public static final List<File> printed = new ArrayList<File>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes)
    {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "print/" + printJobName);
        file.getParentFile().mkdirs();
        printed.add(file);
        adapter.onStart();
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed)
            {
                try {
                    ParcelFileDescriptor out = ParcelFileDescriptor.open(file,
                            ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                    adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, out, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages)
                        {
                            finish(out, adapter);
                        }

                        @Override
                        public void onWriteFailed(CharSequence error)
                        {
                            finish(out, adapter);
                        }
                    });
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }, null);
        return null;
    }

    static void finish(ParcelFileDescriptor out, PrintDocumentAdapter adapter)
    {
        try {
            out.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        adapter.onFinish();
    }
}
