/*
 * User record from sign-in, nesting franchise, brand, abilities and settings objects. Its dates
 * use the shared pattern; absent booleans read as false and absent numbers as 0.
 */
package com.obberix.smb.api.models;

import java.util.Date;

public class ApiUser {
    public int id;
    public String email;
    public String name;
    public String first_name;
    public String last_name;
    public String account_type;
    public ApiUserFranchise franchise;
    public ApiBrand brand;
    public boolean requires_password;
    public boolean requires_hours;
    public ApiUserAbilities abilities;
    public Date updated_at;
    public Date created_at;
    public ApiUserSettings settings;
    public boolean onboarding_in_progress;
    public boolean onboarding_progress;
}
