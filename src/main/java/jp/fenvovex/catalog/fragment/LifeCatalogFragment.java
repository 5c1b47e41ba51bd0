/*
 * Lists the catalogs of one category, given as the "life_category_id" argument, and lets the user
 * download, open or delete each catalog's PDF. onCreateView reads the catalogs from the database
 * and sorts each one into "replace_pdf", "exist_pdf" or "download_pdf" by comparing the server PDF
 * name with the last saved name and with the file on external storage. It then gives the rows and
 * two click listeners to ProductCatalogListRowAdapter. Both listeners call downloadPdf with the
 * view's comma-joined tag and "0" or "1". A "1" tap on an "exist_pdf" row goes to deleteConfirm;
 * the other cases record the PDF in the database and either start an AsyncFileDownload, whose
 * progress a ProgressHandler follows through the shared progressDialog and asyncfiledownload
 * fields, or open a file that is already present. A non-empty "life_show_pdf_file" preference
 * makes the next onCreateView open that file once.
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

public class LifeCatalogFragment extends Fragment {

    private static String TAG = "LifeCatalogFragment";
    /**
     * The latest download task, replaced on each downloadPdf call and in deleteConfirm; it is also
     * handed to progressHandler.
     */
    private AsyncFileDownload asyncfiledownload;
    private ProgressHandler progressHandler;
    /**
     * Created only by showDialog, after the download has started, and then passed to
     * progressHandler.
     */
    private ProgressDialog progressDialog;
    /**
     * Read from the arguments in onCreateView and put into every Bundle given to
     * AsyncFileDownload.
     */
    private String life_category_id;
    /**
     * Acquired near the start of downloadPdf and released at the end of its try block, so the
     * screen stays bright while the database writes and the download start run.
     */
    private PowerManager.WakeLock lock;
    /**
     * Kept in a field so the anonymous listeners in networkDialog can dismiss the dialog they
     * belong to.
     */
    private Dialog dlg;

    public LifeCatalogFragment() {}

    public static LifeCatalogFragment newInstance() {
        LifeCatalogFragment fragment = new LifeCatalogFragment();
        return fragment;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_life_catalog, container, false);
        ListView catalogList = (ListView) rootView.findViewById(R.id.life_catalog_list);

        progressHandler = new ProgressHandler();
        // The fragment must be created with arguments, as LifeCategoryFragment does with
        // setArguments; if getArguments() returns null, this line throws NullPointerException.
        life_category_id = getArguments().getString("life_category_id");

        ArrayList<ProductCatalogListRow> items = new ArrayList<ProductCatalogListRow>();
        ProductCatalogListRowImpl row;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        DbManager db = new DbManager(getActivity());
        // The subquery u keeps one study_pdf row per study_id, the one with the largest id, so
        // save_pdf is the most recently recorded file name. spd.id is null when this catalog's
        // pdf_full_date has never been inserted into study_pdf_date, and that null drives the
        // "NEW" badge. sqlEscapeString quotes the category id as an SQL string literal.
        Cursor cursor = db.query(
            "SELECT c.id, c.picture, c.pdf_date, c.catalog_name, c.pdf, c.pdf_size, u.save_pdf, c.pdf_full_date, spd.id as pdf_date_id " +
            "FROM study_catalog c " +
            "LEFT OUTER JOIN study_pdf_date spd " +
            "ON c.pdf_full_date = spd.pdf_date " +

            "LEFT OUTER JOIN " +
            "(SELECT * FROM study_pdf p INNER JOIN ( SELECT study_id, MAX(id) as id FROM study_pdf GROUP BY study_id ) p2 ON p.id = p2.id) u " +
            "ON c.id = u.study_id " +

            "WHERE c.category_id = " + DatabaseUtils.sqlEscapeString(life_category_id) + " ORDER BY c.priority ASC;");


        // Column indexes follow the SELECT list: 0 id, 1 picture, 2 pdf_date, 3 catalog_name, 4
        // pdf, 5 pdf_size, 6 save_pdf, 7 pdf_full_date, 8 pdf_date_id.
        for(boolean next=cursor.moveToFirst(); next; next=cursor.moveToNext()){
            String id = cursor.getString(0);
            String picture = cursor.getString(1);
            String new_pdf = cursor.getString(4);
            String save_pdf = cursor.getString(6);
            String pdf_date = cursor.getString(2);
            String pdf_size = cursor.getString(5);
            String catalog_name = cursor.getString(3);
            String pdf_full_date = cursor.getString(7);
            String pdf_date_id = cursor.getString(8);
            String new_pdf_file = "";
            // Both outer joins can produce nulls, so they are turned into "" here and the equals
            // checks below never see null.
            if (new_pdf == null) {new_pdf = "";}
            if (save_pdf == null) {save_pdf = "";}

            // Only the last path segment is compared with save_pdf, because downloadPdf stores a
            // bare file name; "/pdf/a.pdf" gives "a.pdf". The length guard covers "/", which
            // splits to an empty array.
            String[] new_pdf_parts = new_pdf.split("/");
            if (new_pdf_parts.length > 0) {
                new_pdf_file = new_pdf_parts[new_pdf_parts.length-1];
            }

            // There are four cases. Both names set but different means a replacement; both set and
            // equal means the file is saved; only the server name means download, or saved if the
            // file is already on disk; only the saved name means saved. When both are empty, no
            // row is added and the catalog does not appear.
            if (!new_pdf_file.equals("") && !save_pdf.equals("") && !new_pdf_file.equals(save_pdf)) {
                //PDFの差し替えが行われとった時
                row = ProductCatalogListRowImpl.create();
                row.setId(id);
                row.setServerImageUrl("http://www.catalog-app.example" + picture);
                row.setType("replace_pdf");
                row.setPdf(new_pdf);
                row.setSavePdf(save_pdf);
                row.addText(pdf_date, 12.0F);
                row.addText(catalog_name, 18.0F);
                // The NEW badge is shown only while this catalog's pdf_full_date has not been
                // recorded; downloadPdf records it when a download starts.
                if (pdf_date_id == null){
                    row.setTextNew("NEW");
                }
                row.setTextSize(pdf_size+"MB");
                row.suffixImage(R.drawable.icon_dl);
                items.add(row);
            } else if (!new_pdf_file.equals("") && !save_pdf.equals("") && new_pdf_file.equals(save_pdf)) {
                //ファイル差し替えがなく、save_pdfが存在した時、ゴミ箱アイコンを表示
                row = ProductCatalogListRowImpl.create();
                row.setId(id);
                row.setServerImageUrl("http://www.catalog-app.example" + picture);
                row.setType("exist_pdf");
                row.setPdf(new_pdf);
                row.setSavePdf(save_pdf);
                row.addText(pdf_date, 12.0F);
                row.addText(catalog_name, 18.0F);
                row.setTextSize(pdf_size+"MB");
                row.suffixImage(R.drawable.icon_close_gray);
                row.setPdfFulldate(pdf_full_date);
                items.add(row);
            } else if (!new_pdf_file.equals("") && save_pdf.equals("")) {
                //PDFがアップされとったけど未ダウンロードの時（new_pdf_fileが存在/save_pdfは未DL）
                File sdCard = Environment.getExternalStorageDirectory();
                File directory = new File(sdCard.getAbsolutePath() + "/fenvovex");
                // The disk is checked because save_pdf can be empty while the file is still
                // present; in that case the row offers delete instead of download.
                File outputFile = new File(directory, new_pdf_file);
                row = ProductCatalogListRowImpl.create();
                row.setId(id);

                //保存先にPDFファイルが存在しない時、ダウンロードアイコンを表示
                if (!outputFile.exists()) {
                    row.setType("download_pdf");
                    row.suffixImage(R.drawable.icon_dl);
                    if (pdf_date_id == null){
                        row.setTextNew("NEW");
                    }
                //保存先に存在する時、ゴミ箱アイコンを表示
                } else {
                    row.setType("exist_pdf");
                    row.suffixImage(R.drawable.icon_close_gray);
                }

                row.setServerImageUrl("http://www.catalog-app.example" + picture);
                row.setPdf(new_pdf);
                row.setSavePdf(save_pdf);
                row.addText(pdf_date, 12.0F);
                row.addText(catalog_name, 18.0F);
                row.setTextSize(pdf_size+"MB");
                row.setPdfFulldate(pdf_full_date);
                items.add(row);
            } else if (new_pdf_file.equals("") && !save_pdf.equals("")) {
                //PDFが未アップだった時（new_pdf_fileが未/save_pdfは存在）
                row = ProductCatalogListRowImpl.create();
                row.setId(id);
                row.setServerImageUrl("http://www.catalog-app.example" + picture);
                row.setType("exist_pdf");
                row.setPdf(new_pdf);
                row.setSavePdf(save_pdf);
                // Only this branch sets a catalog image resource.
                row.catalogImage(R.drawable.common_line_break);
                row.addText(pdf_date, 12.0F);
                row.addText(catalog_name, 18.0F);
                row.setTextSize(pdf_size+"MB");
                row.suffixImage(R.drawable.icon_close_gray);
                row.setPdfFulldate(pdf_full_date);
                items.add(row);
            }
        }
        cursor.close();
        db.close();

        // Each listener takes the row data from the clicked view's tag. downloadPdf expects the
        // fields in the order id, type, pdf, save_pdf, pdf_full_date. The first listener passes
        // "0" and the second "1"; only "exist_pdf" rows act differently for the two.
        catalogList.setAdapter(new ProductCatalogListRowAdapter(getActivity(),
                R.layout.fragment_life_catalog_row,
                R.layout.fragment_life_catalog_row,
                items,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        downloadPdf(view.getContext(), (String)view.getTag(), "0");
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        downloadPdf(view.getContext(), (String)view.getTag(), "1");
                    }
                }
        ));

        // A stored value other than null, the text "null" or "" names a file in the app folder
        // that should be opened as soon as the list is built.
        String show_pdf_file = sp.getString("life_show_pdf_file", null);

        if (show_pdf_file != null && !show_pdf_file.equals("null") && !show_pdf_file.equals("")) {
            File sdCard = Environment.getExternalStorageDirectory();
            File directory = new File(sdCard.getAbsolutePath() + "/fenvovex");
            File outputFile = new File(directory, show_pdf_file);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + outputFile.getPath()), "application/pdf");
            getActivity().startActivity(intent);

            // The value is cleared right after the viewer is started, so the file opens only once;
            // commit writes it synchronously.
            sp.edit().putString("life_show_pdf_file", "").commit();
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Splits a tag such as "12,exist_pdf,/pdf/a.pdf,a.pdf,d1". Index 4 is read directly, so the
     * tag needs at least five fields. index "1" together with "exist_pdf" means delete; every
     * other combination goes to the download-or-open path.
     */
    private void downloadPdf(Context context, String tag, String index) {
        String[] tags = tag.split(",");
        String catalog_id = tags[0];
        String download_type = tags[1];
        String pdf = tags[2];
        String pdf_full_date = tags[4];
        String save_pdf = "";
        if (tags.length > 3 && !"".equals(tags[3])) {
            save_pdf = tags[3];
        }

        // 処理中は画面をオンのまま保持する
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        lock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "ZWILLING_LOCK_TAG");
        lock.acquire();

        File sdCard = Environment.getExternalStorageDirectory();
        File directory = new File(sdCard.getAbsolutePath() + "/fenvovex");
        if (!directory.exists()) {
            directory.mkdir();
        }
        String url = "http://www.catalog-app.example" + pdf;
        try {
            // The local file name is the last segment of the URL path; "/pdf/a.pdf" gives "a.pdf".
            // The same name is stored as save_pdf and used for outputFile.
            String[] files = new URL(url).getFile().split("/");
            String file = files[files.length-1];
            File outputFile = new File(directory, file);

            // The category id travels in this Bundle to AsyncFileDownload on both the download
            // path and the delete path.
            Bundle bundle = new Bundle();
            bundle.putString("life_category_id", life_category_id);
            DbManager db = new DbManager(context);
            //保存先に存在する削除アイコンタップ時
            if (download_type.equals("exist_pdf") && index.equals("1")) {
                // This only shows the confirmation. The deletion runs later, in the dialog's "はい"
                // handler, after this method has already closed db and released the lock.
                deleteConfirm(getActivity(), directory, catalog_id, pdf, save_pdf, bundle);
            }

            //Native処理でダウンロードする処理
            if (download_type.equals("download_pdf")
                    || download_type.equals("replace_pdf")
                    || (download_type.equals("exist_pdf") && index.equals("0"))) {
                //リプレイスの時は一度save_pdfを削除
                if (download_type.equals("replace_pdf")) {
                    // All recorded saves for the catalog are removed. Both the old saved file and
                    // any file with the new name are deleted, and because the new name equals
                    // outputFile's name, the exists check below fails and the new file is fetched.
                    db.execute("DELETE FROM study_pdf WHERE study_id = "+DatabaseUtils.sqlEscapeString(catalog_id)+";");

                    //replace_pdfの時は今あるsave_pdf及びpdfを削除する
                    String[] delete_files = save_pdf.split("/");
                    String delete_file = delete_files[delete_files.length - 1];
                    File deleteFile = new File(directory, delete_file);
                    deleteFile.delete();

                    delete_files = pdf.split("/");
                    delete_file = delete_files[delete_files.length - 1];
                    deleteFile = new File(directory, delete_file);
                    deleteFile.delete();
                }

                // The task is built before the existence check because the else branch also uses
                // its showPdf to open a file that is already present.
                asyncfiledownload = new AsyncFileDownload(getActivity(), url, outputFile, bundle, "LifeCatalog");

                if (!outputFile.exists()) {
                    if (!isConnected(getActivity())) {
                        // With no active connection, nothing is recorded; the dialog shown here
                        // finishes the activity when tapped.
                        networkDialog();
                    } else {
                        // The file name is recorded before the download starts, so the next list
                        // build treats this catalog as saved. Adding pdf_full_date to
                        // study_pdf_date also clears the NEW badge.
                        db.execute("INSERT INTO study_pdf (study_id, save_pdf) VALUES("+DatabaseUtils.sqlEscapeString(catalog_id)+", "+DatabaseUtils.sqlEscapeString(file)+");");
                        //pdf_dateが未登録なら登録する
                        Cursor cursor2 = db.query("SELECT id FROM study_pdf_date WHERE pdf_date = "+DatabaseUtils.sqlEscapeString(pdf_full_date));
                        if(!cursor2.moveToFirst()){
                            db.execute("INSERT INTO study_pdf_date (pdf_date) VALUES("+DatabaseUtils.sqlEscapeString(pdf_full_date)+");");
                        }
                        cursor2.close();

                        asyncfiledownload.execute();
                        // showDialog creates a new ProgressDialog, so it must run before the field
                        // is copied into progressHandler. sendEmptyMessage(0) then posts message 0
                        // to the handler, which now holds both the dialog and the task.
                        showDialog();
                        progressHandler.progressDialog = progressDialog;
                        progressHandler.asyncfiledownload = asyncfiledownload;
                        if (progressDialog != null && asyncfiledownload != null) {
                            progressDialog.setProgress(0);
                            progressHandler.sendEmptyMessage(0);
                        }

                        SharedPreferences sp2 = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        // The preference keyed by the file name is set to "1"; deleteConfirm sets
                        // the same key for each file it removes.
                        sp2.edit().putString(file, "1").commit();
                    }
                } else {
                    asyncfiledownload.showPdf(outputFile);
                }
            }

            // Reached on every path that does not throw MalformedURLException, including the
            // delete and no-network paths.
            db.close();
            lock.release();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A new dialog is built on every call; the horizontal style makes setProgress values show as a
     * bar.
     */
    private void showDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIcon(R.drawable.ic_launcher);
        progressDialog.setTitle("PDFファイルのダウンロード中...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
    }

    /**
     * Returns false when there is no active network, and otherwise whether that network reports
     * itself as connected.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        //null check
        if (ni != null) {
            return(cm.getActiveNetworkInfo().isConnected());
        } else {
            return false;
        }
    }

    /**
     * Tapping either the message text or the button dismisses the dialog and finishes the hosting
     * activity. Touches outside the dialog do not cancel it.
     */
    public void networkDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_network, null);
        // アラートダイアログ生成
        dlg = new AlertDialog.Builder(getActivity()).setView(view).create();

        TextView message_text = (TextView)view.findViewById(R.id.network_message);
        message_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                // アクティビティを終了
                application_finish();
            }
        });
        Button button_text = (Button)view.findViewById(R.id.network_button);
        button_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                // アクティビティを終了
                application_finish();
            }
        });
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    public void application_finish() {
        getActivity().finish();
    }

    /**
     * The neutral "はい" button deletes every study_pdf row for the catalog, deletes the files named
     * by the last segments of save_pdf and pdf, and sets the "1" preference for each name. It then
     * calls reloadFragment(null) on a new AsyncFileDownload built with the same bundle. "いいえ" only
     * closes the dialog.
     */
    public void deleteConfirm(
        final Activity context,
        final File directory,
        final String catalog_id,
        final String pdf,
        final String save_pdf,
        final Bundle bundle
    ) {
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(context);
        alertDlg.setMessage("消去しますがよろしいですか？");

        alertDlg.setNeutralButton(
                "はい" ,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DbManager db = new DbManager(context);
                        db.execute("DELETE FROM study_pdf WHERE study_id = " + DatabaseUtils.sqlEscapeString(catalog_id) + ";");
                        db.close();

                        String[] delete_files = save_pdf.split("/");
                        String delete_file = delete_files[delete_files.length - 1];
                        File deleteFile = new File(directory, delete_file);
                        deleteFile.delete();

                        SharedPreferences sp3 = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        sp3.edit().putString(delete_file, "1").commit();

                        delete_files = pdf.split("/");
                        delete_file = delete_files[delete_files.length - 1];
                        deleteFile = new File(directory, delete_file);
                        deleteFile.delete();

                        sp3.edit().putString(delete_file, "1").commit();

                        asyncfiledownload = new AsyncFileDownload(context, bundle, "LifeCatalog");
                        asyncfiledownload.reloadFragment(null);
                    }
                }
        );

        alertDlg.setNegativeButton(
                "いいえ",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );
        alertDlg.create().show();
    }
}
