package parent;

import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.Interpolator;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;

import com.zendelor.childmanager.ParentLocationActivity;

/**
 * 地图标记点击弹性动画工作线程
 */
public class MarkerBounceRunnable implements Runnable {
    public final long startTime;
    public final Interpolator interpolator;
    public final LatLng startPosition;
    public final LatLng endPosition;
    public final Marker marker;
    public final Handler handler;

    public MarkerBounceRunnable(ParentLocationActivity activity, long start, Interpolator interpolator, LatLng startPosition, LatLng endPosition, Marker marker, Handler handler) {
        this.startTime = start;
        this.interpolator = interpolator;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.marker = marker;
        this.handler = handler;
    }

    @Override
    public void run() {
        long elapsed = SystemClock.uptimeMillis() - this.startTime;
        // The animation spans 1500 ms. For example, 750 ms elapsed gives an interpolator input of
        // 0.5.
        float t = this.interpolator.getInterpolation(elapsed / 1500.0F);
        double fraction = t;
        double remaining = (1.0F - t);
        // Each coordinate is blended with weight t on the start position and 1 - t on the end
        // position. At t = 0 the marker sits 100 pixels above its spot, and it bounces down to it
        // as t nears 1.
        LatLng position = new LatLng(remaining * endPosition.latitude + startPosition.latitude * fraction,
                endPosition.longitude * remaining + startPosition.longitude * fraction);
        marker.setPosition(position);
        // A new frame is posted every 16 ms, about 60 per second, until the interpolated value
        // reaches 1.0.
        if (fraction < 1.0D) handler.postDelayed(this, 16);
    }
}
