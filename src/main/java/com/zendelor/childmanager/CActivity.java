package com.zendelor.childmanager;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

//隐私政策
public class CActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        setTitle("隐私政策");
        ((TextView) findViewById(R.id.text)).setText(R.string.text_privacy);
    }
}
