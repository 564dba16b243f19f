package com.pelvaria.ares;

import android.app.Activity;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The start command (see README): starts the program from its launcher under Robolectric (with
 * -Dview=URL as another app opening that link would), applies the taps given in -Dtaps (separated
 * by ';'), prints the visible texts of the screen it comes to rest on and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        AppDriver driver = new AppDriver();
        String view = System.getProperty("view", "");
        Activity top = view.isEmpty() ? driver.start() : driver.view(Uri.parse(view));
        String taps = System.getProperty("taps", "");
        for (String step : taps.split(";")) {
            if (step.trim().isEmpty())
                continue;
            System.out.println("tap: " + step.trim());
            top = driver.tap(step.trim());
        }
        for (android.content.Intent intent : driver.outside)
            System.out.println("started outside the program: " + intent);
        System.out.println("screen: " + (top == null ? "(none: the program ended)" : top.getClass().getName()));
        if (top == null)
            return;
        for (String text : driver.texts())
            System.out.println("  " + text);
        File png = new File("target/screen.png");
        driver.screenshot(png);
        System.out.println("picture: " + png.getAbsolutePath());
    }
}
