package com.zendelor.childmanager;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.qrcode.zxing.activity.CaptureActivity;

import parent.PermissionActivity;
import app.update.TextFetcher;
import common.security.password.encoding.PasswordEncoder;

import java.io.IOException;
import java.net.URLEncoder;

//家长端主界面
public class ParentMainActivity extends PermissionActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_main);

        // 权限全部授予后启动家长端服务
        permissionCallback = new PermissionRequest.GrantedCallback() {
            @Override
            public void onGranted() {
                startService(new Intent(getApplicationContext(), ParentService.class));
            }
        };

        findViewById(R.id.bind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //扫描孩子设备码
                startActivityForResult(new Intent(ParentMainActivity.this, CaptureActivity.class), 1);
            }
        });
        findViewById(R.id.app_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ParentMainActivity.this, ListDeviceActivity.class);
                i.putExtra("t", 1);
                startActivity(i);
            }
        });
        findViewById(R.id.location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ParentMainActivity.this, ListDeviceActivity.class);
                i.putExtra("t", 2);
                startActivity(i);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1 || resultCode != RESULT_OK)
            return;
        final String code = data.getStringExtra("result");
        //输入设备名称后绑定
        AlertDialog.Builder alert = new AlertDialog.Builder(ParentMainActivity.this);
        alert.setTitle("输入设备名称");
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
            public void onClick(View view) {
                String s = name.getText().toString();
                if (s.length() == 0) {
                    Toast.makeText(getApplicationContext(), "请输入设备名称", Toast.LENGTH_SHORT).show();
                    return;
                }
                alertDialog.cancel();
                new AddDeviceTask().execute(code, s);
            }
        });
        alertDialog.show();
    }

    public class AddDeviceTask extends AsyncTask {
        public String result = "";

        @Override
        public Object doInBackground(Object[] params) {
            try {
                result = TextFetcher.getInstance().fetchText("addDevice.php?u=" + URLEncoder.encode(MyApp.username, "UTF-8") + "&p=" + PasswordEncoder.encode(MyApp.password) + "&imei=" + params[0] + "&name=" + URLEncoder.encode(params[1].toString(), "UTF-8") + "&token=11111");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (result.contains("exists")) {
                Toast.makeText(getApplicationContext(), "该设备已绑定", Toast.LENGTH_SHORT).show();
            } else if (result.contains("true")) {
                Toast.makeText(getApplicationContext(), "绑定成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "绑定失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static class PermissionRequest {
        public interface GrantedCallback extends PermissionActivity.PermissionCallback {
            void onGranted();
        }
    }
}
