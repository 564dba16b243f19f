/*
 * Each test drives the launched app through AppDriver: start() opens the launcher, tap() presses
 * the control given as a label such as "Next", a name such as "showOnStart" or "@back" and returns
 * the activity then on top (null once the app has ended), and texts() lists what the screen shows.
 * Whether the EULA is asked for rests on the accepted_eula_version entry of the
 * "<package>.LICENSE" preferences.
 */
package com.pelvaria.ares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start from the launcher: first run through privacy and EULA, then the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest
{
    /**
     * JUnit builds a new instance for each test method, so each test gets a driver of its own.
     */
    final AppDriver driver = new AppDriver();

    /**
     * Runs after every test, whether it passed or failed, so each test's driver is ended even when
     * an assertion fails.
     */
    @After
    public void end() throws Exception
    {
        driver.end();
    }

    @Test
    public void launcherInitializesTheAppAndShowsPrivacyOnFirstRun()
    {
        Activity top = driver.start();

        assertTrue(top instanceof CFxPrivacyStartupActivity);
        assertTrue(CFxApplication.GetApplication().IsInitialized());
        assertTrue(driver.texts().contains("Next"));
    }

    @Test
    public void eulaAcceptIsEnabledOnlyWhileTickedAndLeavingEndsTheStart()
    {
        driver.start();
        Activity eula = driver.tap("Next");
        assertTrue(eula instanceof CFxEulaStartupActivity);

        Button accept = eula.findViewById(R.id.btnOk);
        assertFalse(accept.isEnabled());
        // The box toggles: the first tap enables Accept and the second disables it again.
        driver.tap("showOnStart");
        assertTrue(accept.isEnabled());
        driver.tap("showOnStart");
        assertFalse(accept.isEnabled());

        // Back from the EULA returns to privacy; back from privacy ends the start.
        assertTrue(driver.tap("@back") instanceof CFxPrivacyStartupActivity);
        assertNull(driver.tap("@back"));
        // Leaving by back must record no acceptance, so the stored version stays at the default 0.
        assertEquals(0, eula.getSharedPreferences(eula.getPackageName() + ".LICENSE", Context.MODE_PRIVATE)
                .getInt("accepted_eula_version", 0));
    }

    @Test
    public void withoutLicenceTheCheckOpensLoginAndSimpleModeReachesTheBrowser()
    {
        driver.start();
        driver.tap("Next");
        driver.tap("showOnStart");
        Activity login = driver.tap("Accept");

        assertTrue(login instanceof LoginActivity);
        assertTrue(LicensingAndroidUtils.getInstance().isExpired());

        // A first start shows the quick tour; its OK leads on to the browser.
        assertTrue(driver.tap("Simple mode") instanceof CFxFirstRunActivity);
        Activity browser = driver.tap("OK");
        assertTrue(browser instanceof CFxFileBrowser);
        assertTrue(driver.texts().contains("Documents"));
    }

    @Test
    public void acceptedEulaIsNotAskedAgain()
    {
        Context app = CFxApplication.GetApplication();
        // commit() writes at once, so the current eula_version is stored before start() reads it
        // and the EULA counts as accepted.
        app.getSharedPreferences(app.getPackageName() + ".LICENSE", Context.MODE_PRIVATE).edit()
                .putInt("accepted_eula_version", app.getResources().getInteger(R.integer.eula_version)).commit();

        assertTrue(driver.start() instanceof LoginActivity);
    }
}
