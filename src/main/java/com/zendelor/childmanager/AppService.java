package com.zendelor.childmanager;

import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.db.AppDbHelper;
import app.db.RecordDbHelper;
import app.update.TextFetcher;

import parent.ServiceBeepListener;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 记录前台APP，打开被限制的APP时显示锁屏
 */
public class AppService extends Service {
    public MediaPlayer player;
    public Handler handler = new Handler(Looper.getMainLooper());
    public String lastPackage = "";

    public Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            checkForegroundApp();
            handler.postDelayed(this, 3000);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 循环播放静音，保持服务运行
        player = new MediaPlayer();
        player.setOnCompletionListener(new ServiceBeepListener(this));
        prepareMuteSound();
        player.start();
        handler.post(checkTask);
    }

    public void prepareMuteSound() {
        ScreenReceiver.prepareMuteSound(this, player);
    }

    public void checkForegroundApp() {
        // 最近一分钟内最后切到前台的APP
        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = usageStatsManager.queryEvents(now - 60000, now);
        UsageEvents.Event event = new UsageEvents.Event();
        String packageName = null;
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                packageName = event.getPackageName();
            }
        }
        if (packageName == null || packageName.equals(lastPackage)) {
            return;
        }
        lastPackage = packageName;

        String label;
        PackageManager pm = getPackageManager();
        try {
            label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            label = packageName;
        }
        String runtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        RecordDbHelper.getInstance(this).getWritableDatabase().execSQL(
                "insert into app_recoder_t (name,runtime) values (?,?)", new Object[]{label, runtime});

        final String name = label;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TextFetcher.getInstance().fetchText("addAppRecord.php?imei=" + MainActivity.getDeviceIdentifier(AppService.this)
                            + "&name=" + URLEncoder.encode(name, "UTF-8")
                            + "&runtime=" + URLEncoder.encode(runtime, "UTF-8") + "&token=11111");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // 被限制的APP，显示锁屏
        Cursor cursor = AppDbHelper.getInstance(this).getReadableDatabase().query("app_t",
                new String[]{"id"}, "package=?", new String[]{packageName}, null, null, null);
        if (cursor.moveToFirst()) {
            Intent intent = new Intent(this, LockActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        cursor.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(checkTask);
        player.stop();
        player.release();
    }
}
