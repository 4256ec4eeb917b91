package com.zendelor.childmanager;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;

import app.model.LocationInfo;
import app.update.TextFetcher;
import common.security.password.encoding.PasswordEncoder;
import parent.MarkerClickListener;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//孩子设备某天的位置记录（地图）
public class ParentLocationActivity extends AppCompatActivity {
    public String date;
    public String imei;

    public MapView mapView;
    public AMap aMap;
    public List<LocationInfo> locations = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_location);

        date = getIntent().getStringExtra("t");
        imei = getIntent().getStringExtra("imei");

        mapView = findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        aMap.setOnMarkerClickListener(new MarkerClickListener(this));

        new LoadLocationsTask().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    public class LoadLocationsTask extends AsyncTask {
        public String result = "";

        @Override
        public Object doInBackground(Object[] params) {
            try {
                result = TextFetcher.getInstance().fetchText("getLocationJson.php?u=" + URLEncoder.encode(MyApp.username, "UTF-8") + "&p=" + PasswordEncoder.encode(MyApp.password) + "&imei=" + imei + "&t=" + date + "&token=11111");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (result.equals("false")) {
                Toast.makeText(getApplicationContext(), "获取失败！", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONArray array = new JSONObject(result).getJSONArray("LocationList");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject location = array.getJSONObject(i).getJSONObject("Location");
                    locations.add(new LocationInfo(location.getString("name"), location.getDouble("lat"), location.getDouble("lng")));
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), "获取失败！", Toast.LENGTH_SHORT).show();
            }
            // 标记标题 Marker1.. 对应 locations 的顺序，供 MarkerClickListener 找地点名字
            for (int i = 0; i < locations.size(); i++) {
                LocationInfo l = locations.get(i);
                aMap.addMarker(new MarkerOptions().position(new LatLng(l.lat, l.lng)).title("Marker" + (i + 1)));
            }
            if (locations.size() > 0) {
                aMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(locations.get(0).lat, locations.get(0).lng)));
            }
        }
    }
}
