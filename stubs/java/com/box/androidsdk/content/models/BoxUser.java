// Stand-in for the Box Android SDK's BoxUser: the signed-in account.
package com.box.androidsdk.content.models;

public class BoxUser {
    private final String mLogin;

    public BoxUser(String login) {
        mLogin = login;
    }

    public String getLogin() {
        return mLogin;
    }
}
