package com.zendelor.childmanager;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.model.AppRecord;
import app.update.TextFetcher;
import common.security.password.encoding.PasswordEncoder;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//孩子设备某天的应用记录
public class ParentAppRecoderActivity extends AppCompatActivity {
    public String date;
    public String imei;

    public List<AppRecord> items = new ArrayList<>();
    public RecordAdapter adapter;
    public SwipeRefreshLayout refreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_recoder);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        date = getIntent().getStringExtra("t");
        imei = getIntent().getStringExtra("imei");

        refreshLayout = findViewById(R.id.refresh);
        ListView listView = findViewById(R.id.lv);
        adapter = new RecordAdapter(getApplicationContext(), items);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.emptyview));

        new LoadRecordsTask().execute();

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new LoadRecordsTask().execute();
            }
        });
    }

    public class LoadRecordsTask extends AsyncTask {
        public String result = "";

        @Override
        public Object doInBackground(Object[] params) {
            try {
                result = TextFetcher.getInstance().fetchText("getAppRecordJson.php?u=" + URLEncoder.encode(MyApp.username, "UTF-8") + "&p=" + PasswordEncoder.encode(MyApp.password) + "&imei=" + imei + "&t=" + date + "&token=11111");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);
            refreshLayout.setRefreshing(false);
            if (result.equals("false")) {
                Toast.makeText(getApplicationContext(), "获取失败！", Toast.LENGTH_SHORT).show();
                return;
            }
            items.clear();
            try {
                JSONArray array = new JSONObject(result).getJSONArray("AppRecordList");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject record = array.getJSONObject(i).getJSONObject("AppRecord");
                    items.add(new AppRecord(record.getInt("id"), "", record.getString("name"), record.getString("runtime")));
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), "获取失败！", Toast.LENGTH_SHORT).show();
            }
            // 使用时长（秒）：第一条到现在，其余到前一条（较新）记录
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            AppRecord lastItem = null;
            for (AppRecord r : items) {
                try {
                    long runtime = sdf.parse(r.runtime).getTime();
                    long end = lastItem == null ? System.currentTimeMillis() : sdf.parse(lastItem.runtime).getTime();
                    r.timestamp = (end - runtime) / 1000;
                    lastItem = r;
                } catch (ParseException e) {
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    public class RecordAdapter extends BaseAdapter {
        public Context context;
        public List<AppRecord> items;

        public RecordAdapter(Context context, List<AppRecord> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = LinearLayout.inflate(context, R.layout.app_recoder_item, null);
            AppRecord record = items.get(position);
            ((TextView) convertView.findViewById(R.id.name)).setText(record.name);
            ((TextView) convertView.findViewById(R.id.runtime)).setText(record.runtime);
            ((TextView) convertView.findViewById(R.id.longtime)).setText(position == 0 ? "(最后运行的APP)" : "(使用时长：" + (record.timestamp / 60f + "分钟)"));
            return convertView;
        }
    }
}
