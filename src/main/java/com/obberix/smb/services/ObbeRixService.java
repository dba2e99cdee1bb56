/*
 * Background Android service that loads playlists and managed groups from the API, fills the
 * MusicController song queue, and keeps a MediaSession and playback notification in step with what
 * is playing. Two modes run through it. In playlist mode songs arrive in pages of SongsPerPage,
 * and the next page is fetched as the index nears the end of the loaded pages. In schedule or
 * collection mode (SiffHelper.isStreamingScheduleOrCollection), today's schedule blocks and
 * time-filling collection songs are appended as the queue runs low. Retrofit callbacks write the
 * public static fields and busy flags shared with the rest of the app, then report to the bound
 * activity through ObbeRixServiceCallbackInterface, while notification and system actions arrive
 * as strings in update().
 */
package com.obberix.smb.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obberix.smb.R;
import com.obberix.smb.SiffHelper;
import com.obberix.smb.activities.NotificationTappedActivity;
import com.obberix.smb.api.ApiHandler;
import com.obberix.smb.api.models.ApiManagedGroup;
import com.obberix.smb.api.models.ApiPlaylist;
import com.obberix.smb.api.models.ApiPublicPlaylistsResponse;
import com.obberix.smb.api.models.ApiScheduleBlock;
import com.obberix.smb.api.models.ApiScheduleBlockPlaylist;
import com.obberix.smb.api.models.ApiSong;
import com.obberix.smb.helpers.MusicController;
import com.obberix.smb.interfaces.MusicControllerCallbackInterface;
import com.obberix.smb.interfaces.ObbeRixServiceCallbackInterface;
import com.obberix.smb.observables.ObservableObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements Observer so that update() receives the action strings posted through the
 * ObservableObject singleton, which onCreate registers this service with.
 */
public class ObbeRixService extends Service implements Observer {
    // Callback interface implemented by the client
    private ObbeRixServiceCallbackInterface obbeRixServiceCallbacks;
    /**
     * Used only to host the empty-schedule MaterialDialog in loadSongsFromCollectionForDuration,
     * which needs an activity rather than the service as its context.
     */
    private Activity activity;

    /**
     * Static lists shared with other classes; the load callbacks clear and refill them in place,
     * so anyone holding a reference to the list sees the new contents.
     */
    public static ArrayList<ApiPlaylist> UserPlaylists = new ArrayList<ApiPlaylist>();
    public static ArrayList<ApiManagedGroup> ManagedGroups = new ArrayList<ApiManagedGroup>();

    /**
     * CurrentScheduleBlocks is replaced wholesale by handleObtainedScheduleBlocks, whereas
     * ScheduleBlocksForToday is cleared and refilled with today's complete, finished blocks sorted
     * by start_time.
     */
    public static ArrayList<ApiScheduleBlock> CurrentScheduleBlocks  = new ArrayList<>();
    public static ArrayList<ApiScheduleBlock> ScheduleBlocksForToday = new ArrayList<>();

    /**
     * Playlist streamed in playlist mode; the onPlaylistFinished callbacks ask the client to
     * reload it when the queue runs out, and a null value skips that reload.
     */
    public static ApiPlaylist CurrentPlaylist                   = null;
    public static ApiScheduleBlockPlaylist CurrentSchedulePlaylist = null;
    /**
     * Block whose songs started the scheduler queue; startLoadingNextScheduleBlock looks it up in
     * ScheduleBlocksForToday to pick the block that follows.
     */
    public static ApiScheduleBlock CurrentPlayingScheduleBlock  = null;

    /**
     * Paging state read by downloadPlaylistPaged: CurrentPage is 1-based and advanced by
     * handleSongStateUpdated, so with 15 songs per page, page 1 covers queue indexes 0 to 14. The
     * seed is sent unchanged with every page request.
     */
    public static int CurrentPage = 1;
    public static int SongsPerPage = 15;
    public static float CurrentPlaylistSeed = 0;

    /**
     * Busy flags that stop handleSongStateUpdated and the schedule loader from starting the same
     * download twice; the network callbacks below reset them when they finish.
     */
    public static boolean IsDownloadingNewPageInBackground = false;
    public static boolean IsLoadingDrawerMenuContent = false;
    public static boolean IsDownloadingNextScheduleBlock = false;

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    /**
     * Partial wake lock keeps the CPU running for playback with the screen off; it is made
     * non-reference-counted in onCreate, so repeated acquires from onStartCommand are all undone
     * by the single release in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Set false in onCreate and true in onDestroy; logEveryFiveSeconds reads it.
     */
    public static boolean HasServiceBeenDestroyed = false;

