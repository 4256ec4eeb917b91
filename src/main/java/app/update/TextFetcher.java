/*
 * Fetches a text resource by appending a relative path to a base URL and reading the whole
 * response into a String; any I/O error propagates to the caller.
 */
package app.update;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/******************************************
 ************* * 类  名：TextFetcher
 ************* *****************************************/
public class TextFetcher {
    public static TextFetcher instance;

    public static TextFetcher getInstance(){
        if(instance == null){
            instance = new TextFetcher();
        }
        return instance;
    }

    //获取文本内容
    public String fetchText(String args) throws IOException{
        // The base comes from the app.server system property and is joined by plain concatenation,
        // so one of base or args must supply the slash between them.
        String base = System.getProperty("app.server", "http://app-server.example/");
        Log.e("url", args);
        URL url = new URL(base+args);
        URLConnection conn = url.openConnection();
        // Connecting and reading each fail with an exception after 5 seconds without progress.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        try (InputStream in = conn.getInputStream()) {
            while((len=in.read(buffer))!=-1){
                out.write(buffer,0,len);
            }
        }
        byte[] content = out.toByteArray();
        // The bytes are decoded with the platform default charset.
        return new String(content);
    }
}
