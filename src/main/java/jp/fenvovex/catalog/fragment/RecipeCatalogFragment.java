/*
 * Builds the recipe catalog list from the local database and lets each row download, open or
 * delete that category's PDF in the external "fenvovex" directory. Each category row is put into
 * one of five cases by comparing the file name at the end of the latest server PDF path with the
 * file name last recorded in recipe_pdf. The two row click listeners pass an encoded tag to
 * downloadPdf, which either asks for deletion through deleteConfirm or downloads a missing file
 * through AsyncFileDownload and opens an existing one. The wake lock, progress dialog, progress
 * handler and current download object are fields because downloadPdf and the dialog callbacks
 * share them.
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
import jp.fenvovex.catalog.util.view.ProductCatalogListRowImpl;
import jp.fenvovex.catalog.util.view.RecipeCatalogListRowAdapter;

public class RecipeCatalogFragment extends Fragment {

	private static String TAG = "RecipeCatalogFragment";

	/**
	 * Acquired at the start of each downloadPdf call and released before its offline return and at
	 * the end of its normal path.
	 */
	private PowerManager.WakeLock lock;

	/**
	 * Held in a field so the click listeners created in networkDialog can dismiss the dialog they
	 * belong to.
	 */
	private Dialog dlg;

	/**
	 * Created anew by showDialog for each download, then handed to progressHandler together with
	 * the download that has just started.
	 */
	private ProgressDialog progressDialog;
	private ProgressHandler progressHandler;
	private AsyncFileDownload asyncfiledownload;

	public static RecipeCatalogFragment newInstance() {
		RecipeCatalogFragment fragment = new RecipeCatalogFragment();
		return fragment;
	}

	public RecipeCatalogFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_recipe_catalog, container, false);
		final ListView catalogList = (ListView) rootView.findViewById(R.id.recipe_catalog_list);

		// One handler is kept per created view, and every download started from this view reuses
		// it.
		progressHandler = new ProgressHandler();

		ArrayList<ProductCatalogListRow> items = new ArrayList<ProductCatalogListRow>();



		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

		DbManager db = new DbManager(getActivity());

		// save_pdf      ... DBに保存されているPDF名前 → これで、同一名のPDFがあるか判断する
		// リプレース
		// new_pdf         NOT NULL
		// save_pdf        NOT NULL 且つ 異なっている
		// new_pdf    != save_pdf
		// 未取得
		// new_pdf         NOT NULL
		// save_pdf        NULL
		// 取得済み
		// new_pdf         NOT NULL
		// save_pdf        NOT NULL 且つ 同じ
		// new_pdf    == save_pdf
		// 存在しない
		// new_pdf         NULL
		// save_pdf        NULL
		Cursor c = db.query("SELECT c1.id, c1.category_name, c1.picture, c2.pdf,c2.pdf_date,c2.pdf_size,u.save_pdf,c2.pdf_full_date,rpd.id as pdf_date_id FROM recipe_category c1 LEFT OUTER JOIN recipe_catalog c2 ON c1.id = c2.category_id LEFT OUTER JOIN recipe_pdf_date rpd ON c2.pdf_full_date = rpd.pdf_date LEFT OUTER JOIN ( SELECT * FROM recipe_pdf p INNER JOIN ( SELECT recipe_id, MAX(id) as id FROM recipe_pdf GROUP BY recipe_id ) p2 ON p.id = p2.id ) u ON c2.id = u.recipe_id ORDER BY c1.priority ASC;");

		// moveToFirst returns false on an empty result, so no rows are added and the list stays
		// empty.
		for (boolean isEof = c.moveToFirst(); isEof; isEof = c.moveToNext()) {
			String id = c.getString(0);           // recipe_category.id
			String picture = c.getString(2);      // picture
			String new_pdf = c.getString(3);      // pdf
			String save_pdf = c.getString(6);     // save_pdf
			String pdf_date = c.getString(4);     // pdf_date
			String pdf_size = c.getString(5);     // pdf_size
			String catalog_name = c.getString(1); // category_name
			String pdf_full_date = c.getString(7); // pdf_full_date
			String pdf_date_id = c.getString(8); // recipe_pdf_date.id
			// Null, empty and the literal text "null" are all treated as missing, and the literal
			// "" is assigned so that the identity checks below can compare against it.
			if(new_pdf == null || new_pdf.equals("") || new_pdf.equals("null")) {
				new_pdf = "";
			}
			if(save_pdf == null || save_pdf.equals("") || save_pdf.equals("null")) {
				save_pdf = "";
			}
			// For example, a stored size of "2.5" is shown as "2.5MB", while a missing size or
			// date becomes a single space.
			if(pdf_size == null || pdf_size.equals("") || pdf_size.equals("null")) {
				pdf_size = " ";
			} else {
				pdf_size = pdf_size + "MB";
			}
			if(pdf_date == null || pdf_date.equals("") || pdf_date.equals("null")) {
				pdf_date = " ";
			}
			// Keeps only the last path segment, so "/pdf/a.pdf" gives "a.pdf", while an empty
			// new_pdf splits to one empty element and leaves the name "".
			String[] new_pdf_parts = new_pdf.split("/");
			String new_pdf_file = "";
			if(new_pdf_parts.length > 0) {
				new_pdf_file = new_pdf_parts[new_pdf_parts.length - 1];
			}
			// リプレースがある場合
			if(new_pdf_file != "" && save_pdf != "" && !new_pdf_file.equals(save_pdf)) {
				ProductCatalogListRowImpl r = ProductCatalogListRowImpl.create();
				r.setId(id);
				r.setServerImageUrl("http://www.recipe-catalog.example" + picture);
				r.setType("replace_pdf");
				r.setPdf(new_pdf);
				r.setSavePdf(save_pdf);
				r.addText(pdf_date, 11.0f);
				r.addText(catalog_name, 16.0f);
				r.setTextSize(pdf_size);
				if(pdf_date_id == null) {
					r.setTextNew("NEW");
				}
				r.suffixImage(R.drawable.icon_dl);
				r.setPdfFulldate(pdf_full_date);
				items.add(r);
			// 取得済みの場合
			} else if(new_pdf_file != "" && save_pdf != "" && new_pdf_file.equals(save_pdf)) {
				ProductCatalogListRowImpl r = ProductCatalogListRowImpl.create();
				r.setId(id);
				r.setServerImageUrl("http://www.recipe-catalog.example" + picture);
				r.setType("exist_pdf");
				r.setPdf(new_pdf);
				r.setSavePdf(save_pdf);
				r.addText(pdf_date, 11.0f);
				r.setTextSize(pdf_size);
				r.addText(catalog_name, 16.0f);
				r.suffixImage(R.drawable.icon_close_gray);
				r.setPdfFulldate(pdf_full_date);
				items.add(r);
			// 未取得の場合
			} else if(new_pdf_file != "" && save_pdf == "") {
				File sdCard = Environment.getExternalStorageDirectory();
				File directory = new File(sdCard.getAbsolutePath() + "/fenvovex");
				File outputFile = new File(directory, new_pdf_file);
				ProductCatalogListRowImpl r = ProductCatalogListRowImpl.create();
				r.setId(id);
				if (!outputFile.exists()) {
					r.setType("download_pdf");
					r.suffixImage(R.drawable.icon_dl);
					if(pdf_date_id == null) {
						r.setTextNew("NEW");
					}
				} else {
					r.setType("exist_pdf");
					r.suffixImage(R.drawable.icon_close_gray);
				}
				r.setServerImageUrl("http://www.recipe-catalog.example" + picture);
				r.setPdf(new_pdf);
				r.setSavePdf(save_pdf);
				r.addText(pdf_date, 11.0f);
				r.setTextSize(pdf_size);
				r.addText(catalog_name, 16.0f);
				r.setPdfFulldate(pdf_full_date);
				items.add(r);
			// 新しいPDFはないが保存済みの場合
			} else if(new_pdf_file == "" && save_pdf != "") {
				ProductCatalogListRowImpl r = ProductCatalogListRowImpl.create();
				r.setId(id);
				r.setServerImageUrl("http://www.recipe-catalog.example" + picture);
				r.setType("exist_pdf");
				r.setPdf(new_pdf);
				r.setSavePdf(save_pdf);
				r.addText(pdf_date, 11.0f);
				r.addText(catalog_name, 16.0f);
				r.setTextSize(pdf_size);
				r.suffixImage(R.drawable.icon_close_gray);
				r.setPdfFulldate(pdf_full_date);
				items.add(r);
			// PDFがない場合
			} else {
				ProductCatalogListRowImpl r = ProductCatalogListRowImpl.create();
				r.setId(id);
				r.setServerImageUrl("http://www.recipe-catalog.example" + picture);
				r.setType("no_pdf");
				r.setPdf(new_pdf);
				r.setSavePdf(save_pdf);
				r.addText(catalog_name, 18.0f);
				r.setPdfFulldate(pdf_full_date);
				items.add(r);
			}
		}

		// 終了処理
		c.close();
		db.close();

		// The first listener passes index "0" (open or download) and the second passes "1"
		// (delete). The view tag is the comma-separated string that downloadPdf splits apart.
		catalogList.setAdapter(new RecipeCatalogListRowAdapter(getActivity(), R.layout.fragment_recipe_catalog_row, items, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadPdf(v.getContext(), (String) v.getTag(), "0");
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadPdf(v.getContext(), (String) v.getTag(), "1");
			}
		}));

		// A file name saved under recipe_show_pdf_file is opened in a PDF viewer, and the key is
		// reset to "" so the file opens only once.
		String show_pdf_file = sp.getString("recipe_show_pdf_file", null);
		if(show_pdf_file != null && !show_pdf_file.equals("null") && !show_pdf_file.equals("")) {
			File sdCard = Environment.getExternalStorageDirectory();
			File directory = new File(sdCard.getAbsolutePath() + "/fenvovex");
			File outputFile = new File(directory, show_pdf_file);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + outputFile.getPath()), "application/pdf");
			getActivity().startActivity(intent);
			sp.edit().putString("recipe_show_pdf_file", "").commit();
		}

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	// PDFを開く
	private void downloadPdf(Context context, String tag, String index){
		// Tag fields by position are the category id, row type, server pdf path, saved pdf name
		// and pdf_full_date. Index 4 is read unconditionally, so the tag must carry at least five
		// fields.
		String[] tags = tag.split(",");
		String catalog_id = tags[0];
		String download_type = tags[1];
		String pdf = tags[2];
		String pdf_full_date = tags[4];
		String save_pdf = "";
		if(tags.length > 3 && !"".equals(tags[3])) {
			save_pdf = tags[3];
		}

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		lock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "ZWILLING_LOCK_TAG");
		lock.acquire();

		File sdCard = Environment.getExternalStorageDirectory();
		File directory = new File(sdCard.getAbsolutePath() + "/fenvovex");

		if (!directory.exists()) {
			directory.mkdir();
		}
		String url = "http://www.recipe-catalog.example"+pdf;
		try {

			// The output file name is the last segment of the URL path, for example
			// ".../pdf/a.pdf" gives "a.pdf".
			String [] files = new URL(url).getFile().split("/");
			String file = files[files.length -1];
			File outputFile = new File(directory, file);
			// PDFを開く処理
			final DbManager db = new DbManager(context);

			// 削除ボタンがタップされた場合
			if(download_type.equals("exist_pdf") && index.equals("1")) {
				deleteConfirm(getActivity(), directory, catalog_id, pdf, save_pdf, null);
			}
			// ダウンロードまたは表示する場合
			if (download_type.equals("download_pdf") || download_type.equals("replace_pdf") ||
					(download_type.equals("exist_pdf") && index.equals("0"))) {
				// For a replace, the record and both the old and the new file are removed first,
				// so outputFile no longer exists and a fresh download follows.
				if(download_type.equals("replace_pdf")) {
					// リプレースはレコードを削除
					db.execute("DELETE FROM recipe_pdf WHERE recipe_id = " + DatabaseUtils.sqlEscapeString(catalog_id) + ";");
					// リプレースはファイル削除
					String []delete_files = save_pdf.split("/");
					String delete_file = delete_files[delete_files.length -1];
					File deleteFile = new File(directory, delete_file);
					deleteFile.delete();

					// リプレースはファイル削除
					delete_files = pdf.split("/");
					delete_file = delete_files[delete_files.length -1];
					File deleteFile2 = new File(directory, delete_file);
					deleteFile2.delete();
				}
				// This object is created even when the file exists, because the else branch uses
				// it to open the PDF.
				asyncfiledownload = new AsyncFileDownload(getActivity(), url, outputFile, null, "RecipeCatalog");
				if (!outputFile.exists()) {
					// When offline, the database and the wake lock are released before the dialog
					// appears, and that dialog closes the activity.
					if (!isConnected(getActivity())) {
						db.close();
						lock.release();
						networkDialog();
						return;
					}
					// The row is recorded in recipe_pdf before the download runs, so the next list
					// build sees the saved name.
					db.execute("INSERT INTO recipe_pdf (recipe_id, save_pdf) VALUES(" + DatabaseUtils.sqlEscapeString(catalog_id) + ", " + DatabaseUtils.sqlEscapeString(file) + ");");
					// 最新のpdfファイルを保存しておく
					Cursor c = db.query("SELECT id FROM recipe_pdf_date WHERE pdf_date = " + DatabaseUtils.sqlEscapeString(pdf_full_date));
					// 無い場合はINSERT
					if (!c.moveToFirst()) {
						db.execute("INSERT INTO recipe_pdf_date (pdf_date) VALUES(" + DatabaseUtils.sqlEscapeString(pdf_full_date) + ");");
					}
					// 終了処理
					c.close();
					// The dialog is created after the download starts and is then shared with the
					// handler. The first empty message starts the handler at progress 0.
					asyncfiledownload.execute();
					showDialog();
					progressHandler.progressDialog = progressDialog;
					progressHandler.asyncfiledownload = asyncfiledownload;
					if(progressDialog != null && asyncfiledownload != null) {
						progressDialog.setProgress(0);
						progressHandler.sendEmptyMessage(0);
					}
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
					// Stores "1" under the downloaded file's name, the same kind of key that
					// deleteConfirm writes when it deletes a file.
					sp.edit().putString(file, "1").commit();
				} else {
					// すでにPDFファイルが保存された
					asyncfiledownload.showPdf(outputFile);
				}
			}
			db.close();
			lock.release();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * プログレス表示
	 */
	private void showDialog(){
		// Each call replaces the previous dialog held in the field.
		progressDialog =new ProgressDialog(getActivity());
		progressDialog.setIcon(R.drawable.ic_launcher);
		progressDialog.setTitle("PDFファイルのダウンロード中...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// プログレスのダイアログを表示する
		progressDialog.show();
	}

	public static boolean isConnected(Context con) {
		ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, which is reported as
		// not connected.
		return ni != null ? cm.getActiveNetworkInfo().isConnected() : false;
	}
	/**
	 * Tapping either the message or the button closes the dialog and finishes the activity.
	 * Touches outside the dialog are ignored, so those two views are the only ways to close it.
	 */
	public void networkDialog() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.dialog_network, null);
		dlg = new AlertDialog.Builder(getActivity()).setView(view).create();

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
	public void application_finish() {
		getActivity().finish();
	}

	/**
	 * On "はい", removes the recipe_pdf record for the category and both the saved file and the
	 * server-named file, writes "1" under each file name, and reloads through AsyncFileDownload.
	 * downloadPdf passes a null bundle. "いいえ" leaves everything unchanged.
	 */
	public void deleteConfirm(final Activity context, final File directory, final String catalog_id, final String pdf, final String save_pdf, final Bundle bundle) {
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(context);
		alertDlg.setMessage("消去しますがよろしいですか？");
		alertDlg.setNeutralButton("はい", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// レコードを削除
				final DbManager db = new DbManager(context);
				db.execute("DELETE FROM recipe_pdf WHERE recipe_id = " + DatabaseUtils.sqlEscapeString(catalog_id) + ";");
				db.close();
				// ファイル削除
				String []delete_files = save_pdf.split("/");
				String delete_file = delete_files[delete_files.length -1];
				File deleteFile = new File(directory, delete_file);
				deleteFile.delete();
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
				sp.edit().putString(delete_file, "1").commit();
				// ファイル削除
				delete_files = pdf.split("/");
				delete_file = delete_files[delete_files.length -1];
				File deleteFile2 = new File(directory, delete_file);
				deleteFile2.delete();
				sp.edit().putString(delete_file, "1").commit();
				// A new download object is built here only to call reloadFragment, which replaces
				// the field shared with downloadPdf.
				asyncfiledownload = new AsyncFileDownload(context, bundle, "RecipeCatalog");
				asyncfiledownload.reloadFragment(null);
			}
		});
		alertDlg.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 何もしない
			}
		});
		alertDlg.create().show();
	}
}
