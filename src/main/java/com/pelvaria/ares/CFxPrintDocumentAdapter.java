/*
 * Passes an existing file to the Android print framework unchanged. Layout reports the file as a
 * document named by its path, with no page count; write copies its bytes into the descriptor the
 * framework supplies. The path given to the constructor is used in both steps.
 */
package com.pelvaria.ares;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CFxPrintDocumentAdapter extends PrintDocumentAdapter
{
	/**
	 * Serves both as the print document name and as the file copied in onWrite.
	 */
	private String filename;

	// ====================================================================================
	public CFxPrintDocumentAdapter(String inFilename)
	{
		this.filename = inFilename;
	}

	// ====================================================================================
	@Override
	public void onLayout(PrintAttributes inOldAttribute,
						 PrintAttributes inNewAttribute,
						 CancellationSignal inCancellationSignal,
						 LayoutResultCallback inLayoutResultCallback,
						 Bundle inBundle)
	{
	    // A cancelled layout is reported and stops here. Otherwise the layout finishes with
	    // changed set to true, so the framework asks for a new write after each layout.
	    if (inCancellationSignal.isCanceled())
	    {
	        inLayoutResultCallback.onLayoutCancelled();
	        return;
	    }

		// create a new document info object
		PrintDocumentInfo printDocumentInfo = new PrintDocumentInfo.Builder(this.filename)
				// content is a document
				.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
				.build();

		// inform the PrintManager that the document has finished layout
		inLayoutResultCallback.onLayoutFinished(printDocumentInfo, true);
	}

	// ====================================================================================
	@Override
	public void onWrite(PageRange[] inPageRanges,
						ParcelFileDescriptor inParcelFileDescriptor,
						CancellationSignal inCancellationSignal,
						WriteResultCallback inWriteResultCallback)
	{
		InputStream in = null;
		OutputStream out = null;
		try
		{
			// copy the content of the file to the output file
			in = new FileInputStream(this.filename);
			out = new FileOutputStream(inParcelFileDescriptor.getFileDescriptor());
			// Copies in 1 KB chunks until read returns -1 at end of file; a 2500-byte file takes
			// writes of 1024, 1024 and 452 bytes. Success is always reported as ALL_PAGES,
			// whatever page ranges were requested.
			byte[] buf = new byte[1024];
			int size = 0;

			while ((size = in.read(buf)) > 0)
			{
				out.write(buf, 0, size);
			}

			// inform the PrintManager that writing is done
			inWriteResultCallback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
		}
		catch (Exception e)
		{
			// report the failure; the streams are closed below
			inWriteResultCallback.onWriteFailed(e.toString());
		}
		finally
		{
			// Close errors are only printed, since the callback has already been told of success
			// or failure.
			try
			{
				if (in != null)
				{
					in.close();
				}
				if (out != null)
				{
					out.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
