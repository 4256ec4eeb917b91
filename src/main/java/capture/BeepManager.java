package capture;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.zendelor.childmanager.R;

import java.io.Closeable;
import java.io.IOException;

/**
 * Plays a short beep and reports whether to vibrate after a successful scan. Its methods
 * synchronize on this object so the player is not rebuilt or released while a scan result is using
 * it.
 */
public class BeepManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, Closeable {
    public static final String TAG = BeepManager.class.getSimpleName();
    public final Activity activity;
    public MediaPlayer mediaPlayer;
    public boolean playBeep;
    public boolean vibrate;

    public BeepManager(Activity activity) {
        this.activity = activity;
        this.mediaPlayer = null;
        updatePrefs();
    }

    /**
     * Runs on construction and again after a player error. The player is built at most once while
     * a usable one is held.
     */
    public final synchronized void updatePrefs() {
        // The beep plays only in normal ringer mode, so silent and vibrate modes stay quiet.
        // Vibration is always enabled.
        this.playBeep = ((AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
        this.vibrate = true;
        if (this.playBeep && this.mediaPlayer == null) {
            // This lets the hardware volume keys adjust the music stream, which is the stream the
            // beep uses.
            this.activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            this.mediaPlayer = buildMediaPlayer(this.activity);
        }
    }

    /**
     * Returns a prepared player at 10% volume, or null if the beep resource cannot be loaded. On
     * failure the half-built player is released.
     */
    public final MediaPlayer buildMediaPlayer(Context activity) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            AssetFileDescriptor file = activity.getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } finally {
                // MediaPlayer keeps its own reference to the data after setDataSource returns, so
                // the descriptor is closed right away, even if setDataSource throws.
                file.close();
            }
            mediaPlayer.setVolume(0.10f, 0.10f);
            mediaPlayer.prepare();
            return mediaPlayer;
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
            mediaPlayer.release();
            return null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Rewinds after each play so the next start() plays the beep from the beginning.
        mp.seekTo(0);
    }

    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        // The player service died: the activity is closed instead of retrying.
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            this.activity.finish();
        } else {
            // Any other error drops the broken player, and updatePrefs builds a new one if beeping
            // is still allowed.
            mp.release();
            this.mediaPlayer = null;
            updatePrefs();
        }
        // Returning true marks the error as handled, so the completion listener is not called
        // afterwards.
        return true;
    }

    @Override
    public synchronized void close() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }
}
