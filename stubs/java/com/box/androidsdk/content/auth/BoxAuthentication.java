// Stand-in for the Box Android SDK's BoxAuthentication: the sign-in events a session reports.
package com.box.androidsdk.content.auth;

public class BoxAuthentication {
    public interface AuthListener {
        void onAuthCreated(BoxAuthenticationInfo info);

        void onAuthFailure(BoxAuthenticationInfo info, Exception ex);

        void onRefreshed(BoxAuthenticationInfo info);

        void onLoggedOut(BoxAuthenticationInfo info, Exception ex);
    }

    /**
     * The sign-in a report is about; here it never holds a token, since no sign-in completes.
     */
    public static class BoxAuthenticationInfo {
    }
}
