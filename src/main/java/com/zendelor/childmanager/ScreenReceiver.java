/*
 * Plays the mute raw resource through a MediaPlayer while the screen is off and tears the player
 * down when the screen comes back on. onReceive creates the player on screen-off, attaches a
 * ScreenReceiverBeepListener for completion, loads the resource through prepareMuteSound and
 * starts it. On screen-on it stops and releases the player. The static prepareMuteSound overload
 * takes any player, so other code can load the same resource into its own MediaPlayer.
 */
package com.zendelor.childmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import parent.ScreenReceiverBeepListener;

import java.io.IOException;

/**
 * 熄屏时循环播放静音，亮屏时停止
 */
public class ScreenReceiver extends BroadcastReceiver {
    /**
     * Null whenever no screen-off playback is running; the null check in onReceive means a
     * repeated screen-off broadcast never builds a second player.
     */
    public MediaPlayer player;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            if (player == null) {
                player = new MediaPlayer();
                // The completion listener is attached before prepare and start, so even the first
                // completion reaches it.
                player.setOnCompletionListener(new ScreenReceiverBeepListener(this, context));
                prepareMuteSound(context);
                player.start();
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            if (player != null) {
                // Stop, release, then null: release frees the native player, and clearing the
                // field lets the next screen-off build a fresh one.
                player.stop();
                player.release();
                player = null;
            }
        }
    }

    public void prepareMuteSound(Context context) {
        prepareMuteSound(context, player);
    }

    /** 把静音文件装入播放器（AppService、ParentService 也用） */
    public static void prepareMuteSound(Context context, MediaPlayer player) {
        try {
            // The raw resource sits inside the APK, so the descriptor's start offset and length
            // must be passed along with it; the descriptor alone would point at the whole package
            // file.
            AssetFileDescriptor fd = context.getResources().openRawResourceFd(R.raw.mute);
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            // prepare runs synchronously, so the player is ready for start() as soon as this
            // returns without an IOException.
            player.prepare();
        } catch (IOException e) {
        }
    }
}
