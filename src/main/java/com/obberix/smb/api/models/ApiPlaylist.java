/*
 * Playlist summary returned by both playlist listing calls; missing numbers read as 0.
 */
package com.obberix.smb.api.models;

public class ApiPlaylist {
    public int id;
    public String name;
    public String description;
    public int songs_count;
    public int total_duration;
    public String image_url;
    public boolean is_draft;
    public boolean is_owner;
    public boolean is_following;
}
