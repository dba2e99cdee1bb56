/*
 * Country entry from the countries list; its id is a string, not a number.
 */
package com.obberix.smb.api.models;

public class ApiCountry {
    public String id;
    public String name;
}
