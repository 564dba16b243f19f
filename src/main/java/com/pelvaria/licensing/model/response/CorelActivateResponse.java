/*
 * Adds a license string to the basic result and message.
 */
package com.pelvaria.licensing.model.response;

public class CorelActivateResponse extends BasicResponse{

    public String license;
}
