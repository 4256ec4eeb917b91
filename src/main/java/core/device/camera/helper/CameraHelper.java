/*
 * Keeps a camera refocusing by chaining autoFocus calls. The constructor runs the first focus.
 * Each onAutoFocus callback posts run() on the main looper 2000 ms later, and run() starts the
 * next focus. stop() sets the flag, removes any pending post and cancels the current focus, which
 * ends the chain.
 */
package core.device.camera.helper;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

/**
 * 让相机持续对焦：每次对焦回调后，2秒后再次对焦，直到stop()
 */
public class CameraHelper implements Camera.AutoFocusCallback, Runnable {
    public final Camera camera;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean stopped;

    public CameraHelper(Camera camera) {
        this.camera = camera;
        // Focusing starts in the constructor, so callers need no separate start call.
        run();
    }

    @Override
    public void run() {
        if (!stopped) {
            try {
                camera.autoFocus(this);
            } catch (RuntimeException e) {
                // 不支持自动对焦的相机会抛出异常
            }
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (!stopped) {
            // The retry is posted whether or not focus succeeded, so a failed focus is tried again
            // after the same delay.
            handler.postDelayed(this, 2000L);
        }
    }

    public void stop() {
        // The flag is set before the pending post is removed, so a focus callback arriving
        // afterwards cannot queue another run.
        stopped = true;
        handler.removeCallbacks(this);
        try {
            camera.cancelAutoFocus();
        } catch (RuntimeException e) {
            // 同上
        }
    }
}
