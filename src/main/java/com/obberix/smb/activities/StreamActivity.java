/*
 * Runs the main player screen. onCreate starts and binds ObbeRixService and shows a loading
 * spinner. The service receives this activity through registerClient and drives it through the
 * ObbeRixServiceCallbackInterface methods, among them initializeUI, which builds the drawer, wires
 * the controls and starts a one-second progress loop. Playback goes through the MusicController
 * singleton: the activity reads its current, next and previous songs to fill the titles, times,
 * seek bar and three artwork cards, and passes play state to the service for its media
 * notification. Drawer choices reset the controller and load a playlist or radio schedule blocks,
 * with the service's static flags blocking a second load while one is running.
 */
package com.obberix.smb.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.NavigationView;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.JsonElement;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.obberix.smb.R;
import com.obberix.smb.SiffHelper;
import com.obberix.smb.api.ApiHandler;
import com.obberix.smb.api.models.ApiManagedGroup;
import com.obberix.smb.api.models.ApiNotification;
import com.obberix.smb.api.models.ApiOpinionRequest;
import com.obberix.smb.api.models.ApiPlaylist;
import com.obberix.smb.api.models.ApiScheduleBlock;
import com.obberix.smb.api.models.ApiSong;
import com.obberix.smb.helpers.MusicController;
import com.obberix.smb.interfaces.MusicControllerCallbackInterface;
import com.obberix.smb.interfaces.ObbeRixServiceCallbackInterface;
import com.obberix.smb.services.ObbeRixService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles the primary player layout.
 * Shows the current, next and previous song artwork together with the song controls,
 * a debugging log, and the navigation drawer listing the user's playlists, radios and settings.
 */
public class StreamActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ObbeRixServiceCallbackInterface
{
    //region Layout Views

    @Bind(R.id.toolbar)
    Toolbar toolbar;
    @Bind(R.id.drawer_layout)
    DrawerLayout drawer;
    @Bind(R.id.nav_view)
    NavigationView navigationView;
    @Bind(R.id.img_current_song_artwork)
    ImageView img_current_song_artwork;
    @Bind(R.id.img_broken_heart)
    ImageView img_broken_heart;
    @Bind(R.id.img_full_heart)
    ImageView img_full_heart;
    @Bind(R.id.img_play_pause_mute)
    ImageView img_play_pause_mute;
    @Bind(R.id.img_song_artwork_previous)
    ImageView img_song_artwork_previous;
    @Bind(R.id.img_song_artwork_next)
    ImageView img_song_artwork_next;
    @Bind(R.id.cv_song_artwork_next)
    CardView cv_song_artwork_next;
    @Bind(R.id.cv_song_artwork_previous)
    CardView cv_song_artwork_previous;
    @Bind(R.id.img_volume_down)
    ImageView img_volume_down;
    @Bind(R.id.img_volume_up)
    ImageView img_volume_up;
    @Bind(R.id.txt_song_title)
    TextView txt_song_title;
    @Bind(R.id.txt_song_artist)
    TextView txt_song_artist;
    @Bind(R.id.txt_song_total_time)
    TextView txt_song_total_time;
    @Bind(R.id.txt_song_current_time)
    TextView txt_song_current_time;
    @Bind(R.id.progress_wheel_play_pause)
    ProgressWheel progress_wheel_play_pause;
    @Bind(R.id.seekbar_volume)
    SeekBar seekbar_volume;
    @Bind(R.id.seekbar_progress)
    SeekBar seekbar_progress;
    @Bind(R.id.img_share)
    ImageView img_share;
    @Bind(R.id.img_previous)
    ImageView img_previous;
    @Bind(R.id.img_next)
    ImageView img_next;
    @Bind(R.id.progress_wheel_loading_playlist)
    ProgressWheel progress_wheel_loading_playlist;
    @Bind(R.id.cv_current_song_artwork)
    CardView cv_current_song_artwork;
    @Bind(R.id.layout_song_elapsed_container)
    RelativeLayout layout_song_elapsed_container;
    @Bind(R.id.txt_debug_error_log)
    TextView txt_debug_error_log;
    @Bind(R.id.progress_wheel_full_heart)
    ProgressWheel progress_wheel_full_heart;
    @Bind(R.id.progress_wheel_broken_heart)
    ProgressWheel progress_wheel_broken_heart;

    @Bind(R.id.diagonal_layout)
    FrameLayout diagonal_layout;
    @Bind(R.id.controller_wrapper)
    LinearLayout controller_wrapper;
    @Bind(R.id.artwork_wrapper)
    FrameLayout artwork_wrapper;
    @Bind(R.id.bottom_layout_wrap)
    FrameLayout bottom_layout_wrap;

    //endregion

    //region Private Member Variables
    private ObbeRixService obbeRixService;
    /**
     * Name of the playlist or radio chosen last in the drawer, shown as the toolbar subtitle. It
     * stays empty until a choice is made, so the subtitle is blank at startup.
     */
    private String CurrentEndpointName = "";
    /**
     * These two flags track whether the dislike and like hearts are currently tinted with the
     * accent color. Every path that sets one of them true also sets the other false, so at most
     * one heart is highlighted at a time.
     */
    private boolean hasYellowBrokenHeart = false;
    private boolean hasYellowFullHeart = false;
    /**
     * Maps each drawer menu item to the running position it was added at, with the "Your music"
     * header at 0.
     */
    private final HashMap<MenuItem, Integer> DrawerItems = new HashMap<>();
    /**
     * Source of the per-playlist seed handed to ObbeRixService.CurrentPlaylistSeed in
     * handleStartLoadingPlaylist.
     */
    private Random random = new Random();
    /**
     * Created lazily in the first onResume, then registered in every onResume and unregistered in
     * every onPause.
     */
    private ContentObserver volumeContentObserver = null;
    /**
     * The URL last loaded into each of the three artwork views. loadSongImages compares against
     * these values and skips a load when the URL is unchanged, which matters because the loads
     * bypass Glide's caches.
     */
    private String currentImageName = "";
    private String nextImageName = "";
    private String prevImageName = "";
    /**
     * Created during construction on the main thread, so every runnable posted to it, including
     * the one-second progress loop, runs on the UI thread.
     */
    private final Handler progressHandler = new Handler();
    /**
     * Set once in onCreate; from then on, loadSongImages uses it to prefer the extralarge artwork
     * URL over the large one.
     */
    private boolean isTablet = false;


    //endregion

    //region Activity Lifecycle Methods

