package com.cyvotra.gsound.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads and decodes a picture off the main thread, then hands it over on the main thread. A
 * picture that can't be loaded is logged and not handed over.
 */
public class NormalLoadPicture {

    private static final String TAG = NormalLoadPicture.class.getSimpleName();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void getPicture(final String url, final LoadPictureListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(7000);
                    InputStream inputStream = connection.getInputStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    connection.disconnect();
                    if (bitmap == null) {
                        LogUtil.e(TAG, "not a picture: " + url);
                        return;
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.loadFinish(bitmap);
                        }
                    });
                } catch (Exception e) {
                    LogUtil.e(TAG, "load picture failed: " + url, e);
                }
            }
        }).start();
    }

    public interface LoadPictureListener {
        void loadFinish(Bitmap bitmap);
    }
}
