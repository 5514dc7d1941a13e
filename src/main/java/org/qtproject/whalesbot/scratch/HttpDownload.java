/*
 * Downloads an HTTP resource on a background thread, either into a file (download) or into the
 * byte array mOutput (httpRequest). Both entry points reset mExit and mError, then call
 * httpConnection, which follows 302 redirects by hand, streams a 200 body in 4096-byte chunks and
 * sets mError on failure. Progress and completion go to mListener, which by default forwards them
 * with mNativeObject to the two native methods. stop can be called from another thread to end the
 * read loop early.
 */
package org.qtproject.whalesbot.scratch;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownload {
    public interface HttpListener{
        void progress(long object,long downLoaded, long totalSize);
        void finished(long object);
    }
    private String mUrl;
    private String mFilePath;
    public byte[] mOutput;
    /**
     * Volatile so that a stop call made on another thread is seen by the read loop in
     * httpConnection.
     */
    private volatile boolean mExit;
    private Thread mThread;
    private HttpListener mListener = null;
    /**
     * 0 on success, -1 when the URL or connection threw, -2 when the final response was not 200;
     * reset at the start of each request.
     */
    private int mError = 0;

    /**
     * native 对象句柄，回调时传回
     */
    public long mNativeObject = 0;

    private static native void native_progress(long nativeObject, long downLoaded, long totalSize);
    private static native void native_finished(long nativeObject);

    /**
     * The default listener routes callbacks to the native side; setListener replaces it.
     */
    public HttpDownload(){
        setListener(new HttpListener() {
            @Override
            public void progress(long object, long downLoaded, long totalSize) {
                native_progress(object, downLoaded, totalSize);
            }

            @Override
            public void finished(long object) {
                native_finished(object);
            }
        });
    }
    public byte[] getOutput(){
        return mOutput;
    }
    public void setListener(HttpListener listener){
        this.mListener = listener;
    }

    /**
     * 下载文件
     * @param url 网址
     * @param filePath 本地全路径名称
     */
    public void download(String url,String filePath){
        mUrl = url;
        mFilePath = filePath;
        Log.e("HttpDownload","download : "+mFilePath);
        mExit = false;
        mError = 0;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Any existing file is removed first so the body never lands on top of old
                // content.
                File file = new File(mFilePath);
                if (file.exists()) {
                    file.delete();
                }
                try {
                    file.createNewFile();
                    OutputStream os = new FileOutputStream(file);
                    httpConnection(mUrl,os);
                    os.close();
                    // A failed or non-200 request leaves no file behind.
                    if (mError != 0) {
                        file.delete();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("HttpDownload",e.getMessage());
                    // An IOException here, such as the file not being creatable, returns before
                    // finished, so the listener gets no completion call.
                    return;
                }
                // Also reached after a failed request; mError has no getter, so whether the file
                // still exists is the listener's only sign of success.
                if(mListener!=null)
                    mListener.finished(mNativeObject);
            }
        });
        mThread.start();
        Log.e("service","HttpDownload start");
    }

    /**
     * 请求数据到内存
     * @param url 网址
     */
    public void httpRequest(String url){
        mUrl = url;
        Log.e("HttpDownload","httpRequest ");
        mExit = false;
        mError = 0;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    // httpConnection catches its own exceptions, so finished below is reached on
                    // failure too, with mOutput null.
                    httpConnection(mUrl,os);
                    // mOutput is filled before finished is called, so the listener can read it
                    // through getOutput; a failed or non-200 request leaves it null.
                    mOutput = mError == 0 ? os.toByteArray() : null;
                    os.close();
                    if(mListener!=null)
                        mListener.finished(mNativeObject);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("HttpDownload",e.getMessage());
                    return;
                }

            }
        });
        mThread.start();
        Log.e("service","HttpDownload start");
    }
    private void httpConnection(String url,OutputStream os){
        HttpURLConnection connection;
        InputStream in;
        try {
            URL httpUrl = new URL(url);

            //建立连接后才能获取到自动重定向的header
            connection = (HttpURLConnection) httpUrl.openConnection();
            connection.setInstanceFollowRedirects(true);

            //用302响应码来判断是否重定向，最多跟随5次
            int maxCount = 5;
            // maxCount is only decremented when the code is 302, so at most 5 redirects are
            // followed: it goes 5→4 on the first and 1→0 on the fifth, then 0>0 ends the loop.
            // Other redirect codes fall through to the 200 check.
            while(connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP && maxCount-->0) {
                //此时取出的url不是下载用的url，而是重定向的url
                String redirectUrl = connection.getHeaderField("Location");
                Log.e("HttpDownload","redirect: "+redirectUrl);
                // A 302 without a Location header ends the loop and is then reported as a non-200
                // response.
                if(redirectUrl==null||redirectUrl.isEmpty() ){
                    break;
                }
                connection = (HttpURLConnection) new URL(redirectUrl)
                        .openConnection();
                connection.setInstanceFollowRedirects(true);
            }


            int responseCode = connection.getResponseCode(); //这个函数是阻塞的，直到http返回给客户端

            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();
                // getContentLength returns -1 when the server sends no length, so progress may
                // receive -1 as totalSize.
                long totalSize = connection.getContentLength();

                long downLoaded = 0;
                byte []buffer=new byte[4096];
                // When stop sets mExit, the loop ends with the bytes read so far and mError stays
                // 0, so the partial file or buffer is treated as a success.
                while (!mExit) {
                    int len = in.read(buffer);
                    if (len == -1) break;
                    os.write(buffer, 0, len);
                    downLoaded += len;
                    if(mListener!=null){
                        mListener.progress(mNativeObject,downLoaded,totalSize);
                    }
                }
                in.close();
                Log.e("service","HttpDownload httpConnection "+totalSize+" "+downLoaded);
            }else{
                mError = -2;
                Log.e("HttpDownload","getResponseCode "+connection.getResponseCode());
            }

        } catch (MalformedURLException e) {
            mError = -1;
            e.printStackTrace();
            Log.e("HttpDownload",e.getMessage());
        } catch (IOException e) {
            mError = -1;
            e.printStackTrace();
            Log.e("HttpDownload",e.getMessage());
        }
    }
    public void stop(){
        mExit = true;
    }
}
