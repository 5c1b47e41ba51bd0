/*
 * Polls an AsyncFileDownload every 100 ms on the main looper, copying its percentage into the
 * dialog until the download is cancelled or finished. Both public fields must be set before the
 * first message is sent. One message starts the loop.
 */
package jp.fenvovex.catalog.util;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * ダウンロードの進捗をダイアログに表示する
 */
public class ProgressHandler extends Handler {

    public ProgressDialog progressDialog;
    public AsyncFileDownload asyncfiledownload;

    public ProgressHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Progress is copied before the end check, so the final percentage is shown once before
        // the dialog closes.
        progressDialog.setProgress(asyncfiledownload.getLoadedBytePercent());
        if (asyncfiledownload.isCancelled() || asyncfiledownload.getStatus() == AsyncTask.Status.FINISHED) {
            // 完了または中断したらダイアログを閉じる
            progressDialog.dismiss();
        } else {
            this.sendEmptyMessageDelayed(0, 100);
        }
    }
}
