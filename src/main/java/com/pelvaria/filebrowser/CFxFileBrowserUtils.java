/*
 * Helpers for the file browser: preview thumbnails for images, PDFs and other types, plus rename
 * and delete confirmation dialogs. The synchronous GetPreview picks a decoder by the type the
 * content provider reports. The PDF case goes through GetPdfPreview, and the asynchronous overload
 * runs the synchronous one in the background and delivers the bitmap on the UI thread. The dialog
 * helpers show an AlertDialog on the browser activity and report the user's choice through the
 * caller's callback.
 */
package com.pelvaria.filebrowser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.CFxJNIEntryPoint;
import com.pelvaria.ares.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CFxFileBrowserUtils
{
    /**
     * Called on the UI thread with the preview, which is null when none could be made.
     */
    public interface OnPreviewReadyHandler
    {
        void onReady(Bitmap bm);
    }

    /**
     * Blocks while it reads and decodes the file, so it belongs off the UI thread; the callback
     * overload below does that. It returns null for the Other type and whenever decoding fails.
     */
    public static Bitmap GetPreview(String sLocalFilename)
    {
        CFxFileBrowserContentProvider.CFxFileType fType;
        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        CFxFileBrowserContentProvider provider = browser.GetFileList().GetProvider();
        fType = provider.GetFileType(sLocalFilename);
        switch(fType)
        {
            case Other:
                break;
            case Image:
            {
                int reqWidth = 120;
                int reqHeight = 80;
                try
                {
                    InputStream fis = new FileInputStream(sLocalFilename);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // First pass: reads only the image dimensions without allocating pixels, so
                    // the sample size can be chosen before the full decode.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(fis, null, options);

                    fis.close();

                    int height = options.outHeight;
                    int width = options.outWidth;
                    int inSampleSize = 1;

                    // For example, a 1000x800 image has halves of 500x400. The sample size doubles
                    // to 2, 4 and then 8, and stops because 400/8 = 50 is below 80. The image is
                    // then decoded at about 125x100.
                    if (height > reqHeight || width > reqWidth)
                    {
                        int halfHeight = height / 2;
                        int halfWidth = width / 2;

                        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                        // height and width larger than the requested height and width.
                        while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth)
                        {
                            inSampleSize *= 2;
                        }
                    }

                    options.inSampleSize = inSampleSize;
                    options.inJustDecodeBounds = false;

                    // Second pass: decodes by path with the chosen sample size, since the first
                    // stream has already been closed.
                    return BitmapFactory.decodeFile(sLocalFilename, options);
                }
                catch (FileNotFoundException ex)
                {
                    Logger.getLogger(CFxFileBrowserItem.class.getName()).log(Level.SEVERE, null, ex);
                }
                catch (IOException ex)
                {
                    Logger.getLogger(CFxFileBrowserItem.class.getName()).log(Level.SEVERE, null, ex);
                }
                break;
            }
            case Pdf:
            {
                int dpWidth = 120;
                DisplayMetrics metrics = CFxApplication.GetApplication().getResources().getDisplayMetrics();
                // Converts 120 dp to pixels for this screen, so the thumbnail has the same
                // physical size on every density; only the first page is rendered.
                int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dpWidth,metrics);
                return GetPdfPreview(sLocalFilename, px, 0);
            }
            default:
            {
                // Preview rendered by the native side; sInfo receives width and height
                int [] sInfo = {0,0,0};
                int [] pBmp = CFxJNIEntryPoint.GetPreviewBitmap(sLocalFilename,sInfo);
                // A zero width or height means the native side produced no bitmap, and null is
                // returned.
                if (sInfo[0] != 0 && sInfo[1] != 0)
                {
                    return Bitmap.createBitmap(pBmp,sInfo[0],sInfo[1], Bitmap.Config.ARGB_8888);
                }
                break;
            }
        }
        return null;
    }

    /**
     * Fits the given page so that its longer side is the given number of pixels, keeping the
     * aspect ratio. It returns null when the file cannot be opened or is not a readable PDF.
     */
    public static Bitmap GetPdfPreview(final String sPath, int pixel, int pageIndex)
    {
        ParcelFileDescriptor fd = null;
        //Turn file into Parcel
        try
        {
            fd = ParcelFileDescriptor.open(new File(sPath),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
        catch (FileNotFoundException fnf)
        {
            fnf.printStackTrace();
            return null;
        }

        PdfRenderer renderer = null;

        try
        {
            // This is the PdfRenderer we use to render the PDF.
            renderer = new PdfRenderer(fd);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // The descriptor is closed here because no renderer took ownership of it.
            try { fd.close(); } catch (IOException ignored) { }
            return null;

        }
        catch (SecurityException s)
        {
            s.printStackTrace();
            try { fd.close(); } catch (IOException ignored) { }
            return null;

        }

        PdfRenderer.Page page = renderer.openPage(pageIndex);
        Bitmap pageBitmap;
        int pageWidth = page.getWidth();
        int pageHeight = page.getHeight();
        double scale = (double) pageWidth / (double) pageHeight;

        // For example, with pixel 360 a 792x612 landscape page becomes 360x278 and a 612x792
        // portrait page becomes 278x360. A square page takes the portrait branch and becomes
        // 360x360.
        if (pageWidth > pageHeight)  // (Landscape)
        {
            pageHeight = (int) (pixel / scale);
            pageWidth = pixel;
        }
        else // (Portrait)
        {
            pageWidth = (int) (pixel * scale);  //Resize width
            pageHeight = pixel;
        }

        pageBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
        page.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        page.close();
        // Closing the renderer also closes the file descriptor it owns.
        renderer.close();

        return pageBitmap;
    }

    /**
     * Runs the decode on AsyncTask's shared background executor and then posts the result to the
     * UI thread, so the handler can update views directly.
     */
    public static void GetPreview(final String sLocalFilename, final OnPreviewReadyHandler resultHandler)
    {
        Runnable run = new Runnable() {
            @Override
            public void run()
            {
                final Bitmap bm = GetPreview(sLocalFilename);
                final Runnable post = new Runnable() {
                    @Override
                    public void run()
                    {
                        resultHandler.onReady(bm);
                    }
                };

                CFxApplication application = CFxApplication.GetApplication();
                application.RunOnUIThread(post);
            }
        };
        AsyncTask.execute(run);
    }

    /**
     * bUseNewFileName is true when the name came from the rename dialog, and false when the user
     * chose to replace the existing file.
     */
    public interface CFxOnRenameDialogResult
    {
        public void doAction(String sNewFileName, boolean bUseNewFileName);
    }

    /**
     * Only the last path segment appears in the message, so "docs/a/report.pdf" shows
     * "report.pdf"; split drops a trailing empty part, so "a/b/" shows "b". Cancel does nothing,
     * Rename asks for a new name, and Replace passes the original full path back unchanged.
     */
    public static void AskForRename(int nMessage, String sFilename, final CFxOnRenameDialogResult callback)
    {
        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        AlertDialog.Builder builder = new AlertDialog.Builder(browser);
        final String[] paths = sFilename.split("/");
        final String fName = paths[paths.length - 1];
        builder.setMessage(String.format(browser.getString(nMessage), fName));
        builder.setTitle(R.string.file_exists_title);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNeutralButton(R.string.rename, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The callback fires only if the name dialog returns a name, and that name is
                // passed on as entered.
                CFxFileEditDialog.NewFileNameDialog(fName, new CFxFileEditDialog.CFxOnNewFileNameDialogResult() {
                    @Override
                    public void doAction(String sNewFileName)
                    {
                        callback.doAction(sNewFileName, true);
                    }
                });
            }
        });
        builder.setPositiveButton(R.string.replace, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                callback.doAction(sFilename, false);
            }
        });
        builder.show();
    }

    /**
     * Shows a folder or file wording with the last path segment; only Yes runs the callback, and
     * No just closes the dialog.
     */
    public static void AskForDelete(String sFilename, boolean isFolder, final CFxFileEditDialog.CFxOnDeleteDialogResult callback)
    {
        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        AlertDialog.Builder builder = new AlertDialog.Builder(browser);
        final String[] paths = sFilename.split("/");
        final String fName = paths[paths.length - 1];
        builder.setMessage(String.format(browser.getString(isFolder ? R.string.do_you_want_to_delete_named_folder : R.string.do_you_want_to_delete_named_file), fName));
        builder.setTitle(R.string.file_exists_title);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                callback.doAction();
            }
        });
        builder.show();
    }
}
