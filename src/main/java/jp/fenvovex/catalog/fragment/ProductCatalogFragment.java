/*
 * Builds the catalog list for one brand from the local database, placing each category header
 * above its catalogs and marking every catalog row as needing a download, needing a replacement,
 * or already saved in the app folder on external storage. onCreateView runs a category query, then
 * a catalog query for each category, and gives the rows to an adapter whose two click listeners
 * both call downloadPdf, with index "0" or "1". downloadPdf splits the row tag, holds a wake lock,
 * and then opens, downloads, replaces or asks to delete the PDF. A download records the saved file
 * name in product_pdf and the catalog date in product_pdf_date, and the list query joins both
 * tables on the next build. A non-empty "show_pdf_file" preference makes the view open that PDF
 * once and then clears it.
 */
package jp.fenvovex.catalog.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import jp.fenvovex.catalog.R;
import jp.fenvovex.catalog.util.AsyncFileDownload;
import jp.fenvovex.catalog.util.DbManager;
import jp.fenvovex.catalog.util.ProgressHandler;
import jp.fenvovex.catalog.util.view.ProductCatalogListRow;
import jp.fenvovex.catalog.util.view.ProductCatalogListRowAdapter;
import jp.fenvovex.catalog.util.view.ProductCatalogListRowImpl;

public class ProductCatalogFragment extends Fragment {

    private static String TAG = "ProductCatalogFragment";
    /**
     * Created by showDialog and handed to progressHandler together with asyncfiledownload, so the
     * handler can show download progress in this dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Replaced on every download or delete, so it only refers to the most recent action.
     */
    private AsyncFileDownload asyncfiledownload;
    private ProgressHandler progressHandler;
    /**
     * Brand id from the arguments, put back into a Bundle in downloadPdf so a reload rebuilds the
     * list for the same brand.
     */
    private String product_category_id;
    /**
     * Acquired at the start of downloadPdf and released before that method returns.
     */
    private PowerManager.WakeLock lock;
    /**
     * Kept in a field so the click listeners built in networkDialog can dismiss it.
     */
    private Dialog dlg;
    
    /**
     * Callers must set a "product_category_id" argument on the result, because onCreateView reads
     * it from getArguments().
     */
    public static ProductCatalogFragment newInstance() {
        ProductCatalogFragment fragment = new ProductCatalogFragment();
        return fragment;
    }
    public ProductCatalogFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LinearLayout rootView = (LinearLayout) inflater.inflate(
                R.layout.fragment_product_catalog, container, false);

        ListView catalogList = (ListView)rootView.findViewById(R.id.product_catalog_list);
        progressHandler   = new ProgressHandler();
        // Brand id set by the fragment that created this one; ProductCategoryFragment passes "1"
        // through "5".
        product_category_id = getArguments().getString("product_category_id");
        ArrayList<ProductCatalogListRow> items = new  ArrayList<ProductCatalogListRow>();

        String id = null;
        String category_id = null;
        String category_name = null;
        String category_picture = null;
        String pdf_date = null;
        String catalog_name = null;
        String pdf_size = null;
        String save_pdf = null;
        String pdf_full_date = null;
        String pdf_date_id = null;
        String new_pdf = null;
        // Reset to "" for each catalog row before the file name is taken from the server path.
        String new_pdf_file = "";
        File outputFile;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        DbManager db = new DbManager(getActivity());

