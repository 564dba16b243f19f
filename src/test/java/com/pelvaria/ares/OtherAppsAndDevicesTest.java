/*
 * Checks what the app does with files and links handed over by other apps, and with device jobs
 * that the engine asks of the Java side. Most tests open a sample drawing through openSample, then
 * call an engine entry point through driver.onEngine and wait for its Future with driver.result.
 * Some jobs need user steps first, such as a permission prompt, the camera app or a dialog; for
 * those, the test settles until the screen is ready, answers, and reads the Future only
 * afterwards. Intents that leave the app are collected in driver.outside and picked out with
 * sentOutside, and permission prompts are detected with permissionAsked. File handover is checked
 * on disk, through the file provider's URIs and, for open handles, by counting this process's file
 * descriptors.
 */
package com.pelvaria.ares;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.pelvaria.pdf.CFxPdfDocument;
import com.pelvaria.smtouch.CSmJNIEntryPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import ch.leica.distosdkapp.clipboard.Clipboard;
import ch.leica.sdk.Devices.Device;
import ch.leica.sdk.Devices.DeviceManager;
import ch.leica.sdk.Types;
import ch.leica.sdk.commands.MeasuredValue;
import ch.leica.sdk.commands.response.Response;
import ch.leica.sdk.commands.response.ResponseBLEMeasurements;

