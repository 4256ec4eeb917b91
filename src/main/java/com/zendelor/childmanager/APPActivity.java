/*
 * Lists installed applications with their icons, and each row's button marks an app as disabled by
 * writing a row for its package to the app_t table. The activity owns one list, apps, which the
 * adapter reads by reference. loadApps and the options menu refill that list in place and notify
 * the adapter, so the adapter never needs replacing. Each row queries the table to set its button
 * state, and its click handler deletes or writes rows for that package. Clicking the first or
 * second row opens HuaWeiActivity or XiaomiActivity.
 */
package com.zendelor.childmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.db.AppDbHelper;
import app.model.AppUsage;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class APPActivity extends AppCompatActivity {
    public ListView listView;
    public AppAdapter adapter;
    /**
     * This list is shared with AppAdapter by reference, so it must be changed in place and never
     * reassigned, or the list view stops seeing updates.
     */
    public List<AppUsage> apps = new ArrayList<AppUsage>();

    /**
     * Splits installed packages on FLAG_SYSTEM into user and system lists, and each entry gets id
     * 0, type 0 and empty times. When isSystemAPP is true, system apps follow the user apps. A
     * package whose info lookup fails throws out of the loop, and apps stays as it was last
     * rebuilt.
     */
    public final void loadApps(boolean isSystemAPP) throws PackageManager.NameNotFoundException {

        List<AppUsage> data = new ArrayList<>();//非系统应用的集合
        List<AppUsage> data_sys = new ArrayList<>();
        PackageManager pm = getPackageManager();//得到pm对象

        for (PackageInfo packageInfo : pm.getInstalledPackages(0)) {
            //判断系统/非系统应用
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) //非系统应用
            {
                ApplicationInfo applicationInfo_user = pm.getApplicationInfo(packageInfo.packageName, PackageManager.GET_META_DATA);
                String str = pm.getApplicationLabel(applicationInfo_user).toString();
                data.add(new AppUsage(0, str, packageInfo.packageName, 0, "", ""));
            } else {
                ApplicationInfo applicationInfo_sys = pm.getApplicationInfo(packageInfo.packageName, PackageManager.GET_META_DATA);
                String str = pm.getApplicationLabel(applicationInfo_sys).toString();
                data_sys.add(new AppUsage(0, str, packageInfo.packageName, 0, "", ""));
            }

            // The shared list is rebuilt after every package, so once the loop finishes it holds
            // the full collection; before the adapter exists, only the list changes.
            apps.clear();
            apps.addAll(data);
            if (isSystemAPP) {
                apps.addAll(data_sys);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_b);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        listView = findViewById(R.id.lv);

        try {
            // This runs before the adapter is built, so adapter is still null and nothing is
            // notified; the adapter then picks up the filled list. A lookup failure is ignored and
            // the list keeps what was already collected.
            loadApps(false);
        } catch (PackageManager.NameNotFoundException e) {
        }

        adapter = new AppAdapter(getApplicationContext(), apps);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are fixed indices and do not depend on which app occupies the row.
                if (position == 0) {
                    startActivity(new Intent(APPActivity.this, HuaWeiActivity.class));
                } else if (position == 1) {
                    startActivity(new Intent(APPActivity.this, XiaomiActivity.class));
                }

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_app, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.install_app) {
            try {
                // install_app shows user apps only; all_app below adds system apps after them.
                loadApps(false);
            } catch (PackageManager.NameNotFoundException e) {
            }
            return super.onOptionsItemSelected(item);
        }

        if (id == R.id.all_app) {
            try {
                loadApps(true);
            } catch (PackageManager.NameNotFoundException e) {
            }
            return super.onOptionsItemSelected(item);
        }

        if (id == R.id.disable) {
            // Replaces the list with whatever queryAll returns, so the rows then show stored
            // records instead of installed packages.
            apps.clear();
            apps.addAll(AppDbHelper.getInstance(getApplicationContext()).queryAll());
            adapter.notifyDataSetChanged();
        }

        return super.onOptionsItemSelected(item);
    }


    // 自定义listview的适配器
    public class AppAdapter extends BaseAdapter {
        public List<AppUsage> appList;
        /**
         * Taken from the enclosing activity when the adapter is constructed.
         */
        public PackageManager packageManager = getPackageManager();
        public Context context;

        public AppAdapter(Context context, List<AppUsage> appList) {
            this.context = context;
            this.appList = appList;
        }

        @Override
        public int getCount() {
            return appList.size();
        }

        @Override
        public Object getItem(int position) {
            return appList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so each visible row
            // runs the query below every time it is drawn.
            final View item = LinearLayout.inflate(context, R.layout.app_item, null);
            TextView appName = item.findViewById(R.id.name);
            ImageView icon = item.findViewById(R.id.icon);
            TextView disable = item.findViewById(R.id.disable);


            AppUsage usage = appList.get(position);
            String name = usage.name;
            String packageName = usage.packageName;
            appName.setText(name);
            try {
                // If the package is not installed, the error is swallowed and the icon has no
                // background.
                ApplicationInfo appInfo = packageManager.getApplicationInfo(usage.packageName, PackageManager.GET_META_DATA);
                icon.setBackground(packageManager.getApplicationIcon(appInfo));
            } catch (PackageManager.NameNotFoundException e) {
            }

            // rows already stored for this package mark it as disabled
            SQLiteOpenHelper dbHelper = AppDbHelper.getInstance(getApplicationContext());
            List<AppUsage> appUsageList = new ArrayList<>();
            // Rows are matched on the exact package through a bound argument, newest id first;
            // only their count is used afterwards.
            Cursor cursor = dbHelper.getReadableDatabase().query("app_t", new String[]{"id", "name", "package", "type", "starttime", "endtime"}, "package=?", new String[]{packageName}, null, null, "id desc");
            while (cursor.moveToNext()) {
                appUsageList.add(new AppUsage(cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("package")),
                        cursor.getInt(cursor.getColumnIndex("type")),
                        cursor.getString(cursor.getColumnIndex("starttime")),
                        cursor.getString(cursor.getColumnIndex("endtime"))));
            }
            cursor.close();
            // The click listener below keeps this count in step with the rows it writes.
            final int[] count = {appUsageList.size()};
            // Zero rows shows the 禁用 button in purple; one or more rows shows 解除 in red.
            if (count[0] == 0) {
                disable.setText("禁用");
                disable.setBackgroundResource(R.color.purple_700);
            } else {
                disable.setText("解除");
                disable.setBackgroundColor(Color.parseColor("#fd5959"));
            }
            Log.e(name, count[0] + "");

            disable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling first deletes any rows for the package and then inserts one row
                    // with type 0, so the package ends with exactly one row. The name and package
                    // go in as bound arguments.
                    if (count[0] == 0) {
                        count[0] = 1;
                        disable.setText("解除");
                        disable.setBackgroundColor(Color.parseColor("#fd5959"));
                        AppDbHelper.getInstance(getApplicationContext()).deleteWhere(new StringBuilder("package='").append(packageName).append("'").toString());

                        // Built only for the log line below; the insert itself uses the bound
                        // form.
                        String usage2 = new StringBuilder("'").append(name).append("','").append(packageName).append("',0,'',''").toString();
                        AppDbHelper.getInstance(getApplicationContext()).getWritableDatabase().execSQL("insert into app_t (name,package,type,starttime,endtime) values (?,?,0,'','')", new Object[]{name, packageName});
                        Log.e("SQL", "insert into app_t (name,package,type,starttime,endtime) values (" + usage2 + ")");
                    } else {
                        // Re-enabling deletes every row for the package, which matches the zero
                        // count now shown.
                        count[0] = 0;
                        disable.setText("禁用");
                        disable.setBackgroundResource(R.color.purple_700);
                        AppDbHelper.getInstance(getApplicationContext()).deleteWhere(new StringBuilder("package='").append(packageName).append("'").toString());
                    }
                }
            });


            return item;
        }
    }
}
