package com.pelvaria.ares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvaria.swig.CFxPreferencesTouch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine stand-in behind the start: the libraries load, commands reach it, and the
 * preferences keep what is set.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineStandInTest
{
    final AppDriver driver = new AppDriver();

    @After
    public void end() throws Exception
    {
        driver.end();
    }

    @Test
    public void afterTheStartCommandsAndPreferencesGoThroughTheEngine()
    {
        driver.start();
        CFxApplication app = CFxApplication.GetApplication();
        assertTrue(app.IsInitialized());

        // The snaps dialog's command, read back the way the dialog reads OSMODE.
        app.PostCommand("'_SETVARIABLE\nOSMODE\n5\n");
        assertTrue(CFxJNIEntryPoint.ProcessPostedEvents());
        assertEquals(5, CFxAresJni.getOSMODE());

        CFxPreferencesTouch touch = app.GetPreferences().Touch();
        assertTrue(touch.GetShowQuicktourOnStartup());
        touch.SetShowQuicktourOnStartup(false);
        assertFalse(app.GetPreferences().Touch().GetShowQuicktourOnStartup());
    }
}
