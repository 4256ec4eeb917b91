/*
 * Shows the devices bound to the logged-in account and lets the user open a device's history or
 * delete it. LoadDevicesTask fetches the list as JSON using the MyApp credentials, both on start
 * and on swipe-to-refresh. It rebuilds the shared `devices` list, which DeviceAdapter renders
 * directly. A tap forwards the device IMEI and this screen's type to HistoryActivity. A long press
 * offers deletion through DeleteDeviceTask, which removes the device locally once the server
 * accepts. Both tasks do network work in doInBackground and change `devices` only in
 * onPostExecute, on the UI thread.
 */
package com.zendelor.childmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.model.AppSession;
import app.update.TextFetcher;
import common.security.password.encoding.PasswordEncoder;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListDeviceActivity extends AppCompatActivity {
    /**
     * Read from the intent's "t" extra and passed on unchanged to HistoryActivity, where it
     * selects which kind of record opens.
     */
    public int type = 1;

    public ListView listView;

    /**
     * Same instance as DeviceAdapter.devices. Every change to it is followed by
     * notifyDataSetChanged.
     */
    public List<AppSession> devices = new ArrayList<>();
    public DeviceAdapter adapter;

    public SwipeRefreshLayout refreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_device);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        type = getIntent().getIntExtra("t", 1);

        listView = findViewById(R.id.lv);
        refreshLayout = findViewById(R.id.refresh);

        adapter = new DeviceAdapter(getApplicationContext(), devices);

        listView.setAdapter(adapter);
        LinearLayout emptyView = findViewById(R.id.emptyview);
        // Shown whenever the adapter is empty, for example before the first load finishes or after
        // a failed load.
        listView.setEmptyView(emptyView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ListDeviceActivity.this, HistoryActivity.class);
                intent.putExtra("imei", devices.get(position).imei);
                intent.putExtra("t",type);
                startActivity(intent);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The dialog has a single entry, so any selection means delete.
                final String[] items = {"==>点击删除已绑定设备"};
                AlertDialog.Builder builder = new AlertDialog.Builder(ListDeviceActivity.this);
                builder.setTitle("操作");
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The device at `position` is looked up when the dialog item is clicked.
                        // Its id and position are passed boxed and turned back into ints in
                        // doInBackground.
                        new DeleteDeviceTask().execute(devices.get(position).id, position);
                    }
                });
                builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                // Returning true consumes the long press, so the item click listener does not also
                // open the history.
                return true;
            }
        });

        // The credentials are read from MyApp's fields at the time of each call.
        new LoadDevicesTask().execute(MyApp.username, MyApp.password);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull starts a new task. The spinner is stopped in onPostExecute whatever
                // the outcome.
                new LoadDevicesTask().execute(MyApp.username, MyApp.password);
            }
        });
    }

    /**
     * A raw AsyncTask: the parameters are [username, password], and the response reaches
     * onPostExecute through the `result` field, not the return value.
     */
    public class LoadDevicesTask extends AsyncTask{
        public String result = "";

        public String userName = "";
        public String password = "";

        @Override
        public Object doInBackground(Object[] params) {
            userName = params[0].toString();
            password = params[1].toString();

            try {
                // The user name is URL-encoded and the password passes through
                // PasswordEncoder.encode. Any IOException is turned into the marker "timeout".
                result = TextFetcher.getInstance().fetchText("getDeviceListJson.php?u="+URLEncoder.encode(userName,"UTF-8")+"&p="+ PasswordEncoder.encode(password)+"&token=11111");
            } catch (IOException e) {
                e.printStackTrace();
                result = "timeout";
            }
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);
            // An exact match is used here, so only a body that is exactly "false" counts as a
            // server failure.
            if (result.equals("false")) {
                Toast.makeText(getApplicationContext(),"获取失败！",Toast.LENGTH_SHORT).show();
            } else if (result.equals("timeout")) {
                Toast.makeText(getApplicationContext(),"网络超时！",Toast.LENGTH_SHORT).show();
            } else {
                // The list is cleared before parsing. If a later element fails, the devices parsed
                // before it stay: a third entry missing "vip" leaves two devices and shows the
                // failure toast.
                devices.clear();
                try {
                    JSONObject deviceList = new JSONObject(result);
                    JSONArray array = deviceList.getJSONArray("DeviceList");
                    String imei;
                    String name;
                    String vipTime;
                    int id;
                    int vip;

                    for (int i = 0; i < array.length();i++) {
                        // The expected shape is
                        // {"DeviceList":[{"Device":{"imei","name","vip_time","id","vip"}}, ...]}.
                        JSONObject device = array.getJSONObject(i).getJSONObject("Device");
                        imei = device.getString("imei");
                        name = device.getString("name");
                        vipTime = device.getString("vip_time");
                        id = device.getInt("id");
                        vip = device.getInt("vip");
                        devices.add(new AppSession(id, name, imei, vip, vipTime));
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(),"获取失败！",Toast.LENGTH_SHORT).show();
                }
                // Runs after both a full parse and a partial one, so the list always shows what
                // was parsed.
                adapter.notifyDataSetChanged();
            }
            // Runs in every branch, including the failure toasts, so the refresh spinner never
            // stays on.
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * The parameters are [device id, position], and the response again travels through the
     * `result` field.
     */
    public class DeleteDeviceTask extends AsyncTask{

        public String result = "";
        public int deviceId = 0;
        public int position = 0;

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Unlike the load task, this uses contains, so any response with "false" in it counts
            // as failure. This is checked before "timeout".
            if (result.contains("false")) {
                Toast.makeText(getApplicationContext(), "删除失败！",Toast.LENGTH_SHORT).show();
            } else if(result.contains("timeout")){
                Toast.makeText(getApplicationContext(), "网络超时！",Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "删除成功！",Toast.LENGTH_SHORT).show();
                // the list may have been reloaded since the long press: remove the device by its id
                for (int i = devices.size() - 1; i >= 0; i--) {
                    if (devices.get(i).id == deviceId) {
                        devices.remove(i);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            // Both parameters are converted through toString and parseInt, so a non-numeric value
            // throws here.
            deviceId = Integer.parseInt(params[0].toString());
            position = Integer.parseInt(params[1].toString());
            try {
                result = TextFetcher.getInstance().fetchText("delDevice.php?u="+ URLEncoder.encode(MyApp.username,"UTF-8")+"&p="+ PasswordEncoder.encode(MyApp.password)+"&id="+deviceId+"&token=11111");
            } catch (IOException e) {
                e.printStackTrace();
                result = "timeout";
            }
            return null;
        }
    }

    /**
     * Chooses the row layout from each device's vip flag.
     */
    public class DeviceAdapter extends BaseAdapter {
        public Context context;
        public List<AppSession> devices;

        public DeviceAdapter(Context context, List<AppSession> devices) {
            this.context = context;
            this.devices = devices;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the position, not the device id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppSession device = devices.get(position);
            TextView name;
            TextView imei;
            // Only vip == 0 gets the free layout. Any other value, including a negative one, gets
            // device_item1 with the VIP badge and activation time.
            if (device.vip == 0) {
                convertView = LinearLayout.inflate(context, R.layout.device_item, null);
                name = convertView.findViewById(R.id.name);
                imei = convertView.findViewById(R.id.imei);
                TextView version = convertView.findViewById(R.id.status);
                version.setText("[免费]");
                name.setText(device.name);
                imei.setText("设备ID：" + device.imei);
            } else {
                convertView = LinearLayout.inflate(context, R.layout.device_item1, null);
                name = convertView.findViewById(R.id.name);
                imei = convertView.findViewById(R.id.imei);
                TextView version = convertView.findViewById(R.id.status);
                TextView vip_time = convertView.findViewById(R.id.vip_time);
                version.setText("[VIP]");
                name.setText(device.name);
                vip_time.setText("开通时间：" + device.vipTime);
                imei.setText("设备ID：" + device.imei);
            }
            return convertView;
        }
    }
}
