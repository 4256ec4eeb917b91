package parent;

import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.BounceInterpolator;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;

import com.zendelor.childmanager.ParentLocationActivity;

/**
 * 地图定位标记点击动画事件监听器
 */
public class MarkerClickListener implements AMap.OnMarkerClickListener {
    public final ParentLocationActivity activity;

    public MarkerClickListener(ParentLocationActivity activity) {
        this.activity = activity;
    }

    /**
     * Returning true consumes the click, so no default marker behavior runs.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Handler handler = new Handler();
        long start = SystemClock.uptimeMillis();
        // 创建一个弹性跳变动画
        AMap aMap = activity.aMap;
        Projection projection = aMap.getProjection();
        LatLng startPosition = marker.getPosition();
        // 再向上偏移100个单位的位置作为结束点坐标
        Point point = projection.toScreenLocation(startPosition);
        // Screen y grows downward, so -100 moves the point 100 pixels up. The converted map
        // position becomes the top of the bounce.
        point.offset(0, -100);
        // 将屏幕坐标转换回地图坐标
        LatLng endPosition = projection.fromScreenLocation(point);
        BounceInterpolator interpolator = new BounceInterpolator();
        // The first frame runs immediately. MarkerBounceRunnable then schedules the remaining
        // frames on the same handler.
        handler.post(new MarkerBounceRunnable(activity, start, interpolator, startPosition, endPosition, marker, handler));
        // 显示点击的地点名字
        // 通过点击到的marker的编号找到list对应的地点名字，通过toast显示
        int markerIndex = Integer.parseInt(marker.getTitle()
                .replaceAll("Marker", "")) - 1;
        // Marker titles must be "Marker" plus a 1-based position in locations. For example,
        // "Marker3" shows locations.get(2).
        Toast.makeText(activity, activity.locations.get(markerIndex).name, Toast.LENGTH_LONG).show();
        return true;
    }
}
