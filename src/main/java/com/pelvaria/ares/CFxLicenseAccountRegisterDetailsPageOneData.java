/*
 * Holds five mutable strings (company name, company web site, department, phone and fax), each
 * with its own getter and setter, with no checking or formatting of the values.
 */
package com.pelvaria.ares;

public class CFxLicenseAccountRegisterDetailsPageOneData {

    String stCompName, stCompWebSite, stDepartment, stPhone, stFax;

    /**
     * Starts every field as "" so a getter on a fresh object returns an empty string, not null. A
     * setter given null does store null.
     */
    public CFxLicenseAccountRegisterDetailsPageOneData()
    {
        stCompName = "";
        stCompWebSite = "";
        stDepartment = "";
        stPhone = "";
        stFax = "";
    }

    public void setCompName(String stCompName){
        this.stCompName = stCompName;
    }
    public String getCompName(){
        return this.stCompName;
    }
    
    public void setCompWebSite(String stCompWebSite){
        this.stCompWebSite = stCompWebSite;
    }
    public String getCompWebSite(){
        return this.stCompWebSite;
    }
    
    public void setDepartment(String stDepartment){
        this.stDepartment = stDepartment;
    }
    public String getDepartment(){
        return this.stDepartment;
    }

    public void setPhone(String stPhone){
        this.stPhone = stPhone;
    }
    public String getPhone(){
        return this.stPhone;
    }

    public void setFax(String stFax){
        this.stFax = stFax;
    }
    public String getFax(){
        return this.stFax;
    }
    
}
