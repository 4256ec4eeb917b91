/*
 * Robolectric tests of the QR capture screen reached from ParentMainActivity's bind button. Setup
 * opens CaptureActivity, calls surfaceCreated by hand so the camera opens, and keeps the
 * ShadowCamera so tests can push frames into the pending one-shot callback. The tests check three
 * things: a drawn QR frame returns its text with a beep and a vibration, a blank frame makes the
 * screen request another frame, and pausing releases the camera, the decode thread and the
 * receiver.
 */
package com.zendelor.childmanager;

import static com.zendelor.childmanager.ServerTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Vibrator;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.qrcode.zxing.activity.CaptureActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    ActivityController<CaptureActivity> controller;
    CaptureActivity activity;
    ShadowCamera camera;

    @Before
    public void open() {
        // Every data source gets a 100 ms duration with no preparation delay, so the beep player
        // can prepare and start under ShadowMediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ParentMainActivity parent = Robolectric.buildActivity(ParentMainActivity.class).setup().get();
        parent.findViewById(R.id.bind).performClick();
        controller = Robolectric.buildActivity(CaptureActivity.class, shadowOf(parent).getNextStartedActivity()).setup();
        activity = controller.get();
        // Robolectric does not create the surface itself, so surfaceCreated is called directly;
        // that is what opens the camera read below.
        activity.surfaceCreated(activity.scanPreview.getHolder());
        camera = shadowOf(activity.cameraManager.camera);
    }

    @Test
    public void qrFrameReturnsTextWithBeepAndVibration() throws Exception {
        Camera.Size size = activity.cameraManager.camera.getParameters().getPreviewSize();
        Rect r = activity.cropRect;
        // The code is encoded at exactly the crop size, so it fills cropRect.
        BitMatrix m = new QRCodeWriter().encode("DEV123", BarcodeFormat.QR_CODE, r.width(), r.height());
        // One byte per pixel covers the luminance plane the decoder reads; 255 everywhere makes
        // the frame white.
        byte[] frame = new byte[size.width * size.height];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) {
                    // Each dark module goes at (r.top + y) * width + r.left + x; with width 640
                    // and a rect at (100, 50), module (0, 0) lands at 50 * 640 + 100 = 32100.
                    frame[(r.top + y) * size.width + r.left + x] = 0;
                }
            }
        }
        // Fires the pending one-shot callback, which sends the frame to the decode thread.
        camera.invokePreviewCallback(frame);
        waitFor(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("DEV123", shadowOf(activity).getResultIntent().getStringExtra("result"));
        // A successful scan leaves the beep player started and a 200 ms vibration recorded.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.beepManager.mediaPlayer).getState());
        assertEquals(200, shadowOf((Vibrator) activity.getSystemService("vibrator")).getMilliseconds());
    }

    @Test
    public void blankFrameRequestsNextFrame() throws Exception {
        // After a failed decode the activity asks for another frame, which installs a new
        // callback, so the field stops pointing at this first one.
        Object first = ReflectionHelpers.getField(camera, "previewCallback");
        // A frame of 640 * 480 bytes with no code in it.
        camera.invokePreviewCallback(new byte[640 * 480]);
        waitFor(() -> ReflectionHelpers.getField(camera, "previewCallback") != first);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pauseReleasesCameraAndReceiver() {
        // The decode thread is taken before pause, which must stop it.
        Thread decoder = activity.handler.decodeThread;
        controller.pause();
        assertTrue(camera.isReleased());
        assertFalse(decoder.isAlive());
        assertFalse(activity.inactivityTimer.registered);
        // Pausing must unregister the battery-change receiver as well as release the camera.
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
    }
}
