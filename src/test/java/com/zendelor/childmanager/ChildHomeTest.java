/*
 * Robolectric tests of the child home screen MainActivity and the screens it opens, run against
 * ServerTestBase's files directory and test server. open() clears FileProvider's cache, binds the
 * companion intent to a CompanionBinder, enters child mode with password 1234 and builds
 * MainActivity. version() writes the version file that the update check reads. installs() waits
 * for the install intent and then checks the dialog, the URI and the downloaded bytes.
 */
package com.zendelor.childmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.*;
import android.provider.Settings;
import android.view.*;
import android.widget.*;
import androidx.core.content.FileProvider;
import app.update.Downloader;
import app.update.TextFetcher;
import common.security.password.encoding.PasswordEncoder;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;
import java.util.stream.Collectors;
import org.apache.http.Header;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import sonprocess.CompanionBinder;

@RunWith(RobolectricTestRunner.class)
public class ChildHomeTest extends ServerTestBase {
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = app.getSharedPreferences("pro_setting", 0);
    /**
     * Records what the app sends over the companion binding: the child password and whether it is
     * alive.
     */
    CompanionBinder companion = new CompanionBinder();
    { Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev42"); }

    MainActivity open() throws Exception { // FileProvider caches the last test's files root
        Field f = FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((Map) f.get(null)).clear();
        // Any bind to that action and package gets the companion binder, so the app's companion
        // connection lands here.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.zendelor.sonprocess.MyAidlService").setPackage("com.zendelor.sonprocess"), new ComponentName("com.zendelor.sonprocess", "S"), companion);
        LoginActivity login = (LoginActivity) StartTest.launch();
        // The child password 1234 set here also guards the settings and login buttons later on.
        enter(login.pages.get(0).findViewById(R.id.go), "1234");
        assertEquals(1, prefs.getInt("type", 0));
        return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    static void enter(View button, String pw) {
        button.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.name)).setText(pw);
        d.findViewById(R.id.b).performClick();
    }

    void version(String v) throws Exception {
        // files is the directory the test server serves; "0" hides the vip button and "1" shows
        // it.
        Files.write(new File(files, "apk/version.plist").toPath(), v.getBytes());
    }

