/*
 * Opens the system package installer for an APK file on a new background thread, exposing the file
 * through a FileProvider content URI.
 */
package app.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/******************************************
 ************* * 类  名：Installer
 ************* *****************************************/
public class Installer {
    public Context context;
    public String apkPath;

    public  Installer(Context context, String path) {
        this.context = context;
        apkPath = path;
    }

    public void install() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("install", "未安装进行安装");
                Log.e("install", apkPath);

                File file = new File(apkPath);
                Intent intent = new Intent();
                // NEW_TASK is needed because the stored context may not be an Activity when
                // startActivity is called.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);

                // getUriForFile throws if the file lies outside the paths configured for this
                // provider authority.
                Uri contentUri = FileProvider.getUriForFile(context,
                        "com.zendelor.childmanager.fileprovider", file);
                // The read grant lets the installer open the content URI without access to this
                // app's own storage.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");

                context.startActivity(intent);
            }
        });

        //启动线程
        thread.start();
    }
}
