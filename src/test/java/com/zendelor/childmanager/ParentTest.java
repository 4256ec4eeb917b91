/*
 * Drives the parent side of the app from its launcher. home() launches through StartTest, accepts
 * the first dialog, registers dad1 (optionally with device ab12) on the local server and logs in
 * through LoginActivity's first page, then go() follows each started intent into the next screen.
 * The tests then move from ParentMainActivity through ListDeviceActivity and HistoryActivity to
 * the app-record or location screen and assert on what each shows. The last test checks that
 * ParentService starts only after every requested permission is granted and that its player then
 * plays.
 */
package com.zendelor.childmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import app.update.TextFetcher;
import com.amap.api.maps2d.MapsInitializer;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.qrcode.zxing.activity.CaptureActivity;
import common.security.password.encoding.PasswordEncoder;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ParentTest extends ServerTestBase {
    /**
     * Encoded form of "pass1", sent in server URLs, while the login form is typed with the plain
     * "pass1".
     */
    String p = PasswordEncoder.encode("pass1");

    /**
     * Takes the intent most recently started by a and builds that activity with the same intent,
     * so extras such as t and imei reach it; a needs to have started an activity with an explicit
     * component, or the component lookup fails.
     */
    Activity go(Activity a) throws Exception {
        Intent i = shadowOf(a).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
    }

    ParentMainActivity home(boolean device) throws Exception {
        LoginActivity l = (LoginActivity) StartTest.launch();
        // LoginActivity shows a dialog on launch; pressing its positive button clears it before
        // the form is used.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextFetcher.getInstance().fetchText("registerVerification.php?u=dad1&p=" + p + "&q=q&a=a&type=0&token=11111");
        if (device)
            TextFetcher.getInstance().fetchText("addDevice.php?u=dad1&p=" + p + "&imei=ab12&name=kid&token=11111");
        l.loginUsername.setText("dad1");
        l.loginPassword.setText("pass1");
        l.pages.get(0).findViewById(R.id.login).performClick();
        // Login runs in the background; once LoginActivity finishes, its next started intent is
        // the parent home screen.
        waitFor(l::isFinishing);
        return (ParentMainActivity) go(l);
    }

    @Test
    public void homeOpensScreensAndBindsScannedDevice() throws Exception {
        ParentMainActivity h = home(false);
        h.findViewById(R.id.bind).performClick();
        // r is kept so that its intent can later be fed back to h as the scan result of request
        // code 1.
        ShadowActivity.IntentForResult r = shadowOf(h).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(1, r.requestCode);
        h.findViewById(R.id.app_record).performClick();
        Intent i = shadowOf(h).getNextStartedActivity();
        assertEquals(ListDeviceActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(1, i.getIntExtra("t", 0));
        h.findViewById(R.id.location).performClick();
        // peek, not get, leaves this t=2 intent queued, so go(h) after the loop opens the device
        // list for the location screen.
        i = shadowOf(h).peekNextStartedActivity();
        assertEquals(2, i.getIntExtra("t", 0));
        // The same scanned code is sent twice: the first bind succeeds, the second is refused, so
        // exactly one device ab12 named 小明 remains.
        for (String m : new String[]{"绑定成功", "该设备已绑定"}) {
            shadowOf(h).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("result", "ab12"));
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) d.findViewById(R.id.name)).setText("小明");
            d.findViewById(R.id.b).performClick();
            waitFor(() -> m.equals(ShadowToast.getTextOfLatestToast()));
        }
        ListDeviceActivity l = (ListDeviceActivity) go(h);
        waitFor(() -> l.devices.size() > 0);
        assertEquals(1, l.devices.size());
        assertEquals("小明", l.devices.get(0).name);
        assertEquals("ab12", l.devices.get(0).imei);
    }

    @Test
    public void appRecordsOfChosenDate() throws Exception {
        // AsyncTasks now run inline on the calling thread, so the record screens are filled by the
        // time the main looper goes idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ParentMainActivity h = home(true);
        h.findViewById(R.id.app_record).performClick();
        ListDeviceActivity l = (ListDeviceActivity) go(h);
        waitFor(() -> l.devices.size() > 0);
        l.listView.performItemClick(null, 0, 0);
        HistoryActivity d = (HistoryActivity) go(l);
        // Two records on the second listed date, wechat at 10:00:00 and qq at 10:30:00; %20 is the
        // URL-encoded space between date and time.
        for (String s : new String[]{"wechat&runtime=" + d.dates.get(1) + "%2010:00:00", "qq&runtime=" + d.dates.get(1) + "%2010:30:00"})
            TextFetcher.getInstance().fetchText("addAppRecord.php?imei=ab12&name=" + s + "&token=11111");
        // Day 1 is the date with the two records and day 0 has none, so the expected item count is
        // day * 2 and the empty view shows only for day 0.
        for (int day = 1; day >= 0; day--) {
            d.listView.performItemClick(null, day, day);
            ParentAppRecoderActivity a = (ParentAppRecoderActivity) go(d);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(day * 2, a.items.size());
            assertEquals(day == 0, a.findViewById(R.id.emptyview).getVisibility() == View.VISIBLE);
            if (day == 1) {
                // Newest first: qq at 10:30 leads, and wechat's timestamp is the 1800 seconds from
                // 10:00 to 10:30.
                assertEquals("qq", a.items.get(0).name);
                assertEquals(1800, a.items.get(1).timestamp);
            }
        }
    }

    @Test
    public void placesShowAsMarkersNamedOnTap() throws Exception {
        // Map tiles are not fetched over the network in this test.
        MapsInitializer.setNetworkEnable(false);
        ParentMainActivity h = home(true);
        TextFetcher.getInstance().fetchText("addLocation.php?imei=ab12&lat=39.9&lng=116.4&name=%E5%AD%A6%E6%A0%A1&token=11111");
        TextFetcher.getInstance().fetchText("addLocation.php?imei=ab12&lat=31.2&lng=121.5&name=%E5%AE%B6&token=11111");
        h.findViewById(R.id.location).performClick();
        ListDeviceActivity l = (ListDeviceActivity) go(h);
        waitFor(() -> l.devices.size() > 0);
        l.listView.performItemClick(null, 0, 0);
        HistoryActivity d = (HistoryActivity) go(l);
        d.listView.performItemClick(null, 0, 0);
        ParentLocationActivity a = (ParentLocationActivity) go(d);
        waitFor(() -> a.aMap.getMapScreenMarkers().size() == 2);
        // Per the assertions, marker index 1 is the place at latitude 39.9 whose name is 学校.
        Marker m = a.aMap.getMapScreenMarkers().get(1);
        assertEquals(39.9, m.getPosition().latitude, 1e-6);
        Point pt = a.aMap.getProjection().toScreenLocation(m.getPosition());
        long t = SystemClock.uptimeMillis();
        // A down and an up event 50 ms apart, 10 pixels above the marker's projected screen point,
        // make a tap on that marker.
        a.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pt.x, pt.y - 10, 0));
        a.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pt.x, pt.y - 10, 0));
        // 600 ms after the tap the name toast is shown and the marker has been moved above
        // latitude 40; two more seconds bring it back within 0.2 of 39.9.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("学校", ShadowToast.getTextOfLatestToast());
        assertTrue(m.getPosition().latitude > 40);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(39.9, m.getPosition().latitude, 0.2);
    }

    @Test
    public void grantedPermissionsStartLoopingParentService() throws Exception {
        ParentMainActivity h = home(false);
        String[] perms = {"android.permission.CAMERA", "android.permission.READ_PHONE_STATE"};
        // Grant result 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED; with one denial no
        // service may start.
        h.onRequestPermissionsResult(0, perms, new int[]{0, -1});
        assertNull(shadowOf(h.getApplication()).getNextStartedService());
        h.onRequestPermissionsResult(0, perms, new int[]{0, 0});
        Intent s = shadowOf(h.getApplication()).getNextStartedService();
        assertEquals(ParentService.class.getName(), s.getComponent().getClassName());
        // Every data source reports a 1000 ms duration so the shadow player can prepare; idling
        // 1500 ms lets ParentService start playing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ParentService ps = Robolectric.buildService(ParentService.class, s).create().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(ps.player.isPlaying());
    }
}
