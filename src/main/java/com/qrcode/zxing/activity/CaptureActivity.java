package com.qrcode.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import capture.BeepManager;
import capture.CaptureActivityHandler;
import capture.InactivityTimer;

import com.zendelor.childmanager.R;

import core.qrcode.scan.camera.CameraManager;
import core.qrcode.scan.decode.DecodeThread;

import java.io.IOException;

/**
 * 扫码界面：相机预览上有一个扫描框，扫到的结果由CaptureActivityHandler返回（extra "result"）
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {
    public SurfaceView scanPreview;
    public View scanCropView;
    public CameraManager cameraManager;
    public CaptureActivityHandler handler;
    public InactivityTimer inactivityTimer;
    public BeepManager beepManager;
    public Rect cropRect;
    public boolean hasSurface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        scanPreview = findViewById(R.id.capture_preview);
        scanCropView = findViewById(R.id.capture_crop_view);
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraManager = new CameraManager();
        handler = null;
        if (hasSurface) {
            initCamera(scanPreview.getHolder());
        } else {
            scanPreview.getHolder().addCallback(this);
        }
        registerReceiver(inactivityTimer.powerStatusReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        inactivityTimer.registered = true;
    }

    @Override
    public void onPause() {
        if (handler != null) {
            // 结束解码线程
            handler.decodeThread.getHandler().getLooper().quit();
            try {
                handler.decodeThread.join();
            } catch (InterruptedException e) {
            }
        }
        cameraManager.stopPreview();
        cameraManager.closeDriver();
        if (inactivityTimer.registered) {
            unregisterReceiver(inactivityTimer.powerStatusReceiver);
            inactivityTimer.registered = false;
        }
        inactivityTimer.cancelTask();
        handler = null;
        if (!hasSurface) {
            scanPreview.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        beepManager.close();
        super.onDestroy();
    }

    public void initCamera(SurfaceHolder holder) {
        try {
            cameraManager.openDriver(holder);
        } catch (IOException | RuntimeException e) {
            Toast.makeText(this, R.string.capture_camera_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        initCrop();
        if (handler == null) {
            handler = new CaptureActivityHandler(this, cameraManager, DecodeThread.QRCODE_MODE);
        }
    }

    /**
     * 把扫描框相对预览的位置换算成预览帧里的坐标
     */
    public void initCrop() {
        Camera.Size size = cameraManager.camera.getParameters().getPreviewSize();
        int previewWidth = scanPreview.getWidth();
        int previewHeight = scanPreview.getHeight();
        int left = scanCropView.getLeft() - scanPreview.getLeft();
        int top = scanCropView.getTop() - scanPreview.getTop();
        cropRect = new Rect(left * size.width / previewWidth,
                top * size.height / previewHeight,
                (left + scanCropView.getWidth()) * size.width / previewWidth,
                (top + scanCropView.getHeight()) * size.height / previewHeight);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }
}
