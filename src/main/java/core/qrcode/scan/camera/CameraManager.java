/*
 * Owns the one Camera used for scanning. openDriver opens the default camera and binds it to the
 * surface. stopPreview ends the focus loop and then the preview, closeDriver releases the camera,
 * and requestPreviewFrame hands a single frame to a Handler. Every method is synchronized on the
 * manager, so open, stop, close and frame requests coming from different threads never interleave.
 */
package core.qrcode.scan.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import core.device.camera.helper.CameraHelper;

import java.io.IOException;

/**
 * 打开、预览和关闭相机
 */
public class CameraManager {
    public Camera camera;
    /**
     * requestPreviewFrame and stopPreview act only while this is true; the methods here only ever
     * clear it.
     */
    public boolean previewing;
    public CameraHelper cameraHelper;

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        camera = Camera.open();
        camera.setPreviewDisplay(holder);
    }

    public synchronized void stopPreview() {
        // The focus helper is stopped and dropped before the preview stops, so no refocus stays
        // queued against a stopped preview.
        if (cameraHelper != null) {
            cameraHelper.stop();
            cameraHelper = null;
        }
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            // The field is cleared after release, so a second closeDriver does nothing.
            camera = null;
        }
    }

    /**
     * 取一帧预览画面，发给handler：arg1 = 宽，arg2 = 高，obj = 数据
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        if (camera != null && previewing) {
            // A one-shot callback delivers at most one frame, so the consumer must call again for
            // each further frame.
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // The size is read when the frame arrives, so arg1 and arg2 match the buffer;
                    // for example, a 640x480 preview sends arg1 640 and arg2 480.
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
                }
            });
        }
    }
}
