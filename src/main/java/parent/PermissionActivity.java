package parent;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.zendelor.childmanager.ParentMainActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 权限主要activity，用于检查和申请权限等操作
 */
public class PermissionActivity extends AppCompatActivity {
    public PermissionCallback permissionCallback;
    public String[] requiredPermissions = new String[]{
            // 振动
            Manifest.permission.VIBRATE,
            // 提醒窗口
            Manifest.permission.SYSTEM_ALERT_WINDOW,
            // 拍摄
            Manifest.permission.CAMERA,
            // 地点
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            // 储存
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            // 电话
            Manifest.permission.READ_PHONE_STATE,
            // 保持唤醒
            Manifest.permission.WAKE_LOCK,
    };
    public boolean permissionsGranted = true;

    /**
     * 权限申请回调，全部授权后通知回调监听器
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 0 is the request code passed by requestMissingPermissions.
        if (requestCode != 0)
            return;
        int length = grantResults.length;
        // 0 in grantResults means granted. An empty result array is an interrupted request: it
        // grants nothing, and the next onResume asks again.
        if (length == 0)
            return;
        int allGranted = 1;
        int index = 0;
        while (true) {
            if (index >= length) {
                break;
            } else if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                allGranted = 0;
                break;
            } else {
                index++;
            }
        }
        if (allGranted == 0) {
            // After any denial, checkPermissions stops requesting again for the life of this
            // activity.
            permissionsGranted = false;
            return;
        }
        if (permissionCallback != null)
            ((ParentMainActivity.PermissionRequest.GrantedCallback) permissionCallback).onGranted();
    }

    /**
     * 根据系统版本检查并申请所需权限
     */
    public void checkPermissions() {
        // The background location entry added here is always removed by filterMissingPermissions,
        // so it is never requested through requestMissingPermissions.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && getApplicationContext().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.P) {
            requiredPermissions = new String[]{
                    Manifest.permission.WAKE_LOCK,
                    // 提醒窗口
                    Manifest.permission.SYSTEM_ALERT_WINDOW,
                    // 振动
                    Manifest.permission.VIBRATE,
                    // 拍摄
                    Manifest.permission.CAMERA,
                    // 地点
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    // 储存
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    // 电话
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            };
        }
        // Runtime permission requests apply only on Android 6.0 (M) and later, and only when the
        // app targets at least that version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M && permissionsGranted)
            requestMissingPermissions(requiredPermissions);
    }

    /**
     * All exceptions are swallowed, so any failure means nothing is requested. There is no error
     * path.
     */
    public final void requestMissingPermissions(String... permissions) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
                List<String> missingPermissions = filterMissingPermissions(permissions);
                if (missingPermissions.size() > 0) {
                    String[] missingPermissionsArray = missingPermissions.toArray(new String[missingPermissions.size()]);
                    // requestPermissions is looked up by reflection on the runtime class, so the
                    // call compiles against the older base class.
                    Method method = getClass().getMethod("requestPermissions", String[].class, int.class);
                    method.invoke(this, missingPermissionsArray, 0);
                }
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Returns the permissions to request. If reflection fails partway, the entries collected so
     * far are returned, so the list may be partial or empty.
     */
    public final List<String> filterMissingPermissions(String[] permissions) {
        List<String> missingPermissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            try {
                for (String permission : permissions) {
                    Method method = getClass().getMethod("checkSelfPermission", String.class);
                    Method method2 = getClass().getMethod("shouldShowRequestPermissionRationale", String.class);
                    int result = (Integer) method.invoke(this, permission);
                    // A granted permission is still included when the system says a rationale
                    // should be shown.
                    if (result != PackageManager.PERMISSION_GRANTED || (Boolean) method2.invoke(this, permission)) {
                        if (!Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permission)) {
                            missingPermissions.add(permission);
                        }
                    }
                }
            } catch (Throwable th) {
            }
        }
        return missingPermissions;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Back closes this activity instead of passing the key on.
        finish();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkPermissions();
    }

    /**
     * 权限校验结果回调监听器接口
     */
    public interface PermissionCallback {
    }
}
