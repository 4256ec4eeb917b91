package parent;

import android.media.MediaPlayer;

import com.zendelor.childmanager.ParentService;

/**
 * 服务响动监听器
 */
public class ParentServiceBeepListener implements MediaPlayer.OnCompletionListener {
    public final ParentService service;

    public ParentServiceBeepListener(ParentService service) {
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
