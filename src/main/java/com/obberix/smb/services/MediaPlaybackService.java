/*
 * Turns system broadcasts into player actions. The previous, next and mute actions go straight on
 * to ObservableObject's observers. The play toggle and the headphones being unplugged first act on
 * the MusicController singleton and then notify the observers. Actions this switch does not name,
 * and intents with no action, are ignored.
 */
package com.obberix.smb.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.obberix.smb.helpers.MusicController;
import com.obberix.smb.observables.ObservableObject;

/**
 * Receives the media notification's actions and the headphones being unplugged, and hands them
 * on to ObbeRixService through ObservableObject.
 */
public class MediaPlaybackService extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // An intent without an action has nothing to dispatch, so it is dropped before the player
        // singleton is fetched.
        if (action == null)
            return;

        MusicController musicController = MusicController.getInstance(context);
        switch (action) {
            case "PREV_SONG_INTENT":
            case "NEXT_SONG_INTENT":
            case "TOGGLE_MUTE_INTENT":
                ObservableObject.getInstance().updateValue(action);
                break;
            case "TOGGLE_MUSIC_INTENT":
                // ObbeRixService.update only requests focus and redraws, the toggle itself is here.
                if (musicController.isPlayingMusic())
                    musicController.pauseMusic();
                else
                    musicController.playMusic();
                ObservableObject.getInstance().updateValue(action);
                break;
            // Unplugging always pauses rather than toggles. Observers receive the fixed string
            // ACTION_AUDIO_BECOMING_NOISY, not the intent's own action value.
            case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                musicController.pauseMusic();
                ObservableObject.getInstance().updateValue("ACTION_AUDIO_BECOMING_NOISY");
                break;
        }
    }
}
