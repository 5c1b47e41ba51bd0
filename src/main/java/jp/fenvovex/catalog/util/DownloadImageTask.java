/*
 * Loads an image for an ImageView off the main thread, caching it on external storage under the
 * last path segment of its URL. doInBackground reads the cached file if present. Otherwise it
 * fetches the URL, decodes the image and writes a JPEG copy. onPostExecute shows the bitmap, or
 * the no_image drawable when it is null, unless the view's tag changed. Tasks sharing one context
 * object load one at a time.
 */
package jp.fenvovex.catalog.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import jp.fenvovex.catalog.R;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap>{

	private ImageView imageView;
	private Context context;
	private String tag;
	
	public DownloadImageTask(ImageView v, Context _context) {
	    this.imageView = v;
		this.context = _context;
		if (this.imageView.getTag() != null) {
			// The tag is captured now, so onPostExecute can tell whether the view was rebound
			// meanwhile.
			tag = this.imageView.getTag().toString();
		}
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		synchronized (this.context){
			try {
			    String str_url = params[0];
			    URL imageUrl = new URL(str_url);
			    String[] tmp = imageUrl.getPath().split("/");
			    // A path "/img/a/b.jpg" gives "b.jpg", so same-named images in different folders
			    // share one cache file.
			    String file_name = tmp[tmp.length - 1];
			    
			    File root = Environment.getExternalStorageDirectory();
			    File directory = new File(root.getAbsolutePath() + "/zwilling_picture");
				
			    File save_file = new File(directory, file_name);
			    
			    // 保存済みならローカルから読み込む
			    if (save_file.exists()) {
			    	InputStream is = new FileInputStream(save_file);
					Bitmap saved = BitmapFactory.decodeStream(is);
					is.close();
					return saved;
				} 
			    InputStream imageIs = imageUrl.openStream();
			    Bitmap bm = BitmapFactory.decodeStream(imageIs);
			    imageIs.close();
			    FileOutputStream fos;
				try {
					// If the cache folder does not exist, opening fails and the bitmap is returned
					// without being cached.
					fos = new FileOutputStream(new File(directory, file_name));
				} catch (Exception e) {
					return bm;
				}
	    		try {
					bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.close();
				} catch (Exception e) {
					// A bitmap that did not decode or save leaves no cache file behind.
					try {
						fos.close();
					} catch (Exception e2) {
					}
					save_file.delete();
				}
				return bm;
			} catch (Exception e) {
				// Any failure, a malformed URL included, yields null, which shows no_image.
				return null;
			}
		}
	}
	
	protected void onPostExecute(Bitmap result) {
		// A view bound to another row since the task began keeps that row's image.
		if (tag != null && !tag.equals(this.imageView.getTag())) {
			return;
		}
		if (result != null) {
		    this.imageView.setImageBitmap(result);
	    } else {
	    	//取得できなかった場合はno_imageを表示
            imageView.setImageResource(R.drawable.no_image);
	    }
	}
}
