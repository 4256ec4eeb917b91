package capture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.util.Log;

/**
 * Closes the activity after five minutes without activity. The countdown pauses while the device
 * is on external power.
 */
public class InactivityTimer {
    public static final String TAG = InactivityTimer.class.getSimpleName();
    public Activity activity;
    public BroadcastReceiver powerStatusReceiver;
    public AsyncTask<Object, Object, Object> inactivityTask;
    public boolean registered;

    public class InactivityTask extends AsyncTask<Object, Object, Object> {
        @Override
        public Object doInBackground(Object... params) {
            try {
                // 300000 ms is 5 minutes. cancel(true) interrupts this sleep, and the empty catch
                // then skips finish().
                Thread.sleep(300000);
                Log.i(InactivityTimer.TAG, "Finishing activity due to inactivity");
                InactivityTimer.this.activity.finish();
            } catch (InterruptedException ex) {
            }
            return null;
        }
    }

    public class PowerStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // A missing "plugged" extra gives -1, which counts as unplugged and restarts the
                // countdown. Any plugged source cancels it.
                if (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) <= 0) {
                    InactivityTimer.this.onActivity();
                } else {
                    InactivityTimer.this.cancelTask();
                }
            }
        }
    }

    public InactivityTimer(Activity activity) {
        this.activity = activity;
        this.powerStatusReceiver = new PowerStatusReceiver();
        this.registered = false;
        onActivity();
    }


    public final synchronized void cancelTask() {
        if (this.inactivityTask != null) {
            this.inactivityTask.cancel(true);
            this.inactivityTask = null;
        }
    }

    @SuppressLint({"NewApi"})
    public synchronized void onActivity() {
        // The previous task is cancelled first, so only one countdown runs at a time.
        cancelTask();
        this.inactivityTask = new InactivityTask();
        // The thread pool is used because the serial default executor would be blocked for five
        // minutes by this sleeping task.
        this.inactivityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
