/*
 * Request body for the session refresh call, carrying the refresh token and session value.
 */
package com.obberix.smb.api.models;

public class ApiAuthenticationRefreshRequest {
    public String refresh_token;
    public String auth_session;
}
