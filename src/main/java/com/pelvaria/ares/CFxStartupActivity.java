package com.pelvaria.ares;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

/**
 * The launcher. It starts the application (libraries, engine, UI definitions), has a first run
 * accept the privacy page and the EULA, runs the licence check and then hands over to a file sent
 * by another app, to an ARES Kudo link, or to the file browser.
 */
public class CFxStartupActivity extends CFxActivity
{
    /** The privacy page, which itself opens the EULA. */
    public static final int REQUEST_PRIVACY = 100011;
    /** The login page opened by the licence check. */
    public static final int REQUEST_LOGIN = 100012;
    /** The silent licence activities that LicensingAndroidUtils.checkLicense starts. */
    public static final int REQUEST_SILENT_LICENSING = 0;
    /** The PDF screen for a PDF sent by another app. */
    public static final int REQUEST_PDF = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        CFxApplication app = CFxApplication.GetApplication();
        try {
            app.InitApplication();
        } catch (InterruptedException e) {
            Log.e("CFxStartupActivity", "InitApplication", e);
            finish();
            return;
        }
        if (!app.IsInitialized())
            return;

        SharedPreferences prefs = app.getSharedPreferences(app.GetPackageName() + ".LICENSE", Context.MODE_PRIVATE);
        if (prefs.getInt("accepted_eula_version", 0) < getResources().getInteger(R.integer.eula_version))
        {
            Intent privacy = new Intent(this, CFxPrivacyStartupActivity.class);
            privacy.putExtra("url", "file:///android_asset/Support/messages/" + app.GetLanguage() + "/Privacy.html");
            privacy.putExtra("title", getString(R.string.privacy_title));
            startActivityForResult(privacy, REQUEST_PRIVACY);
        }
        else
            LicensingAndroidUtils.getInstance().checkLicense(this, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PRIVACY) {
            // Without the accepted EULA the start ends here.
            if (resultCode == RESULT_OK)
                LicensingAndroidUtils.getInstance().checkLicense(this, true);
            else
                finish();
        } else if (requestCode == REQUEST_LOGIN || requestCode == REQUEST_SILENT_LICENSING) {
            // Signing in, simple mode and the silent checks finish licensing; leaving the login
            // page without either ends the start.
            if (LicensingAndroidUtils.getInstance().isLicensingFinished())
                onLicensingFinished(resultCode);
            else
                finish();
        }
    }

    @Override
    public void OpenLoginPage()
    {
        startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
    }

    /**
     * True when another app started us with a drawing (VIEW or SEND with a file or URL).
     */
    public static boolean fileSentFromOtherApp(Intent intent)
    {
        if (intent == null)
            return false;
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action))
            return intent.getData() != null;
        if (Intent.ACTION_SEND.equals(action))
            return intent.getParcelableExtra(Intent.EXTRA_STREAM) != null || intent.getData() != null;
        return false;
    }

    private static Uri sentUri(Intent intent)
    {
        Uri uri = intent.getData();
        if (uri == null)
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        return uri;
    }

    /**
     * An ARES Kudo link names a drawing with two path segments and its name in "?name=".
     */
    static boolean isKudoLink(Uri uri)
    {
        String scheme = uri.getScheme();
        List<String> segments = uri.getPathSegments();
        return ("http".equals(scheme) || "https".equals(scheme)) && segments.size() == 2
                && uri.getQueryParameter("name") != null;
    }

    /**
     * Copies the file behind a content or file URI into folder under its display name (or
     * defaultName) and returns the copy's path; null on failure.
     */
    static String CopyToFolder(Context context, Uri uri, File folder, String defaultName)
    {
        String name = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                name = cursor.getString(0);
        } catch (Exception e) {
            // the name from the URI is kept
        }
        if (name == null || name.isEmpty())
            name = defaultName;
        if (name == null)
            return null;
        // A line break in the name would end the engine's open command early.
        File target = new File(folder, name.replaceAll("[/\\\\\r\n]", "_"));
        folder.mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; )
                out.write(buffer, 0, read);
        } catch (Exception e) {
            Log.w("CFxStartupActivity", "Cannot copy " + uri, e);
            return null;
        }
        return target.getAbsolutePath();
    }

    public void onLicensingFinished(int iResult)
    {
        CFxApplication app = CFxApplication.GetApplication();
        Intent intent = getIntent();

        if (fileSentFromOtherApp(intent)) {
            Uri uri = sentUri(intent);
            Bundle extras = intent.getExtras();
            if (isKudoLink(uri)) {
                app.SetStartupKudoDrawingUri(uri);
            } else if (extras != null && extras.containsKey("URL_DWG_R")) {
                app.OpenDocument(uri, intent, this);
                finish();
                return;
            } else {
                // The engine and the PDF screen read a path: the sent file is copied into the local
                // cache, and the screen showing it deletes the copy when it closes.
                String path = CopyToFolder(this, uri, new File(CFxJNIEntryPoint.makeFullPath(2, "local")), null);
                if (path != null && path.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
                    app.OpenPDFDocument(path, intent, false, this, REQUEST_PDF);
                    finish();
                    return;
                } else if (path != null) {
                    // OpenDocument finishes this activity.
                    app.OpenDocument(path, intent, this);
                    return;
                }
                Toast.makeText(this, R.string.cannot_open_document, Toast.LENGTH_LONG).show();
            }
        }

        startActivity(new Intent(this, CFxFileBrowser.class));
        finish();
    }
}