    Intent started(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void codeShowsQrAndText() throws Exception {
        // The code text is the ANDROID_ID set in the initializer, dev42, and the QR bitmap is 400
        // px wide.
        CodeActivity c = Robolectric.buildActivity(CodeActivity.class, started(open(), R.id.code)).setup().get();
        assertEquals("dev42", ((TextView) c.findViewById(R.id.code_text)).getText().toString());
        assertEquals(400, ((BitmapDrawable) ((ImageView) c.findViewById(R.id.qr)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void vipShowsLevel() throws Exception {
        MainActivity m = open();
        Intent i = started(m, R.id.vip);
        assertEquals("免费版", ((TextView) Robolectric.buildActivity(VipActivity.class, i).setup().get().findViewById(R.id.vip_state)).getText());
        MyApp.vipLevel = 1;
        // The same intent is reused; vipLevel is read in onCreate, so the second build shows the
        // new level.
        assertEquals("VIP", ((TextView) Robolectric.buildActivity(VipActivity.class, i).setup().get().findViewById(R.id.vip_state)).getText());
    }

    @Test
    public void settingsBehindPassword() throws Exception {
        version("1");
        MainActivity m = open();
        // Waits for the startup version check to read 1 before the settings are opened.
        waitFor(() -> MyApp.latestVersion == 1);
        enter(m.findViewById(R.id.setting), "1234");
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
        // Started services are cleared, so the next one seen is LocationService.
        shadowOf(app).clearStartedServices();
        s.locationSwitch.setChecked(true);
        assertTrue(prefs.getBoolean("location", false));
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        s.locationSwitch.setChecked(false);
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        s.lockSwitch.setChecked(true);
        // The screen-off receiver is registered by MainActivity's handler and not at once, so it
        // is polled.
        waitFor(() -> shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        assertTrue(prefs.getBoolean("jr", false));
        assertEquals(APPActivity.class.getName(), started(s, R.id.disable_app).getComponent().getClassName());
        version("0");
        // With the version back at 0, the update button re-runs the check through the handler,
        // which hides the vip button again.
        s.findViewById(R.id.update).performClick();
        waitFor(() -> m.findViewById(R.id.vip).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void savedSettingsStartOnCreate() throws Exception {
        // Saved before open, so MainActivity starts both services on create: AppService first,
        // then LocationService.
        prefs.edit().putBoolean("location", true).putBoolean("jr", true).commit();
        open();
        // Intents with no explicit component are dropped before the order is compared.
        assertEquals(Arrays.asList(AppService.class.getName(), LocationService.class.getName()),
                shadowOf(app).getAllStartedServices().stream().filter(i -> i.getComponent() != null).map(i -> i.getComponent().getClassName()).collect(Collectors.toList()));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
    }

    @Test
    public void companionGetsChildPassword() throws Exception {
        open();
        // The password reaches the companion only after the binding connects, so it is polled.
        waitFor(() -> companion.childPassword != null);
        assertTrue(companion.alive);
        assertEquals("1234", companion.childPassword);
    }

    @Test
    public void permissionsRequestedUntilDenied() throws Exception {
        MainActivity m = open();
        ShadowActivity.PermissionsRequest r = shadowOf(m).getLastRequestedPermission();
        assertTrue(Arrays.asList(r.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE)));
        assertFalse(Arrays.asList(r.requestedPermissions).contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        m.onResume();
        // The assignment inside the assertion compares the old request with the new one and then
        // keeps the new one: each resume asks again while nothing is denied.
        assertNotSame(r, r = shadowOf(m).getLastRequestedPermission());
        // -1 is PERMISSION_DENIED; after a denial the next resume sends no new request, so the
        // last request stays the same object.
        m.onRequestPermissionsResult(0, r.requestedPermissions, new int[]{-1});
        m.onResume();
        assertSame(r, shadowOf(m).getLastRequestedPermission());
    }

    @Test
    public void versionSetsVipButtonAndBack() throws Exception {
        version("0");
        MainActivity m = open();
        View vip = m.findViewById(R.id.vip);
        // Version 0 hides the vip button; the next check with version 1 shows it again without
        // opening another dialog.
        waitFor(() -> vip.getVisibility() == View.INVISIBLE);
        Dialog d = ShadowDialog.getLatestDialog();
        version("1");
        m.handler.sendEmptyMessage(2);
        waitFor(() -> vip.getVisibility() == View.VISIBLE);
        assertSame(d, ShadowDialog.getLatestDialog());
        // Back is consumed, shows the HOME hint and does not finish the activity.
        assertTrue(m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK)));
        assertEquals("返回桌面请按HOME键", ShadowToast.getTextOfLatestToast());
        assertFalse(m.isFinishing());
    }

    void installs(String title, byte[] apk) throws Exception {
        // A one-slot array lets the lambda store the intent it found.
        Intent[] i = {null};
        // Started activities are taken until one with ACTION_VIEW appears; any others are skipped.
        waitFor(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(i[0].getAction()));
        // Idling the main looper applies pending UI updates before the dialog's progress text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(d).getTitle());
        assertEquals("正在下载更新100%", ((TextView) d.findViewById(R.id.progress)).getText().toString());
        assertEquals("application/vnd.android.package-archive", i[0].getType());
        // The install URI goes through FileProvider to app.apk in the external downloads
        // directory.
        assertEquals("content://com.zendelor.childmanager.fileprovider/downloads/app.apk", i[0].getData().toString());
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app.apk").toPath()));
    }

    @Test
    public void newVersionDownloadsAndInstalls() throws Exception {
        byte[] apk = new byte[50000];
        apk[9] = 1;
        Files.write(new File(files, "apk/app.apk").toPath(), apk);
        // Version 2 is above the installed one, so open() triggers the download of apk/app.apk.
        version("2");
        open();
        installs("检测到更新版本", apk);
    }

    @Test
    public void vipOneInstallsAdvanced() throws Exception {
        Files.write(new File(files, "apk/app.apk").toPath(), "plain".getBytes());
        Files.write(new File(files, "apk/advanced/app.apk").toPath(), "advanced".getBytes());
        String p = "u=dad&p=" + PasswordEncoder.encode("pw123") + "&token=11111";
        TextFetcher.getInstance().fetchText("registerVerification.php?q=q&a=a&type=0&" + p);
        // The device is registered under the app's own identifier so the VIP lookup matches it;
        // addDevice answers "true".
        assertEquals("true", TextFetcher.getInstance().fetchText("addDevice.php?name=kid&imei=" + MainActivity.getDeviceIdentifier(app) + "&" + p));
        // VIP level 1 for dev42 makes the app download the advanced package under its own dialog
        // title.
        server.setVip("dev42", 1, "");
        open();
        installs("VIP需要更新到高级版", "advanced".getBytes());
        assertEquals(1, MyApp.vipLevel);
    }

    @Test // an answer that is no number, such as an error page, is dropped and the task ends normally
    public void nonNumericAnswersDropped() throws Exception {
        MainActivity m = open();
        Files.write(new File(files, "getVIP.php").toPath(), "<html>".getBytes());
        version("<html>");
        // Pointing app.server at the files directory makes both tasks read the "<html>" pages
        // written above.
        System.setProperty("app.server", files.toURI().toString());
        AsyncTask[] t = {m.new VipCheckTask().execute("", ""), m.new UpdateCheckTask().execute()};
        drain();
        // Neither task may end cancelled, so a non-number reply is ignored rather than treated as
        // a failure.
        assertFalse(t[0].isCancelled() || t[1].isCancelled());
    }

    @Test // a download that can't be written is a failure, so nothing gets installed
    public void unwritableDownloadFails() throws Exception {
        Files.write(new File(files, "apk/app.apk").toPath(), new byte[9]);
        Throwable[] failed = {null};
        Downloader.getInstance().listener = new Downloader.DownloadListener() {
            public void onSuccess(int s, Header[] h, byte[] b) {}
            public void onProgress(long c, long t) {}
            public void onFailure(int s, Header[] h, byte[] b, Throwable e) { failed[0] = e; }
        };
        // The target sits under a missing "no" directory, so the write fails and onFailure must
        // get the error.
        Downloader.getInstance().download(files + "/no/app.apk", System.getProperty("app.updates") + "apk/app.apk");
        assertNotNull(failed[0]);
    }

    @Test
    public void lockAndUnlock() throws Exception {
        MainActivity m = open();
        View ll = m.findViewById(R.id.lock_ll);
        m.findViewById(R.id.lock).performClick();
        assertEquals(View.VISIBLE, ll.getVisibility());
        EditText pw = m.findViewById(R.id.pw);
        pw.setText("1234");
        m.findViewById(R.id.unlock).performClick();
        // The right password hides the lock overlay entirely (GONE) and clears the field.
        assertEquals(View.GONE, ll.getVisibility());
        assertEquals("", pw.getText().toString());
    }

    @Test
    public void switchIdentity() throws Exception {
        MainActivity m = open();
        // Set before switching, so the reset of both values can be seen.
        MyApp.username = "dad";
        MyApp.vipLevel = 1;
        enter(m.findViewById(R.id.login), "1234");
        // Switching identity stops AppService and then LocationService.
        assertEquals(AppService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The saved type is removed and the account state returns to -1, so the next launch shows
        // the login screen.
        assertFalse(prefs.contains("type"));
        assertEquals("", MyApp.username);
        assertEquals(0, MyApp.vipLevel);
        assertEquals(-1, MyApp.accountStatus);
        assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        assertTrue(m.isFinishing());
    }

    @Test
    public void wrongOrEmptyPasswordsRefused() throws Exception {
        MainActivity m = open();
        // Cleared so that leftover starts can't satisfy the null check at the end.
        shadowOf(app).clearNextStartedActivities();
        m.findViewById(R.id.lock).performClick();
        ((EditText) m.findViewById(R.id.pw)).setText("12");
        m.findViewById(R.id.unlock).performClick();
        assertEquals("输入的密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, m.findViewById(R.id.lock_ll).getVisibility());
        // Login and settings use the same password dialog: empty input gives one toast and a wrong
        // password another.
        for (int id : new int[]{R.id.login, R.id.setting}) {
            enter(m.findViewById(id), "");
            assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
            enter(m.findViewById(id), "12");
            assertEquals("你输入的密码不对，请重新输入", ShadowToast.getTextOfLatestToast());
        }
        // A refused password starts nothing, keeps the saved type and leaves the activity running.
        assertNull(shadowOf(m).getNextStartedActivity());
        assertTrue(prefs.contains("type"));
        assertFalse(m.isFinishing());
    }
}
