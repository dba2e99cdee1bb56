/*
 * Copies view references from an inflated layout into the package-private view fields of a
 * StreamActivity so the activity can use them directly. bind walks the layout once: for each field
 * it looks the view up by resource id and casts it to the field's declared type, and the two
 * Finder calls both take a description string so a failure names the field. unbind sets the same
 * fields back to null. Both methods touch the same 33 fields, so adding or renaming a bound view
 * in StreamActivity means changing the matching pair of lines in each method.
 */
package com.obberix.smb.activities;

import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.obberix.smb.R;

/**
 * The type parameter is bounded by StreamActivity so bind and unbind can assign the activity's
 * fields. Those fields have no access modifier, which gives them package access, and that only
 * works because this class sits in the same package. Moving either class to another package, or
 * making a bound field private, stops these assignments from compiling.
 */
public class StreamActivity$$ViewBinder<T extends com.obberix.smb.activities.StreamActivity> implements ButterKnife.ViewBinder<T>
{
  /**
   * Fills every bound field of target from source, one id at a time. The order does not matter to
   * the result, but each lookup is a required one: the Finder fails with an exception as soon as
   * an id is absent from source. The description string lets that exception name the field, and a
   * later view is then never reached. castView fails in the same way when the found view is not of
   * the field's type, for example if the layout changes a CardView id into a plain FrameLayout.
   */
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source)
  {
    // A single scratch variable is reused for every lookup; each cast result goes straight into
    // its field, so nothing reads the old value afterwards.
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    // The field name and the id differ here (drawer vs drawer_layout), so the description string
    // carries the field name, not the id, into any error.
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'drawer'");
    target.drawer = finder.castView(view, R.id.drawer_layout, "field 'drawer'");
    // nav_view is bound to navigationView; the activity later reads child 0 of this view and its
    // menu when it builds the drawer.
    view = finder.findRequiredView(source, R.id.nav_view, "field 'navigationView'");
    target.navigationView = finder.castView(view, R.id.nav_view, "field 'navigationView'");
    view = finder.findRequiredView(source, R.id.img_current_song_artwork, "field 'img_current_song_artwork'");
    target.img_current_song_artwork = finder.castView(view, R.id.img_current_song_artwork, "field 'img_current_song_artwork'");
    view = finder.findRequiredView(source, R.id.img_broken_heart, "field 'img_broken_heart'");
    target.img_broken_heart = finder.castView(view, R.id.img_broken_heart, "field 'img_broken_heart'");
    view = finder.findRequiredView(source, R.id.img_full_heart, "field 'img_full_heart'");
    target.img_full_heart = finder.castView(view, R.id.img_full_heart, "field 'img_full_heart'");
    view = finder.findRequiredView(source, R.id.img_play_pause_mute, "field 'img_play_pause_mute'");
    target.img_play_pause_mute = finder.castView(view, R.id.img_play_pause_mute, "field 'img_play_pause_mute'");
    view = finder.findRequiredView(source, R.id.img_song_artwork_previous, "field 'img_song_artwork_previous'");
    target.img_song_artwork_previous = finder.castView(view, R.id.img_song_artwork_previous, "field 'img_song_artwork_previous'");
    view = finder.findRequiredView(source, R.id.img_song_artwork_next, "field 'img_song_artwork_next'");
    target.img_song_artwork_next = finder.castView(view, R.id.img_song_artwork_next, "field 'img_song_artwork_next'");
    view = finder.findRequiredView(source, R.id.cv_song_artwork_next, "field 'cv_song_artwork_next'");
    target.cv_song_artwork_next = finder.castView(view, R.id.cv_song_artwork_next, "field 'cv_song_artwork_next'");
    view = finder.findRequiredView(source, R.id.cv_song_artwork_previous, "field 'cv_song_artwork_previous'");
    target.cv_song_artwork_previous = finder.castView(view, R.id.cv_song_artwork_previous, "field 'cv_song_artwork_previous'");
    view = finder.findRequiredView(source, R.id.img_volume_down, "field 'img_volume_down'");
    target.img_volume_down = finder.castView(view, R.id.img_volume_down, "field 'img_volume_down'");
    view = finder.findRequiredView(source, R.id.img_volume_up, "field 'img_volume_up'");
    target.img_volume_up = finder.castView(view, R.id.img_volume_up, "field 'img_volume_up'");
    view = finder.findRequiredView(source, R.id.txt_song_title, "field 'txt_song_title'");
    target.txt_song_title = finder.castView(view, R.id.txt_song_title, "field 'txt_song_title'");
    view = finder.findRequiredView(source, R.id.txt_song_artist, "field 'txt_song_artist'");
    target.txt_song_artist = finder.castView(view, R.id.txt_song_artist, "field 'txt_song_artist'");
    view = finder.findRequiredView(source, R.id.txt_song_total_time, "field 'txt_song_total_time'");
    target.txt_song_total_time = finder.castView(view, R.id.txt_song_total_time, "field 'txt_song_total_time'");
    view = finder.findRequiredView(source, R.id.txt_song_current_time, "field 'txt_song_current_time'");
    target.txt_song_current_time = finder.castView(view, R.id.txt_song_current_time, "field 'txt_song_current_time'");
    // The progress wheels are cast to the third-party ProgressWheel class, so the layout must use
    // that class for these ids or the cast fails.
    view = finder.findRequiredView(source, R.id.progress_wheel_play_pause, "field 'progress_wheel_play_pause'");
    target.progress_wheel_play_pause = finder.castView(view, R.id.progress_wheel_play_pause, "field 'progress_wheel_play_pause'");
    // Both seek bars are found here before any listener is set; the activity adds its listeners
    // only later, once the service calls back.
    view = finder.findRequiredView(source, R.id.seekbar_volume, "field 'seekbar_volume'");
    target.seekbar_volume = finder.castView(view, R.id.seekbar_volume, "field 'seekbar_volume'");
    view = finder.findRequiredView(source, R.id.seekbar_progress, "field 'seekbar_progress'");
    target.seekbar_progress = finder.castView(view, R.id.seekbar_progress, "field 'seekbar_progress'");
    view = finder.findRequiredView(source, R.id.img_share, "field 'img_share'");
    target.img_share = finder.castView(view, R.id.img_share, "field 'img_share'");
    view = finder.findRequiredView(source, R.id.img_previous, "field 'img_previous'");
    target.img_previous = finder.castView(view, R.id.img_previous, "field 'img_previous'");
    view = finder.findRequiredView(source, R.id.img_next, "field 'img_next'");
    target.img_next = finder.castView(view, R.id.img_next, "field 'img_next'");
    view = finder.findRequiredView(source, R.id.progress_wheel_loading_playlist, "field 'progress_wheel_loading_playlist'");
    target.progress_wheel_loading_playlist = finder.castView(view, R.id.progress_wheel_loading_playlist, "field 'progress_wheel_loading_playlist'");
    view = finder.findRequiredView(source, R.id.cv_current_song_artwork, "field 'cv_current_song_artwork'");
    target.cv_current_song_artwork = finder.castView(view, R.id.cv_current_song_artwork, "field 'cv_current_song_artwork'");
    view = finder.findRequiredView(source, R.id.progress_wheel_full_heart, "field 'progress_wheel_full_heart'");
    target.progress_wheel_full_heart = finder.castView(view, R.id.progress_wheel_full_heart, "field 'progress_wheel_full_heart'");
    view = finder.findRequiredView(source, R.id.progress_wheel_broken_heart, "field 'progress_wheel_broken_heart'");
    target.progress_wheel_broken_heart = finder.castView(view, R.id.progress_wheel_broken_heart, "field 'progress_wheel_broken_heart'");
    view = finder.findRequiredView(source, R.id.layout_song_elapsed_container, "field 'layout_song_elapsed_container'");
    target.layout_song_elapsed_container = finder.castView(view, R.id.layout_song_elapsed_container, "field 'layout_song_elapsed_container'");
    view = finder.findRequiredView(source, R.id.txt_debug_error_log, "field 'txt_debug_error_log'");
    target.txt_debug_error_log = finder.castView(view, R.id.txt_debug_error_log, "field 'txt_debug_error_log'");
    // The last four views are the containers whose layout params the activity resizes at run time,
    // so they must be present in every layout variant that uses this binder.
    view = finder.findRequiredView(source, R.id.diagonal_layout, "field 'diagonal_layout'");
    target.diagonal_layout = finder.castView(view, R.id.diagonal_layout, "field 'diagonal_layout'");
    view = finder.findRequiredView(source, R.id.controller_wrapper, "field 'controller_wrapper'");
    target.controller_wrapper = finder.castView(view, R.id.controller_wrapper, "field 'controller_wrapper'");
    view = finder.findRequiredView(source, R.id.artwork_wrapper, "field 'artwork_wrapper'");
    target.artwork_wrapper = finder.castView(view, R.id.artwork_wrapper, "field 'artwork_wrapper'");
    view = finder.findRequiredView(source, R.id.bottom_layout_wrap, "field 'bottom_layout_wrap'");
    target.bottom_layout_wrap = finder.castView(view, R.id.bottom_layout_wrap, "field 'bottom_layout_wrap'");
  }

  /**
   * Drops every view reference bound above by setting its field to null. After this runs, the
   * activity no longer holds these views, and any code that still reads one of these fields gets
   * null.
   */
  @Override
  public void unbind(T target)
  {
    target.toolbar = null;
    target.drawer = null;
    target.navigationView = null;
    target.img_current_song_artwork = null;
    target.img_broken_heart = null;
    target.img_full_heart = null;
    target.img_play_pause_mute = null;
    target.img_song_artwork_previous = null;
    target.img_song_artwork_next = null;
    target.cv_song_artwork_next = null;
    target.cv_song_artwork_previous = null;
    target.img_volume_down = null;
    target.img_volume_up = null;
    target.txt_song_title = null;
    target.txt_song_artist = null;
    target.txt_song_total_time = null;
    target.txt_song_current_time = null;
    target.progress_wheel_play_pause = null;
    target.seekbar_volume = null;
    target.seekbar_progress = null;
    target.img_share = null;
    target.img_previous = null;
    target.img_next = null;
    target.progress_wheel_loading_playlist = null;
    target.cv_current_song_artwork = null;
    target.progress_wheel_full_heart = null;
    target.progress_wheel_broken_heart = null;
    target.layout_song_elapsed_container = null;
    target.txt_debug_error_log = null;
    target.diagonal_layout = null;
    target.controller_wrapper = null;
    target.artwork_wrapper = null;
    target.bottom_layout_wrap = null;
  }
}
