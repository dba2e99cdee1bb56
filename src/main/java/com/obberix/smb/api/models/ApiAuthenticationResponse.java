/*
 * Reply to sign-in and refresh, parsed into the user record and its session.
 */
package com.obberix.smb.api.models;

public class ApiAuthenticationResponse {
    public ApiUser user;
    public ApiSession session;
}
