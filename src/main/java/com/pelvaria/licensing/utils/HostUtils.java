/*
 * Declares host services: context setup, host id creation and lookup, the private key path, and
 * the build version.
 */
package com.pelvaria.licensing.utils;

import android.content.Context;

public interface HostUtils {
    void setContext(Context context);

    String getHostId();

    void generateHostId(Context context);

    String getPrivateKeyPath();

    String getBuildVersion();
}
