/*
 * Declares native queries for layout names, the active layout, count and tab order.
 */
package com.pelvaria.ares;

public class CFxLayoutManagerJni {
    public static native String getName(int i);

    public static native String getActive();

    public static native int getCount();

    public static native int getTabOrder(String name);

}