        // Categories come back in ascending priority, so their header rows appear in that order;
        // the id is escaped before it is put into the SQL.
        Cursor cursor = db.query("SELECT id, category_name, picture FROM product_category WHERE brand_id = " + DatabaseUtils.sqlEscapeString(product_category_id) + " ORDER BY priority ASC;");
        for (boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {
            category_id = cursor.getString(0);
            category_name = cursor.getString(1);
            category_picture = cursor.getString(2);

            boolean nothing_flag = false;
            // A category named "なし" gets no header row, and its catalog rows also skip the
            // line-break image (nothing_flag is checked below).
            if (category_name.equals("なし")) {
                nothing_flag = true;
            }

            // カテゴリ画像、カテゴリ名が「なし」の場合取得しない
            if (nothing_flag == false) {
                // The header image address is the server base address followed by the category's
                // picture path; catalog rows built below never call setHierarchy.
                items.add((ProductCatalogListRowImpl.create())
                            .setServerImageUrl("http://www.catalog-app.example" + category_picture)
                            .addText(category_name)
                            .setHierarchy("1")
                );
            }

            // Left joins keep every catalog of the category. ppd.id is null when the catalog's
            // full date has never been recorded in product_pdf_date, which triggers the NEW badge.
            // u is the newest product_pdf row for each product (MAX(id)), so save_pdf is the file
            // name stored at the latest download, or null if there was none.
            String sqlcommand = "SELECT c.id, c.pdf_date, c.catalog_name, c.pdf, c.pdf_size, u.save_pdf, c.pdf_full_date, ppd.id as pdf_date_id " +
                                "FROM product_catalog c " +
                                "LEFT OUTER JOIN product_pdf_date ppd ON c.pdf_full_date = ppd.pdf_date " +
                                "LEFT OUTER JOIN " +
                                    "( SELECT * FROM product_pdf p " +
                                    "INNER JOIN " +
                                        "(SELECT product_id, MAX(id) as id FROM product_pdf GROUP BY product_id) p2 " +
                                        "ON p.id = p2.id " +
                                    ") u " +
                                "ON c.id = u.product_id " +
                                "WHERE c.category_id = " + DatabaseUtils.sqlEscapeString(category_id) + " ORDER BY c.priority ASC;";

            Cursor cursor2 = db.query(sqlcommand);
            for (boolean next2 = cursor2.moveToFirst(); next2; next2 = cursor2.moveToNext()) {
                id = cursor2.getString(0);
                new_pdf = cursor2.getString(3);
                save_pdf = cursor2.getString(5);
                pdf_date = cursor2.getString(1);
                pdf_size = cursor2.getString(4);
                catalog_name = cursor2.getString(2);
                pdf_full_date = cursor2.getString(6);
                pdf_date_id  = cursor2.getString(7);
                String[] new_pdf_parts = null;

                // Nulls become "" so the equals checks below never dereference null.
                if (new_pdf == null) {
                    new_pdf = "";
                }
                if (save_pdf == null) {
                    save_pdf = "";
                }

                // Keeps only the last path segment, for example "/pdf/a/b.pdf" gives "b.pdf",
                // which matches the bare file name stored in save_pdf; "".split("/") yields [""],
                // so an empty path stays "".
                new_pdf_parts = new_pdf.split("/");
                new_pdf_file = "";
                if (new_pdf_parts.length > 0) {
                    new_pdf_file = new_pdf_parts[new_pdf_parts.length - 1];
                }

                // 最新ファイルと保存しているファイル名が違う場合
                if (!new_pdf_file.equals("") && !save_pdf.equals("") && !new_pdf_file.equals(save_pdf)) {
                    // 新しいファイルを新しい行として作成
                    ProductCatalogListRowImpl row = ProductCatalogListRowImpl.create();
                    // Four cases decide the row. A server file that differs from the saved one
                    // gives replace_pdf. A matching saved file gives exist_pdf. A server file with
                    // nothing saved depends on whether the file is on disk. A saved file with no
                    // server file gives exist_pdf. When both names are empty, no row is added.
                    row.setId(id);
                    row.setType("replace_pdf");
                    row.setPdf(new_pdf);
                    row.setSavePdf(save_pdf);
                    if (nothing_flag == false) {
                        // The line-break image appears only on rows under a visible category
                        // header.
                        row.catalogImage(R.drawable.common_line_break);
                    }
                    // The date is added at size 12 and the catalog name at size 18.
                    row.addText(pdf_date, 12.0F);
                    row.addText(catalog_name, 18.0F);
                    // NEW marks a catalog whose full date is missing from product_pdf_date;
                    // downloadPdf inserts that date when it starts a download.
                    if (pdf_date_id == null) {
                        row.setTextNew("NEW");
                    }
                    // The size is shown with an MB suffix, for example "3.2" becomes "3.2MB".
                    row.setTextSize(pdf_size + "MB");
                    row.suffixImage(R.drawable.icon_dl);
                    row.setPdfFulldate(pdf_full_date);
                    items.add(row);
                }
                else if (!new_pdf_file.equals("") && !save_pdf.equals("") && new_pdf_file.equals(save_pdf)) {
                    // pdfが存在している
                    ProductCatalogListRowImpl row = ProductCatalogListRowImpl.create();
                    row.setId(id);
                    row.setType("exist_pdf");
                    row.setPdf(new_pdf);
                    row.setSavePdf(save_pdf);
                    if (nothing_flag == false) {
                        row.catalogImage(R.drawable.common_line_break);
                    }
                    row.addText(pdf_date, 12.0F);
                    row.addText(catalog_name, 18.0F);
                    row.setTextNew("");
                    row.setTextSize(pdf_size + "MB");
                    row.suffixImage(R.drawable.icon_close_gray);
                    row.setPdfFulldate(pdf_full_date);
                    items.add(row);
                }
                // pdf_url が存在し、save_pdfが存在しない
                else if (!new_pdf_file.equals("") && save_pdf.equals("")) {
                    // SDカードのアプリ用フォルダのpdfのpathを作成する
                    File sdCard = Environment.getExternalStorageDirectory();
                    // The same folder downloadPdf saves into, so a file downloaded earlier is
                    // found here by name.
                    File directory = new File(sdCard.getAbsolutePath() + "/fenvovex");
                    // pdfファイルを一旦ファイルそのものを取得
                    outputFile = new File(directory,new_pdf_file);

                    // ファイルが存在していない
                    ProductCatalogListRowImpl row = ProductCatalogListRowImpl.create();
                    row.setId(id);
                    // The file may already be on disk with no product_pdf row; that row is then
                    // shown as exist_pdf without the NEW badge.
                    if (outputFile.exists() == false) {
                        row.setType("download_pdf");
                        row.suffixImage(R.drawable.icon_dl);
                        if (pdf_date_id == null) {
                            row.setTextNew("NEW");
                        }
                    }
                    // ファイルが存在している
                    else {
                        row.setType("exist_pdf");
                        row.suffixImage(R.drawable.icon_close_gray);
                    }

                    row.setPdf(new_pdf);
                    row.setSavePdf(save_pdf);
                    if (nothing_flag == false) {
                        row.catalogImage(R.drawable.common_line_break);
                    }
                    row.addText(pdf_date, 12.0F);
                    row.addText(catalog_name, 18.0F);
                    row.setTextSize(pdf_size + "MB");
                    row.setPdfFulldate(pdf_full_date);
                    items.add(row);
                }
                // pdf_url が存在せず、save_pdfが存在する
                else if (new_pdf_file.equals("") && !save_pdf.equals("")) {
                    // new_pdf is "" here, so the row's pdf field is empty.
                    ProductCatalogListRowImpl row = ProductCatalogListRowImpl.create();
                    row.setId(id);
                    row.setType("exist_pdf");
                    row.setPdf(new_pdf);
                    row.setSavePdf(save_pdf);
                    if (nothing_flag == false) {
                        row.catalogImage(R.drawable.common_line_break);
                    }
                    row.addText(pdf_date, 12.0F);
                    row.addText(catalog_name, 18.0F);
                    row.setTextSize(pdf_size + "MB");
                    row.suffixImage(R.drawable.icon_close_gray);
                    row.setPdfFulldate(pdf_full_date);
                    items.add(row);
                }
            }
            // Each category's catalog cursor is closed before the next category is read.
            cursor2.close();
        }
        // カーソルを閉じる
        cursor.close();
        // データベースを閉じる
        db.close();

        catalogList.setScrollingCacheEnabled(false);
        // Two row layouts; the first listener passes index "0" (open or download) and the second
        // passes "1" (delete an existing file); both read the row data from the view tag as a
        // String.
        catalogList.setAdapter(new ProductCatalogListRowAdapter(getActivity(), R.layout.fragment_product_catalog_row, R.layout.fragment_product_catalog_row2, items,
            new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    downloadPdf( v.getContext(), (String)v.getTag(), "0" );
                }
            },
            new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    downloadPdf( v.getContext(), (String)v.getTag(), "1" );
                }
            })
        );

        // The literal "null" and "" both count as unset; after the viewer is launched, the key is
        // set to "" so the PDF opens only once.
        String show_pdf_file = sp.getString("show_pdf_file", null);
        if ( show_pdf_file != null && !show_pdf_file.equals("null") && !show_pdf_file.equals("") ) {
            File sdCard = Environment.getExternalStorageDirectory();
            File directory = new File(sdCard.getAbsolutePath() + "/fenvovex");
            outputFile = new File(directory, show_pdf_file);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + outputFile.getPath()), "application/pdf");
            getActivity().startActivity(intent);

            sp.edit().putString("show_pdf_file", "").commit();
        }

        return rootView;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    private void downloadPdf( Context context, String tag, String index ) {

        // タグを分解する 「id,type,pdf,save_pdf,pdf_full_date」
        String[] tags = tag.split(",");
        // The tag fields are id, type, pdf, save_pdf and pdf_full_date; for example
        // "12,download_pdf,/p/a.pdf,,d1" gives an empty tags[3], so save_pdf stays "".
        String catalog_id = tags[0];
        String download_type = tags[1];
        String pdf = tags[2];
        String pdf_full_date = tags[4];
        String save_pdf = "";
        if (tags.length > 3 && "".equals(tags[3]) == false) {
            save_pdf = tags[3];
        }
        // CPUのロックを取得
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Keeps the screen bright during the work; released on the offline early return and at the
        // end of the method.
        lock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "CATALOG_LOCK_TAG");
        lock.acquire();

        // SDカードのアプリ用フォルダのpdfのpathを作成する
        File sdCard = Environment.getExternalStorageDirectory();
        File directory = new File(sdCard.getAbsolutePath() + "/fenvovex");
        // mkdir creates only the last level, under the external storage root.
        if (!directory.exists()) {
            directory.mkdir();
        }
        String file = "";
        File outputFile;

        // ダウンロードする元ファイルをセット
        String url = "http://www.catalog-app.example" + pdf;
        try {
            // The saved file is named after the last segment of the URL's file part, the same name
            // that onCreateView derives from the path.
            String[] files = new URL(url).getFile().split("/");
            file = files[files.length - 1];

            // 保存先のpdfファイル
            outputFile = new File(directory, file);

            // The brand id travels with the downloader so a later reload can rebuild this list.
            Bundle bundle = new Bundle();
            bundle.putString("product_category_id", product_category_id);
            // Opened for the replace and download steps below; closed at the offline return or
            // after the open/download branch.
            DbManager db = new DbManager(context);

            // pdfファイルが既に存在するときは削除確認
            if (download_type.equals("exist_pdf") && index.equals("1")) {
                // 消去しますか？
                deleteConfirm(getActivity(), directory,catalog_id,pdf,save_pdf,pdf_full_date,bundle);
            }

            // pdfファイルのダウンロードまたは表示
            if (download_type.equals("download_pdf") || download_type.equals("replace_pdf") || (download_type.equals("exist_pdf") && index.equals("0")) ) {
                // 古いファイルを削除
                if (download_type.equals("replace_pdf")) {
                    // Replacing removes every product_pdf row for this catalog, the old saved file
                    // and any file named after the new path, so the existence check below finds
                    // nothing and the download starts.
                    db.execute("DELETE FROM product_pdf WHERE product_id = " + DatabaseUtils.sqlEscapeString(catalog_id) + ";");
                    // 保存しているファイル名
                    String[] delete_files = save_pdf.split("/");
                    String delete_file = delete_files[delete_files.length - 1];
                    File deleteFile = new File(directory, delete_file);
                    deleteFile.delete();
                    delete_files = pdf.split("/");
                    delete_file = delete_files[delete_files.length - 1];
                    deleteFile = new File(directory, delete_file);
                    deleteFile.delete();
                }
                // Built for both the download path and the open path, since showPdf is called on
                // it when the file already exists.
                asyncfiledownload = new AsyncFileDownload(getActivity(), url, outputFile, bundle, "ProductCatalog");
                // pdfファイルが存在していない場合のみ
                if ( outputFile.exists() == false ) {
                    // Offline: shows a dialog that finishes the activity, closes the database and
                    // releases the lock before returning, so nothing is recorded.
                    if ( isConnected(getActivity()) == false ) {
                        // ネットワークダイアログ
                        networkDialog();
                        db.close();
                        lock.release();
                        return;
                    }
                    // 保存先のpdf名をDBに保存
                    db.execute("INSERT INTO product_pdf (product_id, save_pdf) VALUES(" + DatabaseUtils.sqlEscapeString(catalog_id) + ", " + DatabaseUtils.sqlEscapeString(file) + ");");
                    // The full date is inserted only if it is not already present, so each date is
                    // stored once and the NEW badge disappears for it.
                    Cursor cursor2 = db.query("SELECT id FROM product_pdf_date WHERE pdf_date = " + DatabaseUtils.sqlEscapeString(pdf_full_date));
                    if (!cursor2.moveToFirst()) {
                        // pdf_dateが無い場合だけ保存
                        db.execute("INSERT INTO product_pdf_date (pdf_date) VALUES(" + DatabaseUtils.sqlEscapeString(pdf_full_date) + ");");
                    }
                    cursor2.close();

                    // The download runs first; then the dialog is created and passed with the
                    // downloader to progressHandler, which gets message 0 with progress reset to
                    // 0.
                    asyncfiledownload.execute();
                    showDialog();
                    progressHandler.progressDialog = progressDialog;
                    progressHandler.asyncfiledownload = asyncfiledownload;
                    if (progressDialog != null && asyncfiledownload != null) {
                        progressDialog.setProgress(0);
                        progressHandler.sendEmptyMessage(0);
                    }
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // Marks the saved file name with "1" in the default preferences.
                    sp.edit().putString(file, "1").commit();
                }
                // 既にファイルが存在している場合はファイルを表示
                else {
                    // The file is already on disk, so it is opened without any database changes.
                    asyncfiledownload.showPdf(outputFile);
                }
            }
            db.close();
        }
        catch(MalformedURLException e) {
            // For a malformed URL, the stack trace is printed and execution continues to the lock
            // release.
            e.printStackTrace();
        }
        lock.release();
    }

    /**
     * Replaces the progressDialog field with a new horizontal progress dialog on each download.
     */
    private void showDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIcon(R.drawable.ic_launcher);
        progressDialog.setTitle("PDFファイルのダウンロード中...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
    }

    /**
     * ネットワークの接続状況を調べる
     * @return true : ネットワークにつながっている false : ネットワークにつながっていない
     */
    public static boolean isConnected(Context context) {
        // Returns false when there is no active network; otherwise returns whether that network is
        // connected.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null ? cm.getActiveNetworkInfo().isConnected() : false;
    }

    /**
     * Networkダイアログ表示
     */
    public void networkDialog () {
        // Both the message text and the button dismiss the dialog and finish the host activity;
        // touching outside the dialog does not cancel it.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_network, null);
        dlg = new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
        TextView message_text = (TextView) view.findViewById(R.id.network_message);
        message_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                application_finish();
            }
        });
        Button button_text = (Button) view.findViewById(R.id.network_button);
        button_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                application_finish();
            }
        });
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    /**
     * Ends the host activity, which is the only way out of the network dialog.
     */
    public void application_finish() {
        getActivity().finish();
    }

    /**
     * pdfファイル削除ダイアログ表示
     */
    public void deleteConfirm( final Activity context,final File directory,final String catalog_id, final String pdf, final String save_pdf, final String pdf_full_date, final Bundle bundle) {
        // Choosing "はい" deletes this catalog's product_pdf rows, the saved file and the file named
        // after the server path, then reloads the fragment with the same brand bundle; "いいえ" does
        // nothing.
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(context);
        alertDlg.setMessage("消去しますがよろしいですか？");
        alertDlg.setNeutralButton("はい", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                DbManager db = new DbManager(context);
                db.execute("DELETE FROM product_pdf WHERE product_id = " + DatabaseUtils.sqlEscapeString(catalog_id) + ";");
                db.close();

                // 保存しているファイル名
                String[] delete_files = save_pdf.split("/");
                String delete_file = delete_files[delete_files.length - 1];
                File deleteFile = new File(directory, delete_file);
                deleteFile.delete();
                // Each deleted file name and the catalog's full date are stored in the default
                // preferences with the value "1".
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(delete_file, "1");
                editor.putString(pdf_full_date, "1");
                editor.commit();

                delete_files = pdf.split("/");
                delete_file = delete_files[delete_files.length - 1];
                deleteFile = new File(directory, delete_file);
                deleteFile.delete();
                sp.edit().putString(delete_file, "1").commit();

                // 画面をリロードする
                asyncfiledownload = new AsyncFileDownload(context, bundle, "ProductCatalog");
                // A new downloader built without a URL or file, used only to reload the screen
                // after the delete.
                asyncfiledownload.reloadFragment(null);

             }
         });

        alertDlg.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            // 何もしない
             }
        });

        //ダイアログ表示
        alertDlg.create().show();
     }

}
