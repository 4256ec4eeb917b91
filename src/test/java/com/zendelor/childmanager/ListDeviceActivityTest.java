/*
 * Tests ListDeviceActivity against the local AppServer from ServerTestBase. Each test registers
 * the account "dad" through TextFetcher, adds devices and gives IM2 a VIP status, then sets
 * MyApp's login statics and builds the activity with extra t=2. The activity loads and deletes
 * devices on AsyncTasks that run on real background threads, so every assertion first waits with
 * waitFor or drain before it reads the list view, a toast or a started intent.
 */
package com.zendelor.childmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.update.TextFetcher;
import common.security.password.encoding.PasswordEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ListDeviceActivityTest extends ServerTestBase {
    /**
     * Suffix for every direct server call; it always carries the encoded "pw", so the account's
     * real password stays "pw" even when a test hands the activity a different one.
     */
    String p = "&p=" + PasswordEncoder.encode("pw") + "&token=11111";

    /**
     * Registration must come before addDevice, and setVip runs after the devices exist so IM2 can
     * be marked; the pw argument reaches only MyApp.password, so any value but "pw" gives the
     * activity credentials that disagree with the registered ones.
     */
    ListDeviceActivity open(String pw, String... imeis) throws Exception {
        TextFetcher.getInstance().fetchText("registerVerification.php?u=dad&q=q&a=a&type=0" + p);
        for (String imei : imeis) {
            TextFetcher.getInstance().fetchText("addDevice.php?u=dad&imei=" + imei + "&name=n" + imei + p);
        }
        server.setVip("IM2", 1, "2024-05-01");
        MyApp.username = "dad";
        MyApp.password = pw;
        return Robolectric.buildActivity(ListDeviceActivity.class, new Intent().putExtra("t", 2)).setup().get();
    }

    /**
     * Builds a fresh row view for adapter position i (no convertView to recycle) and returns the
     * text of the TextView with the given id.
     */
    String text(ListDeviceActivity a, int i, int id) {
        return ((TextView) a.adapter.getView(i, null, a.listView).findViewById(id)).getText().toString();
    }

    // free and VIP rows, refresh reloads, a row opens HistoryActivity with imei and t
    @Test
    public void listsDevicesRefreshesAndOpensHistory() throws Exception {
        ListDeviceActivity a = open("pw", "IM1", "IM2");
        waitFor(() -> a.listView.getCount() == 2);
        assertEquals("[免费]", text(a, 0, R.id.status));
        assertEquals("nIM1", text(a, 0, R.id.name));
        assertEquals("设备ID：IM1", text(a, 0, R.id.imei));
        assertEquals("[VIP]", text(a, 1, R.id.status));
        assertEquals("开通时间：2024-05-01", text(a, 1, R.id.vip_time));
        assertEquals("设备ID：IM2", text(a, 1, R.id.imei));
        // IM3 is added straight on the server, so only a reload can make a third row appear.
        TextFetcher.getInstance().fetchText("addDevice.php?u=dad&imei=IM3&name=c" + p);
        a.refreshLayout.setRefreshing(true);
        // setRefreshing(true) alone never notifies the listener, so the listener held in
        // SwipeRefreshLayout's private mListener field is called directly to start a reload as a
        // pull would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(a.refreshLayout, "mListener").onRefresh();
        // drain lets the background load finish without running the main looper, so the next
        // assertion shows the loaded data has not yet reached devices.
        drain();
        assertEquals(2, a.devices.size()); // the shown list changes on the main thread only
        waitFor(() -> a.listView.getCount() == 3);
        assertFalse(a.refreshLayout.isRefreshing());
        // Position 1 is the IM2 row, so the started intent should carry imei IM2 and pass the
        // activity's t=2 through.
        a.listView.performItemClick(null, 1, 1);
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("IM2", it.getStringExtra("imei"));
        assertEquals(2, it.getIntExtra("t", 0));
    }

    @Test
    public void showsEmptyViewWithoutDevices() throws Exception {
        ListDeviceActivity a = open("pw");
        drain();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, a.listView.getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyview).getVisibility());
    }

    @Test
    public void wrongLoginShowsFailure() throws Exception {
        ListDeviceActivity a = open("bad", "IM1");
        waitFor(() -> "获取失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, a.listView.getCount());
        ShadowToast.reset();
        a.refreshLayout.setRefreshing(true); // a pull to refresh stops on a failure too
        // Starts a load by hand with the wrong password, the way a refresh would, to check that
        // the failure path also clears the refreshing state.
        a.new LoadDevicesTask().execute("dad", "bad");
        waitFor(() -> "获取失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.refreshLayout.isRefreshing());
    }

    @Test
    public void deleteWithoutNetworkKeepsDevice() throws Exception {
        ListDeviceActivity a = open("pw", "IM1");
        waitFor(() -> a.listView.getCount() == 1);
        // From here on, requests go to a closed port, so the delete fails and the device must stay
        // in the list.
        offline();
        // Arguments are the device's id and its list position 0.
        a.new DeleteDeviceTask().execute(a.devices.get(0).id, 0);
        waitFor(() -> "网络超时！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, a.listView.getCount());
    }

    // long press, the dialog's item deletes the device here and on the server
    @Test
    public void deletesDeviceByLongPress() throws Exception {
        ListDeviceActivity a = open("pw", "IM1", "IM2");
        waitFor(() -> a.listView.getCount() == 2);
        // Long press on row 0, the IM1 device, opens a dialog whose item 0 deletes it.
        a.listView.getOnItemLongClickListener().onItemLongClick(a.listView, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> a.listView.getCount() == 1);
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("设备ID：IM2", text(a, 0, R.id.imei));
        // Reads the server's list directly to confirm the delete reached the server and not only
        // the local list.
        String list = TextFetcher.getInstance().fetchText("getDeviceListJson.php?u=dad" + p);
        assertTrue(list.contains("IM2") && !list.contains("IM1"));
    }
}
