/*
 * Drives the file browser's local jobs from the launcher and checks them both on screen and on
 * disk: browsing and refreshing, a new drawing from a template, new folders, the file menu's
 * rename, send and delete, settings, about, help, quick tour, feedback, the in-app web view and a
 * language change. Tests reach the browser through toBrowser, which taps a fixed first-run
 * sequence, and the Samples folder through toSamples, which builds on it. Steps are written as
 * strings separated by semicolons and run in order by taps. File checks go directly to the drawing
 * path that the application reports, and settings checks read the engine's Touch preferences
 * through touch().
 */
package com.pelvaria.ares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.pelvaria.swig.CFxPreferencesTouch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Locale;

/**
 * The file browser's local jobs, from the launcher: browsing, new drawing, new folder, the file
 * menu, settings, about, help, quick tour, feedback, the in-app web view and a language change.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalFileBrowserJobsTest
{
    /**
     * JUnit 4 makes a new test instance, and so a new driver, for each test method.
     */
    final AppDriver driver = new AppDriver();

    /**
     * Taps each step in order, starting from the current top, and returns the activity on top
     * after the last step.
     */
    Activity taps(String steps)
    {
        Activity top = driver.top();
        for (String step : steps.split(";"))
            top = driver.tap(step);
        return top;
    }

    /**
     * Taps the same fixed sequence of first-run screens used across these tests, ending on the
     * file browser.
     */
    Activity toBrowser()
    {
        driver.start();
        return taps("Next;showOnStart;Accept;Simple mode;OK");
    }

    /**
     * From the browser opens Documents, passes its notice and the permission prompt, then opens
     * the Samples folder.
     */
    Activity toSamples()
    {
        toBrowser();
        return taps("Documents;Continue;@allow;Samples");
    }

    /**
     * Fetched anew on each call, so every read goes to the application's current preferences.
     */
    static CFxPreferencesTouch touch()
    {
        return CFxApplication.GetApplication().GetPreferences().Touch();
    }

    /**
     * The Samples folder under the drawing path; tests check its files directly on disk rather
     * than through the list.
     */
    static File samples()
    {
        return new File(CFxApplication.GetApplication().GetDrawingPath(), "Samples");
    }

    @Test
    public void browseLocalDrawingsShowsNamesGoesBackAndRefreshes() throws Exception
    {
        toBrowser();
        // The Documents row shows an arrow in place of the menu button; its name must still show.
        assertTrue(driver.find("Documents").getWidth() > 0);
        // The Documents row has an arrow instead of a menu button, so a width above zero shows
        // that its name still gets room.
        taps("Documents;Continue;@allow;Samples");

        // The folder observer reports new and written files only; a removed file goes on a refresh.
        assertTrue(new File(samples(), "Sample.dxf").delete());
        // The file is deleted behind the list's back, so only the pull-to-refresh removes its row.
        driver.tap("@pull");
        assertFalse(driver.texts().contains("Sample.dxf"));

        // Going up from Samples shows the Documents listing again, with the Samples folder in it.
        driver.tap("btn_back");
        assertTrue(driver.texts().contains("Samples"));
        // Back leaves Documents for the list of storages.
        driver.tap("@back");
        assertTrue(driver.texts().contains("Local files"));
    }

    @Test
    public void newDrawingFromTemplateCopiesTheTemplateAndOpensTheDrawingScreen()
    {
        toSamples();
        Activity top = taps("btn_newfile;standard.dwt");

        assertTrue(top instanceof CFxDocumentActivity);
        // The chosen template is copied into the external cache, under Templates/english, before
        // the drawing screen opens.
        assertTrue(new File(top.getExternalCacheDir(), "Templates/english/standard.dwt").isFile());
    }

    @Test
    public void newFolderIsCreatedAndASecondWithTheSameNameIsRefused() throws Exception
    {
        toBrowser();
        // The step starting with = types the folder name into the dialog's field.
        taps("Documents;Continue;@allow;btn_newfolder;=Plans;OK");
        assertTrue(new File(CFxApplication.GetApplication().GetDrawingPath(), "Plans").isDirectory());
        // The folder observer tells the list from its own thread.
        for (int i = 0; i < 50 && !driver.texts().contains("Plans"); i++) {
            // Polls at most 50 times, 100 ms apart (about five seconds), settling after each wait
            // so the list update posted by the observer runs.
            Thread.sleep(100);
            driver.settle();
        }
        assertTrue(driver.texts().contains("Plans"));

        // The same name again must be refused with a message, not create a second folder.
        taps("btn_newfolder;=Plans;OK");
        assertTrue(driver.texts().contains("A file or folder with this name already exists."));
    }

    @Test
    public void fileMenuRenamesSendsAndDeletes()
    {
        toSamples();
        // The new name is given without an extension and the file keeps .dxf, so Sample.dxf
        // becomes Plan.dxf.
        taps("btnDbxUpload;Rename;=Plan;OK");
        File plan = new File(samples(), "Plan.dxf");
        assertTrue(plan.isFile());
        assertFalse(new File(samples(), "Sample.dxf").exists());

        taps("btnDbxUpload;Send to");
        // The last intent sent out is a chooser, which wraps the actual send intent in
        // EXTRA_INTENT.
        Intent chooser = driver.outside.get(driver.outside.size() - 1);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/dxf", send.getType());
        // The file goes out as a content URI of the app's own file provider, not as a file path.
        assertEquals("com.pelvaria.ares.fileprovider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        taps("btnDbxUpload;Delete;Yes");
        assertFalse(plan.exists());
        assertFalse(driver.texts().contains("Plan.dxf"));
    }

    @Test
    public void renameToANameOfSpacesIsRefusedAndTheFileKeepsItsName()
    {
        toSamples();
        // A name of three spaces must be refused: Sample.dxf stays, and no file named only .dxf
        // appears.
        taps("btnDbxUpload;Rename;=   ;OK");

        assertTrue(new File(samples(), "Sample.dxf").isFile());
        assertFalse(new File(samples(), ".dxf").exists());
    }

    @Test
    public void settingsOkSavesTheSwitchesThroughTheEnginePreferences()
    {
        toBrowser();
        // Unticks data collection and confirms; the change only applies after a restart, so a
        // notice is shown.
        taps("Settings;cbCollectData;id_dlg_btn_ok");
        assertTrue(driver.texts().contains("Please restart the application to apply the change."));
        driver.tap("OK");

        // Data collection is on by default; the switch turns it off.
        assertFalse(touch().GetCollectData());
        Context app = CFxApplication.GetApplication();
        // The default passed to getBoolean is true, so false here proves that OK also wrote the
        // switch into the licence preferences.
        assertFalse(app.getSharedPreferences(app.getPackageName() + ".LICENSE", 0).getBoolean("CollectData", true));
        assertNull(driver.showingDialog());
    }

    @Test
    public void aboutShowsTheProductMessage()
    {
        toBrowser();
        taps("Settings;btnAbout");
        // The texts are joined so the check also matches a phrase inside a longer text, which a
        // list's contains would not.
        assertTrue(String.join("\n", driver.texts()).contains("Pelvaria CAD is a CAD application"));
    }

    @Test
    public void helpButtonShowsTheHelpIndex()
    {
        toBrowser();
        Activity help = driver.tap("Help");

        assertTrue(help instanceof CFxHelpActivity);
        assertTrue(driver.texts().contains("OK"));
        // The help page is the first child of the flipper view.
        WebView page = (WebView) ((android.view.ViewGroup) help.findViewById(R.id.flipper)).getChildAt(0);
        assertEquals("file:///android_asset/help/english/index.htm", shadowOf(page).getLastLoadedUrl());
        assertTrue(driver.tap("OK") instanceof CFxFileBrowser);
    }

    @Test
    public void quickTourOnStartupCanBeSwitchedOff()
    {
        driver.start();
        // Stops at Simple mode so that the quick tour is on top before its OK.
        Activity tour = taps("Next;showOnStart;Accept;Simple mode");

        assertTrue(tour instanceof CFxFirstRunActivity);
        CheckBox showOnStart = tour.findViewById(R.id.showOnStart);
        // The checkbox has to be shown and ticked, because the tap below must switch it off.
        assertTrue(showOnStart.isShown() && showOnStart.isChecked());
        driver.tap("showOnStart");
        // The tap is saved at once, before the tour is confirmed with OK.
        assertFalse(touch().GetShowQuicktourOnStartup());
        assertTrue(driver.tap("OK") instanceof CFxFileBrowser);
    }

    @Test
    public void feedbackNeedsDataCollectionThenOpensTheMessenger()
    {
        toBrowser();
        // With data collection off, feedback shows a notice instead of the messenger.
        touch().SetCollectData(false);
        driver.tap("Feedback");
        assertTrue(driver.texts().contains("This feature needs data collection. You can switch it on in the settings."));
        driver.tap("OK");

        touch().SetCollectData(true);
        driver.tap("Feedback");
        assertNull(driver.showingDialog());
        // The messenger opening is checked through its log tag, since it leaves no activity on the
        // stack.
        assertTrue(ShadowLog.getLogsForTag("Intercom").stream().anyMatch(l -> l.msg.startsWith("messenger shown")));
    }

    @Test
    public void quickTourButtonOpensTheWebViewWhichBackCloses()
    {
        toBrowser();
        Activity web = driver.tap("Quick tour");

        assertTrue(web instanceof CFxWebViewActivity);
        assertTrue(driver.texts().contains("Quick tour"));
        assertNull(driver.showingDialog());
        assertTrue(driver.tap("btn_back") instanceof CFxFileBrowser);
    }

    @Test
    public void languageChangeKeepsTheBrowserAndReloadsTheUserInterface()
    {
        Activity browser = toBrowser();
        // Kept so the loader can be compared after the change.
        CFxUILoader before = CFxApplication.GetApplication().GetUI();

        Configuration german = new Configuration(browser.getResources().getConfiguration());
        german.setLocale(Locale.GERMANY);
        // The last stack entry is the top activity, so the German configuration reaches the
        // browser.
        driver.stack.get(driver.stack.size() - 1).controller.configurationChange(german);
        driver.settle();

        // The browser is the same instance after the change, while the user interface loader is
        // replaced.
        assertSame(browser, driver.top());
        assertNotSame(before, CFxApplication.GetApplication().GetUI());
    }
}
