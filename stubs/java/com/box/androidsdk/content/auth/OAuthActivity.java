// Stand-in for the Box Android SDK's OAuthActivity: the Box sign-in screen.
package com.box.androidsdk.content.auth;

import android.app.Activity;

/**
 * The sign-in page is served by Box, which cannot be reached here, so no sign-in completes on
 * this screen; leaving it reports the sign-in as failed to the session that opened it.
 */
public class OAuthActivity extends Activity {
    /** Set by the session that opens the screen: reports the failed sign-in. */
    public static Runnable sOnLeft;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Runnable onLeft = sOnLeft;
        sOnLeft = null;
        if (isFinishing() && onLeft != null)
            onLeft.run();
    }
}
