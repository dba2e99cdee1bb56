/*
 * Wrapper for the public playlists reply, whose list sits under a playlists key.
 */
package com.obberix.smb.api.models;

import java.util.ArrayList;

public class ApiPublicPlaylistsResponse {
    public ArrayList<ApiPlaylist> playlists;
}
