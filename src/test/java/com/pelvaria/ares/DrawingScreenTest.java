/*
 * The drawing screen is exercised end to end through one AppDriver: each test taps its way from
 * the first launch screens to the sample drawing, then acts on the ribbon, menus, touch or engine
 * calls and checks the visible texts, views or engine variables. Engine-side calls go through
 * onEngineThread, which queues them on the application's message queue and settles the driver.
 * Engine answers that wait on the user come back in a one-slot array that fills only after the
 * answering taps. The driver is ended after every test.
 */
package com.pelvaria.ares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvaria.ui.CFxDockWidgetFrame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The drawing screen, opened from the launcher as a new user does (simple mode, no licence): its
 * title, ribbon, layer and sheet lists, plugins, document menu, snaps, touch, the engine's prompts
 * and panels, and closing back to the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingScreenTest
{
    /**
     * JUnit builds a new instance for each test method, so every test gets its own driver.
     */
    final AppDriver driver = new AppDriver();

    @After
    public void end() throws Exception
    {
        driver.end();
    }

    /**
     * Each step must find its target on the screen the previous step left, so the order of the
     * taps matters; the cast fails if the top activity is not the drawing screen.
     */
    CFxDocumentActivity openSample()
    {
        driver.start();
        for (String tap : "Next;showOnStart;Accept;Simple mode;OK;Documents;Continue;@allow;Samples;Sample.dxf".split(";"))
            driver.tap(tap);
        return (CFxDocumentActivity) driver.top();
    }

    /**
     * The name is wrapped in a DIESEL expression, so getvar("CLAYER") parses "$(getvar,CLAYER)"
     * and returns the engine's answer as a string.
     */
    static String getvar(String name)
    {
        return CFxJNIEntryPoint.ParseDIESEL("$(getvar," + name + ")");
    }

    /** Runs code on the engine's thread, as the engine does inside a command, and waits for its answer. */
    Object[] onEngineThread(final java.util.function.Supplier<Object> code)
    {
        // A one-slot array lets the lambda hand its value back, since a captured local must be
        // effectively final; the slot stays null until the queued event has run.
        final Object[] result = new Object[1];
        CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
        // The runnable event is an inner class of the queue, so it is created through this queue
        // instance.
        queue.PostMessage(queue.new CFxRunnableEvent(() -> result[0] = code.get()));
        // Code that waits for the user (MessageLoop, doMessageBox, GetString) has not answered yet
        // when settle returns, so callers read the slot only after the taps that answer it.
        driver.settle();
        return result;
    }

    @Test
    public void aLocalDrawingOpensWithItsNameAsTitle()
    {
        CFxDocumentActivity doc = openSample();

        assertTrue(CFxApplication.GetApplication().IsDocumentOpened());
        assertEquals("Sample.dxf", doc.getSupportActionBar().getTitle());
        // The visible texts are the failure message, so a failing check shows what the screen
        // held.
        assertTrue(driver.texts().toString(), driver.texts().contains("Sample.dxf"));
    }

    @Test
    public void backClosesTheDrawingInTheEngineAndTheBrowserRebuildsItsList() throws Exception
    {
        CFxDocumentActivity doc = openSample();
        // The empty file is made while the drawing is open; it can only show up after back if the
        // browser rebuilds its list rather than keeping the old one.
        File added = new File(doc.getExternalFilesDir(null), "Documents/Samples/Added.dxf");
        new FileOutputStream(added).close();

        Activity top = driver.tap("@back");

        assertTrue(top instanceof CFxFileBrowser);
        assertFalse(CFxApplication.GetApplication().IsDocumentOpened());
        assertNull(CFxApplication.GetApplication().GetActiveDocument());
        assertTrue(driver.texts().toString(), driver.texts().contains("Added.dxf"));
    }

    @Test
    public void ribbonShowsTheMenusOfCommandsSimpleModeRunsAndASubmenuToolRunsItsCommand()
    {
        CFxDocumentActivity doc = openSample();
        List<String> texts = driver.texts();
        assertTrue(texts.containsAll(List.of("View", "Layers", "Sheets", "Plugins")));
        // Without a licence the menus of locked commands are left off.
        assertFalse(texts.contains("Draw"));

        driver.tap("View");
        assertTrue(driver.texts().toString(), driver.texts().containsAll(List.of("Zoom", "Pan", "Regen", "Distance")));
        driver.tap("Zoom");
        // Tapping a submenu tool starts its command, and the command bar shows the command name in
        // capitals.
        assertEquals("ZOOM", ((TextView) doc.findViewById(R.id.command_bar_cmdname)).getText().toString());

        // Closing the submenu panel brings back the ribbon's top menus.
        driver.tap("panel_close");
        assertTrue(driver.texts().toString(), driver.texts().contains("Layers"));
    }

    @Test
    public void aRecreatedDrawingScreenShowsItsRibbonToolsAgain()
    {
        openSample();

        // Recreating the top activity, as a configuration change does, must rebuild the ribbon
        // rather than leave it empty.
        driver.recreateTop();

        assertTrue(driver.texts().toString(), driver.texts().containsAll(List.of("View", "Layers", "Sheets", "Plugins")));
    }

    @Test
    public void aSelectionInTheEngineSwitchesTheRibbonToTheSelectionTools()
    {
        openSample();

        // The engine reports a selection by making Deselect visible; settle lets the ribbon switch
        // before the texts are read.
        CFxJNIEntryPoint.SetDeselectVisibile(true, "");
        driver.settle();

        assertTrue(driver.texts().toString(), driver.texts().containsAll(List.of("Add", "Remove", "Deselect all")));
    }

    @Test
    public void layersToolShowsTheEngineLayerListAndATappedLayerBecomesCurrent()
    {
        openSample();
        // Newlines act as Enter between the command's answers; the command runs on the engine
        // thread, where engine commands run.
        onEngineThread(() -> CFxJNIEntryPoint.OnCommand("_-LAYER\n_NEW\nWalls\n"));

        driver.tap("Layers");
        assertTrue(driver.texts().toString(), driver.texts().containsAll(List.of("0", "Walls")));
        driver.tap("Walls");
        // CLAYER reads back the current layer from the engine.
        assertEquals("Walls", getvar("CLAYER"));

        // A second tap on Layers closes the list, so the layer names leave the screen.
        driver.tap("Layers");
        assertFalse(driver.texts().toString(), driver.texts().contains("Walls"));
    }

    @Test
    public void sheetsToolShowsTheLayoutsAndATappedOneBecomesCurrent()
    {
        openSample();

        driver.tap("Sheets");
        assertTrue(driver.texts().toString(), driver.texts().containsAll(List.of("Model", "Layout1")));
        driver.tap("Layout1");

        // CTAB reads back the current layout.
        assertEquals("Layout1", getvar("CTAB"));
    }

    @Test
    public void pluginsToolListsInstalledPluginsWhoseLoadingNeedsALicence() throws Exception
    {
        CFxDocumentActivity doc = openSample();
        driver.tap("Plugins");
        // With no plugin installed the tool only shows a toast.
        assertEquals(doc.getString(R.string.no_loaded_plugins), ShadowToast.getTextOfLatestToast());

        File lib = new File(doc.getCacheDir(), "libDemo.so");
        new FileOutputStream(lib).close();
        // The returned name is the file name without its lib prefix and .so suffix.
        assertEquals("Demo", CFxJNIEntryPoint.InstallPlugin(lib.getPath()));
        driver.tap("Plugins");
        assertTrue(driver.texts().toString(), driver.texts().containsAll(List.of("Demo", "Load", "Uninstall")));

        // Loading is not among the commands simple mode runs: the subscription offer opens instead.
        assertTrue(driver.tap("Load") instanceof CFxPurchaseActivity);
        // The plugin's entry in the PLUGINS preferences stays false, so it was not loaded.
        assertFalse(doc.getSharedPreferences(doc.getPackageName() + ".PLUGINS", Context.MODE_PRIVATE).getBoolean("Demo", false));
    }

    @Test
    public void documentMenuLocksSaveWithoutLicenceAndClosesTheDrawing()
    {
        openSample();
        // Overflow menu items appear in the driver's texts with a "menu: " prefix.
        assertTrue(driver.texts().toString(), driver.texts().containsAll(List.of("menu: Save", "menu: Snaps", "menu: Close")));

        assertTrue(driver.tap("Save") instanceof CFxPurchaseActivity);
        // Back from the offer returns to the drawing, which is still open for the Close step.
        assertTrue(driver.tap("@back") instanceof CFxDocumentActivity);

        assertTrue(driver.tap("Close") instanceof CFxFileBrowser);
        assertFalse(CFxApplication.GetApplication().IsDocumentOpened());
    }

    @Test
    public void snapsDialogSendsTheTickedModesToTheEngine()
    {
        openSample();

        driver.tap("Snaps");
        // Clear all first, so only the two ticked modes are left in OSMODE.
        driver.tap("Clear all");
        driver.tap("Midpoint");
        driver.tap("Center");
        driver.tap("OK");

        assertEquals(6, CFxAresJni.getOSMODE());
    }

    @Test
    public void aDragOnTheDrawingPansTheEngineView()
    {
        CFxDocumentActivity doc = openSample();
        // VIEWCTR is the view centre; it must differ after the drag.
        String before = getvar("VIEWCTR");
        View gl = doc.GetOverallWindowGL();
        long t = SystemClock.uptimeMillis();

        // The loop runs twice, for x=150 and x=250: each move carries points at x-20, x-10 and x,
        // so the finger goes 100, 130, 140, 150, 230, 240, 250 before lifting at 250.
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int x = 150; x <= 250; x += 100) {
            MotionEvent move = MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x - 20, 100, 0);
            move.addBatch(t + x + 1, x - 10, 100, 1, 1, 0);
            move.addBatch(t + x + 2, x, 100, 1, 1, 0);
            gl.dispatchTouchEvent(move);
        }
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 250, 100, 0));
        // Settling lets the engine apply the pan before VIEWCTR is read again.
        driver.settle();

        assertFalse(before.equals(getvar("VIEWCTR")));
    }

    @Test
    public void anEnginePromptTakesTheTypedTextFromTheCommandBar()
    {
        CFxDocumentActivity doc = openSample();
        // MessageLoop writes the id of the answer into this one-slot array.
        int[] ids = new int[1];

        // MessageLoop blocks the engine thread until the command bar answers, so answer[0] is read
        // only after the taps.
        Object[] answer = onEngineThread(() -> CFxJNIEntryPoint.MessageLoop(false, "Enter a command:", "", "", ids, new double[3]));
        assertTrue(driver.texts().toString(), driver.texts().contains("Enter a command:"));
        driver.tap("command_bar_text=ZOOM");
        driver.tap("command_bar_ok");

        assertEquals("ZOOM", answer[0]);
        assertEquals(5005, ids[0]);
        // Once the prompt is answered the top bar is hidden again.
        assertEquals(View.GONE, doc.findViewById(R.id.top_bar).getVisibility());
    }

    @Test
    public void aSnapPickedInADistancePointPromptReachesTheEngineWithoutALicence()
    {
        CFxDocumentActivity doc = openSample();
        driver.tap("View");
        driver.tap("Distance");
        assertEquals("DIST", ((TextView) doc.findViewById(R.id.command_bar_cmdname)).getText().toString());

        // The engine's point prompt shows the snap chooser; the user picks Midpoint.
        onEngineThread(() -> CFxJNIEntryPoint.MessageLoop(true, "Specify first point:", "", "", new int[1], new double[3]));
        // Item 1 of the snap spinner is the second entry, Midpoint in the comment above; settle
        // delivers the selection.
        Spinner esnap = doc.findViewById(R.id.command_bar_esnap);
        esnap.setSelection(1);
        driver.settle();

        // The pick must not open the purchase offer, so the drawing screen stays on top.
        assertTrue(doc == driver.top());
        assertEquals("MID", ((TextView) doc.findViewById(R.id.command_bar_cmdname)).getText().toString());
    }

    @Test
    public void packAndShareFromTheFileMenuSendsTheDrawing()
    {
        driver.start();
        // Instead of opening the sample, these steps open its upload menu in the browser and
        // choose Pack and share.
        for (String tap : "Next;showOnStart;Accept;Simple mode;OK;Documents;Continue;@allow;Samples;btnDbxUpload;Pack and share".split(";"))
            driver.tap(tap);

        // The last intent sent outside the app carries the send intent in its EXTRA_INTENT extra,
        // as a chooser does.
        Intent send = driver.outside.get(driver.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream is shared as a file provider content URI under external_files, not as a file
        // path.
        assertEquals("content://com.pelvaria.ares.fileprovider/external_files/Documents/Samples/Sample.dxf",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void engineMessageBoxAndStringDialogReturnTheUsersAnswer()
    {
        openSample();

        // doMessageBox blocks on the engine thread until a button is tapped; button[0] is read
        // after Yes.
        Object[] button = onEngineThread(() -> CFxJNIEntryPoint.doMessageBox("Save", "Save changes?", CFxMessageBox.MBButtonYesNo));
        assertTrue(driver.texts().toString(), driver.texts().contains("Save changes?"));
        driver.tap("Yes");
        assertEquals(CFxMessageBox.IDYES, button[0]);

        int[] flags = new int[1];
        // GetString returns the typed text and writes its flags into the one-slot array.
        Object[] text = onEngineThread(() -> CFxJNIEntryPoint.GetString("Layer name", "", flags));
        // The "id=text" step types Walls into the string dialog's input field.
        driver.tap("idInputStringControl=Walls");
        driver.tap("Done");
        assertEquals("Walls", text[0]);
        assertEquals(5100, flags[0]);
    }

    @Test
    public void anEngineDockPanelShowsInTheLeftAreaUntilClosed()
    {
        CFxDocumentActivity doc = openSample();
        // The frame is built as the engine builds a dock panel, with a TextView as its content and
        // the left area as its place.
        CFxDockWidgetFrame frame = new CFxDockWidgetFrame();
        frame.SetArea(CFxDockWidgetFrame.LEFT);
        frame.SetTitle("Properties");
        TextView content = new TextView(doc);
        content.setText("Layer: 0");
        frame.SetContainer(content);

        // Settling is needed before the panel's title and content appear among the texts.
        frame.Show();
        driver.settle();
        assertTrue(driver.texts().toString(), driver.texts().containsAll(List.of("Properties", "Layer: 0")));

        driver.tap("id_dockwidget_close");
        // Closing the last panel hides the whole left dock area.
        assertEquals(View.GONE, doc.findViewById(R.id.leftdockarea).getVisibility());
    }
}
