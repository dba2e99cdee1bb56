/*
 * Sign-up request body with name, company, country id, email and matching password fields.
 */
package com.obberix.smb.api.models;

public class ApiSignUpRequest
{
    public String first_name;
    public String last_name;
    public String company_name;
    public String country_id;
    public String email;
    public String password;
    public String password_confirmation;
}
