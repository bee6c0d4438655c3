/*
 * Plays a raw resource on a loop through one shared static MediaPlayer; playSound first calls
 * stopSound, so at most one player is held at a time. stopSound stops and releases that player and
 * clears the field, which makes the next playSound create a fresh player.
 */
package com.renratro.android.util;

import android.content.Context;
import android.media.MediaPlayer;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class SoundUtil {
    private static final Logger s_logger = LoggerFactory.getLogger(SoundUtil.class);
    private static MediaPlayer f_mediaPlayer = null;

    /**
     * Play sound from res/raw/* for ever. Sound is stopped when stopSound is
     * called
     */
    public static void playSound(Context context, int resId) {
        s_logger.info("Playing Sound");

        // Stopping first releases any earlier player and nulls the field, so the create below runs
        // and the new resource replaces the old one.
        stopSound();

        try {
            if (f_mediaPlayer == null) {
                f_mediaPlayer = MediaPlayer.create(context, resId);
                f_mediaPlayer.setLooping(true);
                f_mediaPlayer.setVolume(100, 100);
            }

            if (f_mediaPlayer != null) {
                f_mediaPlayer.start();
            }
        } catch (Exception e) {
            s_logger.error("Exception while playing the sound.." + e.toString());
        }
    }

    // Stop the sound clip play...
    public static void stopSound() {
        try {
            if (f_mediaPlayer != null) {
                f_mediaPlayer.stop();
                f_mediaPlayer.release();
            }
            // A released player cannot be started again, so the field is cleared for playSound to
            // create a new one.
            f_mediaPlayer = null;
            s_logger.info("Stop Sound..");
        } catch (Exception e) {
            s_logger.info("Exception while stopping the sound" + e.toString());
        }
    }
}
