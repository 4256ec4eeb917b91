/*
 * Downloads a file over HTTP GET and writes the whole response body to a given path, reporting
 * progress, success and failure through a shared listener. download builds a response handler and
 * re-encodes the URL. It then runs the request synchronously on the calling thread, so the call
 * returns only after every callback has finished. The listener field sits on the single shared
 * instance and must be set before download is called; each callback reads it at the moment it
 * fires.
 */
package app.update;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.HttpGet;
import com.loopj.android.http.SyncHttpClient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.AbstractHttpClient;

/******************************************
 ************* * 类  名：Downloader
 ************* *****************************************/
public class Downloader {

    public DownloadListener listener;
    public static Downloader instance;

    public static Downloader getInstance(){
        if(instance == null){
            instance = new Downloader();
        }
        return instance;
    }

    //下载，传入保存apk的路径和下载地址
    public void download(final String path, String url){
        // A SyncHttpClient is used because the request is run by hand below on this thread rather
        // than queued by the client.
        AsyncHttpClient mAsyncHttpClient = new SyncHttpClient();

        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                Log.e("onStart","onStart");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.e("downloadFile",statusCode+"");
                // Only a 200 response is written to disk. The full body is already in memory, and
                // the file at path is created or overwritten.
                if(statusCode==HttpStatus.SC_OK){
                    FileOutputStream fos = null;
                    BufferedOutputStream bos = null;
                    try {
                        File file1=new File(path);
                        fos = new FileOutputStream(file1);
                        bos = new BufferedOutputStream(fos);
                        bos.write(responseBody);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A write error goes to the failure callback, and the return then skips
                        // the success callback.
                        onFailure(statusCode, headers, responseBody, e);
                        return;
                    } finally {
                        // Closing the buffered stream first flushes its bytes into fos before fos
                        // itself is closed.
                        if (bos != null) {
                            try {
                                bos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                Log.e("TAG", "===============================================================");
                Log.e("TAG", "下载完成");
                if (listener != null) {
                    listener.onSuccess(statusCode, headers, responseBody);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (listener != null) {
                    listener.onFailure(statusCode, headers, responseBody, error);
                }
            }

            //进度操作
            @Override
            public void onProgress(long currentBytes, long totalBytes) {
                if (listener != null) {
                    listener.onProgress(currentBytes, totalBytes);
                }
            }

            @Override
            public void onRetry(int retryNo) {
            }
        };

        // re-encode the URL so that it is valid ASCII
        if (mAsyncHttpClient.isUrlEncodingEnabled()) {
            try {
                String decodedUrl = URLDecoder.decode(url, "UTF-8");
                URL parsedUrl = new URL(decodedUrl);
                url = new URI(parsedUrl.getProtocol(), parsedUrl.getUserInfo(), parsedUrl.getHost(),
                        parsedUrl.getPort(), parsedUrl.getPath(), parsedUrl.getQuery(),
                        parsedUrl.getRef()).toASCIIString();
            } catch (Exception ex) {
                // If decoding or parsing fails, the url is used as it was passed in.
                Log.e("AsyncHttpClient", "getUrlWithQueryString encoding URL", ex);
            }
        }
        // Synchronous mode makes the handler call back on this thread instead of posting to a
        // Looper, which the direct run below relies on.
        handler.setUseSynchronousMode(true);
        // run is called directly rather than submitted to a thread pool, so this line blocks until
        // the request and its callbacks complete.
        new AsyncHttpRequest((AbstractHttpClient) mAsyncHttpClient.getHttpClient(), mAsyncHttpClient.getHttpContext(), new HttpGet(url), handler).run();
    }

    public interface DownloadListener {
        void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

        void onProgress(long currentBytes, long totalBytes);

        void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
    }
}
