/*
 * Carries sign-up data: the country id is wrapped in a nested Country object, and source is always
 * set to "ANDROID".
 */
package com.pelvaria.licensing.model;

public class NewAccountModel {
    public String email;
    public String password;
    public String firstName;
    public String lastName;
    public Country country;
    public String source;

    public NewAccountModel(String email, String password, String firstName, String lastName, int countryId) {
        this.email = email;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        this.country = new Country(countryId);
        this.source = "ANDROID";
    }

    /**
     * Inner class holding only the id, so the country is a nested object rather than a bare
     * number.
     */
    class Country {
        public int id;

        public Country(int id) {
            this.id = id;
        }
    }
}
