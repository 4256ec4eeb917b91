package parent;

import android.content.Context;
import android.media.MediaPlayer;

import com.zendelor.childmanager.ScreenReceiver;

public class ScreenReceiverBeepListener implements MediaPlayer.OnCompletionListener {
    public final ScreenReceiver receiver;
    public final Context context;

    public ScreenReceiverBeepListener(ScreenReceiver receiver, Context context) {
        this.receiver = receiver;
        this.context = context;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // 当响动结束时，继续播放
        receiver.player.reset();
        receiver.prepareMuteSound(context);
        // start playing again
        receiver.player.start();
    }
}
