package capture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;

import com.google.zxing.Result;

import com.qrcode.zxing.activity.CaptureActivity;
import com.zendelor.childmanager.R;

import core.device.camera.helper.CameraHelper;
import core.qrcode.scan.camera.CameraManager;
import core.qrcode.scan.decode.DecodeThread;

/**
 * 扫码界面对应的handler类，记录扫描状态并处理解码消息
 */
public class CaptureActivityHandler extends Handler {
    public final CaptureActivity activity;
    public final DecodeThread decodeThread;
    /**
     * PREVIEW means a frame request is outstanding. SUCCESS means a decode finished and a new
     * request may start.
     */
    public State state;
    public final CameraManager cameraManager;

    /**
     * 拍摄状态的枚举
     */
    public enum State {
        PREVIEW, SUCCESS, DONE
    }

    /**
     * 创建handler，启动解码线程并开始预览
     */
    public CaptureActivityHandler(CaptureActivity activity,
                                  CameraManager cameraManager,
                                  int decodeMode) {
        this.activity = activity;
        this.decodeThread = new DecodeThread(activity, decodeMode);
        this.decodeThread.start();
        // Starting in SUCCESS lets the restartPreviewAndDecode call at the end of the constructor
        // send the first frame request.
        this.state = State.SUCCESS;

        this.cameraManager = cameraManager;
        // The preview check and start happen under the camera manager's lock, so the preview is
        // started only once even if other code uses the same lock.
        synchronized (cameraManager) {
            Camera camera = cameraManager.camera;
            if (camera != null && !cameraManager.previewing) {
                // 相机存在且尚未预览时，开始预览，然后构建后续的扫描流程
                camera.startPreview();
                cameraManager.previewing = true;
                cameraManager.cameraHelper = new CameraHelper(cameraManager.camera);
            }
        }
        // 开始拍摄和相对应的解码流程
        restartPreviewAndDecode();
    }

    /**
     * 处理对应消息，此处为重写Handler类的方法，定义消息内容的操作内容
     */
    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case R.id.return_scan_result:
                // 将消息中的intent作为结果返回，然后结束此activity
                activity.setResult(Activity.RESULT_OK, (Intent) message.obj);
                activity.finish();
                break;
            case R.id.decode_succeeded: {
                // 获取扫描结果，计入对应state，放到下个intent传递
                state = State.SUCCESS;
                Bundle bundle = message.getData();
                Result result = (Result) message.obj;
                // A successful scan restarts the five-minute inactivity countdown.
                activity.inactivityTimer.onActivity();
                // 播放提示音并振动
                BeepManager beepManager = activity.beepManager;
                // The beep manager's lock is held because onError may release or rebuild the
                // player at the same moment.
                synchronized (beepManager) {
                    if (beepManager.playBeep) {
                        MediaPlayer mediaPlayer = beepManager.mediaPlayer;
                        if (mediaPlayer != null) {
                            mediaPlayer.start();
                        }
                    }
                    if (beepManager.vibrate) {
                        ((Vibrator) beepManager.activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200L);
                    }
                }
                // These values go into the message's own data bundle. The calling activity
                // receives only the "result" extra on its launch intent.
                bundle.putInt("width", activity.cropRect.width());
                bundle.putInt("height", activity.cropRect.height());
                bundle.putString("result", result.getText());
                activity.finishActivity(0);
                // 将扫描结果返回给调用方
                Intent intent = activity.getIntent();
                intent.putExtra("result", result.getText());
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
                break;
            }
            case R.id.decode_failed:
                // 获取扫描失败，继续下一步预览和扫描流程
                state = State.PREVIEW;
                // After a failed decode, the next frame is requested directly, without going
                // through restartPreviewAndDecode's SUCCESS check.
                cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
                break;
            case R.id.restart_preview:
                // 继续下一步预览和扫描流程
                restartPreviewAndDecode();
                break;
            default:
                break;
        }
    }

    /**
     * 开始预览和解码流程
     */
    public final void restartPreviewAndDecode() {
        // Does nothing while a frame request is outstanding, so decode requests never pile up.
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        }
    }

}
