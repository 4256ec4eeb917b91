/*
 * Shows a tip image stretched to the full screen width, with its height set from a fixed ratio.
 * The activity finishes itself as soon as it is paused, so it never stays in the back stack.
 */
package com.zendelor.childmanager;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class LockActivity extends AppCompatActivity {
    public ImageView tipImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);

        tipImage = findViewById(R.id.tip);

        DisplayMetrics dm = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenWidth = dm.widthPixels;

        //提示图片铺满屏幕宽度，高度按固定宽高比计算
        ViewGroup.LayoutParams p = tipImage.getLayoutParams();
        p.width = screenWidth;
        // For example, a 1080 px wide screen gives 1080 × 1.7181 = 1855.5, which the cast
        // truncates to 1855 px.
        p.height = (int)(screenWidth * 1.7181);
        tipImage.setLayoutParams(p);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any pause ends the activity, including another activity coming to the front or the
        // screen turning off.
        finish();
    }
}
