/*
 * Body of the song opinion call; liked is a boxed Boolean, so it can be left unset.
 */
package com.obberix.smb.api.models;

public class ApiOpinionRequest {
    public Boolean liked;
}
