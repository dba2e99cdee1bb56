/*
 * Schedule block entry; its times are parsed with the shared date pattern, and it may nest an
 * assigned playlist.
 */
package com.obberix.smb.api.models;

import java.util.Date;

public class ApiScheduleBlock {
    public int id;
    public int day;
    public Date start_time;
    public Date end_time;

    public ApiScheduleBlockPlaylist schedule_playlist;
}
