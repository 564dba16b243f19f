/*
 * Holds five mutable strings (address, city, zip, state and country), each read and written
 * through its own getter and setter, with no checking of the values.
 */
package com.pelvaria.ares;

public class CFxLicenseAccountRegisterDetailsPageTwoData {

    String stAddress, stCity, stZip, stState, stCountry;

    /**
     * Sets all five fields to "" so no getter yields null on a fresh object. Only a setter given
     * null can make a field null.
     */
    public CFxLicenseAccountRegisterDetailsPageTwoData()
    {
        stAddress = "";
        stCity = "";
        stZip = "";
        stState = "";
        stCountry = "";
    }

    public void setAddress(String stAddress){
        this.stAddress = stAddress;
    }
    public String getAddress(){
        return this.stAddress;
    }
    
    public void setCity(String stCity){
        this.stCity = stCity;
    }
    public String getCity(){
        return this.stCity;
    }
    
    public void setZip(String stZip){
        this.stZip = stZip;
    }
    public String getZip(){
        return this.stZip;
    }

    public void setState(String stState){
        this.stState = stState;
    }
    public String getState(){
        return this.stState;
    }

    public void setCountry(String stCountry){
        this.stCountry = stCountry;
    }
    public String getCountry(){
        return this.stCountry;
    }
    
}
