/*
 * Ability lists per resource, read from capitalized JSON keys that match the field names.
 */
package com.obberix.smb.api.models;

public class ApiUserAbilities {
    public String[] Brand;
    public String[] Franchise;
    public String[] ManagedGroup;
    public String[] Shop;
}