    /**
     * Null until handleInitializeAudioFocusChangeListener runs after the managed groups load;
     * requestAudioFocus and onDestroy pass whichever listener is current.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = null;
    /**
     * Stays null below API 21, because only the Lollipop branch of handleUpdateMediaNotification
     * creates it.
     */
    private MediaSession mediaSession = null;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out the LocalBinder, so in-process clients can reach this instance and
        // call registerClient.
        return mBinder;
    }

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        public ObbeRixService getServiceInstance() {
            // Return this instance so clients can call public methods
            return ObbeRixService.this;
        }
    }

    /**
     * The activity must implement ObbeRixServiceCallbackInterface, or the cast throws
     * ClassCastException. Many callbacks below dereference obbeRixServiceCallbacks without a null
     * check, so this must be called before playback or navigation runs.
     */
    public void registerClient(Activity activity) {
        obbeRixServiceCallbacks = (ObbeRixServiceCallbackInterface)activity;
        this.activity = activity;

        obbeRixServiceCallbacks.appendDebugMessage("registerClient called");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // No client may be registered yet when the system starts or restarts the service, which is
        // why the debug messages are null-checked.
        if (obbeRixServiceCallbacks != null) {
            obbeRixServiceCallbacks.appendDebugMessage("onStartCommand");
        }

        // Acquired on every start command; because the lock is not reference-counted, the extra
        // acquires do not accumulate.
        wakeLock.acquire();
        // A queue left in the MusicController singleton means playback was already set up. In that
        // case the queue, index and players are cleared and loading ends by starting the player.
        // Otherwise loading ends by asking the client to initialize its UI.
        if ((MusicController.getInstance(this).hasLocalSongQueue())) {
            if (obbeRixServiceCallbacks != null) {
                obbeRixServiceCallbacks.appendDebugMessage("onStartCommand: hasLocalSongQueue && !isPlayingMusic");
            }
            MusicController.getInstance(this).resetLocalSongQueue();
            MusicController.getInstance(this).resetCurrentSongIndex();
            MusicController.getInstance(this).resetAllMediaPlayers();
            startLoadingApiContent(true);
        } else {
            startLoadingApiContent(false);

            if (obbeRixServiceCallbacks != null) {
                if (intent != null) {
                    obbeRixServiceCallbacks.appendDebugMessage("onStartCommand: intent != NULL");
                } else {
                    obbeRixServiceCallbacks.appendDebugMessage("onStartCommand: intent == NULL");
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand with a null intent, which the debug messages above tell apart.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        HasServiceBeenDestroyed = false;

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        wakeLock.setReferenceCounted(false);

        // A companion ObbeRixKilledService runs alongside this one; onDestroy and onTaskRemoved
        // stop it again.
        Intent killedInt = new Intent(this, ObbeRixKilledService.class);
        startService(killedInt);

        if (obbeRixServiceCallbacks != null) {
            obbeRixServiceCallbacks.appendDebugMessage("onCreate called");
        }

        // Starts the self-repeating liveness log.
        logEveryFiveSeconds();
        // Registering here routes the action strings posted to ObservableObject into update().
        ObservableObject.getInstance().addObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the foreground notification; the explicit cancel below also clears a
        // notification that was posted with notify() while paused.
        stopForeground(true);
        HasServiceBeenDestroyed = true;

        SiffHelper.handleResetEverything(this);

        Intent killedInt = new Intent(this, ObbeRixKilledService.class);
        stopService(killedInt);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Same id that handleUpdateMediaNotification uses for startForeground and notify.
        mNotificationManager.cancel(7232138);

        // deleteObservers detaches every observer of the shared ObservableObject, not just this
        // service.
        ObservableObject.getInstance().deleteObservers();
        // A single release is enough because the lock is not reference-counted.
        wakeLock.release();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(audioFocusChangeListener);
        if (mediaSession != null) { mediaSession.release(); }
    }

    /**
     * Chooses the playlist endpoint from the stored customer type. ENTERPRISE accounts get their
     * own playlists; any other value, including the empty default, gets the public list. On both
     * success and failure control moves on to startLoadingManagedGroups, so a failed fetch leaves
     * UserPlaylists unchanged but does not halt start-up.
     */
    private void startLoadingApiContent(final boolean startPlayerAfterLoad) {
        final String customerType = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.setting_auth_customer_type), "");
        if (customerType.equals("ENTERPRISE")) {
            ApiHandler.getService().getUserPlaylists(new Callback<ArrayList<ApiPlaylist>>() {
                @Override
                public void success(ArrayList<ApiPlaylist> playlists, Response response) {
                    ObbeRixService.UserPlaylists.clear();
                    ObbeRixService.UserPlaylists.addAll(playlists);

                    startLoadingManagedGroups(startPlayerAfterLoad);
                }

                @Override
                public void failure(RetrofitError error) {
                    error.printStackTrace();
                    Toast.makeText(ObbeRixService.this, "startLoadingApiContent error: " + error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    startLoadingManagedGroups(startPlayerAfterLoad);
                }
            });
        }
        else {
            ApiHandler.getService().getPublicPlaylists(new Callback<ApiPublicPlaylistsResponse>() {
                @Override
                public void success(ApiPublicPlaylistsResponse playlistsResponse, Response response) {
                    ObbeRixService.UserPlaylists.clear();
                    ObbeRixService.UserPlaylists.addAll(playlistsResponse.playlists);

                    startLoadingManagedGroups(startPlayerAfterLoad);
                }

                @Override
                public void failure(RetrofitError error) {
                    error.printStackTrace();
                    Toast.makeText(ObbeRixService.this, "startLoadingApiContent error: " + error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    startLoadingManagedGroups(startPlayerAfterLoad);
                }
            });
        }
    }

    /**
     * Last step of the load chain. After the groups load or fail, it either starts the player or
     * tells the client to build its UI, and then creates the audio focus listener. With
     * startPlayerAfterLoad false and no registered client, only the listener is created.
     */
    private void startLoadingManagedGroups(final boolean startPlayerAfterLoad) {
        ApiHandler.getService().getManagedGroups(new Callback<ArrayList<ApiManagedGroup>>() {
            @Override
            public void success(ArrayList<ApiManagedGroup> managedGroups, Response response) {
                ObbeRixService.ManagedGroups.clear();
                ObbeRixService.ManagedGroups.addAll(managedGroups);

                if (startPlayerAfterLoad) { initializeAndStartMediaPlayer(); }
                else if (obbeRixServiceCallbacks != null) { obbeRixServiceCallbacks.initializeUI(); }

                handleInitializeAudioFocusChangeListener();
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                Toast.makeText(ObbeRixService.this, "startLoadingManagedGroups error: " + error.getLocalizedMessage(), Toast.LENGTH_LONG).show();

                if (startPlayerAfterLoad) { initializeAndStartMediaPlayer(); }
                else if (obbeRixServiceCallbacks != null) { obbeRixServiceCallbacks.initializeUI(); }

                handleInitializeAudioFocusChangeListener();
            }
        });
    }

    /**
     * Gives up any focus held under the old listener before replacing it, since AudioManager
     * matches focus by listener object. Both kinds of focus loss pause the music and refresh the
     * client. Regaining focus does nothing, so this listener never resumes playback by itself.
     */
    private void handleInitializeAudioFocusChangeListener() {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(audioFocusChangeListener);
        this.audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        // We have gained focus
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS:
                        // We have lost focus for a long time, clean up
                        MusicController.getInstance(ObbeRixService.this).pauseMusic();
                        obbeRixServiceCallbacks.handleSongStateUpdated(false);
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        // We have temporarily lost audio focus
                        MusicController.getInstance(ObbeRixService.this).pauseMusic();
                        obbeRixServiceCallbacks.handleSongStateUpdated(false);
                        break;
                }
            }
        };
    }

    /**
     * Logs liveness and reposts itself every 5000 ms on a new Handler bound to the calling
     * thread's looper. The repost happens whatever the flag says, so after onDestroy it keeps
     * logging that the service was killed.
     */
    private void logEveryFiveSeconds() {
        if (HasServiceBeenDestroyed) {
            Log.v("P-Service", "SERVICE HAS BEEN KILLED");
            if (obbeRixServiceCallbacks != null) {
                obbeRixServiceCallbacks.appendDebugMessage("SERVICE HAS BEEN KILLED");
            }
        }
        else {
            Log.v("P-Service", "Service is still alive");
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() { logEveryFiveSeconds(); }
        }, 5000);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the task is swiped away, the notification is removed and the same reset as
        // onDestroy runs, without stopping this service itself.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(7232138);

        SiffHelper.handleResetEverything(this);
        Intent killedInt = new Intent(this, ObbeRixKilledService.class);
        stopService(killedInt);

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Requests lasting focus on the music stream; the returned result is not checked, so callers
     * carry on whether or not focus was granted.
     */
    public void requestAudioFocus() {
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(audioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Rebuilds the MediaSession metadata and the playback notification from the current song and
     * the artwork passed in; does nothing below API 21 or when no song is current.
     */
    public void handleUpdateMediaNotification(Bitmap artwork) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ApiSong currentPlayingSong = MusicController.getInstance(this).getCurrentSong();
            if (currentPlayingSong == null) { return; }

            boolean isPlaying = MusicController.getInstance(this).isPlayingMusic();
            boolean isMediaPlayerMuted = MusicController.getInstance(this).isMediaPlayerMuted();

            // One MediaSession serves every call; onDestroy releases it.
            if (mediaSession == null) { mediaSession = new MediaSession(this, "debug tag"); }
            // Metadata is replaced on each call, so artist, album and title follow the current
            // song.
            mediaSession.setMetadata(new MediaMetadata.Builder()
                    .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artwork)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, currentPlayingSong.artist_name)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, currentPlayingSong.album_name)
                    .putString(MediaMetadata.METADATA_KEY_TITLE, currentPlayingSong.song_name)
                    .build());
            mediaSession.setActive(true);
            // A new callback replaces the previous one on each call. onPlay restarts the queue
            // from scratch through initializeAndStartMediaPlayer, but only when a player exists
            // and is not playing; onStop stops the music.
            mediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public void onPlay() {
                    super.onPlay();
                    if (MusicController.getInstance(ObbeRixService.this).getMediaPlayer() == null) {
                        return;
                    }
                    else if (!MusicController.getInstance(ObbeRixService.this).getMediaPlayer().isPlaying()) {
                        initializeAndStartMediaPlayer();
                    }

                }

                @Override
                public void onStop() {
                    super.onStop();
                    MusicController.getInstance(ObbeRixService.this).stopMusic();
                }
            });
            // FLAG_HANDLES_TRANSPORT_CONTROLS lets transport commands from the system reach the
            // callback above.
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

            Intent intent = new Intent(this, NotificationTappedActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

            Notification.Builder notificationBuilder = new Notification.Builder(this)
                    .setShowWhen(false)
                    .setColor(0xFF7A7A7A)
                    .setLargeIcon(artwork)
                    .setOngoing(isPlaying)
                    .setSmallIcon(R.drawable.obberix_logo_white_toolbar)
                    .setContentText(currentPlayingSong.artist_name)
                    .setContentTitle(currentPlayingSong.song_name)
                    .setSubText(getString(R.string.app_name))
                    .setContentIntent(contentIntent)
                    ;

            // Playlist mode shows previous, play/pause and next buttons, added in that order so
            // compact-view indexes 0, 1 and 2 refer to them. Schedule or collection streaming
            // shows only a mute toggle at index 0, matching handleGoToNextSong and
            // handleGoToPreviousSong, which act only in playlist mode.
            if (!SiffHelper.isStreamingScheduleOrCollection(this)) {
                notificationBuilder.setStyle(new Notification.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2));
                notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp, "prev", retrievePlaybackAction(0));
                // The icon shows what a tap will do: pause while playing, play while paused.
                notificationBuilder.addAction((isPlaying ? R.drawable.ic_pause_white_24dp : R.drawable.ic_play_arrow_white_24dp), "toggle", retrievePlaybackAction(1));
                notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp, "next", retrievePlaybackAction(2));
            }
            else {
                notificationBuilder.setStyle(new Notification.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0)
                );
                notificationBuilder.addAction(
                        (isMediaPlayerMuted ? R.drawable.ic_volume_mute_white_24dp : R.drawable.ic_volume_high_white_24dp),
                        "toggle_volume",
                        retrievePlaybackAction(3)
                );
            }

            // While playing, the notification belongs to a foreground service and is ongoing. When
            // paused, stopForeground(false) drops foreground state but keeps the notification, and
            // notify() reposts it under the same id with setOngoing(false), so the user can
            // dismiss it.
            if (isPlaying) {
                this.startForeground(7232138, notificationBuilder.build());
            } else {
                this.stopForeground(false);

                NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(7232138, notificationBuilder.build());
            }
        }
    }

    // Stops and resets all media players before starting the queue again
    public boolean initializeAndStartMediaPlayer() {
        // Any exception from the controller is caught, shown as a toast and reported as false;
        // true means only that startMusic was called, not that audio is playing.
        try {
            MusicController.getInstance(this).stopMusic();
            MusicController.getInstance(this).resetAllMediaPlayers();

            // Shared by the second and third callback slots of startMusic; unlike the first
            // callback, it does not request audio focus when its player is prepared.
            MusicControllerCallbackInterface nextPrevMusicControllerCallback = new MusicControllerCallbackInterface() {
                @Override
                public void onBufferingStarted() {}

                @Override
                public void onBufferingFinished() {}

                @Override
                public void onMediaPlayerPrepared() {
                    obbeRixServiceCallbacks.handleSongStateUpdated(true);
                }

                @Override
                public void startMusicFailed() {
                    obbeRixServiceCallbacks.handleSongStateUpdated(true);
                }

                @Override
                public void onSongCompleted(boolean wasLastSong) {
                    if (!wasLastSong) {
                        obbeRixServiceCallbacks.handleSongStateUpdated(true);
                    }
                }

                @Override
                public void onPlaylistFinished() {
                    if (ObbeRixService.CurrentPlaylist != null && obbeRixServiceCallbacks != null) {
                        obbeRixServiceCallbacks.handleStartLoadingPlaylist(ObbeRixService.CurrentPlaylist);
                    }
                }
            };

            // The first callback requests audio focus once its player is prepared. All of them
            // refresh the client, and when the playlist ends they ask the client to reload
            // CurrentPlaylist.
            MusicController.getInstance(this).startMusic(new MusicControllerCallbackInterface() {
                        @Override
                        public void onBufferingStarted() {}

                        @Override
                        public void onBufferingFinished() {}

                        @Override
                        public void onMediaPlayerPrepared() {
                            requestAudioFocus();
                            obbeRixServiceCallbacks.handleSongStateUpdated(true);
                        }

                        @Override
                        public void startMusicFailed() {
                            obbeRixServiceCallbacks.handleSongStateUpdated(true);
                        }

                        @Override
                        public void onSongCompleted(boolean wasLastSong) {
                            if (!wasLastSong) {
                                obbeRixServiceCallbacks.handleSongStateUpdated(true);
                            }
                        }

                        @Override
                        public void onPlaylistFinished() {
                            if (ObbeRixService.CurrentPlaylist != null && obbeRixServiceCallbacks != null) {
                                obbeRixServiceCallbacks.handleStartLoadingPlaylist(ObbeRixService.CurrentPlaylist);
                            }
                        }
                    },

                    nextPrevMusicControllerCallback,
                    nextPrevMusicControllerCallback
            );
        }
        catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "initializeAndStartMediaPlayer exception: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Builds an explicit broadcast to MediaPlaybackService for notification action which: 0
     * previous, 1 play/pause, 2 next, 3 mute. The action strings are the same ones update()
     * handles. Adding which to the request code gives each of the four PendingIntents its own
     * code, and any other index returns null.
     */
    private PendingIntent retrievePlaybackAction(int which) {
        Intent intent = null;

        switch (which) {
            case 0:
                // Play previous song
                intent = new Intent("PREV_SONG_INTENT");
                intent.setComponent(new ComponentName(this, MediaPlaybackService.class));
                return PendingIntent.getBroadcast(this, 3243420 + which, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            case 1:
                // Play and pause
                intent = new Intent("TOGGLE_MUSIC_INTENT");
                intent.setComponent(new ComponentName(this, MediaPlaybackService.class));
                return PendingIntent.getBroadcast(this, 3243420 + which, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            case 2:
                // Skip tracks
                intent = new Intent("NEXT_SONG_INTENT");
                intent.setComponent(new ComponentName(this, MediaPlaybackService.class));
                return PendingIntent.getBroadcast(this, 3243420 + which, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            case 3:
                // Toggle volume
                intent = new Intent("TOGGLE_MUTE_INTENT");
                intent.setComponent(new ComponentName(this, MediaPlaybackService.class));
                return PendingIntent.getBroadcast(this, 3243420 + which, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return null;
    }

    /**
     * Acts only in playlist mode with a queue. It requests focus, moves the controller back one
     * song, and refreshes the client at once and again when the new player is prepared or fails.
     * On prepare it also starts playback if the player is idle.
     */
    private void handleGoToPreviousSong() {
        if (!SiffHelper.isStreamingScheduleOrCollection(this)) {
            if (!MusicController.getInstance(this).hasLocalSongQueue()) {
                return;
            }
            else {
                requestAudioFocus();

                MusicControllerCallbackInterface callback = new MusicControllerCallbackInterface() {
                    @Override
                    public void onBufferingStarted() {}

                    @Override
                    public void onBufferingFinished() {}

                    @Override
                    public void onMediaPlayerPrepared() {
                        obbeRixServiceCallbacks.updateUiAfterNextOrPreviousSong();

                        if (!MusicController.getInstance(ObbeRixService.this).isPlayingMusic()) {
                            MusicController.getInstance(ObbeRixService.this).playMusic();
                        }

                        obbeRixServiceCallbacks.handleSongStateUpdated(true);
                    }

                    @Override
                    public void startMusicFailed() {
                        obbeRixServiceCallbacks.updateUiAfterNextOrPreviousSong();
                        obbeRixServiceCallbacks.handleSongStateUpdated(true);
                    }

                    @Override
                    public void onSongCompleted(boolean wasLastSong) {
                        if (!wasLastSong) {
                            obbeRixServiceCallbacks.handleSongStateUpdated(true);
                        }
                    }

                    @Override
                    public void onPlaylistFinished() {
                        if (ObbeRixService.CurrentPlaylist != null && obbeRixServiceCallbacks != null) {
                            obbeRixServiceCallbacks.handleStartLoadingPlaylist(ObbeRixService.CurrentPlaylist);
                        }
                    }
                };

                MusicController.getInstance(this).goToPreviousSong(callback, callback);
                this.obbeRixServiceCallbacks.handleSongStateUpdated(true);
            }
        }
    }

    /**
     * Same flow as handleGoToPreviousSong, but it also returns without acting when the current
     * song is the last in the queue.
     */
    public void handleGoToNextSong() {
        if (!SiffHelper.isStreamingScheduleOrCollection(this)) {
            if (!MusicController.getInstance(this).hasLocalSongQueue() || MusicController.getInstance(this).isLastSongInQueue()) {
                return;
            }
            else {
                requestAudioFocus();

                MusicControllerCallbackInterface callback = new MusicControllerCallbackInterface() {
                    @Override
                    public void onBufferingStarted() {}

                    @Override
                    public void onBufferingFinished() {}

                    @Override
                    public void onMediaPlayerPrepared() {
                        obbeRixServiceCallbacks.updateUiAfterNextOrPreviousSong();

                        if (!MusicController.getInstance(ObbeRixService.this).isPlayingMusic()) {
                            MusicController.getInstance(ObbeRixService.this).playMusic();
                        }

                        obbeRixServiceCallbacks.handleSongStateUpdated(true);
                    }

                    @Override
                    public void startMusicFailed() {
                        obbeRixServiceCallbacks.updateUiAfterNextOrPreviousSong();
                        obbeRixServiceCallbacks.handleSongStateUpdated(true);
                    }

                    @Override
                    public void onSongCompleted(boolean wasLastSong) {
                        if (!wasLastSong) {
                            obbeRixServiceCallbacks.handleSongStateUpdated(true);
                        }
                    }

                    @Override
                    public void onPlaylistFinished() {
                        if (ObbeRixService.CurrentPlaylist != null && obbeRixServiceCallbacks != null) {
                            obbeRixServiceCallbacks.handleStartLoadingPlaylist(ObbeRixService.CurrentPlaylist);
                        }
                    }
                };

                MusicController.getInstance(this).goToNextSong(callback, callback);
                // Refreshes the client straight away, before the next song's player is prepared.
                this.obbeRixServiceCallbacks.handleSongStateUpdated(true);
            }
        }
    }

    /**
     * Starts background loading as the queue nears its end, then optionally refreshes the client.
     * In playlist mode the next page is fetched when the current index is exactly four short of
     * the loaded pages' end. With CurrentPage 1 and 15 songs per page that is index 11, after
     * which CurrentPage becomes 2 and page 2 is appended.
     */
    public void handleSongStateUpdated(boolean withUI, boolean withMediaNotification) {
        MusicController controller = MusicController.getInstance(this);
        if (!SiffHelper.isStreamingScheduleOrCollection(this)) {
            // Exact equality fires once per page, and IsDownloadingNewPageInBackground blocks a
            // second request while one is in flight.
            if ((CurrentPage*SongsPerPage) == (controller.getCurrentSongIndex() + 4) && !IsDownloadingNewPageInBackground) {
                CurrentPage += 1;
                IsDownloadingNewPageInBackground = true;

                downloadPlaylistPaged(CurrentPlaylist, true, true);
            }
        } else {
            // In scheduler mode, loading starts while playing once three or fewer songs follow the
            // current one. With a 20-song queue, index 16 meets the equality and any higher index
            // gives the negative difference, while index 15 triggers nothing.
            if (controller.isPlayingMusic() && SiffHelper.isStreamingScheduleOrCollection(this) && !IsDownloadingNextScheduleBlock) {
                if ((controller.getCurrentSongIndex() + 4) == controller.getLocalSongQueue().size()) {
                    startLoadingNextScheduleBlock();
                } else {
                    if ((controller.getLocalSongQueue().size() - (controller.getCurrentSongIndex() + 4)) < 0) {
                        startLoadingNextScheduleBlock();
                    }
                }
            }
        }

        // withMediaNotification is passed through to the client; with withUI false the client is
        // not called, so the method can run before one is registered.
        if (withUI) { obbeRixServiceCallbacks.handleSongStateUpdated(withMediaNotification); }
    }

    /**
     * Chooses what to append when the scheduler queue runs low. The flag is set first so
     * handleSongStateUpdated does not call in again meanwhile; the branches below end in network
     * loads whose callbacks clear it.
     */
    private void startLoadingNextScheduleBlock() {
        IsDownloadingNextScheduleBlock = true;

        if (ScheduleBlocksForToday.size() == 0) {
            loadSongsFromCollectionForDuration(1800000); // 30 minutes
            return;
        } else {
            int indexOfCurrentScheduleBlock = ScheduleBlocksForToday.indexOf(CurrentPlayingScheduleBlock);

            // The current block is not among today's blocks, for example while
            // CurrentPlayingScheduleBlock is still null. The code estimates when the queue ends by
            // adding the durations of the current and remaining songs to now. It then starts the
            // first block beginning strictly between 0 and 300000 ms after that: a block 120000 ms
            // after the estimate is chosen, one 400000 ms after is not.
            if (indexOfCurrentScheduleBlock == -1) {
                Date rightNow = SiffHelper.getDateUtcFirstOfJanuary2000();
                long dateNowWhenQueueEnds = rightNow.getTime();

                ArrayList<ApiSong> songQueue = MusicController.getInstance(this).getLocalSongQueue();
                for (int i = MusicController.getInstance(this).getCurrentSongIndex(); i < songQueue.size(); ++i) {
                    dateNowWhenQueueEnds += songQueue.get(i).duration;
                }

                for (ApiScheduleBlock scheduleBlock : ScheduleBlocksForToday) {
                    // Start a schedule block that begins less than 5 minutes (300000 milliseconds) after the queue ends
                    if ((scheduleBlock.start_time.getTime() - dateNowWhenQueueEnds) > 0
                            &&
                            (scheduleBlock.start_time.getTime() - dateNowWhenQueueEnds) < 300000) {

                        downloadSongsForScheduleBlock(scheduleBlock, true);
                        return;
                    }
                }

                // No schedule block starts shortly after the queue ends. Stream 30 minutes worth of content and check again after.
                loadSongsFromCollectionForDuration(1800000); // 30 minutes
                return;
            }
            else if (indexOfCurrentScheduleBlock == ScheduleBlocksForToday.size() - 1) {
                // This is the LAST schedule block, play music for 30 minutes and check again.
                loadSongsFromCollectionForDuration(1800000); // 30 minutes
                return;
            } else {
                // Check if it's okay to load the next scheduleBlock or if we should play from collection
                ApiScheduleBlock nextScheduleBlock = ScheduleBlocksForToday.get(indexOfCurrentScheduleBlock + 1);

                if (MusicController.getInstance(this).getLastSongSource() == MusicController.SongSource.Collection) {
                    // Suppose we have just played from collection and this queue is almost finished. We can start the next schedule block
                    downloadSongsForScheduleBlock(nextScheduleBlock, true);
                } else {
                    // Gap between the current block's end and the next block's start. A gap from 0
                    // up to just under 300000 ms, for example 180000, loads the next block
                    // directly. A longer gap is filled from the collection. A negative gap, where
                    // blocks overlap, also goes to the collection branch, whose loop then stops
                    // after its first song.
                    final long millisecondsLeftOnQueue = nextScheduleBlock.start_time.getTime() - CurrentPlayingScheduleBlock.end_time.getTime();
                    if (millisecondsLeftOnQueue >= 0 && (millisecondsLeftOnQueue == 0 || millisecondsLeftOnQueue < 300000)) {
                        downloadSongsForScheduleBlock(nextScheduleBlock, true);
                    }
                    else {
                        // Load from collections
                        ApiHandler.getService().getCollectionsSongsPagedSkipUserInfo(1, 500, true, new Callback<ArrayList<ApiSong>>() {
                            @Override
                            public void success(ArrayList<ApiSong> songs, Response response) {
                                ArrayList<ApiSong> arrSongs = SiffHelper.shuffleAndRemoveIncorrectSongsFromArray(songs);
                                long collectionSongDuration = 0;
                                ArrayList<ApiSong> songsToPlayFromCollection = new ArrayList<ApiSong>();

                                // Songs are taken until their running total reaches the gap,
                                // including the song that crosses it.
                                for (ApiSong song : arrSongs) {
                                    collectionSongDuration += song.duration;
                                    songsToPlayFromCollection.add(song);
                                    if (collectionSongDuration >= millisecondsLeftOnQueue) {
                                        break;
                                    }
                                }

                                // We now have songs that cover the gap until the next ScheduleBlock. Set them onto queue.
                                boolean hasQueueAtTheMoment = MusicController.getInstance(ObbeRixService.this).hasLocalSongQueue();
                                // hasQueueAtTheMoment chooses between appending and replacing, but
                                // unlike loadSongsFromCollectionForDuration this path does not
                                // restart playback on an empty queue.
                                MusicController.getInstance(ObbeRixService.this).setLocalSongQueue(songsToPlayFromCollection, MusicController.SongSource.Collection, hasQueueAtTheMoment);
                                handleSongStateUpdated(true, false);
                                IsDownloadingNextScheduleBlock = false;
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Toast.makeText(ObbeRixService.this, "getPlaylistSongs error", Toast.LENGTH_LONG).show();
                                IsDownloadingNextScheduleBlock = false;
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Fetches one page of up to 500 collection songs and takes songs from it until their total
     * duration reaches totalSongDuration.
     */
    private void loadSongsFromCollectionForDuration(final long totalSongDuration) {
        // Fetch up to 500 collection songs in a single page
        ApiHandler.getService().getCollectionsSongsPagedSkipUserInfo(1, 500, true, new Callback<ArrayList<ApiSong>>() {
            @Override
            public void success(ArrayList<ApiSong> songs, Response response) {
                ArrayList<ApiSong> arrSongs = SiffHelper.shuffleAndRemoveIncorrectSongsFromArray(songs);
                // A null or empty filtered result means there is nothing to play. The user is told
                // through a dialog on the registered activity, with a toast if building or showing
                // it throws. All three busy flags are cleared so later loads are not blocked.
                if (arrSongs == null || arrSongs.size() == 0) {
                    try {
                        new MaterialDialog.Builder(ObbeRixService.this.activity)
                                .title("No schedule")
                                .content("Your schedule is empty. Please head to app.player-portal.example/scheduler and modify your schedule")
                                .positiveText("Okay, got it")
                                .show();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(ObbeRixService.this, "Your schedule is empty. Please head to app.player-portal.example/scheduler and modify your schedule", Toast.LENGTH_SHORT).show();
                    }

                    IsDownloadingNextScheduleBlock = false;
                    IsDownloadingNewPageInBackground = false;
                    IsLoadingDrawerMenuContent = false;

                    return;
                }

                long collectionSongDuration = 0;
                ArrayList<ApiSong> songsToPlayFromCollection = new ArrayList<ApiSong>();

                // The loop includes the song that crosses the target, so the queue may overshoot
                // it. A target of 1800000 with 240000 ms songs takes 8 songs totalling 1920000. If
                // all songs together fall short, all of them are taken.
                for (ApiSong song : arrSongs) {
                    collectionSongDuration += song.duration;
                    songsToPlayFromCollection.add(song);
                    if (collectionSongDuration >= totalSongDuration) {
                        break;
                    }
                }

                // We now have songs that cover the requested duration. Set them onto queue (append them if a queue exists).
                boolean hasQueueAtTheMoment = MusicController.getInstance(ObbeRixService.this).hasLocalSongQueue();
                // With no queue, the songs replace it and playback starts from index 0; otherwise
                // they are appended to the queue already playing.
                if (!hasQueueAtTheMoment) {
                    MusicController.getInstance(ObbeRixService.this).setLocalSongQueue(songsToPlayFromCollection, MusicController.SongSource.Collection, false);
                    MusicController.getInstance(ObbeRixService.this).setCurrentSongIndex(0);
                    initializeAndStartMediaPlayer();
                } else {
                    MusicController.getInstance(ObbeRixService.this).setLocalSongQueue(songsToPlayFromCollection, MusicController.SongSource.Collection, true);
                }

                handleSongStateUpdated(true, false);
                IsDownloadingNextScheduleBlock = false;
                IsDownloadingNewPageInBackground = false;
                IsLoadingDrawerMenuContent = false;
            }

            @Override
            public void failure(RetrofitError error) {
                // Failure clears the busy flags without a message, so a later trigger can try
                // again.
                IsDownloadingNextScheduleBlock = false;
                IsDownloadingNewPageInBackground = false;
                IsLoadingDrawerMenuContent = false;
            }
        });
    }

    /**
     * Fetches page CurrentPage of the playlist. Silent loads skip the loading indicator.
     * appendSongsToQueue true adds the page to the current queue; false replaces the queue and
     * restarts playback from it. The paging fields are static, so callers set CurrentPage first,
     * as handleSongStateUpdated does before appending.
     */
    public void downloadPlaylistPaged(final ApiPlaylist playlist, final boolean performDownloadSilently, final boolean appendSongsToQueue) {
        if (!performDownloadSilently) { obbeRixServiceCallbacks.handleShowLoadingPlaylist(true); }

        ApiHandler.getService().getPlaylistSongsPaged(playlist.id, CurrentPage, SongsPerPage, CurrentPlaylistSeed, new Callback<ArrayList<ApiSong>>() {
            @Override
            public void success(ArrayList<ApiSong> songs, Response response) {
                ArrayList<ApiSong> arrSongs = SiffHelper.shuffleAndRemoveIncorrectSongsFromArray(songs);

                IsDownloadingNewPageInBackground = false;
                if (!performDownloadSilently) { ObbeRixService.this.obbeRixServiceCallbacks.handleShowLoadingPlaylist(false); }

                // CurrentPlaylist is recorded only on success, so onPlaylistFinished reloads the
                // last playlist that actually loaded.
                ObbeRixService.CurrentPlaylist = playlist;
                MusicController.getInstance(ObbeRixService.this).setLocalSongQueue(arrSongs, MusicController.SongSource.Playlist, appendSongsToQueue);

                if (!appendSongsToQueue) {
                    ObbeRixService.this.initializeAndStartMediaPlayer();
                }

                IsLoadingDrawerMenuContent = false;
                // Re-runs the page check against the new queue and refreshes the client, media
                // notification included.
                ObbeRixService.this.handleSongStateUpdated(true, true);
            }

            @Override
            public void failure(RetrofitError error) {
                IsDownloadingNewPageInBackground = false;
                IsLoadingDrawerMenuContent = false;
                if (!performDownloadSilently) { ObbeRixService.this.obbeRixServiceCallbacks.handleShowLoadingPlaylist(false); }
                Toast.makeText(ObbeRixService.this, "getPlaylistSongs error", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Entry point for schedule mode. It keeps today's blocks whose schedule playlist exists and is
     * both complete and finished, sorts them by start time, and picks what to play now. A null or
     * empty list, or no usable block, plays 30 minutes of collection songs. Otherwise the block
     * covering now is downloaded and started part-way through, or, between blocks, collection
     * songs fill the time until the next one starts.
     */
    public void handleObtainedScheduleBlocks(ArrayList<ApiScheduleBlock> scheduleBlocks) {
        ObbeRixService.CurrentScheduleBlocks = scheduleBlocks;
        ScheduleBlocksForToday.clear();

        if (scheduleBlocks != null && scheduleBlocks.size() != 0) {
            for (ApiScheduleBlock scheduleBlock : scheduleBlocks) {
                if (scheduleBlock.day == SiffHelper.getCurrentDayNumber() &&
                        scheduleBlock.schedule_playlist != null &&
                        scheduleBlock.schedule_playlist.complete && scheduleBlock.schedule_playlist.finished
                        ) {
                    ScheduleBlocksForToday.add(scheduleBlock);
                }
            }
            if (ScheduleBlocksForToday.size() == 0) {
                IsDownloadingNewPageInBackground = false;
                loadSongsFromCollectionForDuration(1800000); // 30 minutes

            } else {
                Collections.sort(ScheduleBlocksForToday, new Comparator<ApiScheduleBlock>() {
                    @Override
                    public int compare(ApiScheduleBlock first, ApiScheduleBlock second) {
                        return first.start_time.compareTo(second.start_time);
                    }
                });

                if (ScheduleBlocksForToday.size() > 0) {
                    ApiScheduleBlock currentPlayingScheduleBlock = getCurrentScheduleBlockFromTodaysArray();
                    if (currentPlayingScheduleBlock == null) {
                        // Between blocks, the first later block in the sorted list sets the fill
                        // length: a block starting 900000 ms after now requests 900000 ms of
                        // collection songs. After the day's last block, 30 minutes are loaded
                        // instead.
                        Date rightNow = SiffHelper.getDateUtcFirstOfJanuary2000();

                        for (ApiScheduleBlock scheduleBlock : ScheduleBlocksForToday) {
                            if (scheduleBlock.start_time.after(rightNow)) {
                                loadSongsFromCollectionForDuration(scheduleBlock.start_time.getTime() - rightNow.getTime());
                                return;
                            }
                        }

                        loadSongsFromCollectionForDuration(1800000); // 30 minutes
                    } else {
                        // Marks a download as in flight and records the block so
                        // startLoadingNextScheduleBlock can find its successor.
                        IsDownloadingNewPageInBackground = true;
                        CurrentPlayingScheduleBlock = currentPlayingScheduleBlock;
                        downloadSongsForScheduleBlock(currentPlayingScheduleBlock, false);
                    }
                }
            }

        } else {
            IsDownloadingNewPageInBackground = false;
            loadSongsFromCollectionForDuration(1800000); // 30 minutes
        }
    }

    /**
     * Returns the first of today's sorted blocks that contains now, or null. The product of the
     * two comparisons is non-negative when they share a sign or either is zero. For a block whose
     * start precedes its end, that means start <= now <= end, boundaries included. A block from
     * 9000 to 12000 matches now at 9000, 10000 or 12000.
     */
    private ApiScheduleBlock getCurrentScheduleBlockFromTodaysArray() {
        if (ScheduleBlocksForToday.size() > 0) {
            Date rightNow = SiffHelper.getDateUtcFirstOfJanuary2000();

            for (ApiScheduleBlock block : ScheduleBlocksForToday) {
                boolean isACurrentScheduleBlock = (block.start_time.compareTo(rightNow) * rightNow.compareTo(block.end_time)) >= 0;
                if (isACurrentScheduleBlock) { return block; }
            }

            return null;
        }
        else { return null; }
    }

    /**
     * Fetches a block's playlist and filters its songs. With justDownloadAndAppend false, the
     * songs replace the queue and playback starts at the song matching the time elapsed since the
     * block began; with true they are appended. A null block does nothing and leaves the flags as
     * they are.
     */
    private void downloadSongsForScheduleBlock(final ApiScheduleBlock scheduleBlock, final boolean justDownloadAndAppend) {
        if (scheduleBlock != null) {
            ApiHandler.getService().getScheduleBlockPlaylist(scheduleBlock.id, new Callback<ApiScheduleBlockPlaylist>() {
                @Override
                public void success(ApiScheduleBlockPlaylist scheduleBlockPlaylist, Response response) {
                    scheduleBlockPlaylist.meta_songs = SiffHelper.removeIncorrectSongsFromArray(scheduleBlockPlaylist.meta_songs);
                    IsDownloadingNewPageInBackground = false;

                    if (!justDownloadAndAppend) {
                        ObbeRixService.this.obbeRixServiceCallbacks.handleShowLoadingPlaylist(false);
                        ObbeRixService.CurrentSchedulePlaylist = scheduleBlockPlaylist;

                        Date rightNow = SiffHelper.getDateUtcFirstOfJanuary2000();
                        long scheduleStartTimeMilliseconds = scheduleBlock.start_time.getTime();
                        long elapsedMillisecondsSinceStartTime = rightNow.getTime() - scheduleStartTimeMilliseconds;
                        long totalScheduleBlockDuration = 0;

                        // Trace with 240000 ms songs and 600000 ms elapsed. A running total of
                        // 240000 fails the first test. 480000 gives 180000, which is within the
                        // elapsed time, and 780000 covers it, so the match is index 1 and playback
                        // starts at index 0. A match at index 0 yields -1, which falls back to 0
                        // below, as does no match at all.
                        int songIndexToStartAt = -1;
                        for (ApiSong song : scheduleBlockPlaylist.meta_songs) {
                            totalScheduleBlockDuration += song.duration;
                            if (songIndexToStartAt == -1 && (totalScheduleBlockDuration - 300000) > 0 && ((totalScheduleBlockDuration - 300000) <= elapsedMillisecondsSinceStartTime) && ((totalScheduleBlockDuration + 300000) >= elapsedMillisecondsSinceStartTime)) {
                                // First song whose cumulative length is within 5 minutes of the time elapsed since the block started; start one song before it
                                songIndexToStartAt = scheduleBlockPlaylist.meta_songs.indexOf(song);
                                songIndexToStartAt -= 1;
                            }
                        }

                        MusicController.getInstance(ObbeRixService.this).setLocalSongQueue(scheduleBlockPlaylist.meta_songs, MusicController.SongSource.Scheduler, false);
                        MusicController.getInstance(ObbeRixService.this).setCurrentSongIndex(songIndexToStartAt >= 0 ? songIndexToStartAt : 0);
                        initializeAndStartMediaPlayer();
                    }
                    else {
                        MusicController.getInstance(ObbeRixService.this).setLocalSongQueue(scheduleBlockPlaylist.meta_songs, MusicController.SongSource.Scheduler, true);
                    }

                    // Both success paths clear these flags; the failure path below clears them
                    // too.
                    IsDownloadingNextScheduleBlock = false;
                    IsLoadingDrawerMenuContent = false;
                }

                @Override
                public void failure(RetrofitError error) {
                    Toast.makeText(ObbeRixService.this, "getScheduleBlockPlaylist error: " + error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    IsLoadingDrawerMenuContent = false;
                    IsDownloadingNextScheduleBlock = false;
                    // A foreground load hides the loading indicator; an append clears the page
                    // flag instead.
                    if (!justDownloadAndAppend) { ObbeRixService.this.obbeRixServiceCallbacks.handleShowLoadingPlaylist(false); }
                    else { IsDownloadingNewPageInBackground = false; }
                }
            });
        }
    }

    /**
     * Receives action strings from ObservableObject. data must be a non-null String: a switch on
     * null throws NullPointerException, and a non-String fails the cast. TOGGLE_MUSIC_INTENT only
     * requests focus and refreshes the client, ACTION_AUDIO_BECOMING_NOISY only refreshes it, and
     * unknown strings are ignored.
     */
    @Override
    public void update(Observable o, Object data) {
        switch ((String) data) {
            case "PREV_SONG_INTENT":
                handleGoToPreviousSong();
                break;

            case "NEXT_SONG_INTENT":
                handleGoToNextSong();
                break;

            case "TOGGLE_MUTE_INTENT":
                // handleUpdateMediaNotification reads this flag to choose the mute or volume icon.
                MusicController.getInstance(this).toggleIsMediaPlayerMuted();
                obbeRixServiceCallbacks.handleSongStateUpdated(true);
                break;

            case "TOGGLE_MUSIC_INTENT":
                requestAudioFocus();
                obbeRixServiceCallbacks.handleSongStateUpdated(true);
                break;

            case "ACTION_AUDIO_BECOMING_NOISY":
                obbeRixServiceCallbacks.handleSongStateUpdated(true);
                break;
        }
    }
}
