/*
 * User settings; language is untyped, and crossfade_time reads as 0 when absent.
 */
package com.obberix.smb.api.models;

public class ApiUserSettings {
    public Object language;
    public boolean v2_player;
    public int crossfade_time;
}
