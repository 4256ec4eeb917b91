/*
 * Main screen of the child device. On creation it loads feature flags from the "pro_setting"
 * preferences, starts a VIP lookup, binds to a service in a separate companion package, and starts
 * AppService. It also registers the screen receiver and starts LocationService when their flags
 * are set. The handler carries work back to the main thread: message 1 registers the screen
 * receiver, message 2 starts an update check, and both background tasks post toasts, dialogs and
 * progress text through it. Buttons guarded by the stored child password lead to settings, or back
 * to login after the shared MyApp state is reset.
 */
package com.zendelor.childmanager;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import parent.PermissionActivity;
import app.update.Downloader;
import app.update.Installer;
import app.update.TextFetcher;

import remote.aidl.RemoteService;

import common.security.password.encoding.PasswordEncoder;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.Header;

public class MainActivity extends PermissionActivity {

    /**
     * Builds the code shown on screen and sent with the VIP lookup. Below Android Q it prefers the
     * telephony ID: from O on it reports getImei() once getDeviceId() is non-null, and before O it
     * reports getDeviceId() itself. From Q on, or when the telephony ID is null, it falls back to
     * Settings.Secure ANDROID_ID.
     */
    public static String getDeviceIdentifier(Context context) {
        final int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < Build.VERSION_CODES.Q) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (sdkVersion >= Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    // On M and later, a missing READ_PHONE_STATE grant returns an empty string
                    // here instead of falling through to ANDROID_ID, so callers then get an empty
                    // code.
                    return "";
                }
            }
            if (telephonyManager.getDeviceId() != null) {
                if (sdkVersion >= Build.VERSION_CODES.O) {
                    return telephonyManager.getImei();
                } else {
                    return telephonyManager.getDeviceId();
                }
            }
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Created without a Looper argument, so it is tied to the thread that builds the activity, the
     * main thread. Only what values 1 and 2 are acted on; other messages are ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // Kept in a field so onDestroy can unregister the same instance.
                screenReceiver = new ScreenReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                filter.addAction(Intent.ACTION_SCREEN_ON);
                registerReceiver(screenReceiver, filter);
            } else if (msg.what == 2) {
                new UpdateCheckTask().execute();
            }
        }
    };

    /**
     * The intent and connection are fields so that onNullBinding can rebind with them and
     * onDestroy can unbind the same connection.
     */
    public Intent serviceIntent;
    public ServiceConnection serviceConnection;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected.
     */
    public RemoteService remoteService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Both flags default to false, so on a first run only AppService and the companion binding
        // start.
        SharedPreferences perferences = this.getSharedPreferences("pro_setting", Context.MODE_PRIVATE);
        MyApp.locationEnabled = perferences.getBoolean("location", false);
        MyApp.screenLockEnabled = perferences.getBoolean("jr", false);
        // Publishes this instance through MyApp's static field so other components can reach it.
        MyApp.mainActivity = this;

        // Takes username then password from MyApp; the task calls toString on both, and MyApp
        // starts them as empty strings rather than null.
        new VipCheckTask().execute(MyApp.username, MyApp.password);

        // 启动外部服务
        serviceIntent = new Intent();
        serviceIntent.setAction("com.zendelor.sonprocess.MyAidlService");
        // Setting the package makes the intent explicit, which bindService requires from Android
        // 5.0 on.
        serviceIntent.setPackage("com.zendelor.sonprocess");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onNullBinding(ComponentName name) {
                // When the service answers with a null binder, the same intent and connection are
                // bound again.
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                remoteService = RemoteService.Stub.asInterface(service);
                try {
                    // Reports this side as active and passes the stored child password, which is
                    // an empty string if none was ever saved.
                    remoteService.notifyStatus(true, perferences.getString("child_pw", ""));
                } catch (RemoteException e) {
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The reference is cleared first so nothing keeps calling a dead binder. The
                // companion package's BActivity is then launched in a new task, and any launch
                // failure is swallowed.
                remoteService = null;
                try {
                    Intent intent = new Intent();
                    intent.setClassName("com.zendelor.sonprocess", "com.zendelor.sonprocess.BActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        };

        try {
            // Exceptions from binding are swallowed, so the activity still comes up when the
            // companion service can't be bound.
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {

        }

        // AppService starts on every creation, whatever the flags say.
        startService(new Intent(getApplicationContext(), AppService.class));
        if (MyApp.screenLockEnabled) {
            // The registration is queued as message 1, so it runs on the main thread after
            // onCreate returns.
            handler.sendEmptyMessage(1);
        }
        if (MyApp.locationEnabled) {
            startService(new Intent(getApplicationContext(), LocationService.class));
        }

        final EditText pw = findViewById(R.id.pw);
        final LinearLayout lockll = findViewById(R.id.lock_ll);
        findViewById(R.id.unlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password is re-read on each press. With no password stored the value is "",
                // so an empty entry unlocks the panel.
                String pws = perferences.getString("child_pw", "");
                if (pws.equals(pw.getText().toString()) ) {
                    pw.setText("");
                    lockll.setVisibility(View.GONE);
                } else {
                    Toast.makeText(getApplicationContext(), "输入的密码错误", Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.lock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lockll.setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.runapp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, HistoryActivity.class);
                // Passes the extra "t" with value 3 to HistoryActivity.
                i.putExtra("t", 3);
                startActivity(i);
            }
        });
        findViewById(R.id.code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, CodeActivity.class);
                startActivity(i);
            }
        });
        // The identity switch needs the child password. On a match it stops both services, drops
        // the stored "type", resets MyApp to its initial values, opens LoginActivity and finishes
        // this screen.
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //验证孩子密码，切换身份
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                alert.setTitle("验证孩子切换身份密码");
                alert.setIcon(R.mipmap.ic_launcher);
                // The dialog_ps layout supplies the input field "name", the cancel button "a" and
                // the confirm button "b"; the settings dialog reuses it.
                View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_ps, null);
                final EditText name = v.findViewById(R.id.name);
                alert.setView(v);
                alert.setCancelable(false);
                final AlertDialog alertDialog = alert.create();
                v.findViewById(R.id.a).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.cancel();
                    }
                });
                v.findViewById(R.id.b).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String s = name.getText().toString();
                        // Empty input is rejected before the comparison. So, unlike the lock
                        // panel, this dialog can't be passed when no child password is stored.
                        if (s.length() == 0) {
                            Toast.makeText(getApplicationContext(), "请输入密码", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The password is read at click time, so a password saved after onCreate
                        // applies.
                        SharedPreferences perferences = MainActivity.this.getSharedPreferences("pro_setting", Context.MODE_PRIVATE);
                        String pws = perferences.getString("child_pw", "");
                        if (pws.equals(s) ) {
                            //停止服务
                            Intent i = new Intent(MainActivity.this, AppService.class);
                            // Stopping LocationService is harmless when it never started, because
                            // stopService just returns false then.
                            stopService(i);
                            i = new Intent(MainActivity.this, LocationService.class);
                            stopService(i);
                            SharedPreferences.Editor editor = perferences.edit();
                            editor.remove("type");
                            // commit() writes synchronously, so "type" is already gone when
                            // LoginActivity starts.
                            editor.commit();
                            // These are the same values MyApp starts with.
                            MyApp.username = "";
                            MyApp.password = "";
                            MyApp.accountStatus = -1;
                            MyApp.vipLevel = 0;
                            alertDialog.cancel();
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                            // Finishing keeps Back on the login screen from returning here.
                            MainActivity.this.finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "你输入的密码不对，请重新输入", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                alertDialog.show();
            }
        });
        findViewById(R.id.vip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //进入VIP页面
                Intent i = new Intent(MainActivity.this, VipActivity.class);
                startActivity(i);
            }
        });
        findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //验证孩子密码，进入设置
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                alert.setTitle("验证孩子密码");
                alert.setIcon(R.mipmap.ic_launcher);
                View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_ps, null);
                final EditText name = v.findViewById(R.id.name);
                alert.setView(v);
                alert.setCancelable(false);
                final AlertDialog alertDialog = alert.create();
                v.findViewById(R.id.a).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.cancel();
                    }
                });
                v.findViewById(R.id.b).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String s = name.getText().toString();
                        if (s.length() == 0) {
                            Toast.makeText(getApplicationContext(), "请输入密码", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        SharedPreferences perferences = MainActivity.this.getSharedPreferences("pro_setting", Context.MODE_PRIVATE);
                        String pws = perferences.getString("child_pw", "");
                        if (pws.equals(s)) {
                            Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                            startActivity(intent);
                            // The return stops the wrong-password toast below from also showing
                            // after a match.
                            alertDialog.cancel();
                            return;
                        }
                        Toast.makeText(getApplicationContext(), "你输入的密码不对，请重新输入", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialog.show();
            }
        });

        TextView imei_view = findViewById(R.id.imei);
        // Shows the label followed by the identifier, which can be empty when the phone-state
        // permission is missing.
        imei_view.setText(new StringBuilder("设备码：").append(getDeviceIdentifier(getApplicationContext())).toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is created only through message 1, which is sent only under this same flag,
        // so both checks guard the unregister.
        if (MyApp.screenLockEnabled) {
            if (screenReceiver != null) {
                unregisterReceiver(screenReceiver);
            }
        }
        try {
            // unbindService throws IllegalArgumentException when the connection isn't bound, for
            // example after a failed bind, hence the catch.
            unbindService(serviceConnection);
        } catch (Exception e) {

        }
    }

    public ScreenReceiver screenReceiver;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back press is intercepted, and only while MyApp.latestVersion is
        // non-zero. Returning true consumes it and shows a toast. With the default 0, or when the
        // server reports 0, Back behaves normally, and key repeats always pass to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (MyApp.latestVersion != 0) {
                Toast.makeText(getApplicationContext(), "返回桌面请按HOME键", Toast.LENGTH_LONG).show();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Expects username then password as parameters. A reply containing "timeout" clears the
     * credentials, then runs the update check. A reply of 1 shows the advanced-build dialog and
     * downloads that build. Any other number or an empty reply runs the update check. An
     * IOException or a non-numeric reply only prints the stack trace, and no update check follows.
     */
    public class VipCheckTask extends AsyncTask {
        public String resultText = "";
        public String username = "";
        public String password = "";

        @Override
        public Object doInBackground(Object[] objects) {
            username = objects[0].toString();
            password = objects[1].toString();
            String imei = getDeviceIdentifier(getApplicationContext());
            try {
                // The username is URL-encoded and the password goes through PasswordEncoder; the
                // device identifier is appended as is.
                resultText = TextFetcher.getInstance().fetchText("getVIP.php?u=" + URLEncoder.encode(username, "UTF-8") + "&p=" + PasswordEncoder.encode(password) + "&imei=" + imei + "&token=11111");
                if (resultText.contains("timeout")) {
                    // Toast 只能在主线程显示
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "网络超时！", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Credentials are cleared both in memory and in the stored "u" and "p"
                    // entries, so they don't survive a restart.
                    MyApp.username = "";
                    MyApp.password = "";
                    MyApp.vipLevel = 0;
                    SharedPreferences perferences = MainActivity.this.getSharedPreferences("pro_setting", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = perferences.edit();
                    editor.remove("u");
                    editor.remove("p");
                    editor.commit();
                    new UpdateCheckTask().execute();
                    return null;
                }
                if (resultText != null && resultText.length() > 0) {
                    // The reply must be bare integer text such as "1"; anything else, even
                    // surrounding whitespace, makes parseInt throw into the catch below.
                    MyApp.vipLevel = Integer.parseInt(resultText);
                    if (MyApp.vipLevel == 1) {//1为高级VIP
                        // The dialog runnable is posted before the download starts. Progress
                        // runnables are posted to the same main looper later, so they run after
                        // progressView has been set.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "VIP需要更新到高级版", Toast.LENGTH_SHORT).show();

                                //弹对话框更新，更新进度
                                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                                alert.setTitle("VIP需要更新到高级版");
                                alert.setIcon(R.mipmap.ic_launcher);
                                alert.setCancelable(false);
                                View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.advanced_view, null);
                                progressView = v.findViewById(R.id.progress);

                                alert.setView(v);
                                AlertDialog alertDialog = alert.create();
                                alertDialog.show();
                            }
                        });

                        // The downloader is a shared instance. Assigning the listener replaces any
                        // earlier one, so whichever task assigns last receives the callbacks.
                        Downloader downloader = Downloader.getInstance();
                        downloader.listener = new Downloader.DownloadListener() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                // This rebuilds the same path the download was written to and
                                // hands it to the Installer; the response bytes aren't used.
                                String appPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/app.apk";
                                Installer installer = new Installer(getApplicationContext(), appPath);
                                installer.install();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {

                            }

                            @Override
                            public void onProgress(long downloaded, long total) {
                                // The counts are widened to double so the division keeps its
                                // fraction. For example, 512 of 2048 gives 0.25, times 100, so
                                // 25%.
                                double finalDownloaded = downloaded;
                                double finalTotal = total;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        int progress = (int) (finalDownloaded / finalTotal * 100);
                                        progressView.setText(new StringBuilder("正在下载更新").append(progress).append("%").toString());
                                    }
                                });
                            }
                        };
                        // This is the same file name the general update uses, so each download
                        // overwrites the last.
                        String appPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/app.apk";
                        // The base address comes from the system property "app.updates", with a
                        // built-in default. The advanced build sits under apk/advanced/.
                        downloader.download(appPath, System.getProperty("app.updates", "https://updates.example/") + "apk/advanced/app.apk");
                    } else {
                        new UpdateCheckTask().execute();
                    }


                } else {
                    new UpdateCheckTask().execute();
                }
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);
        }

        /**
         * Written on the main thread by the dialog runnable and read by the progress runnables.
         */
        public TextView progressView;
    }

    /**
     * Fetches the latest version number into MyApp.latestVersion, which also decides whether Back
     * is intercepted. It posts the VIP button's visibility and, for versions above 1, shows the
     * update dialog and downloads and installs apk/app.apk.
     */
    public class UpdateCheckTask extends AsyncTask {
        public String versionResult = "";

        @Override
        public Object doInBackground(Object[] objects) {
            try {
                versionResult = TextFetcher.getInstance().fetchText("apk/version.plist");
                // A non-numeric reply throws before the assignment, so latestVersion keeps its
                // previous value and the VIP button visibility isn't posted.
                MyApp.latestVersion = Integer.parseInt(versionResult);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (MyApp.latestVersion == 0) {//版本为0时隐藏VIP按钮
                            findViewById(R.id.vip).setVisibility(View.INVISIBLE);
                        } else {
                            findViewById(R.id.vip).setVisibility(View.VISIBLE);
                        }
                    }
                });
                // For example, "2" shows the dialog and downloads, "1" shows the VIP button
                // without updating, and "0" hides the button.
                if (MyApp.latestVersion > 1) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //弹对话框更新，更新进度
                            AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                            alert.setTitle("检测到更新版本");
                            alert.setIcon(R.mipmap.ic_launcher);
                            alert.setCancelable(false);
                            View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.update_view, null);
                            progressView = v.findViewById(R.id.progress);

                            alert.setView(v);
                            AlertDialog alertDialog = alert.create();
                            alertDialog.show();
                        }
                    });

                    Downloader downloader = Downloader.getInstance();
                    downloader.listener = new Downloader.DownloadListener() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            String appPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/app.apk";
                            Installer installer = new Installer(getApplicationContext(), appPath);
                            installer.install();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {

                        }

                        @Override
                        public void onProgress(long downloaded, long total) {
                            double finalDownloaded = downloaded;
                            double finalTotal = total;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    int progress = (int) (finalDownloaded / finalTotal * 100);
                                    progressView.setText(new StringBuilder("正在下载更新").append(progress).append("%").toString());
                                }
                            });
                        }
                    };
                    String appPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/app.apk";
                    // Uses the same base-address property as the advanced build, but the general
                    // path apk/app.apk.
                    downloader.download(appPath, System.getProperty("app.updates", "https://updates.example/") + "apk/app.apk");
                }
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);
        }

        public TextView progressView;
    }
}
