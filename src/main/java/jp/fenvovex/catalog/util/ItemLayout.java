/*
 * Row view that, once inflated, keeps references to its catalog image, suffix image, two texts and
 * inner area for later binding.
 */
package jp.fenvovex.catalog.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.fenvovex.catalog.R;

public class ItemLayout extends LinearLayout {
	ImageView catalogImage;
	ImageView suffixImage;
	TextView textNew;
	TextView textSize;
	LinearLayout layout;
	int position;
	
	public ItemLayout(final Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		catalogImage = (ImageView) findViewById(R.id.row_catalog_image);
		suffixImage = (ImageView) findViewById(R.id.row_suffix_image);
		textNew = (TextView) findViewById(R.id.row_text_new);
		textSize = (TextView) findViewById(R.id.row_text_size);
		layout = (LinearLayout) findViewById(R.id.row_list_area);
	}
}
