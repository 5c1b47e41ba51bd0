/*
 * Decodes the image at params[0] into a Bitmap on a background thread and hands it to the callback
 * on the UI thread. Any failure yields null. The callback must be set before the task finishes; if
 * none is set, the result is dropped.
 */
package jp.fenvovex.catalog.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

/**
 * 画像をダウンロードし、コールバックへ渡す
 */
public class ImageLoader extends AsyncTask<String, Void, Bitmap> {

    public interface CallBackImage {
        void CallBack(Bitmap Result);
    }

    private CallBackImage callBack;

    public void setOnCallBack(CallBackImage callBack) {
        this.callBack = callBack;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            // BitmapFactory returns null for data it cannot decode, so that case reaches the
            // callback the same way a failed download does.
            InputStream is = new URL(params[0]).openStream();
            Bitmap bm = BitmapFactory.decodeStream(is);
            is.close();
            return bm;
        } catch (Exception e) {
            // 取得できなかった場合はnullを渡す
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (callBack != null) {
            callBack.CallBack(result);
        }
    }
}
