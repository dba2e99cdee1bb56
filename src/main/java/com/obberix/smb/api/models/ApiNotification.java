/*
 * Notification entry; read_at stays a raw string, and data holds extra details.
 */
package com.obberix.smb.api.models;

public class ApiNotification {
    public int id;
    public String type;
    public String read_at;
    public ApiNotificationData data;
}
