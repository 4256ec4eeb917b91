/*
 * Lists today and the six days before it, newest first, and opens a record screen for the date
 * that is tapped. The launching intent supplies the query type under "t" and the device IMEI under
 * "imei". The click listener uses the type to choose the target activity, then forwards the chosen
 * date string under "t" and, for types 1 and 2, the IMEI. DateAdapter reads the same `dates` list
 * the activity fills, so the rows follow its order.
 */
package com.zendelor.childmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zendelor.childmanager.tool.AppRecoderActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryActivity extends AppCompatActivity {
    //查询类型，1-被控端应用记录，2-被控端位置记录，3-本机应用记录
    public int type = 1;

    //被控端设备信息
    public String imei;

    public ListView listView;

    public List<String> dates = new ArrayList<>();
    public DateAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Falls back to 1 when the intent carries no "t" extra, so a plain launch opens the
        // controlled device's app records.
        type = getIntent().getIntExtra("t", 1);

        imei = getIntent().getStringExtra("imei");

        listView = findViewById(R.id.lv);

        //填入日期
        Date d= new Date();
        // Uses the device's default time zone, so "today" is the local calendar date and each
        // entry is a "yyyy-MM-dd" string.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting and then parsing back gives local midnight of today, which `end` moves
        // forward to noon.
        String nowDate = dateFormat.format(d);
        try {
            // noon, so that a day of 23 or 25 hours (daylight saving) still steps back one date
            long end = dateFormat.parse(nowDate).getTime() + 60*60*12*1000;
            // Today is added only after the parse succeeds, so if parsing throws, the list stays
            // empty and no rows are shown.
            dates.add(nowDate);
            dates.add(dateFormat.format(new Date(end - 60*60*24*1000)));
            // Example: noon today minus 2 × 86,400,000 ms is noon two days ago, which formats to
            // that date. The largest product, for 6 days, is 518,400,000 and still fits in an int.
            dates.add(dateFormat.format(new Date(end - 60*60*24*1000*2)));
            dates.add(dateFormat.format(new Date(end - 60*60*24*1000*3)));
            dates.add(dateFormat.format(new Date(end - 60*60*24*1000*4)));
            dates.add(dateFormat.format(new Date(end - 60*60*24*1000*5)));
            dates.add(dateFormat.format(new Date(end - 60*60*24*1000*6)));
        } catch (ParseException e) {}

        adapter = new DateAdapter(getApplicationContext(), dates);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                // Any type other than 1, 2 or 3 makes a tap do nothing.
                switch (type){
                    case 1:
                        intent = new Intent(HistoryActivity.this, ParentAppRecoderActivity.class);
                        intent.putExtra("t", dates.get(position));
                        intent.putExtra("imei",imei);
                        startActivity(intent);
                        break;
                    case 2:
                        intent = new Intent(HistoryActivity.this, ParentLocationActivity.class);
                        intent.putExtra("t", dates.get(position));
                        intent.putExtra("imei",imei);
                        startActivity(intent);
                        break;
                    case 3:
                        intent = new Intent(HistoryActivity.this, AppRecoderActivity.class);
                        intent.putExtra("t", dates.get(position));
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Holds a reference to the activity's list rather than a copy, so its rows are the activity's
     * dates in order.
     */
    public class DateAdapter extends BaseAdapter{
        public Context context;
        public List<String> dates;

        public DateAdapter(Context context, List<String> dates) {
            this.context = context;
            this.dates = dates;
        }

        @Override
        public int getCount() {
            return dates.size();
        }

        @Override
        public Object getItem(int position) {
            return dates.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            convertView = LinearLayout.inflate(context,R.layout.history_item,null);
            TextView name = convertView.findViewById(R.id.name);
            name.setText(dates.get(position));
            return convertView;
        }
    }
}
