/*
 * Notification payload holding a day count, which reads as 0 when the key is missing.
 */
package com.obberix.smb.api.models;

public class ApiNotificationData {
    public int days_left;
}
