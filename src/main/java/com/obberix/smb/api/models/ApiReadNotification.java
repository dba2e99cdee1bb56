/*
 * Reply to marking a notification read, holding only its id.
 */
package com.obberix.smb.api.models;

public class ApiReadNotification {
    public int id;
}
