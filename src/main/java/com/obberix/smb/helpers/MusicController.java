/*
 * Plays a queue of streamed songs with Android MediaPlayer and keeps up to three players: one for
 * the current song and others prepared in the background for the songs just after and just before
 * it. A singleton holds the state that every method shares: the queue, kept as an
 * insertion-ordered map from song to the source that queued it, the current index, the player
 * fields and the prepared and muted flags. startMusic builds and asynchronously prepares the
 * current player, then the neighbours. goToNextSong and goToPreviousSong move the index, promote a
 * neighbour to current and rebuild the neighbours around it. When a song finishes, its completion
 * listener advances the queue or, at the end, pauses and reports that the playlist finished. The
 * queue must be filled with setLocalSongQueue before startMusic, or startMusic reports failure.
 */
package com.obberix.smb.helpers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.obberix.smb.api.models.ApiSong;
import com.obberix.smb.interfaces.MusicControllerCallbackInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MusicController {

    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static MusicController sInstance;
    /**
     * Queue order is the map's key insertion order, and each value is the source that queued that
     * song.
     */
    private LinkedHashMap<ApiSong, SongSource> localSongQueue = new LinkedHashMap<>();
    /**
     * Position of the current song in key order, 0 being the first. The setters do not bound it;
     * the getters that read it check it against the queue size.
     */
    private int CurrentSongIndex = 0;
    /**
     * Context from the first getInstance call, used for wake locks and the toast in playMusic.
     */
    private Context context = null;

    /**
     * Player for the current song; after a skip it is the promoted neighbour rather than one built
     * by startMusic.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Player prepared in the background for the song at CurrentSongIndex + 1; it only starts when
     * goToNextSong promotes it to current.
     */
    private MediaPlayer nextMediaPlayer;
    /**
     * Player prepared in the background for the song at CurrentSongIndex - 1; it only starts when
     * goToPreviousSong promotes it.
     */
    private MediaPlayer prevMediaPlayer;
    /**
     * True once the current player has reported prepared or a promoted neighbour has started;
     * while false, getMediaPlayer and isPlayingMusic treat the current player as absent.
     */
    public boolean IsMediaPlayerPrepared = false;
    /**
     * Read when each player is created; change it through the setters so that players already
     * built also get the new volume.
     */
    public boolean IsMediaPlayerMuted = false;


    /**
     * Which part of the app queued a song; None is returned when there is no current song.
     */
    public enum SongSource {
        None,
        Playlist,
        Scheduler,
        Collection
    }

    private MusicController(Context _context) {
        context = _context;
    }

    /**
     * Only the context of the first call is kept; later calls ignore their argument.
     */
    public static MusicController getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new MusicController(context);
        }
        return sInstance;
    }


    /**
     * With addToExistingSongQueue false the queue is cleared first. The current index and the
     * players are left untouched, so callers set or reset the index themselves before startMusic.
     */
    public void setLocalSongQueue(ArrayList<ApiSong> _localSongQueue, SongSource songSource, boolean addToExistingSongQueue){
        if(!addToExistingSongQueue){
            localSongQueue.clear();
        }

        // A song already in the map keeps its first position and only takes this call's source, so
        // re-adding it does not lengthen the queue.
        for(ApiSong apiSong : _localSongQueue) {
            localSongQueue.put(apiSong, songSource);
        }
    }

    /**
     * Copies the map's values into a list so they can be indexed by CurrentSongIndex. An empty
     * queue or an index past the end gives None.
     */
    public SongSource getCurrentSongSource(){
        if(localSongQueue.size() != 0 && CurrentSongIndex < localSongQueue.size()) {
            return new ArrayList<>(localSongQueue.values()).get(CurrentSongIndex);
        }
        else
            return SongSource.None;
    }

    /**
     * Returns the source of the final song in the queue, not the current one, yet still gives None
     * when the current index is out of range. Example: sources [Playlist, Scheduler] at index 0
     * give Scheduler.
     */
    public SongSource getLastSongSource(){
        if(localSongQueue.size() != 0 && CurrentSongIndex < localSongQueue.size()) {
            return new ArrayList<>(localSongQueue.values()).get(localSongQueue.size()-1);
        }
        else
            return SongSource.None;
    }

    /**
     * Returns a fresh copy of the keys in queue order, so editing the list does not change the
     * queue, and each getLocalSongQueue().get(i) copies the whole queue.
     */
    public ArrayList<ApiSong> getLocalSongQueue(){
        return new ArrayList<ApiSong>(localSongQueue.keySet());
    }

    public boolean hasLocalSongQueue(){
        return localSongQueue.size() > 0;
    }

    public void resetLocalSongQueue(){
        localSongQueue.clear();
    }

    /**
     * Any exception from isPlaying is swallowed and counts as not playing.
     */
    public boolean isPlayingMusic() {
        try{
            if(mediaPlayer!=null && IsMediaPlayerPrepared && mediaPlayer.isPlaying()){
                return true ;
            };
        }catch(Exception e){}
        return false;
    }

    /**
     * Null until the current player is prepared, so callers cannot seek or read the position of a
     * player still loading.
     */
    public MediaPlayer getMediaPlayer() {
        if(!IsMediaPlayerPrepared) return null;
        return mediaPlayer;
    }

    /**
     * Releases the current player, builds a new one for the song at CurrentSongIndex and prepares
     * it asynchronously; playback begins in onPrepared, not here. An empty queue only calls
     * startMusicFailed and builds nothing.
     */
    public void startMusic(final MusicControllerCallbackInterface callback, MusicControllerCallbackInterface callbackNextMediaPlayer, MusicControllerCallbackInterface callbackPrevMediaPlayer) {
        if (localSongQueue == null || localSongQueue.size() == 0) {
            if(callback != null)
                callback.startMusicFailed();
        } else {


        try {

            resetCurrentMediaPlayer();
            // Every player in this class gets the same setup: the music stream, a partial wake
            // lock while playing, no looping, and volume 0 or 1 from the mute flag.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Throws IndexOutOfBoundsException when CurrentSongIndex is outside the queue; the
            // catch below turns that into startMusicFailed.
            mediaPlayer.setDataSource(getLocalSongQueue().get(CurrentSongIndex).stream_full_url);
            mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setLooping(false);
            float mediaPlayerVolume = 1;
            if (IsMediaPlayerMuted) {
                mediaPlayerVolume = 0;
            }
            mediaPlayer.setVolume(mediaPlayerVolume, mediaPlayerVolume);

            mediaPlayer.setOnErrorListener(new OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    switch (what) {
                        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                            handleExtras(extra);
                            break;
                        case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                            handleExtras(extra);
                            break;
                    }
                    // Not handled: the player then calls its completion listener, which moves on.
                    return false;
                }
            });

            // The finished player is stopped, reset and released, each step in its own try so that
            // one failing step does not skip the others, before the queue moves on.
            mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    if (mp != null) {
                        try {
                            mp.stop();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        try {
                            mp.reset();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        try {
                            mp.release();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }

                    // Advances or ends the queue, reporting to the callback passed to startMusic.
                    handleSongCompleted(callback);
                }
            });

            // Forwards only buffering start and end; returning false leaves every info event
            // unhandled.
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                    if (callback != null) {
                        switch (what) {
                            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                                callback.onBufferingStarted();
                                break;
                            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                                callback.onBufferingFinished();
                                break;
                        }
                    }
                    return false;
                }
            });

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Set before start so that isPlayingMusic and getMediaPlayer see the player as
                    // soon as it plays.
                    IsMediaPlayerPrepared = true;
                    mediaPlayer.start();
                    if (callback != null) {
                        callback.onMediaPlayerPrepared();
                    }
                }
            });

            // Preparation runs asynchronously and the listeners above fire later, so playback has
            // not begun when startMusic returns.
            mediaPlayer.prepareAsync();

        } catch (Exception e) {
            e.printStackTrace();
            // Setup failures land here, but the neighbour players below are still rebuilt.
            if(callback != null) {
                callback.startMusicFailed();
            }
        }

        //re-starting next/prev song media player
        initializeNextAndPrevMediaPlayer(callbackNextMediaPlayer, callbackPrevMediaPlayer);

        }
    }

    //this function will re-start the previous/next media players
    private void initializeNextAndPrevMediaPlayer(MusicControllerCallbackInterface callbackNextMediaPlayer, MusicControllerCallbackInterface callbackPrevMediaPlayer) {
        // the players they replace are released, unless one now plays the current song
        if (nextMediaPlayer != mediaPlayer) resetNextMediaPlayer();
        // Example: goToNextSong moves from index 1 to 2 in a five-song queue. The old next player
        // is now current and kept, while the old previous player for song 0 is released. New
        // players are built for songs 3 and 1.
        if (prevMediaPlayer != mediaPlayer) resetPrevMediaPlayer();
        // At the last index no next player is built. Example: three songs at index 2 give only a
        // previous player, for song 1.
        if (!isLastSongInQueue()) {
            try {
                //starting the next song player
                nextMediaPlayer = new MediaPlayer();
                nextMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                nextMediaPlayer.setDataSource(getLocalSongQueue().get(CurrentSongIndex + 1).stream_full_url);
                nextMediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
                nextMediaPlayer.setScreenOnWhilePlaying(true);
                nextMediaPlayer.setLooping(false);
                float nextMediaPlayerVolume = 1;
                if (IsMediaPlayerMuted) {
                    nextMediaPlayerVolume = 0;
                }
                nextMediaPlayer.setVolume(nextMediaPlayerVolume, nextMediaPlayerVolume);

                nextMediaPlayer.setOnErrorListener(new OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Returning true marks errors on a preloading player as handled, so they
                        // do not reach its completion listener and move the queue ahead.
                        return true;
                    }
                });

                // These listeners stay attached after promotion. When this player is current, the
                // end of its song runs handleSongCompleted with callbackNextMediaPlayer rather
                // than startMusic's callback.
                nextMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        if (mp != null) {
                            try {
                                mp.stop();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                            try {
                                mp.reset();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                            try {
                                mp.release();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }

                        handleSongCompleted(callbackNextMediaPlayer);
                    }
                });

                nextMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                        if (callbackNextMediaPlayer != null) {
                            switch (what) {
                                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                                    callbackNextMediaPlayer.onBufferingStarted();
                                    break;
                                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                                    callbackNextMediaPlayer.onBufferingFinished();
                                    break;
                            }
                        }
                        return false;
                    }
                });

                nextMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // Only notifies; unlike the current player, a preloaded one is not started
                        // here but when goToNextSong promotes it.
                        if (callbackNextMediaPlayer != null) {
                            callbackNextMediaPlayer.onMediaPlayerPrepared();
                        }
                    }
                });

                nextMediaPlayer.prepareAsync();

            } catch (Exception e) {
                e.printStackTrace();
                // A preload failure goes to the neighbour's callback; the current player is not
                // touched.
                if(callbackNextMediaPlayer != null) {
                    callbackNextMediaPlayer.startMusicFailed();
                }
            }
        }

        //starting the previous song player
        if (!isFirstSongInQueue()) {
            // Mirrors the next player for the song at CurrentSongIndex - 1, with its listeners
            // wired to callbackPrevMediaPlayer.
            try {

                prevMediaPlayer = new MediaPlayer();
                prevMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                prevMediaPlayer.setDataSource(getLocalSongQueue().get(CurrentSongIndex - 1).stream_full_url);
                prevMediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
                prevMediaPlayer.setScreenOnWhilePlaying(true);
                prevMediaPlayer.setLooping(false);
                float prevMediaPlayerVolume = 1;
                if (IsMediaPlayerMuted) {
                    prevMediaPlayerVolume = 0;
                }
                prevMediaPlayer.setVolume(prevMediaPlayerVolume, prevMediaPlayerVolume);

                prevMediaPlayer.setOnErrorListener(new OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return true;
                    }
                });

                prevMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        if (mp != null) {
                            try {
                                mp.stop();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                            try {
                                mp.reset();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                            try {
                                mp.release();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }


                        // Runs when a promoted previous player reaches the end of its song.
                        handleSongCompleted(callbackPrevMediaPlayer);
                    }
                });

                prevMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                        if (callbackPrevMediaPlayer != null) {
                            switch (what) {
                                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                                    callbackPrevMediaPlayer.onBufferingStarted();
                                    break;
                                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                                    callbackPrevMediaPlayer.onBufferingFinished();
                                    break;
                            }
                        }
                        return false;
                    }
                });

                prevMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        if (callbackPrevMediaPlayer != null) {
                            callbackPrevMediaPlayer.onMediaPlayerPrepared();
                        }
                    }
                });

                prevMediaPlayer.prepareAsync();

            } catch (Exception e) {
                e.printStackTrace();
                if(callbackPrevMediaPlayer != null) {
                    callbackPrevMediaPlayer.startMusicFailed();
                }
            }
        }

    }

    /**
     * isLastSongInQueue is read before any advance, so the flag passed to onSongCompleted
     * describes the song that just ended, while onSongCompleted itself runs after goToNextSong has
     * moved the index. Example: finishing song 1 of three passes false and leaves the index at 2.
     */
    private void handleSongCompleted(MusicControllerCallbackInterface callback) {
        boolean isLastSongInQueue = isLastSongInQueue();

        // At the end the queue does not wrap: playback pauses, and onPlaylistFinished fires before
        // onSongCompleted.
        if(isLastSongInQueue) {
            pauseMusic();
            if (callback != null) {
                callback.onPlaylistFinished();
            }
        }else {
            // The same callback serves both neighbour roles, so the promoted player's listeners
            // keep reporting to whoever started this chain.
            goToNextSong(callback, callback);
        }

        if (callback != null) {
            callback.onSongCompleted(isLastSongInQueue);
        }
    }

    private void handleExtras(int extra) {
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:

                break;
        }
    }

    /**
     * Null for an empty queue or an index past the end. Example: three songs at index 2 give song
     * 2 here, null from getNextSong and song 1 from getPreviousSong.
     */
    public ApiSong getCurrentSong() {
        return (localSongQueue.size() != 0 && CurrentSongIndex < localSongQueue.size()) ? getLocalSongQueue().get(CurrentSongIndex) : null;
    }

    public ApiSong getNextSong() {
        return (localSongQueue.size() != 0 && CurrentSongIndex + 1 < localSongQueue.size()) ? getLocalSongQueue().get(CurrentSongIndex + 1) : null;
    }

    public ApiSong getPreviousSong() {
        return (localSongQueue.size() != 0 && CurrentSongIndex - 1 >= 0) ? getLocalSongQueue().get(CurrentSongIndex - 1) : null;
    }


    ///NEXT/PREV FUNCTIONALITY
    public void goToPreviousSong( MusicControllerCallbackInterface callbackNextMediaPlayer, MusicControllerCallbackInterface callbackPrevMediaPlayer) {


            // After 3000 ms of the current song, or at index 0, the current song restarts from the
            // start instead of moving back, and both callbacks get startMusicFailed to show that
            // the song did not change.
            MediaPlayer preparedMediaPlayer = getMediaPlayer();
            // An unprepared current player counts as position 0, so at any index above 0 the call
            // moves back.
            if ((preparedMediaPlayer != null && preparedMediaPlayer.getCurrentPosition() > 3000) || CurrentSongIndex == 0) {
                if (preparedMediaPlayer != null) preparedMediaPlayer.seekTo(0);
                if(callbackNextMediaPlayer != null){
                    callbackNextMediaPlayer.startMusicFailed();
                }
                if(callbackPrevMediaPlayer != null){
                    callbackPrevMediaPlayer.startMusicFailed();
                }
            } else {
                // Only a negative index reaches the else branch, which clamps it to 0.
                if (CurrentSongIndex > 0) {
                    CurrentSongIndex--;
                } else {
                    CurrentSongIndex = 0;
                }
                // mediaPlayer is null after this reset, so the isPlayingMusic check below always
                // passes.
                resetCurrentMediaPlayer();

                if (!isPlayingMusic()) {
                    // Promotes the preloaded previous player, which may still be preparing.
                    mediaPlayer = prevMediaPlayer;
                    if(mediaPlayer != null) {
                        try {
                            mediaPlayer.start();
                            // Set here because a promoted player never runs startMusic's
                            // onPrepared listener; callbackNextMediaPlayer is notified even when
                            // going back.
                            IsMediaPlayerPrepared = true;
                            if (callbackNextMediaPlayer != null) {
                                callbackNextMediaPlayer.onMediaPlayerPrepared();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            // If start throws, startMusic rebuilds the player for the new index
                            // with no callback and also rebuilds the neighbours, which the call
                            // below then rebuilds again.
                            startMusic(null, callbackNextMediaPlayer, callbackPrevMediaPlayer);
                            Log.d("OBBERIX", "ERROR: goToPreviousSong got NULL mediaPlayer. Re-starting it all #2");
                        }
                    }else {
                        startMusic(null, callbackNextMediaPlayer, callbackPrevMediaPlayer);
                        Log.d("OBBERIX", "ERROR: goToPreviousSong got NULL mediaPlayer. Re-starting it all");
                    }

                    //re-starting next/prev song media player
                    initializeNextAndPrevMediaPlayer(callbackNextMediaPlayer, callbackPrevMediaPlayer);
                }
            }

    }

    /**
     * Moves the index forward, wrapping from the last song to 0, then promotes the preloaded next
     * player the same way goToPreviousSong promotes the previous one. Example: three songs at
     * index 2 go to index 0.
     */
    public void goToNextSong(MusicControllerCallbackInterface callbackNextMediaPlayer, MusicControllerCallbackInterface callbackPrevMediaPlayer) {

        if (CurrentSongIndex < localSongQueue.size() - 1) {
            CurrentSongIndex++;
        }else {
            CurrentSongIndex = 0;
        }
        resetCurrentMediaPlayer();

        // Always true after the reset above, as in goToPreviousSong.
        if (!isPlayingMusic()) {
            mediaPlayer = nextMediaPlayer;
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.start();
                    IsMediaPlayerPrepared = true;
                    if (callbackNextMediaPlayer != null) {
                        callbackNextMediaPlayer.onMediaPlayerPrepared();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Falls back to building and preparing a fresh player for the new index.
                    startMusic(null, callbackNextMediaPlayer, callbackPrevMediaPlayer);
                    Log.d("OBBERIX", "ERROR: goToNextSong got NULL mediaPlayer. Re-starting it all #2");
                }
            }else {
                // Reached when no next player exists, for example after resetAllMediaPlayers.
                startMusic(null, callbackNextMediaPlayer, callbackPrevMediaPlayer);
                Log.d("OBBERIX", "ERROR: goToNextSong got NULL mediaPlayer. Re-starting it all");
            }

            //re-starting next/prev song media players
            initializeNextAndPrevMediaPlayer(callbackNextMediaPlayer, callbackPrevMediaPlayer);

        }

    }

    public void pauseMusic() {
        // Pauses only a prepared player that is playing; otherwise it does nothing.
        if (mediaPlayer != null && isPlayingMusic()) {
            mediaPlayer.pause();
        }
    }

    public void playMusic() {

        // If start throws, a short toast is shown and the queue skips to the next song, with
        // callbacks that ignore every event, so the caller gets no notice of this path.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {

            try {
                mediaPlayer.start();
            }catch (Exception e){
                e.printStackTrace();

                try{
                    Toast.makeText(context, "Test-fix executed to keep audio playing with song state", Toast.LENGTH_SHORT).show();
                    MusicControllerCallbackInterface callback = new MusicControllerCallbackInterface() {
                        @Override
                        public void startMusicFailed() {

                        }

                        @Override
                        public void onMediaPlayerPrepared() {

                        }

                        @Override
                        public void onSongCompleted(boolean wasLastSongInQueue) {

                        }

                        @Override
                        public void onBufferingStarted() {

                        }

                        @Override
                        public void onBufferingFinished() {

                        }

                        @Override
                        public void onPlaylistFinished() {

                        }
                    };
                    // Any failure while skipping is printed and dropped.
                    goToNextSong(callback,callback);
                }catch (Exception e2){
                    e2.printStackTrace();
                }
            }

        }
    }

    /**
     * Tries the mildest step first: pause, then stop only if pause threw, then reset and release
     * only if stop threw. Normally the player is just paused and stays in mediaPlayer, so
     * playMusic can resume it; the field is cleared only in the last case.
     */
    public void stopMusic() {

        if (mediaPlayer != null) {
            try {
                mediaPlayer.pause();
            }catch (Exception e){
                e.printStackTrace();

                try {
                    mediaPlayer.stop();
                }catch (Exception e2){
                    e2.printStackTrace();

                    try{
                        mediaPlayer.reset();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }catch (Exception e3){
                        e3.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Releases all three players and keeps the queue, the index and the mute flag, so a later
     * startMusic builds fresh players from the same position.
     */
    public void resetAllMediaPlayers(){
        resetCurrentMediaPlayer();
        resetNextMediaPlayer();
        resetPrevMediaPlayer();
    }

    /**
     * Each release step has its own try, so a step that throws IllegalStateException does not stop
     * the field from being cleared.
     */
    private void resetCurrentMediaPlayer(){
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            }catch (IllegalStateException e){
                e.printStackTrace();
            }

            try {
                mediaPlayer.reset();
            }catch (IllegalStateException e){
                e.printStackTrace();
            }

            try {
                mediaPlayer.release();
            }catch (IllegalStateException e){
                e.printStackTrace();
            }

            mediaPlayer = null;
        }
        // a new player counts as prepared only once it is
        IsMediaPlayerPrepared = false;
    }

    /**
     * Same release sequence as the current player's, applied to the preloaded next player.
     */
    private void resetNextMediaPlayer(){
        if (nextMediaPlayer != null) {
            try {
                nextMediaPlayer.stop();
            }catch (IllegalStateException e){
                e.printStackTrace();
            }

            try {

                nextMediaPlayer.reset();
            }catch (IllegalStateException e){
                e.printStackTrace();
            }

            try {

                nextMediaPlayer.release();
            }catch (IllegalStateException e){
                e.printStackTrace();
            }

            nextMediaPlayer = null;
        }
    }

    private void resetPrevMediaPlayer(){
        if (prevMediaPlayer != null) {
            try {

                prevMediaPlayer.stop();
            }catch (IllegalStateException e){
                e.printStackTrace();
            }

            try {
                prevMediaPlayer.reset();
            }catch (IllegalStateException e){
                e.printStackTrace();
            }

            try {
                prevMediaPlayer.release();
            }catch (IllegalStateException e){
                e.printStackTrace();
            }

            prevMediaPlayer = null;
        }
    }

    ////SETTERS/GETTERS
    public void resetCurrentSongIndex(){
        CurrentSongIndex = 0;
    }

    /**
     * No bounds check: an out-of-range index makes getCurrentSong return null and startMusic
     * report startMusicFailed.
     */
    public void setCurrentSongIndex(int currentSongIndex){
        CurrentSongIndex = currentSongIndex;
    }

    public int getCurrentSongIndex(){
        return CurrentSongIndex;
    }

    public boolean isLastSongInQueue(){
        // Any index at or past the end counts as last, and an empty queue as not last. Example:
        // with three songs, index 2 or 5 is last.
        return (localSongQueue.size() > 0) && (CurrentSongIndex >= localSongQueue.size()-1);
    }

    public boolean isFirstSongInQueue(){
        // True only at exactly index 0 of a non-empty queue; a negative index is not first.
        return (localSongQueue.size() > 0) && (CurrentSongIndex == 0);
    }

    /**
     * Both setters push the new volume to every existing player at once; players built later read
     * the flag when they are created.
     */
    public void toggleIsMediaPlayerMuted(){
        IsMediaPlayerMuted = !IsMediaPlayerMuted;
        handleIsMutedChanged();
    }

    public void setIsMediaPlayerMuted(boolean isMuted){
        IsMediaPlayerMuted = isMuted;
        handleIsMutedChanged();
    }

    private void handleIsMutedChanged(){
        try {
            // Full volume 1 or silence 0 on both channels, the same values new players get.
            float mediaPlayerVolume = 1;
            if (IsMediaPlayerMuted) {
                mediaPlayerVolume = 0;
            } else {
                mediaPlayerVolume = 1;
            }

            if (mediaPlayer != null)
                mediaPlayer.setVolume(mediaPlayerVolume, mediaPlayerVolume);
            if (nextMediaPlayer != null)
                nextMediaPlayer.setVolume(mediaPlayerVolume, mediaPlayerVolume);
            if (prevMediaPlayer != null)
                prevMediaPlayer.setVolume(mediaPlayerVolume, mediaPlayerVolume);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean isMediaPlayerMuted(){
        return IsMediaPlayerMuted;
    }

}
