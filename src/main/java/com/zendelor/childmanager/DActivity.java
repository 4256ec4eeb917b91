package com.zendelor.childmanager;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

//用户协议
public class DActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        setTitle("用户协议");
        ((TextView) findViewById(R.id.text)).setText(R.string.text_agreement);
    }
}
