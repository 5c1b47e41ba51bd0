/*
 * Downloads one URL into a given file on a background thread. It then records the file's name in
 * default shared preferences and swaps in the matching catalog fragment with the caller's bundle.
 * doInBackground calls connect to open the streams, copies the data in 1 KB chunks while counting
 * bytes, then calls close. onPostExecute deletes the file on failure, or on success picks a
 * preference key and a fragment from fragment_name. The byte counts feed getLoadedBytePercent; no
 * AsyncTask progress is published. The URL comes from the constructor, not from execute's
 * arguments.
 */
package jp.fenvovex.catalog.util;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import jp.fenvovex.catalog.R;
import jp.fenvovex.catalog.fragment.LifeCatalogFragment;
import jp.fenvovex.catalog.fragment.ProductCatalogFragment;
import jp.fenvovex.catalog.fragment.RecipeCatalogFragment;

public class AsyncFileDownload extends AsyncTask<String, Void, Boolean> {

    private final String TAG = "AsyncFileDownload";
    /**
     * Timeouts in milliseconds: 5 seconds of silence while reading, 30 seconds to connect.
     */
    private final int TIMEOUT_READ    = 5000;
    private final int TIMEOUT_CONNECT = 30000;
    private final int BUFFER_SIZE     = 1024;
    public Activity owner = null;
    public Bundle bundle = null;
    private String fragment_name = null;

    private File outputFile;
    private FileOutputStream fileOutputStream;
    private URL url;
    private URLConnection urlConnection;
    private InputStream inputStream;
    private BufferedInputStream bufferedInputStream;
    private int totalByte         = 0;
    private int currentByte       = 0;
    /**
     * One buffer, reused for every read of the copy loop.
     */
    private byte[] buffer         = new byte[BUFFER_SIZE];

    /**
     * Sets only the owner, bundle and fragment name; urlString and outputFile stay null, while
     * reloadFragment and showPdf need neither.
     */
    public AsyncFileDownload(Activity owner, Bundle bundles,String fragment_name_param) {
        this.owner = owner;
        this.bundle = bundles;
        this.fragment_name = fragment_name_param;
    }

    private String urlString = null;

    public AsyncFileDownload(Activity owner,String urlname, File outputFile, Bundle bundles,String fragment_name_param) {
        this.owner = owner;
        this.bundle = bundles;
        urlString = urlname;
        this.outputFile = outputFile;
        this.fragment_name = fragment_name_param;
    }



    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(String... unUseStrings) {

        try {
        	// If connect throws, cancel(true) flags the task. AsyncTask then delivers the result
        	// to onCancelled instead of onPostExecute, so this path never reaches the delete
        	// there.
        	connect();
        } catch (IOException e) {
        	this.cancel(true);
        }

        Boolean downloadResult = false;
        if (isCancelled()) {
            downloadResult = false;
        } else {
        	try {
                // Cancellation is checked after each chunk; the loop may break early but still
                // closes the streams and reports true.
                if (bufferedInputStream != null) {
                	int readBytes = 0;
                	while((readBytes = bufferedInputStream.read(buffer)) != -1){
                		fileOutputStream.write(buffer, 0, readBytes);
                		currentByte += readBytes;
                        if (isCancelled()) {
                            break;
                        }
                	}
            	}
            } catch(IOException e) {
            	// On a read or write error the streams are closed, any error from closing is
            	// ignored, and false leads onPostExecute to delete the partial file.
            	try {
            		close();
            	} catch (IOException e2) {
            	}
            	return false;
            }
            try {
            	close();
            } catch (IOException e) {
            }
        	downloadResult = true;
        }

        return downloadResult;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
    	// A failed copy leaves only part of the file: it is removed, and nothing is saved or reloaded.
    	if (!isSuccess) {
    		outputFile.delete();
    		return;
    	}
    	// 保存したファイル名を保持する
    	String[] temp = outputFile.getPath().split("/");
    	// The name is the last path segment, e.g. ".../files/catalog.pdf" gives "catalog.pdf".
    	String fileName = temp[temp.length - 1];
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(owner);
    	// saveするsharedpreferenceはステータスによって出し分ける
    	if(fragment_name.equals("ProductCatalog")){
    		sp.edit().putString("show_pdf_file", fileName).commit();
    	}else if(fragment_name.equals("LifeCatalog")){
    		sp.edit().putString("life_show_pdf_file", fileName).commit();
    	}else if(fragment_name.equals("RecipeCatalog")){
    		sp.edit().putString("recipe_show_pdf_file", fileName).commit();

    	}

        // The name is saved first so the new fragment can read it from preferences.
        reloadFragment(outputFile);

    }

