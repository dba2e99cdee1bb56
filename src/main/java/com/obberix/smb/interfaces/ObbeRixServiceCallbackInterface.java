package com.obberix.smb.interfaces;

import com.obberix.smb.api.models.ApiPlaylist;

/**
 * Implemented by the activity that registers with ObbeRixService as its client.
 */
public interface ObbeRixServiceCallbackInterface {

    void initializeUI();

    void appendDebugMessage(String msg);

    void handleSongStateUpdated(boolean updateMediaNotification);

    void handleStartLoadingPlaylist(ApiPlaylist playlist);

    void handleShowLoadingPlaylist(boolean loading);

    void updateUiAfterNextOrPreviousSong();

    void handleGoToPreviousSong();

    void handleGoToNextSong();
}