/**
 * Files and links handed over by other apps, PDF viewing, printing and sharing, and the device
 * jobs the engine asks the Java side for (pictures, voice notes, bar codes, GPS, distance meters),
 * plus analytics, Intercom and the update check. Engine jobs are called on the engine's thread with
 * the drawing screen open.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherAppsAndDevicesTest
{
    /**
     * JUnit 4 makes a new test instance for each test method, so each test gets a new driver.
     */
    final AppDriver driver = new AppDriver();

    /**
     * Taps through the first-run screens to Documents, then Samples, then the named file, and
     * casts the top activity; the cast throws if anything other than a drawing screen is on top.
     */
    CFxDocumentActivity openSample(String drawing)
    {
        driver.start();
        for (String tap : ("Next;showOnStart;Accept;Simple mode;OK;Documents;Continue;@allow;Samples;" + drawing).split(";"))
            driver.tap(tap);
        return (CFxDocumentActivity) driver.top();
    }

    /** Starts the launcher as another app's "open with" does, the EULA accepted before. */
    Activity sendToApp(Intent intent)
    {
        Context app = CFxApplication.GetApplication();
        // Records the current EULA version as accepted, so the start skips the licence screens;
        // commit writes before the start reads it.
        app.getSharedPreferences(app.getPackageName() + ".LICENSE", Context.MODE_PRIVATE).edit()
                .putInt("accepted_eula_version", app.getResources().getInteger(R.integer.eula_version)).commit();
        // The intent is aimed at the startup activity, which is where another app's open-with
        // lands.
        intent.setClassName(app, CFxStartupActivity.class.getName());
        driver.start(intent);
        // Returns the top activity after the mode choice, which is where the handed-over file
        // opens.
        return driver.tap("Simple mode");
    }

    File sample(String name)
    {
        // The path is built under the app's drawing path; no file is created here.
        return new File(CFxApplication.GetApplication().GetDrawingPath(), "Samples/" + name);
    }

    /** How many of this process's open files are the given file. */
    static long openCount(File file) throws Exception
    {
        // Resolves symbolic links, because the descriptor links in /proc hold resolved paths.
        Path path = file.toPath().toRealPath();
        // On Linux each open descriptor of this process is a symbolic link in /proc/self/fd; the
        // directory stream is closed by try-with-resources.
        try (Stream<Path> open = Files.list(Paths.get("/proc/self/fd"))) {
            return open.filter(fd -> {
                try {
                    // A descriptor can close between listing and reading, or may not be a link;
                    // either case throws and is not counted.
                    return Files.readSymbolicLink(fd).equals(path);
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }

    Intent sentOutside(String action)
    {
        // Returns the first intent with the given action, in the order the intents were sent, or
        // null if there is none.
        for (Intent intent : driver.outside)
            if (action.equals(intent.getAction()))
                return intent;
        return null;
    }

    boolean permissionAsked()
    {
        // True once the top activity has requested any permission.
        return shadowOf(driver.top()).getLastRequestedPermission() != null;
    }

    // 15: a drawing sent by another app opens from a copy in the local cache, deleted on close.
    @Test
    public void drawingSentByAnotherAppOpensFromALocalCopy() throws Exception
    {
        Context app = CFxApplication.GetApplication();
        File sent = new File(app.getExternalFilesDir(null), "Sent.dxf");
        try (OutputStream out = new FileOutputStream(sent)) {
            // A minimal DXF body, enough for a file to be handed over.
            out.write("0\nEOF\n".getBytes());
        }
        // A content URI with a read grant, the way another app shares a file.
        Uri uri = FileProvider.getUriForFile(app, "com.pelvaria.ares.fileprovider", sent);
        Activity doc = sendToApp(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));

        // The copy's folder comes from the same entry point the app uses for its local cache.
        File copy = new File(CFxJNIEntryPoint.makeFullPath(2, "local"), "Sent.dxf");
        assertTrue(doc instanceof CFxDocumentActivity);
        // The engine is told to open the copy, not the URI it received.
        assertEquals("_OPEN " + copy.getPath() + "\n", doc.getIntent().getStringExtra("command"));
        assertTrue(copy.exists() && CFxApplication.GetApplication().IsDocumentOpened());

        driver.tap("@back");
        // Back closes the drawing, and settling continues until no activity is left.
        assertNull(driver.settleUntil(() -> driver.top() == null));
        // The copy is deleted once the drawing has closed.
        assertFalse(copy.exists());
    }

    // 15: a web drawing link hands both URLs to the engine, the revision URL quoted.
    @Test
    public void webDrawingLinkOpensWithTheQuotedUrl()
    {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1:8765/drawings/plan.dwg"));
        // The revision URL and the signature extras; the command quotes the URL and puts the
        // signature on its own line.
        link.putExtra("URL_DWG_R", "https://127.0.0.1:8765/r/plan.dwg");
        link.putExtra("URL_DWG_S", "sig");
        Activity doc = sendToApp(link);

        assertEquals("_OPENWEB \"https://127.0.0.1:8765/r/plan.dwg\"\nsig\n", doc.getIntent().getStringExtra("command"));
        assertTrue(driver.texts().contains("plan.dwg"));
    }

    // 15 and 39: a PDF sent by another app opens in the PDF viewer.
    @Test
    public void pdfSentByAnotherAppOpensInThePdfViewer() throws Exception
    {
        Context app = CFxApplication.GetApplication();
        File sent = new File(app.getExternalFilesDir(null), "Sample.pdf");
        // Copies the sample PDF from the assets and sends it as a file URI rather than through the
        // provider.
        try (InputStream in = app.getAssets().open("Samples/Sample.pdf"); OutputStream out = new FileOutputStream(sent)) {
            out.write(in.readAllBytes());
        }
        Activity pdf = sendToApp(new Intent(Intent.ACTION_VIEW, Uri.fromFile(sent)));

        assertTrue(pdf instanceof CFxPdfDocument);
        // The viewer gets the path of the local copy, not the original file.
        assertEquals(new File(CFxJNIEntryPoint.makeFullPath(2, "local"), "Sample.pdf").getPath(),
                pdf.getIntent().getStringExtra("filename"));
    }

    // 39: a PDF in Documents is shown page by page; the engine's import opens the drawing screen.
    @Test
    public void pdfIsViewedAndItsImportOpensTheDrawingScreen() throws Exception
    {
        driver.start();
        for (String tap : "Next;showOnStart;Accept;Simple mode;OK;Documents;Continue;@allow;Samples;Sample.pdf".split(";"))
            driver.tap(tap);
        Activity pdf = driver.top();
        assertTrue(pdf instanceof CFxPdfDocument);
        // The window is drawn; the page view renders its first page.
        assertEquals(View.GONE, pdf.findViewById(R.id.pdf_loading).getVisibility());
        // The title is the file name in brackets, and the counter reads page 1 of 1.
        assertTrue(driver.texts().containsAll(List.of("[Sample.pdf]", "1/1")));
        // Leaving the viewer releases the file it read.
        assertEquals(1, openCount(sample("Sample.pdf")));
        driver.tap("@back");
        assertEquals(0, openCount(sample("Sample.pdf")));

        String file = sample("Sample.pdf").getPath();
        // OpenPDF runs on the engine's thread; result waits until the call returns.
        driver.result(driver.onEngine(() -> { CFxJNIEntryPoint.OpenPDF(file, 0); return null; }));
        Activity doc = driver.settle();
        assertTrue(doc instanceof CFxDocumentActivity);
        // The import command has an empty first quoted argument, then the quoted file and then the
        // page argument passed to OpenPDF.
        assertEquals("_OPENPDF \"\" \"" + file + "\"\n0\n", doc.getIntent().getStringExtra("command"));
        assertTrue(doc.getIntent().getBooleanExtra("pdfMode", false));
    }

    // 40: the print spooler gets a printed PDF's pages as they are, and a printed JPG.
    @Test
    public void printedPdfAndPictureReachThePrintSpooler() throws Exception
    {
        openSample("Sample.dxf");
        // The spooler's list is static, so it is cleared here to drop earlier jobs.
        ShadowPrintManager.printed.clear();
        File pdf = sample("Sample.pdf"), jpg = sample("Photo.jpg");
        try (OutputStream out = new FileOutputStream(jpg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The two files are printed one after another, which fixes their order in the list.
        driver.result(driver.onEngine(() -> { CFxJNIEntryPoint.PrintFile(pdf.getPath(), 0, 0); return null; }));
        driver.result(driver.onEngine(() -> { CFxJNIEntryPoint.PrintFile(jpg.getPath(), 0, 0); return null; }));

        assertEquals(List.of("Pelvaria CAD - Sample.pdf", "Pelvaria CAD - Photo.jpg"),
                List.of(ShadowPrintManager.printed.get(0).getName(), ShadowPrintManager.printed.get(1).getName()));
        // The PDF reaches the spooler byte for byte unchanged.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(ShadowPrintManager.printed.get(0).toPath()));
    }

    // 41: a drawing is sent through the file provider; text goes to the clipboard; a picture to Documents.
    @Test
    public void drawingIsSentThroughTheFileProviderAndTextCopied() throws Exception
    {
        openSample("Sample.dxf");
        File drawing = sample("Sample.dxf");
        driver.result(driver.onEngine(() -> { CFxJNIEntryPoint.ShareFile(drawing.getPath()); return null; }));

        Intent send = sentOutside(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/dxf", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The provider maps the external files root, so the URI path is
        // Documents/Samples/Sample.dxf.
        assertEquals("content://com.pelvaria.ares.fileprovider/external_files/Documents/Samples/Sample.dxf", stream.toString());
        // Reading the URI back through the resolver shows that the provider serves the whole file:
        // the byte count equals the file length.
        try (InputStream in = driver.top().getContentResolver().openInputStream(stream)) {
            assertEquals(drawing.length(), in.readAllBytes().length);
        }

        driver.result(driver.onEngine(() -> { CFxJNIEntryPoint.CopyToClipboard("12.5"); return null; }));
        ClipboardManager clipboard = (ClipboardManager) driver.top().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("12.5", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // SaveToDocuments returns the saved file's name, and the file lands in the drawing path.
        String saved = driver.result(driver.onEngine(() -> CFxJNIEntryPoint.SaveToDocuments("view.png", 2, 1, new int[]{-1, -1})));
        assertEquals("view.png", saved);
        assertTrue(new File(CFxApplication.GetApplication().GetDrawingPath(), "view.png").exists());
    }

    // 42: "Take a photo" asks for the camera, the camera writes through the file provider, and the
    // engine gets the picture next to the drawing.
    @Test
    public void photoFromTheCameraIsHandedToTheEngine() throws Exception
    {
        CFxDocumentActivity doc = openSample("Sample.dxf");
        // getImageName waits on the engine's thread until the user picks a source, so it is
        // started as a Future.
        Future<String> name = driver.onEngine(CFxImageChooser::getImageName);
        driver.settleUntil(() -> driver.texts().contains("Take a photo"));
        driver.tap("Take a photo");
        // The camera permission is asked first; only after it is allowed does the camera intent go
        // out.
        driver.settleUntil(this::permissionAsked);
        driver.tap("@allow");
        driver.settleUntil(() -> sentOutside(MediaStore.ACTION_IMAGE_CAPTURE) != null);

        Intent camera = sentOutside(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.pelvaria.ares.fileprovider", output.getAuthority());
        // The test plays the camera app and writes a 40 by 30 JPEG to the output URI.
        try (OutputStream out = doc.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returning RESULT_OK for the camera intent lets the engine's call finish.
        shadowOf(doc).receiveResult(camera, Activity.RESULT_OK, null);

        File picture = new File(driver.result(name));
        assertEquals(sample("Sample.dxf").getParent(), picture.getParent());
        // The name is IMG_, eight digits, an underscore, six digits and .jpg, and the file is not
        // empty.
        assertTrue(picture.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg") && picture.length() > 0);
    }

    // 43: the picture note shows picture, title and note; the engine goes on once it is closed.
    @Test
    public void pictureNoteIsShownUntilClosed() throws Exception
    {
        openSample("Sample.dxf");
        File image = new File(CFxApplication.GetApplication().getCacheDir(), "note.png");
        try (OutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // ShowPictureNote blocks until the viewer is closed, so the Future stays open while the
        // note shows.
        Future<Object> note = driver.onEngine(() -> { CFxJNIEntryPoint.ShowPictureNote(image.getPath(), "Site photo", "North wall"); return null; });
        driver.settleUntil(() -> driver.top() instanceof CFxPictureView);

        assertTrue(driver.texts().containsAll(List.of("Site photo", "North wall")));
        assertFalse(note.isDone());
        driver.tap("@back");
        // Waits for the engine call that back released.
        driver.result(note);
        assertTrue(driver.top() instanceof CFxDocumentActivity);
    }

    // 44: recording asks for the microphone, shows the record button, and hands the audio back.
    @Test
    public void voiceNoteAsksForTheMicrophoneAndShowsTheRecorder() throws Exception
    {
        openSample("Sample.dxf");
        Future<Boolean> record = driver.onEngine(() -> CFxVoiceNoteRecorder.RecordVoiceNote(100, 100));
        driver.settleUntil(this::permissionAsked);
        // Only the microphone permission is asked.
        assertEquals(List.of(android.Manifest.permission.RECORD_AUDIO),
                List.of(shadowOf(driver.top()).getLastRequestedPermission().requestedPermissions));
        driver.tap("@allow");

        // RecordVoiceNote returns true once the permission has been granted.
        assertTrue(driver.result(record));
        assertTrue(driver.texts().contains("Recording a voice note. Tap stop to end."));
        // Fetching the audio data ends the recording, so the recording notice goes away.
        assertNotNull(driver.result(driver.onEngine(CFxVoiceNoteRecorder::GetVoiceNoteAudioData)));
        assertFalse(driver.texts().contains("Recording a voice note. Tap stop to end."));
    }

    /** The engine's ScanBarCode; the camera app answers with the picture. */
    String scanBarCode(Bitmap picture) throws Exception
    {
        // Cleared so that sentOutside finds this scan's camera intent and not one from an earlier
        // call.
        driver.outside.clear();
        Future<String> scan = driver.onEngine(CFxJNIEntryPoint::ScanBarCode);
        // The permission is only asked on the first scan; a later scan goes straight to the camera
        // intent.
        driver.settleUntil(() -> permissionAsked() || sentOutside(MediaStore.ACTION_IMAGE_CAPTURE) != null);
        if (sentOutside(MediaStore.ACTION_IMAGE_CAPTURE) == null)
            driver.tap("@allow");
        Intent camera = sentOutside(MediaStore.ACTION_IMAGE_CAPTURE);
        // The top activity is the scanner that sent the camera intent and receives its result.
        Activity scanner = driver.top();
        try (OutputStream out = scanner.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, null);
        return driver.result(scan);
    }

    // 45: the scanner takes a picture with the camera app and decodes the code in it for the engine.
    @Test
    public void barCodeInACameraPictureIsDecodedForTheEngine() throws Exception
    {
        openSample("Sample.dxf");
        // A 200 by 200 code drawn at offset 50,20 on a 300 by 240 white picture leaves white
        // margins of 50 and 20 on each side.
        BitMatrix code = new MultiFormatWriter().encode("4006381333931", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap picture = Bitmap.createBitmap(300, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        for (int x = 0; x < code.getWidth(); x++)
            for (int y = 0; y < code.getHeight(); y++)
                picture.setPixel(x + 50, y + 20, code.get(x, y) ? Color.BLACK : Color.WHITE);

        assertEquals("4006381333931", scanBarCode(picture));
        assertTrue(driver.top() instanceof CFxDocumentActivity);
        picture.eraseColor(Color.WHITE);
        // A picture with no code gives an empty string rather than null.
        assertEquals("", scanBarCode(picture));
    }

    // 46: the engine's position request asks for location access, then gets the device's position.
    @Test
    public void gpsRequestAsksForLocationAccessThenGetsTheDevicePosition() throws Exception
    {
        CFxDocumentActivity doc = openSample("Sample.dxf");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.376887);
        here.setLongitude(8.541694);
        // The position is set before the request, so it is the one delivered once access is
        // granted.
        shadowOf(doc.getSystemService(LocationManager.class)).simulateLocation(here);
        // The call only asks for access and does not wait for the answer.
        driver.result(driver.onEngine(() -> { CFxJNIEntryPoint.GetGPS(0); return null; }));
        assertEquals(List.of(android.Manifest.permission.ACCESS_FINE_LOCATION),
                List.of(shadowOf(doc).getLastRequestedPermission().requestedPermissions));
        // Before access is granted the engine has no latitude.
        assertEquals("", CFxJNIEntryPoint.ParseDIESEL("$(getvar,LATITUDE)"));

        driver.tap("@allow");
        // After the grant, both values come back as given, separated by a space.
        assertEquals("47.376887 8.541694", CFxJNIEntryPoint.ParseDIESEL("$(getvar,LATITUDE) $(getvar,LONGITUDE)"));
    }

    // 47: the DISTO search finds nothing unless a device is handed in; a found one is connected and measures.
    @Test
    public void distoSearchConnectsAHandedInDeviceThatMeasures() throws Exception
    {
        openSample("Sample.dxf");
        // No device has been handed in, so the search dialog reports none.
        driver.result(driver.onEngine(() -> { CSmJNIEntryPoint.ShowSearchDistoDlg(); return null; }));
        assertTrue(driver.settle() != null && driver.texts().contains("No device found"));
        driver.tap("Cancel");

        // Synchronized so that the device's adds and the test's reads share one lock.
        List<Types.Commands> sent = Collections.synchronizedList(new ArrayList<Types.Commands>());
        // The device records each command it is sent and answers each one with a measurement of
        // 3.25.
        Device disto = new Device("DISTO X4", Types.ConnectionType.ble, Types.DeviceType.Disto) {
            @Override
            public Response sendCommand(Types.Commands command) {
                sent.add(command);
                return new ResponseBLEMeasurements(null, new MeasuredValue(3.25, 0));
            }
        };
        // Handed to the device manager as if a search had found it.
        DeviceManager.getInstance(driver.top()).foundDevice(disto);
        driver.result(driver.onEngine(() -> { CSmJNIEntryPoint.ShowSearchDistoDlg(); return null; }));
        driver.settle();
        driver.tap("DISTO X4");
        // Tapping the name connects the device and puts it into the shared clipboard data.
        assertEquals(Device.ConnectionState.connected, disto.getConnectionState());
        assertEquals(disto, Clipboard.INSTANCE.getInformationActivityData().device);

        driver.result(driver.onEngine(() -> { CSmJNIEntryPoint.Measure(); return null; }));
        driver.settleUntil(() -> sent.contains(Types.Commands.Distance));
        // One Measure sends exactly one Distance command.
        assertEquals(List.of(Types.Commands.Distance), sent);
    }

    // 48: only a paired DISTO meter with Bluetooth on opens the Get Distance dialog, which measures.
    @Test
    public void pairedDistoMeterOpensTheGetDistanceDialog() throws Exception
    {
        openSample("Sample.dxf");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice meter = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(meter).setName("DISTO D2");
        // One bonded meter; until Bluetooth is switched on below, it must not open the dialog.
        shadowOf(adapter).setBondedDevices(Collections.singleton(meter));
        driver.result(driver.onEngine(CFxJNIEntryPoint::InitBluetooth));
        // Passes when either nothing is on top or the dialog is missing.
        assertFalse(driver.settle() != null && driver.texts().contains("Get Distance"));

        shadowOf(adapter).setEnabled(true);
        driver.result(driver.onEngine(CFxJNIEntryPoint::InitBluetooth));
        driver.settleUntil(() -> driver.texts().contains("connection established"));
        assertTrue(driver.texts().containsAll(List.of("Get Distance", "connection established")));

        // The meter answers the measurement request; the dialog shows the distance.
        driver.tap("Get Distance");
        driver.settleUntil(() -> driver.texts().contains("12.345"));
        assertTrue(driver.texts().contains("12.345"));

        // A rotation recreates the dialog, which connects to the same meter again and measures.
        driver.recreateTop();
        driver.settleUntil(() -> driver.texts().contains("connection established"));
        driver.tap("Get Distance");
        driver.settleUntil(() -> driver.texts().contains("12.345"));
        assertTrue(driver.texts().contains("12.345"));
    }

    // 53: the Play Store's update service offers an update: the check is stored and "Update now"
    // opens the program's store page.
    @Test
    public void offeredUpdateIsShownAndOpensTheStorePage()
    {
        driver.start();
        // The fake update manager is set up on the launcher before the taps, so the check finds an
        // update.
        ShadowAppUpdateManagerFactory.fake(driver.top()).setUpdateAvailable(2);
        for (String tap : "Next;showOnStart;Accept;Simple mode;OK".split(";"))
            driver.tap(tap);

        Activity browser = driver.top();
        // The time of the check is stored in the .MAIN preferences.
        assertTrue(browser.getSharedPreferences(browser.getPackageName() + ".MAIN", Context.MODE_PRIVATE).contains("LastUpdateCheck"));
        assertTrue(driver.texts().containsAll(List.of("Update", "Update now", "Later")));
        driver.tap("Update now");
        // The store page is opened with the market scheme and the package id.
        assertEquals(Uri.parse("market://details?id=com.pelvaria.ares"), sentOutside(Intent.ACTION_VIEW).getData());
    }

    // 54: opening a drawing records its storage in the crash data.
    @Test
    public void openingADrawingRecordsItsStorageForCrashReports()
    {
        openSample("Sample.dxf");

        boolean recorded = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CFxAnalytics"))
            recorded |= item.msg.equals("last_active_storage = Local");
        assertTrue(recorded);
    }

    // 55: Intercom logs in at start and out when data collection is switched off in Settings.
    @Test
    public void intercomFollowsTheCollectDataSwitch()
    {
        driver.start();
        // Switched on before the start screens, so the start logs Intercom in.
        CFxApplication.GetApplication().GetPreferences().Touch().SetCollectData(true);
        for (String tap : "Next;showOnStart;Accept;Simple mode;OK".split(";"))
            driver.tap(tap);
        assertTrue(CFxIntercom.getInstance().isInitialized());

        // Unticks data collection, confirms, then dismisses the restart notice.
        for (String tap : "Settings;cbCollectData;id_dlg_btn_ok;OK".split(";"))
            driver.tap(tap);
        assertFalse(CFxIntercom.getInstance().isInitialized());
        assertFalse(CFxApplication.GetApplication().GetPreferences().Touch().GetCollectData());
    }
}
