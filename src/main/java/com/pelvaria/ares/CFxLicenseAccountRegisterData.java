/*
 * Holds the first name, last name, email and password as four mutable strings, with a getter and a
 * setter for each. Every field starts as an empty string, so a getter returns "" rather than null
 * until a setter stores another value.
 */
package com.pelvaria.ares;

public class CFxLicenseAccountRegisterData {

    String stFirstName, stLastName, stEmail, stPassword;

    public CFxLicenseAccountRegisterData()
    {
        stFirstName = "";
        stLastName = "";
        stEmail = "";
        stPassword = "";
    }

    public void setFirstName(String stFirstName){
        this.stFirstName = stFirstName;
    }
    public String getFirstName(){
        return this.stFirstName;
    }
    
    public void setLastName(String stLastName){
        this.stLastName = stLastName;
    }
    public String getLastName(){
        return this.stLastName;
    }
    
    public void setEmail(String stEmail){
        this.stEmail = stEmail;
    }
    public String getEmail(){
        return this.stEmail;
    }

    public void setPassword(String stPassword){
        this.stPassword = stPassword;
    }
    public String getPassword(){
        return this.stPassword;
    }
    
}
