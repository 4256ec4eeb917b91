/*
 * Tests AppRecoderActivity on records written straight into RecordDbHelper's app_recoder_t table.
 * The activity shows only rows whose runtime falls on the date in extra t, newest first. Each row
 * except the newest shows how long it ran until the next newer record. It loads 25 rows per page,
 * fetches the next page when scrolling stops with the last row visible, reloads the first page on
 * refresh and shows the empty view when nothing matches.
 */
package com.zendelor.childmanager.tool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.db.RecordDbHelper;

import com.zendelor.childmanager.HistoryActivity;
import com.zendelor.childmanager.R;
import com.zendelor.childmanager.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppRecoderActivityTest extends ServerTestBase {
    /**
     * Inserts a row directly; runtime is "yyyy-MM-dd HH:mm:ss", and its date part selects the day
     * the row belongs to.
     */
    void add(String name, String time) {
        RecordDbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .execSQL("insert into app_recoder_t(name,runtime) values(?,?)", new Object[]{name, time});
    }

    String row(AppRecoderActivity a, int i, int id) {
        return ((TextView) a.adapter.getView(i, null, a.listView).findViewById(id)).getText().toString();
    }

    AppRecoderActivity open(Intent it) {
        return Robolectric.buildActivity(AppRecoderActivity.class, it).setup().get();
    }

    // HistoryActivity t=3 opens a date's records, newest first with durations
    @Test
    public void showsDateRecordsFromHistory() {
        // Row 1 of HistoryActivity with t=3 starts AppRecoderActivity with a date string in t, and
        // the records below are written for that date.
        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class, new Intent().putExtra("t", 3)).setup().get();
        h.listView.performItemClick(null, 1, 1);
        Intent it = shadowOf(h).getNextStartedActivity();
        String t = it.getStringExtra("t");
        add("A", t + " 10:00:00");
        // X falls on another date and is left out, so three rows show.
        add("X", "2000-01-01 10:02:00");
        add("B", t + " 10:01:30");
        add("C", t + " 10:05:00");
        AppRecoderActivity a = open(it);
        assertEquals(3, a.listView.getCount());
        assertEquals("C", row(a, 0, R.id.name));
        assertEquals("(最后运行的APP)", row(a, 0, R.id.longtime));
        assertEquals(t + " 10:01:30", row(a, 1, R.id.runtime));
        // B at 10:01:30 runs until C at 10:05:00, which is 3.5 minutes; A at 10:00:00 runs until
        // B, 1.5 minutes; C has no newer row, so it is marked as the last app run.
        assertEquals("(使用时长：3.5分钟)", row(a, 1, R.id.longtime));
        assertEquals("(使用时长：1.5分钟)", row(a, 2, R.id.longtime));
        assertEquals(View.GONE, a.findViewById(R.id.emptyview).getVisibility());
        // Opening the screen also sends the user to the overlay permission setting.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
    }

    // the next page loads only with the last row visible; refresh reloads the first page
    @Test
    public void pagesOnScrollAndReloadsOnRefresh() {
        for (int i = 0; i < 30; i++) {
            add("P" + i, String.format("2024-05-01 10:%02d:00", i));
        }
        AppRecoderActivity a = open(new Intent().putExtra("t", "2024-05-01"));
        // Of 30 rows, the first page holds the newest 25, P29 down to P5.
        assertEquals(25, a.listView.getCount());
        // Scrolling stops while the last row is not visible, so no page is added.
        shadowOf(a.listView).getOnScrollListener().onScrollStateChanged(a.listView, 0);
        assertEquals(25, a.listView.getCount());
        // Selecting row 24 and idling lays the list out with its last row visible, so the next
        // idle scroll state loads the remaining 5 rows.
        a.listView.setSelection(24);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(a.listView).getOnScrollListener().onScrollStateChanged(a.listView, 0);
        assertEquals(30, a.listView.getCount());
        // Row 25 is P4 at 10:04, and the next newer row, P5 at 10:05, gives 1.0 minute.
        assertEquals("P4", row(a, 25, R.id.name));
        assertEquals("(使用时长：1.0分钟)", row(a, 25, R.id.longtime));
        add("N", "2024-05-01 11:00:00");
        // The refresh reloads only the first page, so 25 rows show with N at 11:00 first, and P29
        // at 10:29 gets 31.0 minutes until N.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(a.refreshLayout, "mListener").onRefresh();
        assertEquals(25, a.listView.getCount());
        assertEquals("N", row(a, 0, R.id.name));
        assertEquals("(使用时长：31.0分钟)", row(a, 1, R.id.longtime));
    }

    @Test
    public void showsEmptyViewWithoutRecords() {
        // The only record lies on another date, so the list is empty and the empty view shows.
        add("X", "2000-01-01 10:02:00");
        AppRecoderActivity a = open(new Intent().putExtra("t", "2024-05-01"));
        assertEquals(0, a.listView.getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyview).getVisibility());
    }
}
