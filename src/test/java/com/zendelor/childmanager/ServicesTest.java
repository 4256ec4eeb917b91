/*
 * Tests the child-side services with this device registered as a device of account "pa". bind()
 * registers the account, adds this device's identifier, and makes every shadow MediaPlayer
 * playable; get() then reads the server's view of this device. The tests drive APPActivity and
 * AppService with fake usage events, SettingActivity and LocationService with a simulated GPS fix
 * and a shadowed Geocoder, and MainActivity's screen receiver with screen-off and screen-on
 * broadcasts.
 */
package com.zendelor.childmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import app.db.AppDbHelper;
import app.update.TextFetcher;
import com.zendelor.childmanager.tool.AppRecoderActivity;
import common.security.password.encoding.PasswordEncoder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import sonprocess.CompanionBinder;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends ServerTestBase {
    Application app = RuntimeEnvironment.getApplication();
    String imei, today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    @Implements(Geocoder.class)
    public static class G {
        @Implementation
        protected List<Address> getFromLocation(double a, double b, int n) {
            Address x = new Address(Locale.CHINA);
            x.setAddressLine(0, "北京市海淀区");
            return Arrays.asList(x);
        }
    }

    /**
     * Appends this device's imei and the pa credentials to every path; IOException is rethrown
     * unchecked so the call can sit inside waitFor's lambda.
     */
    String get(String path) {
        try {
            return TextFetcher.getInstance().fetchText(path + "&imei=" + imei + "&u=pa&p=" + PasswordEncoder.encode("pw") + "&token=11111");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Before
    public void bind() {
        // The identifier MainActivity reports for this device, so the server's records for it are
        // the ones the services send.
        imei = MainActivity.getDeviceIdentifier(app);
        get("registerVerification.php?q=q&a=a&type=0");
        assertEquals("true", get("addDevice.php?name=c"));
        // Any data source reports a 1000 ms duration so the shadow players can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Routes the bind to the com.zendelor.sonprocess service onto a CompanionBinder so
     * MainActivity's bindService connects; started activities are then cleared so later checks see
     * only those the services start.
     */
    MainActivity main() {
        Intent i = new Intent("com.zendelor.sonprocess.MyAidlService").setPackage("com.zendelor.sonprocess");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName("com.zendelor.sonprocess", "S"), new CompanionBinder());
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        return m;
    }

    // 禁用APP；前台APP：本地记录、上报服务器；被禁用的打开锁屏，允许的不打开
    @Test
    public void appServiceRecordsForegroundAppsAndLocksDisabled() throws Exception {
        for (String[] a : new String[][]{{"a.game", "游戏"}, {"a.book", "学习"}}) {
            PackageInfo p = new PackageInfo();
            p.packageName = a[0];
            p.applicationInfo = new ApplicationInfo();
            p.applicationInfo.packageName = a[0];
            p.applicationInfo.nonLocalizedLabel = a[1];
            shadowOf(app.getPackageManager()).installPackage(p);
        }
        APPActivity d = Robolectric.buildActivity(APPActivity.class).setup().get();
        int i = 0;
        while (!d.apps.get(i).packageName.equals("a.game")) i++;
        TextView b = d.adapter.getView(i, null, d.listView).findViewById(R.id.disable);
        // The first click disables and the second enables again, leaving the table empty with the
        // label back at 禁用; the third click leaves a.game disabled.
        b.performClick(); // 禁用, then 解除 on the same row
        b.performClick();
        assertEquals("禁用", b.getText());
        assertTrue(AppDbHelper.getInstance(app).queryAll().isEmpty());
        b.performClick();
        assertEquals(1, AppDbHelper.getInstance(app).queryAll().size());
        UsageStatsManager usm = app.getSystemService(UsageStatsManager.class);
        shadowOf(usm).addEvent("a.game", System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        main();
        // main() has started AppService; the service is built from that queued intent.
        AppService s = Robolectric.buildService(AppService.class, shadowOf(app).getNextStartedService()).create().get();
        waitFor(() -> get("getAppRecordJson.php?t=" + today).contains("游戏"));
        // a.game is disabled, so its foreground event starts LockActivity and a player whose
        // completion restarts it.
        assertEquals(LockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(STARTED, shadowOf(s.player).getState());
        shadowOf(s.player).invokeCompletionListener();
        assertEquals(STARTED, shadowOf(s.player).getState());

        shadowOf(usm).addEvent("a.book", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Advances the main looper clock 3 seconds so AppService's delayed work runs again and
        // sees the a.book event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> get("getAppRecordJson.php?t=" + today).contains("学习"));
        // a.book is allowed, so it is recorded but starts no LockActivity.
        assertNull(shadowOf(app).getNextStartedActivity());
        AppRecoderActivity r = Robolectric.buildActivity(AppRecoderActivity.class, new Intent().putExtra("t", today)).setup().get();
        // Local records are listed newest first, so the later a.book entry comes before a.game.
        assertEquals("学习", r.items.get(0).name);
        assertEquals("游戏", r.items.get(1).name);
    }

    // 设置里打开定位：位置连同地址名上报服务器，一次定位只存一次
    @Test
    @Config(shadows = G.class)
    public void locationServiceSendsPlaceWithName() throws Exception {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Turning the switch on starts LocationService, which is built from that queued intent.
        a.locationSwitch.setChecked(true);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildService(LocationService.class, shadowOf(app).getNextStartedService()).create();
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(39.9);
        l.setLongitude(116.4);
        shadowOf(lm).simulateLocation(l);
        waitFor(() -> get("getLocationJson.php?t=" + today).contains("\"lat\":39.9,\"lng\":116.4,\"name\":\"北京市海淀区\""));
        Thread.sleep(500);
        // Splitting on "lat" gives two parts only when a single location is stored; the 500 ms
        // pause gives a duplicate upload time to arrive.
        assertEquals(2, get("getLocationJson.php?t=" + today).split("\"lat\"").length); // stored once
    }

    // 熄屏播放静音（播完重播），亮屏停止
    @Test
    public void screenOffPlaysMuteUntilScreenOn() throws Exception {
        // The "jr" flag in pro_setting is written before main() so MainActivity finds it when it
        // starts.
        app.getSharedPreferences("pro_setting", 0).edit().putBoolean("jr", true).commit();
        MainActivity m = main();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer p = shadowOf(m.screenReceiver.player);
        assertEquals(STARTED, p.getState());
        p.invokeCompletionListener();
        assertEquals(STARTED, p.getState());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Screen on releases the player: the field is cleared and the shadow reaches END.
        assertNull(m.screenReceiver.player);
        assertEquals(END, p.getState());
    }
}
