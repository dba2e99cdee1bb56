package com.obberix.smb.interfaces;

/**
 * What MusicController reports about a media player it starts.
 */
public interface MusicControllerCallbackInterface {

    void onBufferingStarted();

    void onBufferingFinished();

    void onMediaPlayerPrepared();

    void startMusicFailed();

    void onSongCompleted(boolean wasLastSongInQueue);

    void onPlaylistFinished();
}
