/*
 * Shows the VIP state screen, which reads MyApp.vipLevel once in onCreate: level 0 shows the
 * free-version label and any other level shows "VIP".
 */
package com.zendelor.childmanager;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

//VIP状态
public class VipActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        setTitle("VIP");
        ((TextView) findViewById(R.id.vip_state)).setText(MyApp.vipLevel == 0 ? "免费版" : "VIP");
    }
}
