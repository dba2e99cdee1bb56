/*
 * Sign-up failure body with a message and an array of error strings.
 */
package com.obberix.smb.api.models;

public class ApiSignUpError {
    public String message;
    public String[] errors;
}