    /**
     * Each branch makes a new catalog fragment, passes it the caller's bundle, replaces the
     * container and records the step on the back stack.
     */
    public void reloadFragment(File outputFile){


//ProductCatalogの場合にリロード
    	if(fragment_name.equals("ProductCatalog")){

    				FragmentManager fragmentManager = owner.getFragmentManager();
    				FragmentTransaction fragment = fragmentManager.beginTransaction();
    				ProductCatalogFragment catalog_fragment = ProductCatalogFragment.newInstance();
    				catalog_fragment.setArguments(bundle);
    				fragment.replace(R.id.container, catalog_fragment);
    				fragment.addToBackStack(null);
    				fragment.addToBackStack("ProductCatalogFragment");
    				fragment.commit();
    	}else if(fragment_name.equals("LifeCatalog")){
				FragmentManager fragmentManager = owner.getFragmentManager();
				FragmentTransaction fragment = fragmentManager.beginTransaction();
				LifeCatalogFragment catalog_fragment = LifeCatalogFragment.newInstance();
				catalog_fragment.setArguments(bundle);
				fragment.replace(R.id.container, catalog_fragment);
				fragment.addToBackStack(null);
				fragment.addToBackStack("LifeCatalogFragment");
				fragment.commit();

    	}else if(fragment_name.equals("RecipeCatalog")){
				FragmentManager fragmentManager = owner.getFragmentManager();
				FragmentTransaction fragment = fragmentManager.beginTransaction();
				RecipeCatalogFragment catalog_fragment = RecipeCatalogFragment.newInstance();
				catalog_fragment.setArguments(bundle);
				fragment.replace(R.id.container, catalog_fragment);
				fragment.addToBackStack(null);
				fragment.addToBackStack("RecipeCatalogFragment");
				fragment.commit();

    	}

	}

    public void showPdf(File outputFile){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + outputFile.getPath()), "application/pdf");
		owner.startActivity(intent);
	}



    @Override
    protected void onProgressUpdate(Void... unUseValues) {
    }

    private void connect() throws IOException {
    	url = new URL(urlString);
		urlConnection = url.openConnection();
		urlConnection.setReadTimeout(TIMEOUT_READ);
		urlConnection.setConnectTimeout(TIMEOUT_CONNECT);
		inputStream = urlConnection.getInputStream();
		bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_SIZE);
		fileOutputStream = new FileOutputStream(outputFile);
		// getContentLength gives -1 when the server sends no length. currentByte is reset on each
		// connect.
		totalByte = urlConnection.getContentLength();
		currentByte = 0;
    }

    /**
     * The output is flushed and closed before the input; closing the buffered stream also closes
     * the connection's stream under it.
     */
    private void close() throws IOException {
    	fileOutputStream.flush();
		fileOutputStream.close();
		bufferedInputStream.close();
    }

    /**
     * ダウンロードの進行状況(0-100)
     * @return 状況(0-100)
     */
    public int getLoadedBytePercent() {
        // totalByte is -1 when the server sends no length, giving 0. Example: 512 of 2048 bytes
        // gives 25.
        return (this.totalByte <= 0) ? 0 : (int)Math.floor((this.currentByte * 100L) / this.totalByte);
    }
}
