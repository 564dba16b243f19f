/*
 * Drives the app from its launcher through licensing and account jobs whose server requests are
 * refused: silent revalidation of a stored token, sign-in, a single sign-on redirect, the password
 * reset page, sign-out, subscribing and restoring, a capability check and the export quota. Each
 * test reaches its screen through toLogin or toBrowser, which tap the first-run screens in a fixed
 * order; toBrowser begins with toLogin. Tests that need an earlier session put a token into the
 * licensing object before those helpers start the app. After the steps, the assertions read the
 * top activity, the shown texts and the licensing state (expiry, token, finished flag).
 */
package com.pelvaria.ares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.CapabilitiesEvent;
import com.pelvaria.licensing.utils.LicensingUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Licensing and account jobs from the start. Nothing answers at the licence server's address, so
 * every request is refused and the code's failure paths run; billing answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class LicensingAndAccountTest
{
    /**
     * The text the tests look for on screen after a request to the licence server fails; the
     * sign-in and redirect tests both compare against it.
     */
    static final String REFUSED = "The license server cannot be reached.";

    /**
     * JUnit 4 makes a new instance of the class for each test method, so each test gets its own
     * driver.
     */
    final AppDriver driver = new AppDriver();
    LicensingAndroidUtils licensing;

    @Before
    public void freshProcess()
    {
        // Taken before each test, so a test can set a login token before its first step starts the
        // app.
        licensing = LicensingAndroidUtils.getInstance();
    }

    @After
    public void end() throws Exception
    {
        // Runs after each test, whether it passed or failed.
        driver.end();
    }

    /**
     * Taps Next, the quick-tour checkbox and Accept, in that order, and returns whatever is on top
     * after the last tap; the tests expect the login page.
     */
    Activity toLogin()
    {
        driver.start();
        driver.tap("Next");
        driver.tap("showOnStart");
        return driver.tap("Accept");
    }

    /**
     * From the login page picks Simple mode and confirms, returning the top activity, which the
     * tests expect to be the file browser.
     */
    Activity toBrowser()
    {
        toLogin();
        driver.tap("Simple mode");
        return driver.tap("OK");
    }

    @Test
    public void tokenOfAnEarlierSessionIsRevalidatedSilentlyAndTheRefusalOpensLogin()
    {
        // Set before the start, so the app finds a session from an earlier run and tries to
        // revalidate it without asking.
        licensing.setLoginToken("token-of-an-earlier-session");
        assertTrue(toBrowser() instanceof CFxFileBrowser);

        // The periodic check starts the silent activation after 30 minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LicensingAndroidUtils.LICENSE_CHECK_INTERVALL));
        // Moving the main looper forward by one check interval makes the periodic check due;
        // settling then runs the refused activation.
        Activity top = driver.settle();

        assertTrue(top instanceof LoginActivity);
        assertTrue(licensing.isExpired());
        // A refused revalidation marks the licence as expired but leaves the stored token
        // untouched.
        assertEquals("token-of-an-earlier-session", licensing.getLoginToken());
    }

    @Test
    public void signInIsRefusedAndTheErrorShows()
    {
        toLogin();
        // Each of these two steps names a field and the text to put in it.
        driver.tap("licensing_login_email=user@example.com");
        driver.tap("licensing_login_password=secret");
        Activity top = driver.tap("btnSignin");

        assertTrue(top instanceof LoginActivity);
        assertTrue(driver.texts().contains(REFUSED));
        // Unlike revalidation, a refused sign-in leaves no token behind.
        assertTrue(licensing.isExpired());
        assertNull(licensing.getLoginToken());
    }

    @Test
    public void ssoRedirectToTheBrowserIsRefusedAndTheErrorShows()
    {
        Activity browser = toBrowser();
        // The explicit class makes the redirect go to the running file browser, and the URI uses
        // the scheme the sign-on redirect comes back with.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("pelvariasso://signin?state=abc"), browser, CFxFileBrowser.class);

        assertTrue(driver.deliver(redirect) instanceof CFxFileBrowser);
        assertTrue(driver.texts().contains(REFUSED));
    }

    @Test
    public void forgotPasswordOpensTheAccountSiteInTheWebView()
    {
        toLogin();
        Activity page = driver.tap("Reset password");

        assertTrue(page instanceof CFxWebViewActivity);
        assertTrue(driver.texts().contains("Reset password"));
        // Keeps the last WebView among the shown views; the page has one.
        WebView web = null;
        for (View v : driver.views())
            if (v instanceof WebView)
                web = (WebView) v;
        assertEquals("http://127.0.0.1:8765/account/login/forgetpassword", shadowOf(web).getLastLoadedUrl());
        // The page opens without a dialog over it.
        assertNull(driver.showingDialog());
        assertTrue(driver.tap("Back") instanceof LoginActivity);
    }

    @Test
    public void signOutIsRefusedButTheLocalLicenceIsDeletedAndLoginOpens()
    {
        // A token is needed so that the account screen has a session to log out of.
        licensing.setLoginToken("token-of-an-earlier-session");
        toBrowser();
        Activity account = driver.tap("My account");
        assertTrue(account instanceof ManageAccountActivity);

        Activity top = driver.tap("Log out");

        assertTrue(top instanceof LoginActivity);
        // The message is the browser's, now behind the login page.
        android.app.Dialog message = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The latest dialog is the logout message, still showing beneath the login page that
        // opened over the browser.
        assertTrue(message.isShowing());
        assertEquals("You are logged out of Pelvaria CAD.", ((android.widget.TextView) message.findViewById(R.id.message)).getText().toString());
        assertNull(licensing.getLoginToken());
        // The local licence is gone, so licensing is not finished and the login page has to be
        // passed again.
        assertFalse(licensing.isLicensingFinished());
    }

    @Test
    public void subscribingEndsUnpaidAndRestoreFindsNothing() throws Exception
    {
        toBrowser();
        driver.tap("btn_buy");
        Activity purchase = driver.tap("Select a subscription");
        assertTrue(purchase instanceof CFxPurchaseActivity);

        Activity terms = driver.tap("Terms of use");
        assertTrue(terms instanceof CFxWebViewActivity);
        // The terms page is loaded from the app's assets rather than from a server.
        assertEquals("file:///android_asset/Support/messages/english/Terms_of_Use.html", terms.getIntent().getStringExtra("url"));
        // Opening the asset throws if the page is missing from the package, so this line checks
        // that the URL above points to a real file.
        terms.getAssets().open("Support/messages/english/Terms_of_Use.html").close();
        driver.tap("Back");

        assertTrue(driver.tap("Subscribe") instanceof CFxPurchaseActivity);
        // Billing answers unpaid, so Subscribe leaves the purchase screen open, without premium
        // and with the licence still expired.
        assertFalse(licensing.GetBilling().IsPremium());
        assertTrue(licensing.isExpired());

        assertTrue(driver.tap("btn_cancel") instanceof CFxFileBrowser);
        driver.tap("btn_buy");
        // Restore asks billing again, finds no purchase and says so.
        driver.tap("Restore subscription");
        assertTrue(driver.texts().contains("No valid subscription was found."));
    }

    @Test
    public void aRefusedCapabilityCheckWithdrawsTheCapability()
    {
        licensing.setLoginToken("token-of-an-earlier-session");
        toBrowser();
        // Without a licence the start cleared what an earlier session was granted.
        CFxCapabilities caps = CFxCapabilities.getInstance();
        assertFalse(caps.HasCapability("arestouch.areskudo"));

        // Granted by hand, so the refused check has something to withdraw.
        caps.AddCapability("arestouch.areskudo");
        AtomicBoolean answered = new AtomicBoolean();
        // The event carries the capability name, the current token and a callback; the callback
        // only sets the flag, so the flag shows that the check finished.
        BusProvider.getInstance().post(new CapabilitiesEvent("arestouch.areskudo", licensing.getLoginToken(), () -> answered.set(true)));
        driver.settle();

        assertTrue(answered.get());
        assertFalse(caps.HasCapability("arestouch.areskudo"));
    }

    @Test
    public void exportQuotaIsRefilledMonthlyAndTheRefusedLogIsKept()
    {
        toBrowser();
        Context app = CFxApplication.GetApplication();
        // The licence preferences file is the package name plus ".LICENSE", and the quota is
        // stored there as a string.
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + ".LICENSE", Context.MODE_PRIVATE);
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // Two exports left and a refill date one month back, formatted as month-day-year; commit
        // writes synchronously, so the reads below see these values.
        prefs.edit().putString("touch_exports", "2")
                .putString("touch_exports_last_date", new SimpleDateFormat("MM-dd-yyyy").format(lastMonth.getTime()))
                .remove("logged_exports").commit();

        // Because the last refill was a month ago, reading the quota refills it: the stored 2
        // becomes 20, and one decrement then gives 19.
        assertEquals(20, CFxJNIEntryPoint.GetExports());
        CFxJNIEntryPoint.DecrementExports();
        assertEquals(19, CFxJNIEntryPoint.GetExports());
        // Writes the export log into the preferences; a non-empty value shows that it was
        // recorded.
        CFxJNIEntryPoint.LogExports();
        String logged = prefs.getString("logged_exports", "");
        assertFalse(logged.isEmpty());

        // Sending the log to the server is refused, so after settling the stored log must be
        // unchanged rather than cleared.
        LicensingUtils.getInstance().logExports();
        driver.settle();
        assertEquals(logged, prefs.getString("logged_exports", ""));
    }
}
