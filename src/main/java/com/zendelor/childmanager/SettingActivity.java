/*
 * Child-side settings screen that copies each switch change into the pro_setting preferences and
 * the static MyApp flags, then acts on it. The location switch starts or stops LocationService
 * directly. The lock switch, when turned on, asks MyApp.mainActivity's handler (message 1) to
 * register the screen broadcast. The update button sends message 2 to the same handler. Both
 * handler paths do nothing when no main activity is alive, and only the preference and flag change
 * in that case.
 */
package com.zendelor.childmanager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

//孩子端设置
public class SettingActivity extends AppCompatActivity {
    public Switch locationSwitch, lockSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTitle("设置");

        final SharedPreferences prefs = getSharedPreferences("pro_setting", MODE_PRIVATE);
        locationSwitch = findViewById(R.id.location_switch);
        lockSwitch = findViewById(R.id.lock_switch);
        // The switches are set from MyApp before their listeners are attached, so this initial
        // setChecked does not write preferences or start or stop any service.
        locationSwitch.setChecked(MyApp.locationEnabled);
        lockSwitch.setChecked(MyApp.screenLockEnabled);

        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("location", isChecked);
                // commit writes synchronously instead of queueing the write like apply does, so
                // the stored value is already on disk when the service is started below.
                editor.commit();
                // The static flag is updated alongside the preference, so code that reads MyApp
                // sees the change without reloading preferences.
                MyApp.locationEnabled = isChecked;
                Intent intent = new Intent(SettingActivity.this, LocationService.class);
                if (isChecked) {
                    startService(intent);
                } else {
                    stopService(intent);
                }
            }
        });

        lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = prefs.edit();
                // The lock switch is stored under the key "jr"; the same key is read back when
                // settings are restored.
                editor.putBoolean("jr", isChecked);
                editor.commit();
                MyApp.screenLockEnabled = isChecked;
                //开启时由主界面注册锁屏广播
                if (isChecked && MyApp.mainActivity != null) {
                    // Only turning the switch on sends a message; turning it off changes just the
                    // preference and the flag.
                    MyApp.mainActivity.handler.sendEmptyMessage(1);
                }
            }
        });

        findViewById(R.id.disable_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, APPActivity.class));
            }
        });

        findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //检查更新
                if (MyApp.mainActivity != null) {
                    // Message 2 makes MainActivity's handler run its update check again.
                    MyApp.mainActivity.handler.sendEmptyMessage(2);
                }
            }
        });
    }
}
