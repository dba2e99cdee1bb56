/*
 * Reply to sign-up and account activation, holding a login URL.
 */
package com.obberix.smb.api.models;

public class ApiSignUpResponse
{
    public String login_url;
}
