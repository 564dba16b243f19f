/*
 * Engine jobs are run as the engine runs them: calls go to the engine thread through
 * driver.onEngine, whose Future driver.result waits on, while the test thread taps and settles the
 * screen. The tests cover an engine dialog filled with ui widgets and a colour picker, HTTP
 * requests answered by a local server or refused on a closed port, font substitution pairs,
 * copying an old drawings folder into Documents, listing tests through the bound ATF service, and
 * a symbiotic request that ends with a result for its caller. Most tests start from the launcher
 * and tap through the first screens; the driver is ended after each test.
 */
package com.pelvaria.ares;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelvaria.atf.AsyncCallback;
import com.pelvaria.atf.CFxATF;
import com.pelvaria.atf.TestPlan;
import com.pelvaria.network.CFxNetworkAccessManager;
import com.pelvaria.network.CFxNetworkReply;
import com.pelvaria.network.CFxNetworkRequest;
import com.pelvaria.symbiotic.CFxSymbiotic;
import com.pelvaria.ui.CFxCheckBox;
import com.pelvaria.ui.CFxColorPickerColorField;
import com.pelvaria.ui.CFxComboBox;
import com.pelvaria.ui.CFxPickerColors;
import com.pelvaria.ui.CFxRadioButton;
import com.pelvaria.ui.CFxRadioGroup;
import com.pelvaria.ui.CFxTextEdit;
import com.pelvaria.ui.CFxVerticalGroupBox;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Jobs the engine drives through the Java side, from the launcher: its dialogs built from the ui
 * widgets with a colour field, its HTTP requests, font substitutions, the migration of an old
 * drawings folder, the automated test service, and a caller app's symbiotic request. Calls the
 * engine makes are made on its thread (AppDriver.onEngine).
 */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest
{
    /**
     * JUnit creates a fresh instance per test, so each test has its own driver.
     */
    final AppDriver driver = new AppDriver();

    @After
    public void end() throws Exception
    {
        driver.end();
    }

    /**
     * Steps are separated by ";" and run in the order written; each must find its target on the
     * screen the previous step left.
     */
    void taps(String steps)
    {
        for (String step : steps.split(";"))
            driver.tap(step);
    }

    /**
     * The steps go from the first launch screens through the browser's Samples folder to opening
     * Sample.dxf.
     */
    void openSample()
    {
        driver.start();
        taps("Next;showOnStart;Accept;Simple mode;OK;Documents;Continue;@allow;Samples;Sample.dxf");
    }

    /**
     * A down and an up at the same point, 50 ms apart, make a tap at view-local coordinates;
     * settle lets the click be handled.
     */
    void touch(View v, float x, float y)
    {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        driver.settle();
    }

    /** The engine's colour field opens the picker; the user taps the third colour and OK, or Cancel. */
    Boolean pickColour(CFxColorPickerColorField field, String button) throws Exception
    {
        // Exec blocks the engine thread until the picker closes, so it runs through onEngine while
        // the test waits for the picker to come to the top.
        Future<Boolean> picked = driver.onEngine(() -> field.Exec(1));
        driver.settleUntil(() -> driver.top() instanceof CFxPickerColors);
        View grid = driver.top().findViewById(R.id.color_picker_image);
        // 5/18 of the width is 2.5/9, so on a 180-pixel-wide image the touch lands at x=50,
        // halfway down.
        touch(grid, grid.getWidth() * 5f / 18, grid.getHeight() / 2f);
        driver.tap(button);
        // result waits for Exec to return, which happens once the button has closed the picker.
        return driver.result(picked);
    }

    // 19: an engine dialog of ui widgets shows the user's input, its colour field returns the
    // picked colour on OK and none on Cancel, and the dialog's OK ends its Exec.
    @Test
    public void engineDialogTakesTheUsersInputAndAPickedColourUntilOk() throws Exception
    {
        openSample();
        // Exec(false) blocks the engine thread until the dialog closes, so its Future is read only
        // at the end of the test.
        Future<Integer> exec = driver.onEngine(() -> ((CFxJavaDialog) CFxJavaDialog.CreateDialog(1, "layer.dcl")).Exec(false));
        View panel = driver.top().findViewById(R.id.native_dialog);
        // The container is looked up only once the dialog panel is shown.
        driver.settleUntil(panel::isShown);
        // The engine's setupUI fills the dialog's group box (the engine calls the widgets through JNI).
        CFxVerticalGroupBox box = (CFxVerticalGroupBox) ((ViewGroup) panel.findViewById(R.id.cp_container)).getChildAt(0);
        // The widgets are made and added on the engine thread; ReflectionHelpers calls SetText and
        // AddItem by name.
        List<View> widgets = driver.result(driver.onEngine(() -> {
            CFxCheckBox frozen = new CFxCheckBox();
            ReflectionHelpers.callInstanceMethod(frozen, "SetText", from(String.class, "Frozen"));
            CFxComboBox colours = new CFxComboBox();
            for (String item : new String[]{"ByLayer", "Red"})
                ReflectionHelpers.callInstanceMethod(colours, "AddItem", from(String.class, item));
            colours.SetCurrentIndex(0);
            CFxTextEdit name = new CFxTextEdit();
            name.SetPlaceholder("Layer name");
            for (View w : List.of(frozen, colours, name))
                CFxJavaDialog.AddView(box, w, 0);
            return List.of(frozen, colours, name);
        }));

        // Tapping Frozen ticks the check box; "Layer name=Walls" types into the field found by its
        // placeholder.
        taps("Frozen;Layer name=Walls");
        CFxComboBox colours = (CFxComboBox) widgets.get(1);
        // Touching the expand button opens the list as a popup window, whose content view is the
        // item list.
        touch(colours.findViewById(R.id.cb_expand), 1, 1);
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Position 1 is the second item added, so Red becomes the current text.
        list.performItemClick(null, 1, 1);
        assertTrue(driver.texts().toString(), driver.texts().containsAll(List.of("Frozen", "Red", "Walls")));
        assertTrue(((CFxCheckBox) widgets.get(0)).IsChecked());
        assertEquals("Red", colours.GetText());
        assertEquals("Walls", ((CFxTextEdit) widgets.get(2)).GetText());

        CFxColorPickerColorField colour = new CFxColorPickerColorField();
        assertTrue(pickColour(colour, "id_dlg_btn_ok"));
        // OK reports the picked colour in a toast, as its index and its true colour.
        assertEquals("Index color 3\nTrue color: 0, 255, 0", ShadowToast.getTextOfLatestToast());
        assertEquals(3, colour.GetSelectedColor());
        // Opened again on the same field, a cancel reports no pick.
        assertFalse(pickColour(colour, "id_dlg_dtn_cancel"));
        CFxColorPickerColorField cancelled = new CFxColorPickerColorField();
        assertFalse(pickColour(cancelled, "id_dlg_dtn_cancel"));
        // A field that never had a pick confirmed reports -1.
        assertEquals(-1, cancelled.GetSelectedColor());

        // A radio button the engine disabled stays disabled when its disabled group is enabled.
        List<View> radios = driver.result(driver.onEngine(() -> {
            CFxRadioGroup group = new CFxRadioGroup();
            CFxRadioButton thawed = new CFxRadioButton(), locked = new CFxRadioButton();
            group.AddRadioButton(thawed);
            group.AddRadioButton(locked);
            // The button is disabled before its group, so enabling the group later must not undo
            // the button's own disabled state.
            CFxJavaDialog.SetEnabled(locked, false);
            CFxJavaDialog.SetEnabled(group, false);
            CFxJavaDialog.AddView(box, group, 0);
            return List.of(group, thawed, locked);
        }));
        // The group must be shown before it is enabled, so the check sees the enabled state of
        // views on screen.
        driver.settleUntil(radios.get(0)::isShown);
        driver.result(driver.onEngine(() -> { CFxJavaDialog.SetEnabled(radios.get(0), true); return null; }));
        driver.settle();
        assertTrue(radios.get(1).isEnabled());
        assertFalse(radios.get(2).isEnabled());

        // OK closes the dialog; Exec then returns -1 and the panel is hidden.
        driver.tap("id_dlg_btn_ok");
        assertEquals(-1, (int) driver.result(exec));
        assertFalse(panel.isShown());
    }

    // The engine's HTTP requests: a reply's status and body reach the engine, a closed port its error.
    @Test
    public void engineRequestHandsTheReplyOrTheErrorToTheEngine() throws Exception
    {
        // Port 0 lets the system pick a free port; the handler echoes the method and URI, so a GET
        // of /files?id=7 gets the body "GET /files?id=7".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI()).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // A server socket takes a free port and is closed at once, leaving a port number with
        // nothing listening for the second request.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        driver.start();
        // The reply callbacks may run on another thread than the test, so the list is
        // synchronized.
        List<String> replies = Collections.synchronizedList(new ArrayList<String>());
        try {
            // Two rounds: the live server first, then the closed port.
            for (int port : new int[]{server.getAddress().getPort(), closed}) {
                // The engine's reply object (the engine answers OnFinished and OnError in C++).
                CFxNetworkReply reply = new CFxNetworkReply() {
                    @Override
                    public void OnFinished(long address, int code, String[] names, String[] values, byte[] data) {
                        replies.add(code + " " + new String(data));
                    }

                    @Override
                    public void OnError(long address, int code, String message, String[] names, String[] values, byte[] body) {
                        replies.add(code + " " + message);
                    }
                };
                reply.SetThis(1);
                CFxNetworkRequest request = ReflectionHelpers.callConstructor(CFxNetworkRequest.class);
                request.SetURL("http://127.0.0.1:" + port + "/files?id=7");
                reply.ConnectWithRequest(request);
                // DoRequest runs on the engine thread and can return before the reply arrives, so
                // the test then waits for one more entry.
                driver.result(driver.onEngine(() -> { new CFxNetworkAccessManager().DoRequest(request, "GET"); return null; }));
                // expected is one more than the entries so far: 1 after the first round, 2 after
                // the second.
                int expected = replies.size() + 1;
                driver.settleUntil(() -> replies.size() == expected);
            }
        } finally {
            server.stop(0);
        }
        // The closed port's failure reaches the engine as error code 500 with its message, after
        // the server's 200 reply.
        assertEquals(List.of("200 GET /files?id=7", "500 Internal Server Error"), replies);
    }

    // The user's substitutes for a drawing's missing fonts come back to the engine pair by pair.
    @Test
    public void fontSubstitutionsComeBackInPairs() throws Exception
    {
        openSample();
        String[] fonts = {"romans.shx", "gothice.shx", "txt.shx"};
        String[] substitutes = {"simplex.shx", "gothic.shx", "monotxt.shx"};
        // Three font and substitute pairs are set on the engine thread, index by index.
        driver.result(driver.onEngine(() -> { CFxJNIEntryPoint.SetUnresolvedFontsSubstitution(fonts, substitutes); return null; }));

        String[] names = driver.result(driver.onEngine(CFxJNIEntryPoint::GetUnresolvedFonts));
        String[] chosen = driver.result(driver.onEngine(CFxJNIEntryPoint::GetUnresolvedUserSubstituted));
        // Names and substitutes come back as parallel arrays; joining them by index, e.g.
        // "txt.shx=monotxt.shx", and sorting makes the check independent of the order they are
        // returned in.
        String[] pairs = new String[names.length];
        for (int i = 0; i < names.length; i++)
            pairs[i] = names[i] + "=" + chosen[i];
        Arrays.sort(pairs);
        assertArrayEquals(new String[]{"gothice.shx=gothic.shx", "romans.shx=simplex.shx", "txt.shx=monotxt.shx"}, pairs);
    }

    // An old drawings folder on the shared storage is copied into Documents once storage is allowed.
    @Test
    public void oldDrawingsFolderIsCopiedIntoDocumentsWhenStorageIsAllowed() throws Exception
    {
        // The old folder sits under the app name on shared storage and is written before start, so
        // it exists when storage is allowed.
        File old = new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getString(R.string.app_name) + "/Drawings/Site/Old.dxf");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "0\nEOF\n".getBytes());
        driver.start();
        // The steps stop at the storage permission, which is what starts the copy.
        taps("Next;showOnStart;Accept;Simple mode;OK;Documents;Continue;@allow");

        assertTrue(driver.texts().toString(), driver.texts().containsAll(List.of("Samples", "Site")));
        File copy = new File(CFxApplication.GetApplication().GetDrawingPath(), "Site/Old.dxf");
        // The copy keeps its subfolder and the same bytes as the old file.
        assertEquals("0\nEOF\n", new String(Files.readAllBytes(copy.toPath())));
    }

    // The automated test service, bound by a test app, lists the open and performance tests.
    @Test
    public void automatedTestServiceListsTheTestsUnderDocumentsAtf() throws Exception
    {
        driver.start();
        // The ATF folder under Documents holds one open test and one performance test, whose
        // folder has a config.xml naming its drawing.
        File atf = new File(CFxApplication.GetApplication().GetDrawingPath(), "ATF");
        File open = new File(atf, "Open/Plan.dwg"), load = new File(atf, "PerfOpen/Load1/a.dwg");
        open.getParentFile().mkdirs();
        load.getParentFile().mkdirs();
        Files.write(open.toPath(), new byte[1]);
        Files.write(load.toPath(), new byte[1]);
        Files.write(new File(load.getParentFile(), "config.xml").toPath(), "<test><drawing name=\"a.dwg\"/></test>".getBytes());

        Intent bind = new Intent().setClassName(RuntimeEnvironment.getApplication(), CFxATF.class.getName());
        CFxATF service = Robolectric.buildService(CFxATF.class, bind).create().get();
        // The binder from onBind is wrapped as a TestPlan, and the calls below are made through
        // it.
        TestPlan plan = TestPlan.Stub.asInterface(service.onBind(bind));
        List<String> listed = new ArrayList<String>();
        // The callback records each test's name and file name in the order the service reports
        // them.
        AsyncCallback callback = new AsyncCallback.Stub() {
            @Override
            public void onSuccess(com.pelvaria.atf.Test[] tests) {
                for (com.pelvaria.atf.Test test : tests)
                    listed.add(test._name + " " + test._fileName);
            }
        };
        plan.getOpenTests(callback);
        plan.getPerformanceTests(callback);

        // An open test is named after its drawing file; a performance test is named after its
        // folder, here Load1, with its drawing's path.
        assertEquals(List.of("Plan.dwg " + open.getAbsolutePath(), "Load1 " + load.getAbsolutePath()), listed);
    }

    // A caller app's symbiotic request reaches the engine; closing the drawing answers the caller.
    @Test
    public void symbioticRequestReachesTheEngineAndClosingAnswersTheCaller() throws Exception
    {
        File sent = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Plan.dxf");
        try (OutputStream out = new FileOutputStream(sent)) {
            out.write("0\nEOF\n".getBytes());
        }
        // The view intent carries the feature name and its JSON arguments as extras.
        Intent request = new Intent(Intent.ACTION_VIEW, Uri.fromFile(sent)).putExtra("feature", "measure").putExtra("measure", "{\"unit\":\"m\"}");
        // The request is aimed at the startup activity, as a caller app would send it.
        request.setClassName(RuntimeEnvironment.getApplication(), CFxStartupActivity.class.getName());
        driver.start(request);
        // Only the first launch screens are passed: the sent drawing then opens without going
        // through the browser.
        taps("Next;showOnStart;Accept;Simple mode");
        Activity doc = driver.top();
        assertTrue(doc instanceof CFxDocumentActivity);
        assertEquals("measure", CFxSymbiotic.GetSymbioticKey());

        // Back closes the drawing; the test then waits until no activity is on top.
        driver.tap("@back");
        assertNull(driver.settleUntil(() -> driver.top() == null));
        assertEquals(Activity.RESULT_OK, shadowOf(doc).getResultCode());
        // The caller gets RESULT_OK with a result string extra.
        assertNotNull(shadowOf(doc).getResultIntent().getStringExtra("result"));
    }
}
