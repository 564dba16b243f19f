/*
 * Holds the fields parsed out of one license string, together with the full string and its
 * signature, and rebuilds the signed and unsigned text for signature checking. The parser in
 * LicensingUtils fills every field including sig, while the ten-argument constructor leaves sig
 * null.
 */
package com.pelvaria.licensing.model;

public class LicensingInformationModel {

    public String productNr;
    public String versionNr;
    public String expireDate;
    public String expireSubsciptDate;
    public String maxInstalls;
    public String hostId;
    public String platforms;
    public String options;
    public String disable;
    public String sig;
    public String license;

    public LicensingInformationModel() {
    }

    public LicensingInformationModel(String productNr, String versionNr, String expireDate, String expireSubscriptionDate, String maxInstalls,
                                     String hostId, String platforms, String options, String disable, String license) {
        this.productNr = productNr;
        this.versionNr = versionNr;
        this.expireDate = expireDate;
        this.expireSubsciptDate = expireSubscriptionDate;
        this.maxInstalls = maxInstalls;
        this.hostId = hostId;
        this.platforms = platforms;
        this.options = options;
        this.disable = disable;
        this.license = license;
    }

    //generate license without sign
    public String generateLicenseWithoutSignature()
    {
        // Drops the signature token and the seven characters around it. The parser takes sig from
        // the last token minus a 5-character prefix and a 1-character suffix, and one separating
        // whitespace character precedes that token. For example, a 172-character sig strips 179
        // characters. Throws if sig or license is null or too short.
        return license.substring(0, license.length() - sig.length() - 7);
    }

    //generate license with sign
    public String generateLicenseWithSignature()
    {
        return license;
    }



    @Override
    public String toString() {
        // Lists every parsed field and the signature, but not the full license text.
        return "LicensingInformation{" +
                "productNr='" + productNr + '\'' +
                ", versionNr='" + versionNr + '\'' +
                ", expireDate='" + expireDate + '\'' +
                ", expireSubscriptionDate='" + expireSubsciptDate + '\'' +
                ", maxInstalls='" + maxInstalls + '\'' +
                ", hostId='" + hostId + '\'' +
                ", platforms='" + platforms + '\'' +
                ", options='" + options + '\'' +
                ", disable='" + disable + '\'' +
                ", sig='" + sig + '\'' +
                '}';
    }
}
