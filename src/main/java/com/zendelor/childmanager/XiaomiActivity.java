/*
 * Shows the Xiaomi setup tutorial by putting the text_xiaomi string into the shared activity_text
 * layout once in onCreate.
 */
package com.zendelor.childmanager;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

//小米手机设置教程
public class XiaomiActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        setTitle("小米手机设置教程");
        ((TextView) findViewById(R.id.text)).setText(R.string.text_xiaomi);
    }
}
