/*
 * Robolectric tests of the first-run and account flows, each starting from StartTest.launch()
 * against the test server in ServerTestBase. Accounts are seeded by calling server endpoints
 * directly through TextFetcher with MD5-encoded passwords. The UI is then driven by clicks, and
 * the outcome is read from the latest toast, the next started activity and the pro_setting
 * preferences. Server replies arrive off the test thread, so waitFor polls until the expected
 * state shows up.
 */
package com.zendelor.childmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.update.TextFetcher;
import common.security.password.encoding.PasswordEncoder;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTestBase {
    @Test // first run: links a/b open the agreement screens, 同意 is kept
    public void agreement() throws Exception {
        // On a first run no agree value is stored yet, so launching shows the agreement dialog.
        Activity a = StartTest.launch();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.findViewById(R.id.a).performClick();
        d.findViewById(R.id.b).performClick();
        // Both agreement screens must have been started, in this order, and each is built to prove
        // it creates without error.
        for (Class<? extends Activity> c : List.of(CActivity.class, DActivity.class)) {
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(c.getName(), i.getComponent().getClassName());
            Robolectric.buildActivity(c, i).setup();
        }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting stores agree=1, which is polled because it is not written at once.
        waitFor(() -> a.getSharedPreferences("pro_setting", 0).getInt("agree", 0) == 1);
        int shown = ShadowDialog.getShownDialogs().size();
        StartTest.launch();
        // Launching again after agreeing must not show another dialog, so the count of shown
        // dialogs stays the same.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test // login: empty fields, no network, unknown name, wrong password, success
    public void login() throws Exception {
        LoginActivity a = (LoginActivity) StartTest.launch();
        // Page 0 holds the login form and page 1 the register form.
        View go = a.pages.get(0).findViewById(R.id.login);
        go.performClick();
        // The username check comes before the password check, so a blank form reports the missing
        // account first.
        assertEquals("请输入注册账号", getTextOfLatestToast());
        a.loginUsername.setText("dad1");
        go.performClick();
        assertEquals("请输入密码", getTextOfLatestToast());
        a.loginPassword.setText("12345");
        String up = System.getProperty("app.server");
        // The server address is saved before offline() and restored afterwards, so later requests
        // reach the test server again.
        offline();
        go.performClick();
        waitFor(() -> "网络超时！".equals(getTextOfLatestToast()));
        System.setProperty("app.server", up);
        go.performClick();
        waitFor(() -> "用户名不存在".equals(getTextOfLatestToast()));
        // Registers dad1 on the server with password 54321, so the form's 12345 now fails as a
        // wrong password instead of an unknown name.
        TextFetcher.getInstance().fetchText("registerVerification.php?u=dad1&p=" + PasswordEncoder.encode("54321") + "&q=q&a=a&type=0&token=11111");
        go.performClick();
        waitFor(() -> "登录失败，请检查账号和密码！".equals(getTextOfLatestToast()));
        a.loginPassword.setText("54321");
        go.performClick();
        waitFor(a::isFinishing);
        assertEquals(ParentMainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences s = a.getSharedPreferences("pro_setting", 0);
        // Type 0 marks a parent account; the saved password is the plain text typed, not the MD5
        // sent to the server.
        assertEquals(0, s.getInt("type", -1));
        assertEquals("dad1", s.getString("u", ""));
        assertEquals("54321", s.getString("p", ""));
    }

    @Test // register form checks, in order
    public void registerRules() throws Exception {
        LoginActivity a = (LoginActivity) StartTest.launch();
        // l has 16 characters: l + "7" is one over the limit, while l passes the length check and
        // falls through to the repeat-password check.
        String l = "1234567890123456";
        // Each row holds five field values and the toast expected. Each row fixes one more field
        // than the one before, so the next check in the form's order is the one that fails.
        String[][] rows = {{"", "", "", "", "", "请输入注册账号"}, {"abc", "", "", "", "", "账号不能少于4个字符"},
                {"abcd", "", "", "", "", "请输入密码"}, {"abcd", l + "7", "", "", "", "密码不能超过16个字符"},
                {"abcd", "1234", "", "", "", "密码不能少于5个字符"}, {"abcd", l, "", "", "", "请重复输入密码"},
                {"abcd", "12345", "12346", "", "", "2次输入的密码不一致，请重新输入"},
                {"abcd", "12345", "12345", "", "", "请输入找回密码问题"}, {"abcd", "12345", "12345", "q", "", "请输入找回密码答案"},
                {"abcd", "12345", "12345", "q", "a", "请阅读并勾选同意免责条款"}};
        EditText[] f = {a.registerUsername, a.registerPassword, a.registerPasswordConfirm, a.question, a.answer};
        for (String[] r : rows) {
            // All five fields are rewritten for every row, so no value carries over from the row
            // before.
            for (int i = 0; i < 5; i++) f[i].setText(r[i]);
            a.pages.get(1).findViewById(R.id.register).performClick();
            assertEquals(r[5], getTextOfLatestToast());
        }
    }

    @Test // register: name taken, then success
    public void register() throws Exception {
        LoginActivity a = (LoginActivity) StartTest.launch();
        // mom1 is registered first, so the first attempt hits the name-taken branch.
        TextFetcher.getInstance().fetchText("registerVerification.php?u=mom1&p=x&q=q&a=a&type=0&token=11111");
        a.registerUsername.setText("mom1");
        a.registerPassword.setText("12345");
        a.registerPasswordConfirm.setText("12345");
        a.question.setText("宠物");
        a.answer.setText("猫");
        a.agreeCheckBox.setChecked(true);
        a.pages.get(1).findViewById(R.id.register).performClick();
        waitFor(() -> "注册失败，用户名已存在".equals(getTextOfLatestToast()));
        // A name-taken failure clears the username field.
        assertEquals("", a.registerUsername.getText().toString());
        a.registerUsername.setText("mom2");
        a.pages.get(1).findViewById(R.id.register).performClick();
        waitFor(a::isFinishing);
        assertEquals(ParentMainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences s = a.getSharedPreferences("pro_setting", 0);
        assertEquals(0, s.getInt("type", -1));
        assertEquals("mom2", s.getString("u", ""));
        assertEquals("12345", s.getString("p", ""));
        // The server gives "0-" for mom2 queried with the MD5 of 12345, which shows the form sent
        // the hashed password.
        assertEquals("0-", TextFetcher.getInstance().fetchText("roleVerification.php?u=mom2&p=" + PasswordEncoder.encode("12345") + "&token=11111"));
        // userExistsVerification answers with the stored recovery question, here the one typed in
        // the form.
        assertEquals("宠物", TextFetcher.getInstance().fetchText("userExistsVerification.php?u=mom2&token=11111"));
    }

    @Test // forgotten password: unknown name; known name answers and sets a new password
    public void forget() throws Exception {
        LoginActivity a = (LoginActivity) StartTest.launch();
        // Password recovery reads the name from the register page's username field.
        a.registerUsername.setText("kid9");
        a.pages.get(1).findViewById(R.id.forget).performClick();
        waitFor(() -> "用户名不存在".equals(getTextOfLatestToast()));
        assertEquals("", a.registerUsername.getText().toString());
        // Seeds kid9 with the question pet and the answer cat.
        TextFetcher.getInstance().fetchText("registerVerification.php?u=kid9&p=x&q=pet&a=cat&type=0&token=11111");
        a.registerUsername.setText("kid9");
        a.pages.get(1).findViewById(R.id.forget).performClick();
        // peek waits for the start without consuming it, so the intent can be taken just below.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ForgetActivity.class.getName(), i.getComponent().getClassName());
        ForgetActivity f = Robolectric.buildActivity(ForgetActivity.class, i).setup().get();
        assertEquals("pet", ((TextView) f.findViewById(R.id.question)).getText().toString());
        f.answer.setText("dog");
        f.pw.setText("newpw");
        f.findViewById(R.id.submit).performClick();
        // A wrong answer leaves ForgetActivity open; the right answer finishes it with the success
        // toast.
        waitFor(() -> "答案错误".equals(getTextOfLatestToast()));
        f.answer.setText("cat");
        f.findViewById(R.id.submit).performClick();
        waitFor(f::isFinishing);
        assertEquals("密码修改成功", getTextOfLatestToast());
        // Logging in with the new password shows the change reached the server.
        a.loginUsername.setText("kid9");
        a.loginPassword.setText("newpw");
        a.pages.get(0).findViewById(R.id.login).performClick();
        waitFor(a::isFinishing);
        assertEquals(ParentMainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test // child mode: empty password, then a password opens MainActivity
    public void childMode() throws Exception {
        LoginActivity a = (LoginActivity) StartTest.launch();
        // The go button opens the child-mode password dialog.
        a.pages.get(0).findViewById(R.id.go).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.findViewById(R.id.b).performClick();
        assertEquals("请输入密码", getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.name)).setText("0000");
        d.findViewById(R.id.b).performClick();
        // The child path finishes at once, with no server call, so no waitFor is needed.
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences s = a.getSharedPreferences("pro_setting", 0);
        // Type 1 marks child mode, and the child password is stored as plain text under child_pw.
        assertEquals(1, s.getInt("type", -1));
        assertEquals("0000", s.getString("child_pw", ""));
    }

    @Test // a saved type opens its home screen at once; a saved parent's account is read back
    public void savedType() throws Exception {
        // dad2 is seeded with a device named kid, so the device list has something to show.
        TextFetcher.getInstance().fetchText("registerVerification.php?u=dad2&p=" + PasswordEncoder.encode("pw") + "&q=q&a=a&type=0&token=11111");
        TextFetcher.getInstance().fetchText("addDevice.php?u=dad2&p=" + PasswordEncoder.encode("pw") + "&imei=ab12&name=kid&token=11111");
        // Preferences hold the plain "pw", as login saves it; the device list loading below shows
        // these credentials are accepted.
        RuntimeEnvironment.getApplication().getSharedPreferences("pro_setting", 0).edit().putString("u", "dad2").putString("p", "pw").commit();
        // t 0 is the parent home and t 1 the child home; a saved type skips the login screen.
        for (int t = 0; t < 2; t++) {
            RuntimeEnvironment.getApplication().getSharedPreferences("pro_setting", 0).edit().putInt("type", t).commit();
            Activity a = StartTest.launch();
            assertTrue(a.isFinishing());
            assertEquals(t, MyApp.accountStatus);
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals((t == 0 ? ParentMainActivity.class : MainActivity.class).getName(), i.getComponent().getClassName());
            if (t == 0) {
                ParentMainActivity h = Robolectric.buildActivity(ParentMainActivity.class, i).setup().get();
                h.findViewById(R.id.app_record).performClick();
                ListDeviceActivity l = Robolectric.buildActivity(ListDeviceActivity.class, shadowOf(h).getNextStartedActivity()).setup().get();
                // The device list fills in after a server reply, so it is polled.
                waitFor(() -> l.devices.size() > 0);
                assertEquals("kid", l.devices.get(0).name);
            }
        }
    }

    @Test // policy link and teach items 0/1 open their screens
    public void policyAndTeach() throws Exception {
        LoginActivity a = (LoginActivity) StartTest.launch();
        a.pages.get(1).findViewById(R.id.policy).performClick();
        for (int i = 0; i < 2; i++) {
            a.pages.get(0).findViewById(R.id.teach).performClick();
            // clickOnItem picks teach item i; items 0 and 1 open the two tutorial screens.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        }
        // Exactly these three screens must have been started, in this order, and each is built to
        // prove it creates.
        for (Class<? extends Activity> c : List.of(XiaomiActivity.class, HuaWeiActivity.class, PolicyActivity.class)) {
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(c.getName(), i.getComponent().getClassName());
            Robolectric.buildActivity(c, i).setup();
        }
    }
}
