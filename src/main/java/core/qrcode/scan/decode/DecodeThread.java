/*
 * Runs ZXing decoding on its own Looper thread. The constructor sets the allowed formats. run()
 * prepares the looper, builds the handler and releases the latch, and getHandler blocks until
 * then. Each R.id.decode message carries a frame with its width and height. decode crops the frame
 * to the activity's cropRect, tries to read a code, and reports R.id.decode_succeeded with the
 * Result, or R.id.decode_failed, to the activity's handler. All frames are handled one at a time
 * on this thread, so the shared reader is never used by two frames at once.
 */
package core.qrcode.scan.decode;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.qrcode.zxing.activity.CaptureActivity;
import com.zendelor.childmanager.R;

import capture.CaptureActivityHandler;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * 解码线程：有自己的Looper，收到R.id.decode后解码扫描框内的画面
 */
public class DecodeThread extends Thread {
    public static final int QRCODE_MODE = 0x200;

    public final CaptureActivity activity;
    public final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Counted down once, in run() after the handler exists; getHandler waits on it.
     */
    public final CountDownLatch latch = new CountDownLatch(1);
    public Handler handler;

    public DecodeThread(CaptureActivity activity, int decodeMode) {
        this.activity = activity;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // QRCODE_MODE limits decoding to QR_CODE; any other value, including 0, allows every
        // BarcodeFormat.
        if (decodeMode == QRCODE_MODE) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        } else {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.allOf(BarcodeFormat.class));
        }
        reader.setHints(hints);
    }

    /**
     * 等到线程里的handler建好再返回
     */
    public Handler getHandler() {
        try {
            // If the wait is interrupted, whatever handler holds is returned, which can still be
            // null.
            latch.await();
        } catch (InterruptedException e) {
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        // The handler is built after Looper.prepare on this thread, so its messages run here and
        // not on the thread that sends them.
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == R.id.decode) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                }
            }
        };
        latch.countDown();
        // loop() blocks until the looper quits; the thread ends only after that.
        Looper.loop();
    }

    public void decode(byte[] data, int width, int height) {
        Rect rect = activity.cropRect;
        Result result = null;
        try {
            // Only the first width*height bytes, the luminance plane, are read, cropped to rect.
            // The rect must lie inside width x height. false means the image is not flipped.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                    rect.left, rect.top, rect.width(), rect.height(), false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // 这一帧没有识别到
        } finally {
            // reset in finally clears the state decodeWithState keeps, whether or not this frame
            // decoded, so the next frame starts fresh.
            reader.reset();
        }
        // The handler is read once into a local; when the activity has none, the outcome is
        // dropped.
        CaptureActivityHandler activityHandler = activity.handler;
        if (activityHandler != null) {
            if (result != null) {
                Message.obtain(activityHandler, R.id.decode_succeeded, result).sendToTarget();
            } else {
                Message.obtain(activityHandler, R.id.decode_failed).sendToTarget();
            }
        }
    }
}
