package com.obberix.smb;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Patterns;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obberix.smb.api.models.ApiSong;
import com.obberix.smb.helpers.MusicController;
import com.obberix.smb.services.ObbeRixService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

/**
 * Static helpers shared by the activities and ObbeRixService.
 */
public class SiffHelper {

    public static boolean checkIfTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True while the current song came from a schedule block or from the collection (radio mode).
     */
    public static boolean isStreamingScheduleOrCollection(Context context) {
        MusicController.SongSource songSource = MusicController.getInstance(context).getCurrentSongSource();
        return songSource == MusicController.SongSource.Scheduler || songSource == MusicController.SongSource.Collection;
    }

    /**
     * Today's day of the week in UTC, 0 for Sunday to 6 for Saturday, as schedule blocks' day.
     */
    public static int getCurrentDayNumber() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * The present time of day (UTC) on 1 January 2000, the date schedule block times are given on.
     */
    public static Date getDateUtcFirstOfJanuary2000() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(2000, Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    /**
     * A new list without the songs that cannot be streamed.
     */
    public static ArrayList<ApiSong> removeIncorrectSongsFromArray(ArrayList<ApiSong> songs) {
        ArrayList<ApiSong> correctSongs = new ArrayList<>();
        if (songs != null)
            for (ApiSong song : songs)
                if (song != null && !TextUtils.isEmpty(song.stream_full_url))
                    correctSongs.add(song);
        return correctSongs;
    }

    public static ArrayList<ApiSong> shuffleAndRemoveIncorrectSongsFromArray(ArrayList<ApiSong> songs) {
        ArrayList<ApiSong> correctSongs = removeIncorrectSongsFromArray(songs);
        Collections.shuffle(correctSongs);
        return correctSongs;
    }

    /**
     * Stops the music and puts the player and ObbeRixService's shared state back to their start
     * values, for sign-out and the end of the service or the task.
     */
    public static void handleResetEverything(Context context) {
        MusicController musicController = MusicController.getInstance(context);
        musicController.stopMusic();
        musicController.resetAllMediaPlayers();
        musicController.resetCurrentSongIndex();
        musicController.resetLocalSongQueue();

        ObbeRixService.UserPlaylists.clear();
        ObbeRixService.ManagedGroups.clear();
        ObbeRixService.CurrentScheduleBlocks = new ArrayList<>();
        ObbeRixService.ScheduleBlocksForToday.clear();
        ObbeRixService.CurrentPlaylist = null;
        ObbeRixService.CurrentSchedulePlaylist = null;
        ObbeRixService.CurrentPlayingScheduleBlock = null;
        ObbeRixService.CurrentPage = 1;
        ObbeRixService.CurrentPlaylistSeed = 0;
        ObbeRixService.IsDownloadingNewPageInBackground = false;
        ObbeRixService.IsLoadingDrawerMenuContent = false;
        ObbeRixService.IsDownloadingNextScheduleBlock = false;
    }

    public static void handleFirebaseSignInEvent(FirebaseAnalytics firebaseAnalytics) {
        firebaseAnalytics.logEvent("login", null);
    }

    public static void handleFirebaseSignUpEvent(FirebaseAnalytics firebaseAnalytics) {
        firebaseAnalytics.logEvent("sign_up", null);
    }

    public static void handleFacebookSignInEvent(Context context) {
        AppEventsLogger.newLogger(context).logEvent("login");
    }

    public static void handleFacebookSignUpEvent(Context context) {
        AppEventsLogger.newLogger(context).logEvent("fb_mobile_complete_registration");
    }
}
