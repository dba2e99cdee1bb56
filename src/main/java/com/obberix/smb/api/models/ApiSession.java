/*
 * Session from sign-in; refresh_token and auth_session match the fields of the refresh request.
 */
package com.obberix.smb.api.models;

import java.util.Date;

public class ApiSession {
    public Date expires_at;
    public String auth_token;
    public String refresh_token;
    public String auth_session;

}
