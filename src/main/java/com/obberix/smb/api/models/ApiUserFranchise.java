/*
 * Franchise of a user; abn, trading_name and plan are Objects, holding whatever JSON type arrives.
 */
package com.obberix.smb.api.models;

public class ApiUserFranchise {
    public int id;
    public String name;
    public Object abn;
    public Object trading_name;
    public Object plan;
    public boolean in_trial;
    public boolean skip_hardware;
    public boolean demands_hardware;
    public boolean requires_signup;
}
