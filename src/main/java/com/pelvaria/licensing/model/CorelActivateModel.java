/*
 * Holds a product-key activation request: the key, an optional email, and the build, product
 * version, default locale and host id taken from the running application; the two-argument
 * constructor delegates to the one-argument one and then adds the email.
 */
package com.pelvaria.licensing.model;

import com.pelvaria.ares.CFxApplication;

import java.util.Locale;

public class CorelActivateModel {
    public String productKey;
    public String email;
    public String build;
    public String productVersion;
    public String language;
    public String hostId;

    public CorelActivateModel(String productKey){
        this.build = CFxApplication.GetApplication().hostUtils().getBuildVersion();
        this.productVersion = "11.0";
        // Locale.toString yields forms such as "en_US".
        this.language = Locale.getDefault().toString();
        this.hostId = CFxApplication.GetApplication().hostUtils().getHostId();

        this.productKey = productKey;
    }

    public CorelActivateModel(String productKey, String email) {
        this(productKey);
        this.email = email;
    }
}
