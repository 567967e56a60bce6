/*
 * Plays call recordings through a single shared MediaPlayer. play releases any player first and
 * builds a new one, which releases itself on completion; a failed setup is logged and released.
 */
package cz.dorvezo.softphone.util;

import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;

import java.io.File;

/**
 * Plays the recordings of calls, one at a time.
 */
public class RecordingPlayer {

    private static final Log LOG = new Log(RecordingPlayer.class);
    private static final RecordingPlayer sInstance = new RecordingPlayer();

    @Nullable
    private MediaPlayer mPlayer;

    @NonNull
    public static RecordingPlayer getInstance() {
        return sInstance;
    }

    /**
     * Plays the call's recording, stopping the one that plays.
     */
    public void play(@NonNull CallEvent call) {
        // Releasing the previous player first keeps two recordings from playing at once.
        stopRecording();
        final File file = Instance.Calls.getRecording(call);
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(file.getPath());
            mPlayer.setOnCompletionListener(player -> stopRecording());
            // prepare is synchronous and blocks until the file is ready to play.
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception x) {
            LOG.error("Failed to play %s: %s", file, x);
            // The partly set up player is released and mPlayer set to null.
            stopRecording();
        }
    }

    public void stopRecording() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
