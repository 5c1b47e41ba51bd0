package jp.fenvovex.catalog.util;

/**
 * 非同期処理に対するコールバック
 */
public interface AsyncCallback {
    /**
     * 非同期処理の開始前に処理される
     * ASyncTaskのonPreExecuteを実装する場合に用いる
     */
    void onPreExecute();

    /**
     * 非同期処理の進捗通知
     * @param percent 進捗値
     * ASyncTaskのonProgressUpdateを実装する場合に用いる
     */
    void onProgressUpdate(int percent);

    /**
     * 非同期処理の完了通知
     * @param responseStr 非同期処理結果
     * ASyncTaskのonPostExecuteを実装する場合に用いる
     */
    void onPostExecute(String responseStr);

    /**
     * 非同期処理の中断
     */
    void onCancelled();
}
