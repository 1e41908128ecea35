/*
 * Plays the scan and failed-scan feedback. Each feedback is one sound followed by a vibration, and
 * each can be switched off separately. Sound players are created by ensureBeepResourcesLoaded and
 * released by freeResources, so a caller must reload after freeing or no sound plays. A custom
 * resource replaces the matching tone, and the tone generator is the fallback when no player
 * exists.
 */
package com.belritra.barcodepicker.internal.gui;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Beeps and vibrates on a scan: the beep is a tone unless the app set a sound resource.
 */
public class ScanFeedback {
    private static final int BEEP_MILLIS = 150;
    private static final int VIBRATION_MILLIS = 200;

    private final Vibrator mVibrator;
    private boolean mBeepEnabled = true;
    private boolean mVibrateEnabled = true;
    /**
     * Zero means no custom sound, so the matching tone is played instead.
     */
    private int mScanSoundResource = 0;
    private int mFailedScanSoundResource = 0;
    private ToneGenerator mToneGenerator;
    private MediaPlayer mScanSound;
    private MediaPlayer mFailedScanSound;

    public ScanFeedback(Context context) {
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void setBeepEnabled(boolean enabled) {
        mBeepEnabled = enabled;
    }

    public void setVibrateEnabled(boolean enabled) {
        mVibrateEnabled = enabled;
    }

    public void setScanSoundResource(Context context, int resId) {
        mScanSoundResource = resId;
        // Releases the existing players before loading, because ensureBeepResourcesLoaded only
        // creates a player whose field is null; without this the old sound would keep playing.
        freeResources();
        ensureBeepResourcesLoaded(context);
    }

    public void setFailedScanSoundResource(Context context, int resId) {
        mFailedScanSoundResource = resId;
        freeResources();
        ensureBeepResourcesLoaded(context);
    }

    public void ensureBeepResourcesLoaded(Context context) {
        if (mToneGenerator == null) {
            // Created whatever resources are set, so it remains the fallback for a state without a
            // custom sound.
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        }
        if (mScanSound == null && mScanSoundResource != 0) {
            mScanSound = MediaPlayer.create(context, mScanSoundResource);
        }
        if (mFailedScanSound == null && mFailedScanSoundResource != 0) {
            mFailedScanSound = MediaPlayer.create(context, mFailedScanSoundResource);
        }
    }

    public void freeResources() {
        if (mToneGenerator != null) {
            mToneGenerator.release();
            mToneGenerator = null;
        }
        // Releases both players whichever of them exist. The fields are then nulled so that a
        // later load creates fresh ones.
        for (MediaPlayer player : new MediaPlayer[] {mScanSound, mFailedScanSound}) {
            if (player != null) {
                player.release();
            }
        }
        mScanSound = null;
        mFailedScanSound = null;
    }

    private void play(MediaPlayer sound, int tone) {
        if (!mBeepEnabled) {
            return;
        }
        if (sound != null) {
            // Rewinds first so that a sound that already finished, or is still playing, starts
            // again from its beginning.
            sound.seekTo(0);
            sound.start();
        } else if (mToneGenerator != null) {
            mToneGenerator.startTone(tone, BEEP_MILLIS);
        }
    }

    private void vibrate() {
        // The vibrator can be null when the context offers no vibrator service.
        if (mVibrateEnabled && mVibrator != null) {
            mVibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_MILLIS, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    public void handleSuccessfulScan() {
        play(mScanSound, ToneGenerator.TONE_PROP_BEEP);
        vibrate();
    }

    /**
     * A new matrix-scan track: the same feedback as a scan.
     */
    public void handleNewTrack() {
        // Shares the scan path, so the beep and vibration switches apply to new tracks too.
        handleSuccessfulScan();
    }

    public void handleFailedScan() {
        play(mFailedScanSound, ToneGenerator.TONE_PROP_NACK);
        vibrate();
    }
}
