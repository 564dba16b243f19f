/*
 * Holds an email plus the default locale's string form, read once at construction.
 */
package com.pelvaria.licensing.model;

import java.util.Locale;

public class AccountEnabledModel {
    public String email;
    public String language;

    public AccountEnabledModel(String email) {
        this.email = email;
        this.language = Locale.getDefault().toString();
    }
}
