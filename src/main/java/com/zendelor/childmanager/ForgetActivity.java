package com.zendelor.childmanager;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.update.TextFetcher;
import common.security.password.encoding.PasswordEncoder;

import java.io.IOException;
import java.net.URLEncoder;

//找回密码：回答找回问题并设置新密码
public class ForgetActivity extends AppCompatActivity {
    public String username;
    public EditText answer, pw;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget);
        setTitle("找回密码");

        username = getIntent().getStringExtra("u");
        ((TextView) findViewById(R.id.question)).setText(getIntent().getStringExtra("q"));
        answer = findViewById(R.id.answer);
        pw = findViewById(R.id.pw);

        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = pw.getText().toString();
                if (password.length() == 0) {
                    Toast.makeText(ForgetActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
                } else {
                    new AnswerTask().execute(answer.getText().toString(), password);
                }
            }
        });
    }

    public class AnswerTask extends AsyncTask {
        public String result = "";

        @Override
        public Object doInBackground(Object[] params) {
            try {
                result = TextFetcher.getInstance().fetchText("answerVerification.php?u=" + URLEncoder.encode(username, "UTF-8") + "&a=" + URLEncoder.encode(params[0].toString(), "UTF-8") + "&p=" + PasswordEncoder.encode(params[1].toString()) + "&token=11111");
            } catch (IOException exception) {
                exception.printStackTrace();
                result = "timeout";
            }
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (result.contains("true")) {
                Toast.makeText(ForgetActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
                finish();
            } else if (result.contains("false")) {
                Toast.makeText(ForgetActivity.this, "答案错误", Toast.LENGTH_SHORT).show();
            } else if (result.contains("timeout")) {
                Toast.makeText(ForgetActivity.this, "网络超时！", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
