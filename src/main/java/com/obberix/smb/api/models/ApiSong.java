/*
 * Song record used by the collection, playlist and schedule calls. Each field maps to the JSON key
 * of the same name, except liked. When read through the shared Gson, missing numbers become 0 and
 * null strings become empty.
 */
package com.obberix.smb.api.models;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ApiSong
{
    public int id;
    public String song_name;
    public String song_id;
    public String song_image;
    public String album_name;
    public int album_id;
    public String album_image;
    public String artist_name;
    public int artist_id;
    public String artist_image;
    public int duration = 0;
    public int explicit;

    public ApiImageResult images;

    public String song_url;
    public String stream_info;
    public String stream_preview_url;
    public String stream_full_url;
    public String stream_chunks_url;

    public boolean in_favourites;
    public boolean in_collection;

    /**
     * Boxed and nullable, so a null or missing user_liked stays null instead of becoming false.
     */
    @SerializedName("user_liked")
    @Nullable
    public Boolean liked;

    public int meta_song_id;
    public int playlist_id;

    public Date created_at;
    public Date updated_at;

    public int data_state;
}
