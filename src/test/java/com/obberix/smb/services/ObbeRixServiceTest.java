/*
 * Robolectric tests of ObbeRixService's media notification, audio interruptions and radio
 * scheduling, run against the service Host created and the controller returned by player().
 * Notification actions are fired by sending their PendingIntents and then idling the main looper,
 * so the service has handled them before the checks. Radio tests build schedule blocks as offsets
 * from the time SiffHelper.getDateUtcFirstOfJanuary2000 returns. They hand the blocks straight to
 * handleObtainedScheduleBlocks after signing in, wait until playback starts, then inspect the
 * service's static schedule fields and the queue the controller built.
 */
package com.obberix.smb.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.text.format.DateUtils;

import com.obberix.smb.AppTestBase;
import com.obberix.smb.SiffHelper;
import com.obberix.smb.api.models.ApiScheduleBlock;
import com.obberix.smb.api.models.ApiScheduleBlockPlaylist;
import com.obberix.smb.api.models.ApiSong;
import com.obberix.smb.helpers.MusicController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class ObbeRixServiceTest extends AppTestBase {

    private static final long MINUTE = DateUtils.MINUTE_IN_MILLIS;

    /**
     * Reads the notification posted with id 7232138 from the shadow NotificationManager; it
     * returns null when nothing was posted under that id.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7232138);
    }

    private static void tap(Notification.Action action) throws Exception {
        // The looper is idled after send so that the action's handling has run before the caller
        // asserts.
        action.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playlistNotificationActionsReachThePlayer() throws Exception {
        playing("manager@brand.example", "Store Mix");
        Notification notification = notification();
        ApiSong song = player().getCurrentSong();
        assertEquals(song.song_name, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(song.artist_name, notification.extras.getString(Notification.EXTRA_TEXT));
        // A playlist gets exactly three actions in prev, toggle, next order, which fixes the
        // indexes tapped below.
        assertEquals(3, notification.actions.length);
        assertEquals("prev", notification.actions[0].title);
        assertEquals("toggle", notification.actions[1].title);
        assertEquals("next", notification.actions[2].title);

        tap(notification.actions[2]);
        assertEquals(1, player().getCurrentSongIndex());
        assertTrue(player().isPlayingMusic());
        // The notification is fetched again after the tap because the service posts an updated
        // one.
        assertEquals(player().getCurrentSong().song_name, notification().extras.getString(Notification.EXTRA_TITLE));
        // one media session serves every update
        assertEquals(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION), notification().extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));

        tap(notification().actions[0]);
        assertEquals(0, player().getCurrentSongIndex());

        // Toggle pauses on the first tap and resumes on the second, as the on-screen button does
        // for playlists.
        tap(notification().actions[1]);
        assertFalse(player().isPlayingMusic());
        tap(notification().actions[1]);
        assertTrue(player().isPlayingMusic());
    }

    @Test
    public void restartedPlayerIsOfferedOnlyOncePrepared() {
        playing("manager@brand.example", "Store Mix");
        // Restarting drops the current player at once, so getMediaPlayer is null until the new one
        // has been prepared and starts playing.
        Host.service.get().initializeAndStartMediaPlayer();
        assertNull(player().getMediaPlayer());
        assertTrue(Host.idleUntil(() -> player().isPlayingMusic()));
    }

    @Test
    public void radioNotificationOffersOnlyMute() throws Exception {
        playing("manager@brand.example", "Front Store");
        Notification notification = notification();
        assertEquals(1, notification.actions.length);
        assertEquals("toggle_volume", notification.actions[0].title);

        // The single radio action mutes but keeps playing, matching the on-screen mute button.
        tap(notification.actions[0]);
        assertTrue(player().isMediaPlayerMuted());
        assertTrue(player().isPlayingMusic());
    }

    @Test
    public void headphonesUnpluggedAndFocusLostPause() {
        playing("manager@brand.example", "Store Mix");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The noisy broadcast is handled on the main looper, so the looper is idled before
        // checking the pause.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player().isPlayingMusic());

        player().playMusic();
        assertTrue(player().isPlayingMusic());
        // Takes the listener from the service's last focus request and calls it directly with a
        // permanent loss.
        ShadowAudioManager.AudioFocusRequest focus = shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player().isPlayingMusic());
    }

    /**
     * The complete flag sets both complete and finished on the block's playlist, so a block built
     * as incomplete is neither.
     */
    private static ApiScheduleBlock block(int id, int day, long startFromNow, long length, boolean complete) {
        ApiScheduleBlock block = new ApiScheduleBlock();
        block.id = id;
        block.day = day;
        long now = SiffHelper.getDateUtcFirstOfJanuary2000().getTime();
        block.start_time = new Date(now + startFromNow);
        block.end_time = new Date(now + startFromNow + length);
        block.schedule_playlist = new ApiScheduleBlockPlaylist();
        block.schedule_playlist.complete = complete;
        block.schedule_playlist.finished = complete;
        return block;
    }

    private ObbeRixService radio(List<ApiScheduleBlock> blocks) {
        signIn("manager@brand.example");
        ObbeRixService service = Host.service.get();
        // The blocks are copied into a mutable ArrayList, since List.of lists reject changes.
        service.handleObtainedScheduleBlocks(new ArrayList<>(blocks));
        assertTrue(Host.idleUntil(() -> player().isPlayingMusic()));
        return service;
    }

    @Test
    public void currentBlockOfTodayStartsWhereItsElapsedTimeReaches() {
        int today = SiffHelper.getCurrentDayNumber();
        // Only today's complete blocks are expected to be kept: other falls on the next day (today
        // plus one, wrapped modulo 7) and incomplete is not complete. The two that remain must
        // come back in start order even though they are given out of order.
        ApiScheduleBlock other = block(12, (today + 1) % 7, -20 * MINUTE, 60 * MINUTE, true);
        ApiScheduleBlock incomplete = block(22, today, -20 * MINUTE, 60 * MINUTE, false);
        // started 1,000,000 ms ago: the third four-minute song lies within five minutes of that, so the second plays
        ApiScheduleBlock current = block(11, today, -1000000L, 60 * MINUTE, true);
        ApiScheduleBlock later = block(13, today, 90 * MINUTE, 60 * MINUTE, true);
        radio(List.of(later, other, incomplete, current));

        assertEquals(List.of(current, later), ObbeRixService.ScheduleBlocksForToday);
        assertSame(current, ObbeRixService.CurrentPlayingScheduleBlock);
        assertEquals(MusicController.SongSource.Scheduler, player().getCurrentSongSource());
        assertEquals(1, player().getCurrentSongIndex());
        assertEquals("Slow Morning", player().getCurrentSong().song_name);
        assertTrue(SiffHelper.isStreamingScheduleOrCollection(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void collectionFillsTheTimeUntilTheNextBlock() {
        int today = SiffHelper.getCurrentDayNumber();
        radio(List.of(block(11, today, 20 * MINUTE, 60 * MINUTE, true)));
        assertNull(ObbeRixService.CurrentPlayingScheduleBlock);
        assertEquals(MusicController.SongSource.Collection, player().getCurrentSongSource());
        // four-minute songs until 20 minutes are covered
        assertEquals(5, player().getLocalSongQueue().size());
    }

    @Test
    public void gapBeforeTheNextBlockIsAppendedFromTheCollection() {
        int today = SiffHelper.getCurrentDayNumber();
        // Current started a minute ago and runs 30 minutes, so it ends at minute 29; next starts
        // at minute 39, leaving the ten-minute gap.
        ApiScheduleBlock current = block(11, today, -MINUTE, 30 * MINUTE, true);
        ApiScheduleBlock next = block(13, today, 39 * MINUTE, 30 * MINUTE, true);
        ObbeRixService service = radio(List.of(current, next));
        List<ApiSong> blockSongs = player().getLocalSongQueue();
        assertEquals(9, blockSongs.size());

        // four songs before the end of the block's songs, the ten-minute gap is filled
        player().setCurrentSongIndex(5);
        service.handleSongStateUpdated(false, false);
        assertTrue(Host.idleUntil(() -> !ObbeRixService.IsDownloadingNextScheduleBlock));
        // Nine block songs plus three four-minute collection songs, 12 minutes in all, cover the
        // ten-minute gap, and the block songs keep their places as the first nine.
        assertEquals(12, player().getLocalSongQueue().size());
        assertEquals(blockSongs, player().getLocalSongQueue().subList(0, 9));
        // The last queued song comes from the collection while the playing one is still from the
        // scheduler.
        assertEquals(MusicController.SongSource.Collection, player().getLastSongSource());
        assertEquals(MusicController.SongSource.Scheduler, player().getCurrentSongSource());
    }

    @Test
    public void playlistSongsAreNotRadio() {
        playing("manager@brand.example", "Store Mix");
        assertEquals(MusicController.SongSource.Playlist, player().getCurrentSongSource());
        assertFalse(SiffHelper.isStreamingScheduleOrCollection(RuntimeEnvironment.getApplication()));
        // With the queue reset there is nothing streaming, so the result is still not radio.
        player().resetLocalSongQueue();
        assertFalse(SiffHelper.isStreamingScheduleOrCollection(RuntimeEnvironment.getApplication()));
    }
}
