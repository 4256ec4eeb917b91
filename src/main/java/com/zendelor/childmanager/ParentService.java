package com.zendelor.childmanager;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import parent.ParentServiceBeepListener;

/**
 * 家长端后台服务，循环播放静音以保持运行
 */
public class ParentService extends Service {
    public MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnCompletionListener(new ParentServiceBeepListener(this));
        prepareMuteSound();
        player.start();
    }

    public void prepareMuteSound() {
        ScreenReceiver.prepareMuteSound(this, player);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        player.stop();
        player.release();
    }
}
