package com.zendelor.childmanager;

import android.app.Service;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import app.update.TextFetcher;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

/**
 * 上报孩子的位置
 */
public class LocationService extends Service implements LocationListener {
    public LocationManager locationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            for (String provider : locationManager.getProviders(true)) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    locationManager.requestLocationUpdates(provider, 60000, 0, this);
                }
            }
        } catch (SecurityException e) {
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        final double lat = location.getLatitude();
        final double lng = location.getLongitude();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String name = "";
                try {
                    List<Address> list = new Geocoder(LocationService.this).getFromLocation(lat, lng, 1);
                    if (list != null && list.size() > 0 && list.get(0).getAddressLine(0) != null) {
                        name = list.get(0).getAddressLine(0);
                    }
                } catch (IOException e) {
                }
                try {
                    TextFetcher.getInstance().fetchText("addLocation.php?imei=" + MainActivity.getDeviceIdentifier(LocationService.this)
                            + "&lat=" + lat + "&lng=" + lng
                            + "&name=" + URLEncoder.encode(name, "UTF-8") + "&token=11111");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // Android 10 以下这三个方法没有默认实现
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        locationManager.removeUpdates(this);
    }
}
