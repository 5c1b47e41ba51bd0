/*
 * Fetches the text at the URL in params[0] on a background thread and passes each AsyncTask stage
 * to an AsyncCallback: the start, percentage progress, the body decoded as UTF-8, or cancellation
 * when an IOException occurs. Percentages are published only when the server reports a positive
 * content length. The callback methods run on the UI thread, as AsyncTask guarantees.
 */
package jp.fenvovex.catalog.util;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * URLをGETし、結果をAsyncCallbackへ渡す
 */
public class AsyncManager extends AsyncTask<String, Integer, String> {

    /**
     * Milliseconds: each blocking read may wait 5 seconds, and connecting may take 30.
     */
    private final int TIMEOUT_READ    = 5000;
    private final int TIMEOUT_CONNECT = 30000;
    private final int BUFFER_SIZE     = 1024;
    private AsyncCallback callback;

    public AsyncManager(AsyncCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        // 通信に失敗した場合は中断し、onCancelledを呼ぶ
        try {
            URLConnection urlConnection = new URL(params[0]).openConnection();
            urlConnection.setReadTimeout(TIMEOUT_READ);
            urlConnection.setConnectTimeout(TIMEOUT_CONNECT);
            // This is -1 when the length is unknown, which turns off progress reporting in the
            // loop.
            int totalByte = urlConnection.getContentLength();
            InputStream inputStream = urlConnection.getInputStream();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int readBytes;
            while ((readBytes = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, readBytes);
                if (totalByte > 0) {
                    // Multiplying as long before dividing avoids int overflow on large bodies; for
                    // example, 512 of 2048 bytes gives 25.
                    publishProgress((int) ((outputStream.size() * 100L) / totalByte));
                }
            }
            inputStream.close();
            // The whole body is buffered before decoding, so a multi-byte character split across
            // two reads still decodes correctly.
            return outputStream.toString("UTF-8");
        } catch (IOException e) {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the callback
            // learns of the failure there and not through a null result.
            this.cancel(true);
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // publishProgress is only ever given one value, so only the first is read.
        callback.onProgressUpdate(values[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        callback.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        callback.onCancelled();
    }
}
