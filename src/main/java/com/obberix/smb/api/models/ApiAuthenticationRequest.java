/*
 * Request body for the sign-in call, sent as JSON email and password.
 */
package com.obberix.smb.api.models;

public class ApiAuthenticationRequest {
    public String email;
    public String password;
}
