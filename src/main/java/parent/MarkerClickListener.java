package parent;

import android.graphics.Point;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.animation.BounceInterpolator;
import android.widget.Toast;

import c.a.a.c.a0;
import c.a.a.c.b1;
import c.a.a.c.b_2;
import c.a.a.c.g0;
import c.a.a.d.i;
import c.a.a.d.j.e;
import c.a.a.d.j.f;

import com.zendelor.childmanager.ParentLocationActivity;

/**
 * 地图定位标记点击动画事件监听器
 */
public class MarkerClickListener implements c.a.a.d.a.c_2 {
    public final ParentLocationActivity activity;

    public MarkerClickListener(ParentLocationActivity activity) {
        this.activity = activity;
    }

    /**
     * Returning true consumes the click, so no default marker behavior runs.
     */
    @Override
    public boolean a(f marker) {
        ParentLocationActivity activity = this.activity;
        Handler handler = new Handler();
        long start = SystemClock.uptimeMillis();
        // 创建一个弹性跳变动画
        c.a.a.d.a aMap = activity.aMap;
        i projection;
        try {
            // The projection is created on first use and then cached on the map object.
            if (aMap.b == null) {
                a0 mapDelegate = (a0) aMap.a;
                aMap.b = new i(mapDelegate.M);
            }
            projection = aMap.b;
        } catch (Throwable throwable) {
            b1.f(throwable, "AMap", "getProjection");
            projection = null;
        }
        e startPosition = marker.b();
        // 再向上偏移100个单位的位置作为结束点坐标
        Point point = projection.a(startPosition);
        // Screen y grows downward, so -100 moves the point 100 pixels up. The converted map
        // position becomes the top of the bounce.
        point.offset(0, -100);
        e endPosition;
        // 将屏幕坐标转换回地图坐标
        try {
            if (false) {
                throw (RemoteException) null;
            }
            endPosition = ((g0) projection.a_4).a(point);
        } catch (RemoteException exception) {
            throw c.b.a.a.a.b(exception, "Projection", "fromScreenLocation", exception);
        }
        BounceInterpolator interpolator = new BounceInterpolator();
        // The first frame runs immediately. MarkerBounceRunnable then schedules the remaining
        // frames on the same handler.
        handler.post(new MarkerBounceRunnable(activity, start, interpolator, startPosition, endPosition, marker, handler));
        // 显示点击的地点名字
        b_2 markerPic = marker.a_4;
        // 通过点击到的marker的编号找到list对应的地点名字，通过toast显示
        int markerIndex = Integer.parseInt((markerPic != null ? markerPic.e() : null)
                .replaceAll("Marker", "")) - 1;
        // Marker titles must be "Marker" plus a 1-based position in locations. For example,
        // "Marker3" shows locations.get(2).
        Toast.makeText(activity, activity.locations.get(markerIndex).name, Toast.LENGTH_LONG).show();
        return true;
    }
}
