// Stand-in for the Box Android SDK's BoxConfig: the app keys every session reads.
package com.box.androidsdk.content;

public class BoxConfig {
    public static String CLIENT_ID;
    public static String CLIENT_SECRET;
    public static String REDIRECT_URL;
}
