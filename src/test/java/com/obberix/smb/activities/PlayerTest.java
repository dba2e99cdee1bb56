/*
 * Robolectric tests that drive the player screen, StreamActivity, through its views and check the
 * results against the music controller returned by player() and the service Host created. Each
 * test starts from the inherited signIn or playing helpers. The account's email decides which
 * playlists and radios the drawer offers. Clicks take effect before performClick returns. Work
 * that waits on the backend or on a player being prepared is awaited with Host.idleUntil, which
 * idles the main looper for up to ten seconds and reports whether the condition came true. The
 * text and titles helpers read labels back from the view tree so that assertions compare plain
 * strings.
 */
package com.obberix.smb.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obberix.smb.AppTestBase;
import com.obberix.smb.R;
import com.obberix.smb.api.ApiHandler;
import com.obberix.smb.api.models.ApiSong;
import com.obberix.smb.helpers.MusicController;
import com.obberix.smb.services.ObbeRixService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends AppTestBase {

    /**
     * Casts without checking, so an id that is not a TextView in the current layout fails the test
     * with a ClassCastException rather than an assertion message.
     */
    private static String text(StreamActivity stream, int id) {
        return ((TextView) stream.findViewById(id)).getText().toString();
    }

    /**
     * Walks only the top-level items of the navigation menu, so entries nested inside a submenu
     * would not be listed; headings such as "Your music" count as items and appear in the expected
     * lists.
     */
    private List<String> titles(StreamActivity stream) {
        Menu menu = ((NavigationView) stream.findViewById(R.id.nav_view)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    @Test
    public void drawerListsOwnPlaylistsRadiosAndSettings() {
        // The manager account's drawer ends with Settings, and the debug log view must also show
        // that client registration ran during sign-in.
        StreamActivity stream = signIn("manager@brand.example");
        assertEquals(List.of("Your music", "Store Mix", "Quiet Hours", "Your radios", "Brand Radio",
                "Front Store", "Back Office", "Empty Corner", "Settings"), titles(stream));
        assertTrue(text(stream, R.id.txt_debug_error_log).contains("registerClient called"));

        // Picking Settings must start SettingsActivity, read from the shadow application's queue
        // of started activities rather than launched.
        choose(stream, "Settings");
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerListsPublicPlaylistsWithoutBrandRadioForOtherCustomers() {
        // The trial account gets a different playlist set and no Brand Radio entry; Empty Corner
        // still appears, which radioWithNothingToPlayShowsNoSchedule relies on.
        StreamActivity stream = signIn("trial@shop.example");
        assertEquals(List.of("Your music", "Morning Coffee", "Busy Afternoon", "Your radios", "Empty Corner", "Settings"), titles(stream));
    }

    @Test
    public void playlistPlaysAndMovesThroughTheQueue() {
        StreamActivity stream = playing("manager@brand.example", "Store Mix");
        ApiSong first = player().getCurrentSong();
        assertEquals("Store Mix", stream.getSupportActionBar().getSubtitle());
        assertEquals(first.song_name, text(stream, R.id.txt_song_title));
        assertEquals(first.artist_name, text(stream, R.id.txt_song_artist));
        // 04:00 is the 240000 ms duration Host gives every song: 240 seconds are 4 minutes and 0
        // seconds.
        assertEquals("04:00", text(stream, R.id.txt_song_total_time));
        assertEquals(View.VISIBLE, stream.findViewById(R.id.img_next).getVisibility());

        // On a playlist the same button pauses and resumes, and both flips are visible at once, so
        // no idling is needed here.
        stream.findViewById(R.id.img_play_pause_mute).performClick();
        assertFalse(player().isPlayingMusic());
        stream.findViewById(R.id.img_play_pause_mute).performClick();
        assertTrue(player().isPlayingMusic());

        // Skipping waits on a newly prepared player, so the test idles until index 1 is actually
        // playing before reading the title.
        stream.findViewById(R.id.img_next).performClick();
        assertTrue(Host.idleUntil(() -> player().isPlayingMusic() && player().getCurrentSongIndex() == 1));
        assertEquals(player().getCurrentSong().song_name, text(stream, R.id.txt_song_title));
        assertNotEquals(first.song_name, text(stream, R.id.txt_song_title));

        stream.findViewById(R.id.img_previous).performClick();
        assertTrue(Host.idleUntil(() -> player().isPlayingMusic() && player().getCurrentSongIndex() == 0));
        assertEquals(first.song_name, text(stream, R.id.txt_song_title));

        SeekBar progress = stream.findViewById(R.id.seekbar_progress);
        // Calls the listener directly with fromUser true, as a drag would. 60000 ms is one minute
        // into the four-minute song, and the position is accepted within one second of it.
        shadowOf(progress).getOnSeekBarChangeListener().onProgressChanged(progress, 60000, true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(60000, player().getMediaPlayer().getCurrentPosition(), 1000);
    }

    /**
     * Every MediaPlayer constructed during a test, filled only by the create listener that
     * skippingReleasesReplacedPlayersAndWorksAfterAReset installs; JUnit builds a new test
     * instance per test, so the list starts empty each time.
     */
    private final List<MediaPlayer> created = new ArrayList<>();

    /** Taps next or previous and waits for the song at index; the players replaced on the way are released. */
    private void skip(StreamActivity stream, int button, int index) {
        stream.findViewById(button).performClick();
        assertTrue(Host.idleUntil(() -> player().isPlayingMusic() && player().getCurrentSongIndex() == index));
        assertEquals(player().getCurrentSong().song_name, text(stream, R.id.txt_song_title));
        // the playing song's player and those of the songs beside it
        assertTrue(created.stream().filter(p -> shadowOf(p).getState() != ShadowMediaPlayer.State.END).count() <= 3);
    }

    @Test
    public void skippingReleasesReplacedPlayersAndWorksAfterAReset() {
        // The listener is set before playing so the first players are recorded too; without it
        // created stays empty and the release check in skip passes without checking anything.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created.add(mediaPlayer));
        StreamActivity stream = playing("manager@brand.example", "Store Mix");
        skip(stream, R.id.img_next, 1);
        skip(stream, R.id.img_next, 2);
        skip(stream, R.id.img_previous, 1);
        // After each reset the next skip must still reach the expected index, and the count of
        // players not in the END state must stay at three or fewer across the reset.
        player().resetAllMediaPlayers();
        skip(stream, R.id.img_next, 2);
        player().resetAllMediaPlayers();
        skip(stream, R.id.img_previous, 1);
    }

    @Test
    public void streamErrorMovesOnToTheNextSong() {
        StreamActivity stream = playing("manager@brand.example", "Store Mix");
        // Fires a server-died error on the current player; the test expects the queue to advance
        // to index 1 and play it rather than stop.
        shadowOf(player().getMediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertTrue(Host.idleUntil(() -> player().isPlayingMusic() && player().getCurrentSongIndex() == 1));
        assertEquals(player().getCurrentSong().song_name, text(stream, R.id.txt_song_title));
    }

    @Test
    public void songWithoutArtworkIsShown() {
        StreamActivity stream = playing("manager@brand.example", "Store Mix");
        ApiSong song = player().getCurrentSong();
        // Clears both artwork fields on the song object the controller holds, so the refreshes
        // below have no image to show; refreshing twice covers a second pass over the same song
        // without artwork.
        song.images = null;
        song.album_image = null;
        stream.handleSongStateUpdated(false);
        stream.handleSongStateUpdated(false);
        assertEquals(song.song_name, text(stream, R.id.txt_song_title));
    }

    @Test
    public void nextPageIsFetchedFourSongsBeforeTheEndAndLastSongDimsNext() {
        StreamActivity stream = playing("manager@brand.example", "Store Mix");
        // Size of the first fetched page, the baseline for spotting that the next page has
        // arrived.
        int firstPage = player().getLocalSongQueue().size();
        ObbeRixService service = Host.service.get();

        // Index 10 is still too early for the next page, so CurrentPage stays 1; index 11 below is
        // the first index that requests page 2.
        player().setCurrentSongIndex(10);
        service.handleSongStateUpdated(false, false);
        assertEquals(1, ObbeRixService.CurrentPage);

        player().setCurrentSongIndex(11);
        service.handleSongStateUpdated(false, false);
        assertEquals(2, ObbeRixService.CurrentPage);
        // The page request finishes asynchronously, so the test waits until the queue has grown
        // past the first page.
        assertTrue(Host.idleUntil(() -> player().getLocalSongQueue().size() > firstPage));
        // Store Mix has 18 songs, one of them unplayable
        assertEquals(17, player().getLocalSongQueue().size());

        // Index 16 is the last of the 17 queued songs, so the next button is dimmed to alpha 0.3
        // and disabled.
        player().setCurrentSongIndex(16);
        stream.handleSongStateUpdated(false);
        assertEquals(0.3f, stream.findViewById(R.id.img_next).getAlpha(), 0.001);
        assertFalse(stream.findViewById(R.id.img_next).isEnabled());
    }

    @Test
    public void unplayableSongsAreLeftOutOfTheQueue() {
        playing("trial@shop.example", "Morning Coffee");
        // Morning Coffee holds 7 songs, "Unreleased Demo" has no stream
        assertEquals(6, player().getLocalSongQueue().size());
        // Checks by name that the unplayable song is nowhere in the queue, not only that the count
        // is one lower.
        for (ApiSong song : player().getLocalSongQueue())
            assertNotEquals("Unreleased Demo", song.song_name);
    }

    @Test
    public void radioPlaysTheCurrentBlockAndTheButtonMutes() {
        // Front Store is a radio: songs come from the scheduler, the queue holds 9 songs, and both
        // skip buttons are hidden.
        StreamActivity stream = playing("manager@brand.example", "Front Store");
        assertEquals("Front Store", stream.getSupportActionBar().getSubtitle());
        assertEquals(MusicController.SongSource.Scheduler, player().getCurrentSongSource());
        assertEquals(9, player().getLocalSongQueue().size());
        assertEquals(View.GONE, stream.findViewById(R.id.img_next).getVisibility());
        assertEquals(View.GONE, stream.findViewById(R.id.img_previous).getVisibility());

        // On a radio the play button mutes instead of pausing: left volume drops to 0 while
        // playback goes on, and a second click restores 1.
        stream.findViewById(R.id.img_play_pause_mute).performClick();
        assertTrue(player().isMediaPlayerMuted());
        assertEquals(0f, shadowOf(player().getMediaPlayer()).getLeftVolume(), 0);
        assertTrue(player().isPlayingMusic());
        stream.findViewById(R.id.img_play_pause_mute).performClick();
        assertFalse(player().isMediaPlayerMuted());
        assertEquals(1f, shadowOf(player().getMediaPlayer()).getLeftVolume(), 0);
    }

    @Test
    public void brandRadioPlaysTheMasterSchedule() {
        StreamActivity stream = playing("manager@brand.example", "Brand Radio");
        assertEquals("Brand Radio", stream.getSupportActionBar().getSubtitle());
        assertEquals(MusicController.SongSource.Scheduler, player().getCurrentSongSource());
    }

    @Test
    public void radioWithoutCompleteBlocksPlaysTheCollection() {
        playing("manager@brand.example", "Back Office");
        // Back Office has no complete block, so the controller falls back to the collection as its
        // source.
        assertEquals(MusicController.SongSource.Collection, player().getCurrentSongSource());
        // 30 minutes of four-minute songs
        assertEquals(8, player().getLocalSongQueue().size());
    }

    @Test
    public void radioWithNothingToPlayShowsNoSchedule() {
        StreamActivity stream = signIn("trial@shop.example");
        choose(stream, "Empty Corner");
        // The No schedule dialog appears only after the backend answers, so the test polls the
        // title of the latest dialog. Afterwards the drawer loading flag must be cleared and no
        // queue must exist.
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && "No schedule".equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString())));
        assertFalse(ObbeRixService.IsLoadingDrawerMenuContent);
        assertFalse(player().hasLocalSongQueue());
    }

    private void assertTint(ImageView view, int colour) {
        // Compares against a fresh SRC_ATOP filter built from the resource colour, relying on
        // PorterDuffColorFilter equality to match both colour and mode.
        assertEquals(new PorterDuffColorFilter(ResourcesCompat.getColor(view.getResources(), colour, null), PorterDuff.Mode.SRC_ATOP), view.getColorFilter());
    }

    @Test
    public void heartsSendAndClearTheOpinion() {
        StreamActivity stream = playing("manager@brand.example", "Store Mix");
        ImageView like = stream.findViewById(R.id.img_full_heart);
        ImageView dislike = stream.findViewById(R.id.img_broken_heart);

        // The heart stays disabled while its request is in flight, so waiting until it is enabled
        // again means the answer was handled. A like tints the full heart primary, turns the
        // broken heart grey and marks the song liked.
        like.performClick();
        assertTrue(Host.idleUntil(like::isEnabled));
        assertTint(like, R.color.colorPrimary);
        assertTint(dislike, R.color.md_grey_600);
        assertEquals(Boolean.TRUE, player().getCurrentSong().liked);

        dislike.performClick();
        assertTrue(Host.idleUntil(dislike::isEnabled));
        assertTint(dislike, R.color.colorPrimary);
        assertTint(like, R.color.md_grey_600);

        // Tapping the active dislike again clears the opinion: the heart goes grey and liked
        // becomes null, not false.
        dislike.performClick();
        assertTrue(Host.idleUntil(dislike::isEnabled));
        assertTint(dislike, R.color.md_grey_600);
        assertEquals(null, player().getCurrentSong().liked);
    }

    @Test
    public void failedOpinionRestoresTheHeartWithAToast() {
        StreamActivity stream = playing("manager@brand.example", "Store Mix");
        ImageView like = stream.findViewById(R.id.img_full_heart);
        // An auth token the backend does not accept makes the opinion request fail.
        ApiHandler.ApiAuthToken = "expired";

        like.performClick();
        // The heart is disabled as soon as it is clicked, then re-enabled once the failure is
        // handled, left grey and announced with the error toast.
        assertFalse(like.isEnabled());
        assertTrue(Host.idleUntil(like::isEnabled));
        assertEquals(View.VISIBLE, like.getVisibility());
        assertTint(like, R.color.md_grey_600);
        assertEquals("An error occurred while processing your like request for this song. Please try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheCurrentSong() {
        StreamActivity stream = signIn("manager@brand.example");
        // With nothing chosen yet, share only shows a toast and starts no activity.
        stream.findViewById(R.id.img_share).performClick();
        assertEquals("There is no song playing to share", ShadowToast.getTextOfLatestToast());

        choose(stream, "Store Mix");
        assertTrue(Host.idleUntil(() -> player().isPlayingMusic()));
        // Drops earlier recorded activity starts so that getNextStartedActivity returns the share
        // chooser.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        stream.findViewById(R.id.img_share).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ApiSong song = player().getCurrentSong();
        // Only the end of the shared text, "artist - title", is checked; whatever comes before it
        // may change freely.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(song.artist_name + " - " + song.song_name));
    }

    @Test
    public void volumeBarFollowsTheMusicStreamBothWays() {
        StreamActivity stream = signIn("manager@brand.example");
        AudioManager audio = (AudioManager) stream.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = stream.findViewById(R.id.seekbar_volume);
        // The bar's range equals the music stream's maximum, so progress maps one to one onto
        // stream volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());

        // Setting progress from code still reaches the bar's listener, which writes the music
        // stream volume.
        volume.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // A volume change made outside the bar shows up only once the system settings URI is
        // notified, which the test does by hand.
        stream.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        assertEquals(7, volume.getProgress());
    }
}
