/*
 * Image URLs in four sizes, nested in each song record.
 */
package com.obberix.smb.api.models;

public class ApiImageResult {
    public String extralarge;
    public String large;
    public String medium;
    public String small;
}
