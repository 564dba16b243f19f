package com.pelvaria.ares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.box.androidsdk.content.auth.OAuthActivity;
import com.dropbox.core.android.AuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.FutureTask;

/**
 * The cloud storages of the browser's root list, without a licence and with no cloud server
 * answering: Dropbox and Box sign-in end in their failure paths, Google Drive's sign-in starts
 * Google's account picker, ARES Kudo and KPS.MAX are absent and a Kudo link asks for a licence.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudStoragesTest
{
    final AppDriver driver = new AppDriver();

    CFxFileBrowser toBrowser()
    {
        driver.tap("Next");
        driver.tap("showOnStart");
        driver.tap("Accept");
        driver.tap("Simple mode");
        return (CFxFileBrowser) driver.tap("OK");
    }

    @Test
    public void dropboxSignInOpensTheBrowserPageAndLeavingItKeepsTheAccountUnlinked()
    {
        driver.start();
        CFxFileBrowser browser = toBrowser();

        assertTrue(driver.tap("Dropbox") instanceof AuthActivity);
        assertTrue(browser.GetDropbox().m_ConnectedListener != null);

        // Back from the sign-in page without a token: CheckAuth reports the failure once.
        assertTrue(driver.tap("@back") == browser);
        assertFalse(browser.GetDropbox().IsLinked());
        assertNull(browser.GetDropbox().m_ConnectedListener);
        assertTrue(driver.texts().contains("Dropbox"));
    }

    @Test
    public void googleDriveShowsAndItsSignInStartsGooglesAccountPicker()
    {
        driver.start();
        CFxFileBrowser browser = toBrowser();

        assertTrue(driver.texts().contains("Google Drive"));
        assertTrue(driver.tap("Google Drive") == browser);
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", driver.outside.get(0).getAction());
        assertTrue(browser.GetGoogleDrive().IsConnecting());
    }

    @Test
    public void boxSignInThatNeverCompletesFailsAndCanBeStartedAgain()
    {
        driver.start();
        CFxFileBrowser browser = toBrowser();

        assertTrue(driver.tap("Box") instanceof OAuthActivity);
        assertTrue(browser.GetBoxConnection().IsConnecting());

        // Leaving the sign-in screen: the failure clears "connecting", so a new tap signs in again.
        assertTrue(driver.tap("@back") == browser);
        assertFalse(browser.GetBoxConnection().IsConnecting());
        assertFalse(browser.GetBoxConnection().IsLinked());
        assertTrue(driver.tap("Box") instanceof OAuthActivity);
    }

    @Test
    public void aresKudoLinkWithoutLicenceAsksToLogInAndTheKudoEntryIsAbsent()
    {
        driver.view(Uri.parse("http://127.0.0.1:8765/folder1/drawing1?name=Plan.dwg"));
        CFxFileBrowser browser = toBrowser();

        assertFalse(browser.GetFileList().NameExists("ARES Kudo"));
        assertEquals(View.GONE, browser.findViewById(R.id.btn_areskudo).getVisibility());
        assertTrue(driver.texts().contains("The drawing Plan.dwg cannot be opened without a valid license. Please log in."));
        assertTrue(driver.tap("Log in") instanceof LoginActivity);
        assertEquals("Plan.dwg", browser.getPendingKudoDeepLink().getQueryParameter("name"));
    }

    @Test
    public void kpsMaxEntryIsAbsentWithoutLicence()
    {
        driver.start();
        toBrowser();

        for (String text : driver.texts())
            assertFalse(text.startsWith("KPS.MAX"));
        assertTrue(driver.texts().contains("Dropbox"));
    }

    @Test
    public void cloudFileLookupOfTheEngineFindsNothingWithoutACloudSignIn() throws Exception
    {
        driver.start();
        CFxFileBrowser browser = toBrowser();

        // The Dropbox cache path is asked of Dropbox, which has no client; the Kudo cache path of
        // the Kudo server, which does not answer: both lookups fail.
        assertFalse(lookupOnEngineThread(browser.GetDropbox().GetCachePath() + "/Plans/Ref.dwg"));
        assertFalse(lookupOnEngineThread(CFxAresKudoConnection.GetCacheDirForUser() + "Ref.dwg"));
    }

    /** The engine asks from its own thread and waits; the main thread keeps running meanwhile. */
    static boolean lookupOnEngineThread(String path) throws Exception
    {
        FutureTask<Boolean> lookup = new FutureTask<Boolean>(() -> CFxJNIEntryPoint.LookupCloudFile(path));
        new Thread(lookup).start();
        while (!lookup.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return lookup.get();
    }
}
