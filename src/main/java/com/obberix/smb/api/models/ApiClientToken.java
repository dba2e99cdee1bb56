/*
 * Reply to the payment client-token call: the token and a sandbox flag.
 */
package com.obberix.smb.api.models;

public class ApiClientToken {
    public String client_token;
    public boolean sandbox;
}
