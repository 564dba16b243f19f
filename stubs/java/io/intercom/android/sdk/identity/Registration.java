// Stand-in for the Intercom Android SDK's Registration: the identity a user is registered with.
package io.intercom.android.sdk.identity;

public class Registration {
    private String mEmail;

    public static Registration create() {
        return new Registration();
    }

    public Registration withEmail(String email) {
        mEmail = email;
        return this;
    }
}
