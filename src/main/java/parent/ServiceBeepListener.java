package parent;

import android.media.MediaPlayer;

import com.zendelor.childmanager.AppService;

/**
 * 服务响动监听器
 */
public class ServiceBeepListener implements MediaPlayer.OnCompletionListener {
    public final AppService service;

    public ServiceBeepListener(AppService service) {
        this.service = service;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // 当响动结束时，继续播放
        service.player.reset();
        service.prepareMuteSound();
        // start playing again
        service.player.start();
    }
}
