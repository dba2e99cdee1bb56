/*
 * Playlist of a schedule block: times parsed by the shared date pattern, status flags and its
 * songs.
 */
package com.obberix.smb.api.models;

import java.util.ArrayList;
import java.util.Date;

public class ApiScheduleBlockPlaylist {
    public int id;
    public String schedule_block_hash;
    public Date start_time;
    public Date end_time;
    public String status;
    public boolean finished;
    public boolean complete;

    public ArrayList<ApiSong> meta_songs;
}
