/*
 * Carries only the email address for a password reset request; the no-argument constructor leaves
 * it null.
 */
package com.pelvaria.licensing.model;

public class ForgotPasswordModel {
    public String email;

    public ForgotPasswordModel() {
    }

    public ForgotPasswordModel(String email) {
        this.email = email;
    }
}