    /**
     * Controls the initialization of the activity when it is loaded or reloaded
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The content view must be set before ButterKnife.bind, because bind looks the views up in
        // that layout; any earlier use of a bound field would find null.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stream);
        ButterKnife.bind(this);


        // Set a toolbar to replace the action bar.
        setSupportActionBar(toolbar);
        // Guards the three action-bar calls in case setSupportActionBar leaves no bar. Title
        // display is on because setTitle below writes "Now playing...".
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setElevation(0);
        }

        // The orientation is read once here and captured by the controller_wrapper runnable, so
        // that width is based on the orientation at creation time, not on later rotations.
        final int ori = getResources().getConfiguration().orientation;

        // Tablets may rotate freely and get their two containers resized; every other device is
        // locked to portrait, and isTablet stays false.
        if (SiffHelper.checkIfTablet(this))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            diagonal_layout.setRotation(1F);
            // Posted so the layout params are changed on a later turn of the main queue, after
            // setContentView's layout is attached. The code picks the screen width in portrait and
            // the height in landscape. Example: a 1200x1920 portrait screen gives width 1200, and
            // a 1920x1200 landscape one gives height 1200, so the controls are the same width
            // either way.
            controller_wrapper.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int width = size.x;
                    int height = size.y;

                    ViewGroup.LayoutParams params = controller_wrapper.getLayoutParams();
                    if (ori == Configuration.ORIENTATION_PORTRAIT)
                        params.width = width;
                    else
                        params.width = height;

                    controller_wrapper.requestLayout();
                }
            });

            // Fixes the bottom container at 260 dp, converted to pixels for this screen by
            // SiffHelper.convertDpToPixel, and asks for a new layout.
            bottom_layout_wrap.post(new Runnable()
            {
                @Override
                public void run()
                {
                    ViewGroup.LayoutParams params = bottom_layout_wrap.getLayoutParams();
                    params.height = (int) SiffHelper.convertDpToPixel(260, StreamActivity.this);
                    bottom_layout_wrap.requestLayout();
                }
            });

            isTablet = true;
        } else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Set the page title
        setTitle("Now playing...");

        // The playlist spinner is shown and the artwork hidden until initializeUI calls
        // handleShowLoadingPlaylist(false).
        progress_wheel_loading_playlist.setBarColor(ResourcesCompat.getColor(getResources(), R.color.colorCustomAccent, null));
        progress_wheel_loading_playlist.spin();
        handleShowLoadingPlaylist(true);

        // Bind and start the background music service
        Intent obbeRixServiceIntent = new Intent(this, ObbeRixService.class);
        // The service is started as well as bound, so it keeps running after onDestroy unbinds it.
        // Binding is what hands back its instance.
        startService(obbeRixServiceIntent);
        // obbeRixService stays null until onServiceConnected runs.
        bindService(obbeRixServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // refreshArtworks sizes the cards from artwork_wrapper.getHeight(), which is 0 before
        // layout. Posting the call defers it past the layout work already queued by
        // setContentView.
        cv_current_song_artwork.post(new Runnable()
        {
            @Override
            public void run()
            {
                refreshArtworks();
            }
        });
    }

    /**
     * Initialize all the layout items not related to data specific pieces, such as setting initial disabled states or startup layout views
     */
    @Override
    public void initializeUI()
    {
        // The drawer is built from ObbeRixService's static playlist and group lists, so those
        // must be filled before this runs.
        initializeNavigationMenu();
        // The like and dislike wheels spin from now on, but they are only made visible while an
        // opinion request is in flight.
        progress_wheel_broken_heart.spin();
        progress_wheel_full_heart.spin();


        cv_current_song_artwork.setCardBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
        cv_current_song_artwork.setVisibility(View.VISIBLE);
        img_current_song_artwork.setVisibility(View.VISIBLE);
        img_song_artwork_next.setVisibility(View.VISIBLE);
        img_song_artwork_previous.setVisibility(View.VISIBLE);
        // Reverses the loading state that onCreate set, showing the three artwork cards again.
        handleShowLoadingPlaylist(false);


        // These tints are set in code. handleChangePlayButton repeats the grey filter on the play,
        // previous and next buttons each time it swaps their image.
        progress_wheel_play_pause.setBarColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
        progress_wheel_broken_heart.setBarColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
        progress_wheel_full_heart.setBarColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));

        img_play_pause_mute.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.material_grey, null));
        img_previous.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.material_grey, null));
        img_next.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.material_grey, null));
        img_volume_up.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.material_grey, null));
        img_volume_down.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.material_grey, null));

        // SRC_IN recolors only the drawn pixels of the progress track, keeping its shape and
        // replacing its color.
        seekbar_progress.getProgressDrawable().setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);
        // SeekBar.getThumb exists only from API 16 (Jelly Bean), so on older versions only the
        // track is tinted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            seekbar_progress.getThumb().setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);

        seekbar_volume.getProgressDrawable().setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            seekbar_volume.getThumb().setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);

        // Starts the one-second progress loop. From then on, handleUpdateSongProgress reposts
        // itself until onDestroy removes it.
        progressHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                handleUpdateSongProgress();
            }
        }, 1000);

        // Initialize all the different UI listeners
        initializeListeners();
        // The listeners and the volume bar are wired only here. Before the service calls
        // initializeUI, the controls have no handlers, and obbeRixService, which several handlers
        // use, is still null.
        initializeAudioManager();

        // Passing true also refreshes the media notification. With no prepared current song, this
        // just shows the placeholder artwork.
        handleSongStateUpdated(true);
    }

    /**
     * Initialize the working volume bar, bound to the music stream volume.
     */
    private void initializeAudioManager()
    {
        // Declared final so the seek bar listener below can capture it.
        final AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        // The bar spans 0 to the music stream's maximum volume, so one step of the bar is one
        // volume step. Example: with a maximum of 15, progress 7 sets stream volume 7.
        seekbar_volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekbar_volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // onProgressChanged also fires when the content observer calls setProgress after an
        // outside volume change. That just writes the same volume back. Flags 0 changes the volume
        // without showing the system volume panel.
        seekbar_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onStopTrackingTouch(SeekBar arg0)
            {
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0)
            {
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean arg2)
            {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });
    }

    /**
     * Creates the click listeners for each of the items in our UI.
     */
    private void initializeListeners()
    {
        // A tap disables the heart and swaps it for its spinner until the request's callback
        // restores it, so a second tap cannot start a second request.
        img_broken_heart.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no current song, the tap does nothing and the heart stays enabled.
                if (MusicController.getInstance(StreamActivity.this).getCurrentSong() != null)
                {
                    img_broken_heart.setEnabled(false);
                    progress_wheel_broken_heart.setVisibility(View.VISIBLE);
                    img_broken_heart.setVisibility(View.INVISIBLE);

                    // A second tap on a highlighted heart clears the opinion instead of sending it
                    // again. false selects the dislike heart in resetHeartItem.
                    if (hasYellowBrokenHeart)
                        resetHeartItem(false);
                    else
                    {
                        // This branch runs only when the dislike heart is not highlighted. A
                        // request with liked = false is sent for the current song's song_id.
                        ApiOpinionRequest opinionRequest = new ApiOpinionRequest();
                        opinionRequest.liked = false;

                        // The local song is marked disliked before the server answers.
                        // resetHeartImageColors reads this value the next time the song state is
                        // refreshed.
                        MusicController.getInstance(StreamActivity.this).getCurrentSong().liked = false;
                        ApiHandler.getService().setSongLikedOrDisliked(MusicController.getInstance(StreamActivity.this).getCurrentSong().song_id, opinionRequest, new Callback<JsonElement>()
                        {
                            @Override
                            public void success(JsonElement jsonElement, Response response)
                            {
                                img_broken_heart.setEnabled(true);
                                progress_wheel_broken_heart.setVisibility(View.INVISIBLE);
                                img_broken_heart.setVisibility(View.VISIBLE);

                                // Because this request is only sent from the unhighlighted state,
                                // this branch normally flips hasYellowBrokenHeart from false to
                                // true and tints the heart with the accent color.
                                if (hasYellowBrokenHeart)
                                {
                                    img_broken_heart.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.md_grey_600, null));
                                    hasYellowBrokenHeart = false;
                                } else
                                {
                                    img_broken_heart.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                                    hasYellowBrokenHeart = true;
                                }
                                // Disliking clears any like highlight, keeping at most one heart
                                // highlighted.
                                img_full_heart.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.md_grey_600, null));
                                hasYellowFullHeart = false;
                            }

                            @Override
                            public void failure(RetrofitError error)
                            {
                                // On failure, the heart and its enabled state come back, but the
                                // tints and flags are left unchanged and the user sees a toast.
                                img_broken_heart.setEnabled(true);
                                progress_wheel_broken_heart.setVisibility(View.INVISIBLE);
                                img_broken_heart.setVisibility(View.VISIBLE);
                                Toast.makeText(StreamActivity.this, "An error occurred while processing your dislike request for this song. Please try again later.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        });

        // Mirror of the dislike heart with liked = true: a tap on a highlighted heart clears the
        // opinion through resetHeartItem(true), and otherwise it sends a like and highlights this
        // heart on success.
        img_full_heart.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (MusicController.getInstance(StreamActivity.this).getCurrentSong() != null)
                {
                    img_full_heart.setEnabled(false);
                    progress_wheel_full_heart.setVisibility(View.VISIBLE);
                    img_full_heart.setVisibility(View.INVISIBLE);

                    // A second tap on a highlighted like heart clears the opinion. true selects
                    // the like heart in resetHeartItem.
                    if (hasYellowFullHeart)
                        resetHeartItem(true);
                    else
                    {
                        ApiOpinionRequest opinionRequest = new ApiOpinionRequest();
                        opinionRequest.liked = true;
                        MusicController.getInstance(StreamActivity.this).getCurrentSong().liked = true;
                        ApiHandler.getService().setSongLikedOrDisliked(MusicController.getInstance(StreamActivity.this).getCurrentSong().song_id, opinionRequest, new Callback<JsonElement>()
                        {
                            @Override
                            public void success(JsonElement jsonElement, Response response)
                            {
                                img_full_heart.setEnabled(true);
                                progress_wheel_full_heart.setVisibility(View.INVISIBLE);
                                img_full_heart.setVisibility(View.VISIBLE);

                                if (hasYellowFullHeart)
                                {
                                    img_full_heart.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.md_grey_600, null));
                                    hasYellowFullHeart = false;
                                } else
                                {
                                    // Success from the unhighlighted state ends here, with the
                                    // like heart tinted and hasYellowFullHeart true; the dislike
                                    // heart is then forced grey.
                                    img_full_heart.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                                    hasYellowFullHeart = true;
                                }
                                img_broken_heart.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.md_grey_600, null));
                                hasYellowBrokenHeart = false;
                            }

                            @Override
                            public void failure(RetrofitError error)
                            {
                                img_full_heart.setEnabled(true);
                                progress_wheel_full_heart.setVisibility(View.INVISIBLE);
                                img_full_heart.setVisibility(View.VISIBLE);
                                Toast.makeText(StreamActivity.this, "An error occurred while processing your like request for this song. Please try again later.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        });

        // The button acts only when the controller has a local song queue; otherwise a tap does
        // nothing.
        img_play_pause_mute.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (MusicController.getInstance(StreamActivity.this).hasLocalSongQueue())
                {
                    img_play_pause_mute.setEnabled(false);
                    // In schedule or collection streaming, the button toggles mute on the
                    // controller. For playlists, it toggles between pause and play.
                    if (SiffHelper.isStreamingScheduleOrCollection(StreamActivity.this))
                        MusicController.getInstance(StreamActivity.this).toggleIsMediaPlayerMuted();
                    else
                    {
                        if (MusicController.getInstance(StreamActivity.this).isPlayingMusic())
                            MusicController.getInstance(StreamActivity.this).pauseMusic();
                        else
                        {
                            MusicController.getInstance(StreamActivity.this).playMusic();
                            // Audio focus is requested through the service only when playback
                            // resumes, not when pausing.
                            obbeRixService.requestAudioFocus();

                        }
                    }

                    // The icon and notification are refreshed after the controller state changes,
                    // so they show the new state.
                    handleChangePlayButton();
                    handleUpdateMediaNotification();
                    img_play_pause_mute.setEnabled(true);
                }
            }
        });

        // Both buttons only delegate; each handler checks for itself whether a move is allowed.
        img_next.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                handleGoToNextSong();
            }
        });

        img_previous.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                handleGoToPreviousSong();
            }
        });

        img_share.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                ApiSong currentPlayingSong = MusicController.getInstance(StreamActivity.this).getCurrentSong();

                // With nothing playing, only a short toast is shown. The toast uses the service as
                // its context.
                if (currentPlayingSong == null)
                    Toast.makeText(obbeRixService, "There is no song playing to share", Toast.LENGTH_SHORT).show();
                else
                {
                    img_share.setEnabled(false);
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Share this song");
                    // Builds plain text in the form "… on <app name>, <artist> - <song>" and lets
                    // the system chooser pick the app that sends it.
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "Hey check out this song I just discovered on " + getString(R.string.app_name) +
                            ", " + currentPlayingSong.artist_name + " - " + currentPlayingSong.song_name);
                    startActivity(Intent.createChooser(sharingIntent, "Share this song"));
                    // The button is disabled for the moment startActivity runs and is re-enabled
                    // right after, without waiting for the chooser to close.
                    img_share.setEnabled(true);
                }
            }
        });

        seekbar_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags seek; the progress loop's own setProgress calls come in with
                // fromUser false and are ignored here. Progress is in milliseconds because
                // handleSongStateUpdated sets the bar's max to the duration. Example: dragging to
                // 90000 seeks to 1.5 minutes and shows "01:30".
                if (fromUser && MusicController.getInstance(StreamActivity.this).getMediaPlayer() != null)
                {
                    MusicController.getInstance(StreamActivity.this).getMediaPlayer().seekTo(progress);
                    Date date = new Date(MusicController.getInstance(StreamActivity.this).getMediaPlayer().getCurrentPosition());
                    txt_song_current_time.setText(new SimpleDateFormat("mm:ss").format(date));
                }
            }
        });
    }

    /**
     * isLikeHeart true handles the like heart, and false handles the dislike heart. The server
     * opinion and the local liked value are both cleared. On success the tapped heart's highlight
     * flips, which from the highlighted state greys it. Nothing is done when there is no current
     * song.
     */
    private void resetHeartItem(final boolean isLikeHeart)
    {

        // Both outcomes below re-enable the heart chosen by isLikeHeart and hide its spinner,
        // undoing what the click handler set up.
        if (MusicController.getInstance(StreamActivity.this).getCurrentSong() != null)
        {
            // Clearing liked to null makes resetHeartImageColors grey both hearts on the next
            // song-state refresh.
            MusicController.getInstance(StreamActivity.this).getCurrentSong().liked = null;
            ApiHandler.getService().resetSongLikedOrDisliked(MusicController.getInstance(StreamActivity.this).getCurrentSong().song_id, new Callback<JsonElement>()
            {
                @Override
                public void success(JsonElement jsonElement, Response response)
                {
                    // Reached from a highlighted heart, so the flip below turns it from true to
                    // false and grey, and the other heart is also forced grey. Both hearts end up
                    // unhighlighted.
                    if (isLikeHeart)
                    {
                        img_full_heart.setEnabled(true);
                        progress_wheel_full_heart.setVisibility(View.INVISIBLE);
                        img_full_heart.setVisibility(View.VISIBLE);
                        if (hasYellowFullHeart)
                        {
                            img_full_heart.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.md_grey_600, null));
                            hasYellowFullHeart = false;
                        } else
                        {
                            img_full_heart.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                            hasYellowFullHeart = true;
                        }
                        img_broken_heart.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.md_grey_600, null));
                        hasYellowBrokenHeart = false;
                    } else
                    {
                        img_broken_heart.setEnabled(true);
                        progress_wheel_broken_heart.setVisibility(View.INVISIBLE);
                        img_broken_heart.setVisibility(View.VISIBLE);
                        if (hasYellowBrokenHeart)
                        {
                            img_broken_heart.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.md_grey_600, null));
                            hasYellowBrokenHeart = false;
                        } else
                        {
                            img_broken_heart.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                            hasYellowBrokenHeart = true;
                        }
                        img_full_heart.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.md_grey_600, null));
                        hasYellowFullHeart = false;
                    }
                }

                @Override
                public void failure(RetrofitError error)
                {
                    // On failure, only the tapped heart is restored; the local liked value stays
                    // null while the server keeps its old opinion.
                    if (isLikeHeart)
                    {
                        img_full_heart.setEnabled(true);
                        progress_wheel_full_heart.setVisibility(View.INVISIBLE);
                        img_full_heart.setVisibility(View.VISIBLE);
                    } else
                    {
                        img_broken_heart.setEnabled(true);
                        progress_wheel_broken_heart.setVisibility(View.INVISIBLE);
                        img_broken_heart.setVisibility(View.VISIBLE);
                    }
                    Toast.makeText(StreamActivity.this, "Something went wrong while submitting your opinion of this song.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Pulls the bitmap of the current song artwork and updates the overall Media Notification
     */
    private void handleUpdateMediaNotification()
    {
        // Takes the view's drawing cache, so the bitmap is whatever the ImageView last drew, not
        // the image being loaded. Because obbeRixService is dereferenced directly, this can only
        // run once the service has connected.
        img_current_song_artwork.buildDrawingCache();
        Bitmap artwork = img_current_song_artwork.getDrawingCache();
        obbeRixService.handleUpdateMediaNotification(artwork);
    }

    /**
     * Restores the player controls after moving to another song so the player doesn't stay in an indeterminate state.
     */
    @Override
    public void updateUiAfterNextOrPreviousSong()
    {
        // Re-enables next and previous and swaps the spinner back for the play button. The seek
        // bar goes back to 0 for the new track.
        img_next.setEnabled(true);
        img_previous.setEnabled(true);
        img_play_pause_mute.setVisibility(View.VISIBLE);
        progress_wheel_play_pause.setVisibility(View.INVISIBLE);
        progress_wheel_play_pause.stopSpinning();
        seekbar_progress.setProgress(0);
    }

    /**
     * Moves to the previous song in the local queue and updates the UI accordingly.
     */
    @Override
    public void handleGoToPreviousSong()
    {
        // Allowed only in playlist mode with a local queue. In schedule or collection streaming,
        // the previous button is hidden by setIsStreamingScheduleOrCollectionMode, and this guard
        // covers callers that bypass the button.
        if (!SiffHelper.isStreamingScheduleOrCollection(this) && MusicController.getInstance(this).hasLocalSongQueue())
        {
            obbeRixService.requestAudioFocus();

            // The controls are locked and the play button is replaced by a spinner until one of
            // the callbacks below restores them.
            img_previous.setEnabled(false);
            img_next.setEnabled(false);
            img_play_pause_mute.setVisibility(View.INVISIBLE);
            progress_wheel_play_pause.setVisibility(View.VISIBLE);
            progress_wheel_play_pause.spin();

            // Attempt to load the song
            MusicController.getInstance(this).goToPreviousSong(new MusicControllerCallbackInterface()
            {
                @Override
                public void onBufferingStarted()
                {
                }

                @Override
                public void onBufferingFinished()
                {
                }

                // The new track is ready: the controls come back, playback starts if the
                // controller is not already playing, and the whole UI is refreshed for the new
                // song.
                @Override
                public void onMediaPlayerPrepared()
                {
                    // if the track could be loaded, we respond here.
                    img_next.setEnabled(true);
                    img_previous.setEnabled(true);
                    img_play_pause_mute.setVisibility(View.VISIBLE);
                    progress_wheel_play_pause.setVisibility(View.INVISIBLE);
                    progress_wheel_play_pause.stopSpinning();

                    if (!MusicController.getInstance(StreamActivity.this).isPlayingMusic())
                        MusicController.getInstance(StreamActivity.this).playMusic();

                    handleSongStateUpdated(true);
                }

                // The load failed: the controls are unlocked and the UI is refreshed for whatever
                // the controller now reports.
                @Override
                public void startMusicFailed()
                {
                    // If the track couldn't be loaded, we respond here.
                    img_next.setEnabled(true);
                    img_previous.setEnabled(true);
                    img_play_pause_mute.setVisibility(View.VISIBLE);
                    progress_wheel_play_pause.setVisibility(View.INVISIBLE);
                    progress_wheel_play_pause.stopSpinning();

                    handleSongStateUpdated(true);
                }

                @Override
                public void onSongCompleted(boolean wasLastSong)
                {
                    // Only refresh the UI when more songs follow.
                    if (!wasLastSong)
                        handleSongStateUpdated(true);
                }

                // When the whole playlist ends, it restarts through handleStartLoadingPlaylist,
                // which resets the controller and draws a new seed. Nothing happens if the service
                // has no current playlist.
                @Override
                public void onPlaylistFinished()
                {
                    if (ObbeRixService.CurrentPlaylist != null)
                        handleStartLoadingPlaylist(ObbeRixService.CurrentPlaylist);
                }
            }, null);

            // If the controller is already playing right after the request, the controls are
            // restored at once instead of waiting for a callback.
            if (MusicController.getInstance(this).isPlayingMusic())
            {
                img_next.setEnabled(true);
                img_previous.setEnabled(true);
                seekbar_progress.setProgress(0);
                img_play_pause_mute.setVisibility(View.VISIBLE);
                progress_wheel_play_pause.setVisibility(View.INVISIBLE);
                progress_wheel_play_pause.stopSpinning();
            }
        }
    }

    /**
     * Moves to the next song in the local queue and updates the UI accordingly.
     */
    @Override
    public void handleGoToNextSong()
    {
        // Like handleGoToPreviousSong, but it also refuses on the last song of the queue, matching
        // handleChangePlayButton, which dims and disables the next button in that case.
        if (!SiffHelper.isStreamingScheduleOrCollection(this) && MusicController.getInstance(this).hasLocalSongQueue() && !MusicController.getInstance(this).isLastSongInQueue())
        {
            obbeRixService.requestAudioFocus();

            img_next.setEnabled(false);
            img_previous.setEnabled(false);
            img_play_pause_mute.setVisibility(View.INVISIBLE);
            progress_wheel_play_pause.setVisibility(View.VISIBLE);
            progress_wheel_play_pause.spin();

            // Attempt to load the song
            MusicController.getInstance(this).goToNextSong(new MusicControllerCallbackInterface()
            {
                @Override
                public void onBufferingStarted()
                {
                }

                @Override
                public void onBufferingFinished()
                {
                }

                // Same handling as for the previous song: the controls come back, playback starts
                // if needed, and the UI is refreshed, which also moves the three artwork cards one
                // song on.
                @Override
                public void onMediaPlayerPrepared()
                {
                    // if the track could be loaded, we respond here.
                    img_next.setEnabled(true);
                    img_previous.setEnabled(true);
                    img_play_pause_mute.setVisibility(View.VISIBLE);
                    progress_wheel_play_pause.setVisibility(View.INVISIBLE);
                    progress_wheel_play_pause.stopSpinning();

                    if (!MusicController.getInstance(StreamActivity.this).isPlayingMusic())
                        MusicController.getInstance(StreamActivity.this).playMusic();

                    handleSongStateUpdated(true);
                }

                @Override
                public void startMusicFailed()
                {
                    // If the track couldn't be loaded, we respond here.
                    img_next.setEnabled(true);
                    img_previous.setEnabled(true);
                    img_play_pause_mute.setVisibility(View.VISIBLE);
                    progress_wheel_play_pause.setVisibility(View.INVISIBLE);
                    progress_wheel_play_pause.stopSpinning();

                    handleSongStateUpdated(true);
                }

                @Override
                public void onSongCompleted(boolean wasLastSong)
                {
                    // Only refresh the UI when more songs follow.
                    if (!wasLastSong)
                        handleSongStateUpdated(true);
                }

                // The playlist is restarted with a new seed once the last song finishes, provided
                // the service still holds a current playlist.
                @Override
                public void onPlaylistFinished()
                {
                    if (ObbeRixService.CurrentPlaylist != null)
                        handleStartLoadingPlaylist(ObbeRixService.CurrentPlaylist);
                }
            }, null);

            // Unlike the previous-song path, this does not reset the seek bar; it only restores
            // the controls when music is already playing.
            if (MusicController.getInstance(this).isPlayingMusic())
            {
                img_next.setEnabled(true);
                img_previous.setEnabled(true);
                img_play_pause_mute.setVisibility(View.VISIBLE);
                progress_wheel_play_pause.setVisibility(View.INVISIBLE);
                progress_wheel_play_pause.stopSpinning();
            }
        }
    }

    /**
     * Switches the player controls between schedule/collection streaming and playlist playback.
     *
     * @param streamingRadio If enabled, the song progress bar and the next/previous buttons are hidden
     */
    private void setIsStreamingScheduleOrCollectionMode(boolean streamingRadio)
    {
        // GONE removes the elapsed-time row and the next and previous buttons from the layout
        // entirely, so the rest of the controls close the gap in radio mode.
        layout_song_elapsed_container.setVisibility(streamingRadio ? View.GONE : View.VISIBLE);
        img_next.setVisibility(streamingRadio ? View.GONE : View.VISIBLE);
        img_previous.setVisibility(!streamingRadio ? View.VISIBLE : View.GONE);

        // The play button is redrawn because its image depends on the mode: a speaker icon in
        // radio mode, play or pause in playlist mode.
        handleChangePlayButton();
    }

    /**
     * Called every 1 second, this function is used to update the player UI each second while a media stream is being played
     */
    private void handleUpdateSongProgress()
    {
        // The next tick is scheduled before the work is done, so the loop keeps running every
        // second while paused or idle, until onDestroy removes all callbacks from progressHandler.
        progressHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                handleUpdateSongProgress();
            }
        }, 1000);

        // The position is only read while playing, so a paused track keeps its last shown time.
        // Example: a position of 125000 ms sets progress 125000 and shows "02:05".
        if (MusicController.getInstance(this).isPlayingMusic())
        {
            seekbar_progress.setProgress(MusicController.getInstance(this).getMediaPlayer().getCurrentPosition());
            Date date = new Date(MusicController.getInstance(this).getMediaPlayer().getCurrentPosition());
            txt_song_current_time.setText(new SimpleDateFormat("mm:ss").format(date));
        }
    }

    /**
     * Renders the play, pause or mute (radio-only) button according to the current player state
     */
    private void handleChangePlayButton()
    {
        // Re-enabled on every call, which undoes the disable in the play button's click handler.
        img_play_pause_mute.setEnabled(true);
        // In schedule or collection mode, the icon shows the mute state; otherwise, it shows pause
        // while playing and play while stopped.
        if (SiffHelper.isStreamingScheduleOrCollection(this))
        {
            if (MusicController.getInstance(this).isMediaPlayerMuted())
                img_play_pause_mute.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_off_black_24dp));
            else
                img_play_pause_mute.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_up_black_24dp));
        } else
        {
            if (MusicController.getInstance(this).isPlayingMusic())
                img_play_pause_mute.setImageDrawable(getResources().getDrawable(R.drawable.img_pause_circle));
            else
                img_play_pause_mute.setImageDrawable(getResources().getDrawable(R.drawable.ic_dirk_play_button2));
        }

        // Also, disable the next button if this is the last song in the queue

        if (MusicController.getInstance(this).isLastSongInQueue())
        {
            // The next button is dimmed to 30% opacity and disabled at the end of the queue; in
            // all other cases, it is restored to full opacity and enabled.
            img_next.setAlpha(0.3f);
            img_next.setEnabled(false);
        } else
        {
            img_next.setAlpha(1f);
            img_next.setEnabled(true);
        }
        // Ensure the color filter is still set on the play button since it is just an image source
        img_play_pause_mute.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.material_grey, null));
        img_previous.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.material_grey, null));
        img_next.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.material_grey, null));
    }

    /**
     * Reset the 'like' and 'dislike' heart icons depending on the song's liked state.
     *
     * @param currentPlayingSong
     */
    private void resetHeartImageColors(ApiSong currentPlayingSong)
    {
        // liked is a nullable Boolean with three states: true highlights the like heart, false
        // highlights the dislike heart, and null, like a null song, greys both.
        if (currentPlayingSong != null && currentPlayingSong.liked != null)
        {
            if (currentPlayingSong.liked)
            {
                hasYellowBrokenHeart = false;
                hasYellowFullHeart = true;
                img_full_heart.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                img_broken_heart.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.md_grey_600, null));
            } else
            {
                hasYellowBrokenHeart = true;
                hasYellowFullHeart = false;
                img_full_heart.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.md_grey_600, null));
                img_broken_heart.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
            }
        } else
        {
            hasYellowBrokenHeart = false;
            hasYellowFullHeart = false;
            img_broken_heart.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.md_grey_600, null));
            img_full_heart.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.md_grey_600, null));
        }
    }

    /**
     * Clears the song details shown in the player.
     */
    private void displayNoCurrentSong()
    {
        txt_song_title.setText("");
        txt_song_artist.setText("");
        // With no song, the bar gets the same 1000 max used for very short tracks, and its
        // progress is reset to 0.
        seekbar_progress.setMax(1000);
        seekbar_progress.setProgress(0);

        resetHeartImageColors(null);
    }

    /**
     * Responsible for updating all player elements related to both the playing song and media player state.
     * This includes all UI updates.
     *
     * @param updateMediaNotification
     */
    @Override
    public void handleSongStateUpdated(boolean updateMediaNotification)
    {
        // Sets the title and subtitle first, so they update even when no song is ready and only
        // placeholders are shown.
        MusicController musicController = MusicController.getInstance(this);
        this.setTitle("Now playing...");
        this.getSupportActionBar().setSubtitle(CurrentEndpointName);

        ApiSong currentPlayingSong = musicController.getCurrentSong();
        // The song details are drawn only with a current song, a prepared flag and a media player.
        // Any missing piece falls through to the placeholder artwork, and the text fields keep
        // their old values.
        if (currentPlayingSong != null && musicController.IsMediaPlayerPrepared && musicController.getMediaPlayer() != null)
        {
            long currentSongDuration;
            // getDuration throws IllegalStateException when the player is in a state that does not
            // allow it. In that case, all players are reset, placeholders are shown and the method
            // returns before touching the text or the notification.
            try
            {
                currentSongDuration = musicController.getMediaPlayer().getDuration();
            } catch (IllegalStateException e)
            {
                e.printStackTrace();
                musicController.resetAllMediaPlayers();
                img_song_artwork_next.setImageResource(R.drawable.obberix_artwork_placeholder);
                img_song_artwork_previous.setImageResource(R.drawable.obberix_artwork_placeholder);
                img_current_song_artwork.setImageResource(R.drawable.obberix_artwork_placeholder);
                return;
            }

            Date currentSongDurationDate = new Date(currentSongDuration);
            ApiSong nextPlayingSong = musicController.getNextSong();
            ApiSong previousPlayingSong = musicController.getPreviousSong();

            // The hearts and artwork are refreshed before the text fields.
            resetHeartImageColors(currentPlayingSong);
            loadSongImages(currentPlayingSong, nextPlayingSong, previousPlayingSong);
            txt_song_title.setText(currentPlayingSong.song_name);
            txt_song_artist.setText(currentPlayingSong.artist_name);

            // A duration of 5832704 is not displayed
            if (currentSongDuration != 5832704)
                txt_song_total_time.setText(new SimpleDateFormat("mm:ss").format(currentSongDurationDate));

            // A position of 100 ms or less counts as the start of the track and sets the elapsed
            // time to "00:00".
            if (MusicController.getInstance(this).getMediaPlayer().getCurrentPosition() <= 100)
                txt_song_current_time.setText("00:00");
            // The bar's max is the duration in milliseconds, so progress matches
            // getCurrentPosition directly. Durations of 999 ms or less fall back to 1000. Example:
            // 183000 ms gives max 183000 and the total time "03:03".
            if (musicController.getMediaPlayer().getDuration() > 999)
                seekbar_progress.setMax(musicController.getMediaPlayer().getDuration());
            else
                seekbar_progress.setMax(1000);

            // The media notification is refreshed only when the caller passes true.
            if (updateMediaNotification)
                handleUpdateMediaNotification();

            handleChangePlayButton();

            // The service is told about the new state after the UI is drawn, with both of its
            // flags false.
            obbeRixService.handleSongStateUpdated(false, false);
        } else
        {
            // Only the three artworks are reset here; the title, artist, times and hearts keep
            // whatever they last showed.
            img_song_artwork_next.setImageResource(R.drawable.obberix_artwork_placeholder);
            img_song_artwork_previous.setImageResource(R.drawable.obberix_artwork_placeholder);
            img_current_song_artwork.setImageResource(R.drawable.obberix_artwork_placeholder);
        }
    }

    /**
     * Loads the current, next and previous artwork into their three views. For each song, the
     * large image URL is used, or the extralarge one on tablets, with album_image as the fallback
     * when the images object or that size is missing. A view is reloaded only when its URL differs
     * from the one stored for it, and a missing next or previous song hides its card. Only the
     * current artwork has a listener, which shows the card and refreshes the media notification.
     */
    private void loadSongImages(ApiSong currentPlayingSong, ApiSong nextPlayingSong, ApiSong previousPlayingSong)
    {
        String curimg;

        img_current_song_artwork.setVisibility(View.VISIBLE);
        cv_current_song_artwork.setVisibility(View.VISIBLE);

        // use large image for phones, extralarge for tablets
        if (currentPlayingSong.images != null && currentPlayingSong.images.large != null)
            curimg = currentPlayingSong.images.large;
        else
            curimg = currentPlayingSong.album_image;

        // On tablets, this choice replaces the phone choice above; it does not combine with it. A
        // tablet with only a large image therefore falls back to album_image.
        if (isTablet)
        {
            if (currentPlayingSong.images != null && currentPlayingSong.images.extralarge != null)
                curimg = currentPlayingSong.images.extralarge;
            else
                curimg = currentPlayingSong.album_image;
        }

        // TextUtils.equals treats two nulls as equal, so the first load always runs because the
        // stored name starts as an empty string.
        if (!TextUtils.equals(currentImageName, curimg))
        {
            currentImageName = curimg;

            // Glide.with(Activity) throws when the activity is already destroyed; the catch block
            // repeats the same request with the application context, so the load still goes ahead.
            try
            {
                // Disk and memory caching are both off, so every load refetches the image. The
                // name check above is what stops a refetch on each song-state refresh.
                Glide.with(this)
                        .load(curimg)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .placeholder(R.drawable.obberix_artwork_placeholder)
                        .centerCrop()
                        .listener(new RequestListener<String, GlideDrawable>()
                        {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource)
                            {
                                img_current_song_artwork.setVisibility(View.VISIBLE);
                                cv_current_song_artwork.setVisibility(View.VISIBLE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource)
                            {
                                // Returning false below lets Glide put the image into the view
                                // only after this listener returns. The first notification update
                                // therefore still captures the old drawing, and the one 200 ms
                                // later captures the new artwork.
                                handleUpdateMediaNotification();
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable()
                                {
                                    public void run()
                                    {
                                        handleUpdateMediaNotification();
                                    }
                                }, 200);
                                img_current_song_artwork.setVisibility(View.VISIBLE);
                                cv_current_song_artwork.setVisibility(View.VISIBLE);
                                return false;
                            }
                        })
                        .into(img_current_song_artwork);
            } catch (Exception e)
            {
                Glide
                        .with(getApplicationContext())
                        .load(curimg)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .placeholder(R.drawable.obberix_artwork_placeholder)
                        .centerCrop()
                        .listener(new RequestListener<String, GlideDrawable>()
                        {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource)
                            {
                                img_current_song_artwork.setVisibility(View.VISIBLE);
                                cv_current_song_artwork.setVisibility(View.VISIBLE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource)
                            {
                                handleUpdateMediaNotification();
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable()
                                {
                                    public void run()
                                    {
                                        handleUpdateMediaNotification();
                                    }
                                }, 200);
                                img_current_song_artwork.setVisibility(View.VISIBLE);
                                cv_current_song_artwork.setVisibility(View.VISIBLE);
                                return false;
                            }
                        })
                        .into(img_current_song_artwork);

            }
        }

        // Next and previous artwork use the same URL choice and change check but no listener,
        // since only the current artwork feeds the media notification.
        if (nextPlayingSong != null)
        {
            img_song_artwork_next.setVisibility(View.VISIBLE);
            cv_song_artwork_next.setVisibility(View.VISIBLE);
            String img;

            // use large image for phones, extralarge for tablets
            if (nextPlayingSong.images != null && nextPlayingSong.images.large != null)
                img = nextPlayingSong.images.large;
            else
                img = nextPlayingSong.album_image;

            if (isTablet)
            {
                if (nextPlayingSong.images != null && nextPlayingSong.images.extralarge != null)
                    img = nextPlayingSong.images.extralarge;
                else
                    img = nextPlayingSong.album_image;
            }

            if (!TextUtils.equals(nextImageName, img))
            {
                nextImageName = img;

                try
                {
                    Glide
                            .with(this)
                            .load(img)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .placeholder(R.drawable.obberix_artwork_placeholder)
                            .centerCrop()
                            .into(img_song_artwork_next);
                } catch (Exception e)
                {
                    Glide.with(getApplicationContext())
                            .load(img)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .placeholder(R.drawable.obberix_artwork_placeholder)
                            .centerCrop()
                            .into(img_song_artwork_next);
                }
            }
        } else
        {
            // With no next song, the card is hidden but keeps its space, and nextImageName keeps
            // the old URL. If the same song later becomes next again, no reload happens.
            img_song_artwork_next.setVisibility(View.INVISIBLE);
            cv_song_artwork_next.setVisibility(View.INVISIBLE);
        }

        if (previousPlayingSong != null)
        {
            img_song_artwork_previous.setVisibility(View.VISIBLE);
            cv_song_artwork_previous.setVisibility(View.VISIBLE);

            String img;
            if (previousPlayingSong.images != null && previousPlayingSong.images.large != null)
                img = previousPlayingSong.images.large;
            else
                img = previousPlayingSong.album_image;

            if (isTablet)
            {
                if (previousPlayingSong.images != null && previousPlayingSong.images.extralarge != null)
                    img = previousPlayingSong.images.extralarge;
                else
                    img = previousPlayingSong.album_image;
            }

            if (!TextUtils.equals(prevImageName, img))
            {
                prevImageName = img;
                try
                {
                    Glide
                            .with(this)
                            .load(img)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .placeholder(R.drawable.obberix_artwork_placeholder)
                            .centerCrop()
                            .into(img_song_artwork_previous);
                } catch (Exception e)
                {
                    Glide.with(getApplicationContext())
                            .load(img)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .placeholder(R.drawable.obberix_artwork_placeholder)
                            .centerCrop()
                            .into(img_song_artwork_previous);
                }
            }
        } else
        {
            // Hidden with INVISIBLE, like the next card, so the layout does not shift when there
            // is no previous song.
            img_song_artwork_previous.setVisibility(View.INVISIBLE);
            cv_song_artwork_previous.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Initializes the navigation menu with the listing of all user playlists, and their running radio stations.
     */
    private void initializeNavigationMenu()
    {
        // The menu's list view is read as child 0 of the NavigationView only to turn off its
        // scroll bar, which is skipped when it is null.
        NavigationMenuView navigationMenuView = (NavigationMenuView) navigationView.getChildAt(0);

        // Initialize all the navigation view items
        Menu menu = navigationView.getMenu();
        // Positions run in insertion order. Example: with 3 playlists, "Your music" is 0, the
        // playlists are 1 to 3, "Your radios" is 4, "Brand Radio" is 5 when shown, and the managed
        // groups start at 6 (or at 5 without Brand Radio).
        int drawerItemIndex = 0;
        // The order of adding matters, because onNavigationItemSelected turns a menu position back
        // into a list index by subtracting the header, playlist and optional "Brand Radio" counts.
        // drawerItemIndex counts positions in this same order, starting with this header at 0.
        DrawerItems.put(menu.add(R.id.drawer_group_main_0, 0, 0, "Your music").setIcon(R.drawable.music).setEnabled(false), drawerItemIndex);
        // Every playlist item shares one item id, so onNavigationItemSelected tells them apart
        // only by menu position.
        for (ApiPlaylist userPlaylist : ObbeRixService.UserPlaylists)
            DrawerItems.put(menu.add(R.id.drawer_group_main_0, R.id.drawer_item_id_playlist_item, 0, userPlaylist.name).setEnabled(true), ++drawerItemIndex);
        DrawerItems.put(menu.add(R.id.drawer_group_main_1, 0, 0, "Your radios").setIcon(R.drawable.ic_radio_black_24dp).setEnabled(false), ++drawerItemIndex);

        // fetch setting value
        boolean hasMasterSchedule = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.setting_has_master_schedule), false);

        // "Brand Radio" is added only when the setting is true; onNavigationItemSelected reads the
        // same setting to know whether to skip this position.
        if (hasMasterSchedule)
            DrawerItems.put(menu.add(R.id.drawer_group_main_1, R.id.drawer_item_id_managed_group_master, 0, "Brand Radio").setEnabled(true), ++drawerItemIndex);
        for (ApiManagedGroup managedGroup : ObbeRixService.ManagedGroups)
            DrawerItems.put(menu.add(R.id.drawer_group_main_1, R.id.drawer_item_id_managed_group_item, 0, managedGroup.name).setEnabled(true), ++drawerItemIndex);

        DrawerItems.put(menu.add(R.id.drawer_group_main_3, R.id.drawer_item_id_settings, 0, "Settings").setIcon(R.drawable.settings).setEnabled(true), ++drawerItemIndex);

        if (navigationMenuView != null)
            navigationMenuView.setVerticalScrollBarEnabled(false);
        // ColorStateList uses the first state set that matches. Unchecked items are grey, checked
        // ones get the primary color, and the empty set is the grey fallback.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_checked}, // checked
                new int[]{}
        };
        int[] colors = new int[]{
                ResourcesCompat.getColor(getResources(), R.color.drawer_default_gray, null),
                ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null),
                ResourcesCompat.getColor(getResources(), R.color.drawer_default_gray, null)
        };


        ColorStateList navigationViewColorStateList = new ColorStateList(states, colors);
        navigationView.setItemTextColor(navigationViewColorStateList);
        navigationView.setItemIconTintList(navigationViewColorStateList);
        navigationView.setNavigationItemSelectedListener(this);

        // The overridden drawer callbacks only call super, so the toggle behaves like a plain
        // ActionBarDrawerToggle.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                super.onDrawerSlide(drawerView, slideOffset);
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
            }
        };

        drawer.setDrawerListener(toggle);
        // syncState makes the toolbar's hamburger icon match the drawer's current open or closed
        // state.
        toggle.syncState();
        // The drawer opens as soon as the UI is initialized, so the user starts by choosing a
        // playlist or radio.
        drawer.openDrawer(Gravity.START);
    }

    /**
     * Controls the menu items and what happens when they are clicked
     *
     * @param menuItem
     * @return
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem)
    {
        // Find the selected index
        int selectedItemIndex = -1;
        // Finds the tapped item's position by reference equality. It stays -1 if the item is not
        // in the menu, which would make the index arithmetic below go out of range.
        for (int i = 0; i < navigationView.getMenu().size(); i++)
        {
            if (menuItem == navigationView.getMenu().getItem(i))
            {
                selectedItemIndex = i;
                break;
            }
        }

        // Handle navigation view item clicks here.
        switch (menuItem.getItemId())
        {
            case R.id.drawer_item_id_managed_group_item:
                // Any tap while a page download or a drawer load is running is ignored: the method
                // returns true without closing the drawer.
                if (!ObbeRixService.IsDownloadingNewPageInBackground && !ObbeRixService.IsLoadingDrawerMenuContent)
                {
                    setIsStreamingScheduleOrCollectionMode(true);
                    // Set here to block further drawer loads. The failure callback below clears it
                    // again.
                    ObbeRixService.IsLoadingDrawerMenuContent = true;


                    // fetch setting value
                    boolean hasMasterSchedule = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.setting_has_master_schedule), false);

                    // Example with 3 playlists and Brand Radio shown: a group at position 6 gives
                    // 6 - 3 - 1 - 1 = 1, then the decrement below gives index 0, the first managed
                    // group.
                    int index = selectedItemIndex - ObbeRixService.UserPlaylists.size() - 1 - 1; // Skip the playlists and the two header items

                    // Skip the master schedule item when it is shown
                    if (hasMasterSchedule)
                        index--;

                    ApiManagedGroup managedGroup = ObbeRixService.ManagedGroups.get(index);
                    // The display is cleared and the controller fully reset (unmuted, players,
                    // index, queue) before the new schedule is requested, so no old song shows or
                    // plays while it loads.
                    displayNoCurrentSong();

                    MusicController.getInstance(this).setIsMediaPlayerMuted(false);
                    MusicController.getInstance(this).resetAllMediaPlayers();
                    MusicController.getInstance(this).resetCurrentSongIndex();
                    MusicController.getInstance(this).resetLocalSongQueue();

                    handleShowLoadingPlaylist(true);

                    ApiHandler.getService().getManagedGroupScheduleBlocks(managedGroup.id, new Callback<ArrayList<ApiScheduleBlock>>()
                    {
                        @Override
                        public void success(ArrayList<ApiScheduleBlock> scheduleBlocks, Response response)
                        {
                            // Successful schedule blocks are handed to the service, which takes
                            // over from here.
                            obbeRixService.handleObtainedScheduleBlocks(scheduleBlocks);
                        }

                        @Override
                        public void failure(RetrofitError error)
                        {
                            // A failed request clears both busy flags so the drawer accepts taps
                            // again; the loading spinner shown above is not hidden here.
                            ObbeRixService.IsDownloadingNewPageInBackground = false;
                            ObbeRixService.IsLoadingDrawerMenuContent = false;
                            Toast.makeText(StreamActivity.this, "getManagedGroupScheduleBlocks error: " + error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    });

                    CurrentEndpointName = managedGroup.name;
                    this.getSupportActionBar().setSubtitle(CurrentEndpointName);
                    // Made checkable at tap time so the ColorStateList draws the chosen item in
                    // the checked color.
                    menuItem.setCheckable(true);
                    menuItem.setChecked(true);
                } else
                {
                    return true;
                }
                break;
            // Same flow as a managed group, but it fetches the master schedule. The subtitle is
            // taken from the tapped item's title ("Brand Radio").
            case R.id.drawer_item_id_managed_group_master:
                if (!ObbeRixService.IsDownloadingNewPageInBackground && !ObbeRixService.IsLoadingDrawerMenuContent)
                {
                    setIsStreamingScheduleOrCollectionMode(true);
                    ObbeRixService.IsLoadingDrawerMenuContent = true;

                    displayNoCurrentSong();

                    MusicController.getInstance(this).setIsMediaPlayerMuted(false);
                    MusicController.getInstance(this).resetAllMediaPlayers();
                    MusicController.getInstance(this).resetCurrentSongIndex();
                    MusicController.getInstance(this).resetLocalSongQueue();

                    handleShowLoadingPlaylist(true);

                    ApiHandler.getService().getMasterScheduleBlocks(new Callback<ArrayList<ApiScheduleBlock>>()
                    {
                        @Override
                        public void success(ArrayList<ApiScheduleBlock> scheduleBlocks, Response response)
                        {
                            obbeRixService.handleObtainedScheduleBlocks(scheduleBlocks);
                        }

                        @Override
                        public void failure(RetrofitError error)
                        {
                            ObbeRixService.IsDownloadingNewPageInBackground = false;
                            ObbeRixService.IsLoadingDrawerMenuContent = false;
                            Toast.makeText(StreamActivity.this, "getManagedGroupScheduleBlocks error: " + error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    });

                    CurrentEndpointName = navigationView.getMenu().getItem(selectedItemIndex).getTitle().toString();
                    this.getSupportActionBar().setSubtitle(CurrentEndpointName);
                    menuItem.setCheckable(true);
                    menuItem.setChecked(true);
                } else
                    return true;
                break;
            // Playlists sit right after the header at position 0, so position 1 maps to list index
            // 0.
            case R.id.drawer_item_id_playlist_item:
                if (!ObbeRixService.IsDownloadingNewPageInBackground && !ObbeRixService.IsLoadingDrawerMenuContent)
                {
                    ApiPlaylist playlist = ObbeRixService.UserPlaylists.get(selectedItemIndex - 1);
                    handleStartLoadingPlaylist(playlist);
                    menuItem.setCheckable(true);
                    menuItem.setChecked(true);
                } else
                    return true;
                break;
            // Settings is opened without checking the busy flags, and the drawer then closes as
            // usual.
            case R.id.drawer_item_id_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Resets the player and starts downloading the selected playlist.
     *
     * @param playlist
     */
    @Override
    public void handleStartLoadingPlaylist(ApiPlaylist playlist)
    {
        // Unlike the radio handlers, this switches to playlist mode, which shows the seek bar and
        // the next and previous buttons again.
        setIsStreamingScheduleOrCollectionMode(false);
        ObbeRixService.IsLoadingDrawerMenuContent = true;
        displayNoCurrentSong();
        MusicController.getInstance(this).setIsMediaPlayerMuted(false);
        MusicController.getInstance(this).resetAllMediaPlayers();
        MusicController.getInstance(this).resetCurrentSongIndex();
        MusicController.getInstance(this).resetLocalSongQueue();
        // With the controller just reset there is no current song, so this call only shows
        // placeholder artwork and the title.
        handleSongStateUpdated(true);


        // Each load draws a fresh seed in [0, 1) and starts again from page 1, including the
        // automatic restart when a playlist finishes.
        ObbeRixService.CurrentPlaylistSeed = random.nextFloat();
        ObbeRixService.CurrentPage = 1;

        obbeRixService.downloadPlaylistPaged(playlist, false, false);

        CurrentEndpointName = playlist.name;
        getSupportActionBar().setSubtitle(CurrentEndpointName);
    }

    /**
     * Displays or hides the artwork elements while a playlist is being loaded or has finished loading.
     *
     * @param loading
     */
    @Override
    public void handleShowLoadingPlaylist(boolean loading)
    {
        // The six artwork views always toggle together, against the spinner: loading hides all six
        // and shows the spinner, and the other case reverses it.
        if (loading)
        {
            progress_wheel_loading_playlist.setVisibility(View.VISIBLE);

            cv_current_song_artwork.setVisibility(View.INVISIBLE);
            img_current_song_artwork.setVisibility(View.INVISIBLE);
            img_song_artwork_next.setVisibility(View.INVISIBLE);
            img_song_artwork_previous.setVisibility(View.INVISIBLE);
            cv_song_artwork_previous.setVisibility(View.INVISIBLE);
            cv_song_artwork_next.setVisibility(View.INVISIBLE);
        } else
        {
            progress_wheel_loading_playlist.setVisibility(View.INVISIBLE);

            cv_current_song_artwork.setVisibility(View.VISIBLE);
            img_current_song_artwork.setVisibility(View.VISIBLE);
            img_song_artwork_next.setVisibility(View.VISIBLE);
            img_song_artwork_previous.setVisibility(View.VISIBLE);
            cv_song_artwork_previous.setVisibility(View.VISIBLE);
            cv_song_artwork_next.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows any text-based message sent from the ObbeRixService class. Used primarily for debugging.
     *
     * @param msg
     */
    @Override
    public void appendDebugMessage(String msg)
    {
        // Each message is added on a new line with the wall-clock time, for example "[14:03:09]
        // message", and the log text only grows.
        String currTime = new SimpleDateFormat("HH:mm:ss").format(new Date());
        txt_debug_error_log.setText(txt_debug_error_log.getText().toString() + "\n[" + currTime + "] " + msg);
    }
    //endregion

    //region Android OneBackPressed, Resume, Orientation Change, Pause, and Destroy Overrides

    /**
     * If we press the back button, we instead just move the activity to the background.
     */
    @Override
    public void onBackPressed()
    {
        // The whole task moves to the background instead of finishing, so the activity and the
        // playing service both keep going.
        moveTaskToBack(true);
    }

    @Override
    public void onResume()
    {
        // Asks the server for trial reminders on every resume, so an unread reminder reopens the
        // payment screen each time the player returns to the foreground.
        checkForTrial();
        if (volumeContentObserver == null)
            initializeVolumeContentObserver();

        // Registers for every change under system settings, descendants included, which covers
        // volume changes made outside the app. onPause unregisters it, so events arrive only while
        // the activity is in the foreground.
        getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeContentObserver);
        super.onResume();
    }

    @Override
    public void onPause()
    {
        if (volumeContentObserver != null)
            getContentResolver().unregisterContentObserver(volumeContentObserver);
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Removes the pending progress tick, which ends the loop that handleUpdateSongProgress
        // keeps reposting.
        progressHandler.removeCallbacksAndMessages(null);

        // Unbinding leaves the service running, because onCreate also started it with
        // startService.
        if (serviceConnection != null)
            unbindService(serviceConnection);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Fetches the user's notifications and opens the payment screen for each unread trial payment
     * reminder, intermediate or final. A reminder counts as unread when read_at is null or empty,
     * and each matching reminder starts its own PaymentActivity, so two unread reminders open two
     * screens.
     */
    private void checkForTrial()
    {

        ApiHandler.getService().getNotifications(new Callback<ArrayList<ApiNotification>>()
        {
            @Override
            public void success(ArrayList<ApiNotification> apiNotifications, Response response)
            {

                if (apiNotifications.size() > 0)
                {
                    for (int x = 0; x < apiNotifications.size(); x++)
                    {
                        if (apiNotifications.get(x).type.equals("Notifications::IntermediateTrialPaymentReminder") && (apiNotifications.get(x).read_at == null || apiNotifications.get(x).read_at.equals("")))
                            showTrialAlert(apiNotifications.get(x).data.days_left);
                        if (apiNotifications.get(x).type.equals("Notifications::FinalTrialPaymentReminder") && (apiNotifications.get(x).read_at == null || apiNotifications.get(x).read_at.equals("")))
                            showTrialAlert(apiNotifications.get(x).data.days_left);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error)
            {
                Toast.makeText(StreamActivity.this, "checkForTrial: " + error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens the payment screen for an unread trial payment reminder, with the trial days it leaves
     */
    private void showTrialAlert(int daysLeft)
    {
        // The remaining trial days are passed to the payment screen as an extra.
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_DAYS_LEFT, daysLeft);
        startActivity(intent);
    }

    //endregion

    //region ServiceManagers

    /**
     * Contains the connection between this class and the service that controls the background audio management
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Binding with BIND_AUTO_CREATE makes this callback arrive after onCreate has returned, so
        // obbeRixService is null during onCreate and until the service connects.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cast works only because the service is in this process and hands back its
            // LocalBinder.
            ObbeRixService.LocalBinder binder = (ObbeRixService.LocalBinder) service;
            // From here on obbeRixService is set. registerClient hands this activity to the
            // service as the receiver of the callback interface methods, such as initializeUI.
            obbeRixService = binder.getServiceInstance(); //Get instance of your service!
            obbeRixService.registerClient(StreamActivity.this); //Activity register in the service as client for callbacks!
        }

        // Only a toast is shown. obbeRixService still points to the old instance, and the client
        // registration is not repeated here.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Just tell the user.
            Toast.makeText(StreamActivity.this, "onServiceDisconnected called", Toast.LENGTH_SHORT).show();
        }
    };

    //endregion

    //region Other

    /**
     * Creates the observer that keeps the volume bar in sync when the system volume is adjusted.
     */
    private void initializeVolumeContentObserver()
    {
        // The observer is given no Handler. onChange reads the music stream volume and moves the
        // volume bar to match, and that in turn calls back into the bar's listener.
        volumeContentObserver = new ContentObserver(null)
        {
            @Override
            public boolean deliverSelfNotifications()
            {
                return super.deliverSelfNotifications();
            }

            @Override
            public void onChange(boolean selfChange)
            {
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                seekbar_volume.setProgress(currentVolume);

                super.onChange(selfChange);
            }
        };
    }


    /**
     * Android calls this instead of recreating the activity only for configuration changes the
     * manifest declares as handled. Here it only re-sizes the artwork after the change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
        } else
        {
        }

        // Resize the artworks once the new layout has been applied
        Handler h = new Handler();
        // The 200 ms delay gives the new orientation's layout time to apply before refreshArtworks
        // reads the wrapper height.
        h.postDelayed(new Runnable()
        {
            public void run()
            {
                refreshArtworks();
            }
        }, 200);

    }

    /**
     * Sizes the artwork area for the current orientation, then makes the three cards square. The
     * current card's side is 75% of the wrapper height, and each side card is 75% of that. It
     * reads artwork_wrapper.getHeight() right after requesting a layout, so the cards are based on
     * the height measured before this call.
     */
    private void refreshArtworks()
    {
        // resize them to keep consistent in landscape / portrait
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        int ori = getResources().getConfiguration().orientation;

        ViewGroup.LayoutParams p = artwork_wrapper.getLayoutParams();
        // In landscape, the wrapper width is half the screen height times 1.3, using integer
        // division first. Example: a height of 1080 gives 540 × 1.3 = 702 pixels. In portrait, it
        // takes the full screen width.
        if (ori == Configuration.ORIENTATION_LANDSCAPE)
            p.width = (int) ((height / 2) * 1.3);
        else
            p.width = width;

        artwork_wrapper.requestLayout();

        ViewGroup.LayoutParams params = cv_current_song_artwork.getLayoutParams();
        // Example: a wrapper 800 pixels high gives a 600 × 600 current card and 450 × 450 next and
        // previous cards.
        params.height =(int) (artwork_wrapper.getHeight() * .75);
        params.width = params.height;
        cv_current_song_artwork.requestLayout();

        ViewGroup.LayoutParams params1 = cv_song_artwork_next.getLayoutParams();
        params1.height =(int) (params.height * .75);
        params1.width = params1.height;
        cv_song_artwork_next.requestLayout();

        ViewGroup.LayoutParams params2 = cv_song_artwork_previous.getLayoutParams();
        params2.height =(int) (params.height * .75);
        params2.width = params2.height;
        cv_song_artwork_previous.requestLayout();

    }


    //endregion
}
