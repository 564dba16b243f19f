/*
 * Adds a token string to the basic result and message of a reply.
 */
package com.pelvaria.licensing.model.response;

public class EnterpriseLGResponse extends BasicResponse {
    public String token;
}
