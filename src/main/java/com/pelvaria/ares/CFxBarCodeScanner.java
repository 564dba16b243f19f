package com.pelvaria.ares;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;

/**
 * Started for result (request 13401) by CFxJNIEntryPoint.ScanBarCode. It takes a picture with the
 * camera app, as CFxImageChooser does, and decodes the bar code or QR code in it with ZXing. A
 * decoded code returns RESULT_OK with the text in the EXTRA_RESULT string extra; a cancelled camera
 * or a picture without a readable code returns RESULT_CANCELED with no data.
 */
public class CFxBarCodeScanner extends CFxActivity
{
    public static final String EXTRA_RESULT = "SCAN_RESULT";

    private static final int REQUEST_CAPTURE = 1;

    private File m_Picture;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_Picture = new File(getCacheDir(), "barcode.jpg");
        // After a recreation the camera is still open and answers this screen.
        if (savedInstanceState != null)
            return;

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", m_Picture));
        // Lets the camera app write into the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        String code = resultCode == RESULT_OK ? Decode(BitmapFactory.decodeFile(m_Picture.getPath())) : null;
        m_Picture.delete();
        if (code != null)
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, code));
        else
            setResult(RESULT_CANCELED);
        finish();
    }

    /** The text of the bar code or QR code in the picture, or null when none can be read. */
    private static String Decode(Bitmap picture)
    {
        if (picture == null)
            return null;
        int width = picture.getWidth(), height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
