/*
 * Builds rows for ProductCatalogListRow items with two layouts: rows whose hierarchy is "1" use
 * the first layout, and all others use the second. getView ignores the recycled view. Instead it
 * keeps one view per position in a SparseArray, creating each once with a ViewHolder tag and
 * refilling it on every call. Each fill sets the catalog image and, for rows not in hierarchy "1",
 * the extra views. It also sets a comma-joined tag of id, type, pdf, save pdf and full date, and
 * rebuilds the text lines. The first listener goes on the text area and the second on the suffix
 * image.
 */
package jp.fenvovex.catalog.util.view;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.fenvovex.catalog.R;
import jp.fenvovex.catalog.util.DownloadImageTask;

public class ProductCatalogListRowAdapter extends ArrayAdapter<ProductCatalogListRow> {
    private static final String TAG = "ProductCatalogListRowAdapter";

    /**
     * Layout Inflator
     */
    private LayoutInflater inflater;

    private int resourceId;

    /**
     * Layout for rows whose hierarchy is not "1"; resourceId is used for hierarchy "1".
     */
    private int resourceId2;

    private List<ProductCatalogListRow> items;

    /**
     * listener
     */
    private View.OnClickListener listener;

    /**
     * listener
     */
    private View.OnClickListener listener2;
    /**
     * Row views keyed by position; nothing removes entries, so a position keeps the layout chosen
     * when it was first shown.
     */
    private SparseArray<LinearLayout> views;

    /**
     * Child views found once per row, so later fills skip findViewById.
     */
    class ViewHolder {
        ImageView catalogImage;
        ImageView suffixImage;
        TextView textNew;
        TextView textSize;
        LinearLayout layout;
        int position;
    }

    /**
     * コンストラクタ
     *
     * @param context
     * @param textViewResourceId1
     * @param textViewResourceId2
     * @param objects
     */
    public ProductCatalogListRowAdapter(Context context, int textViewResourceId1, int textViewResourceId2, List<ProductCatalogListRow> objects) {
        this(context, textViewResourceId1, textViewResourceId2, objects, null, null);
    }

    /**
     * コンストラクタ
     *
	 * @param context
	 * @param textViewResourceId1
	 * @param textViewResourceId2
	 * @param objects
	 * @param listener
	 * @param listener2
     */
    public ProductCatalogListRowAdapter(Context context, int textViewResourceId1, int textViewResourceId2, List<ProductCatalogListRow> objects, View.OnClickListener listener, View.OnClickListener listener2) {
        super(context, textViewResourceId1, objects);
        this.resourceId = textViewResourceId1;
        this.resourceId2 = textViewResourceId2;
        this.items = objects;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
        this.listener2 = listener2;
        this.views = new SparseArray<LinearLayout>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder = null;
        // Each row view is created once and cached by position
        if (views.get(position) == null) {
            // A null hierarchy takes the second layout, since "1".equals(null) is false.
            if ("1".equals(items.get(position).getHierarchy())) {
                view = inflater.inflate(this.resourceId, null);
            } else {
                view = inflater.inflate(this.resourceId2, null);
            }
            holder = new ViewHolder();
            holder.catalogImage = (ImageView)view.findViewById(R.id.row_catalog_image);
            // The suffix, new-text and size views may be absent from a layout; the steps below
            // check each for null.
            holder.suffixImage = (ImageView)view.findViewById(R.id.row_suffix_image);
            holder.textNew = (TextView)view.findViewById(R.id.row_text_new);
            holder.textSize = (TextView)view.findViewById(R.id.row_text_size);
            holder.layout = (LinearLayout)view.findViewById(R.id.row_list_area);
            holder.position = position;
            view.setTag(holder);

            // The cast requires both layouts to have a LinearLayout root.
            views.put(position, (LinearLayout) view);
        } else {
            view = views.get(position);
            holder = (ViewHolder) view.getTag();
        }
        ProductCatalogListRow item = items.get(position);
        // A resource id takes precedence over the server URL; with neither set, the image is left
        // unchanged.
        if (item.getCatalogImageId() != null) {
            holder.catalogImage.setImageResource(item.getCatalogImageId());
        } else if (item.getServerImageUrl() != null) {
            try {
                // Tagging with the URL lets the download task check that the view still wants this
                // image.
                holder.catalogImage.setTag(item.getServerImageUrl());
                DownloadImageTask task = new DownloadImageTask(holder.catalogImage, parent.getContext());
                task.execute(item.getServerImageUrl());
            } catch (Exception e) {}
        }
        // For listener2 the tag joins the row's fields with a trailing comma: id "7", type "a",
        // pdf "x.pdf", save "s", date "d" gives "7,a,x.pdf,s,d,"; a null field appears as "null".
        if (item.getSuffixImageId() != null && !"1".equals(item.getHierarchy()) && holder.suffixImage != null) {
            holder.suffixImage.setImageResource(item.getSuffixImageId());
            holder.suffixImage.setTag(item.getId() +","+item.getType()+","+item.getPdf()+","+item.getSavePdf()+","+item.getPdfFullDate()+",");
            holder.suffixImage.setOnClickListener(listener2);
        }
		// A null or empty value leaves the view's current text.
		if (item.getTextNew() != null && !item.getTextNew().equals("") && !"1".equals(item.getHierarchy()) && holder.textNew != null) {
			holder.textNew.setText(item.getTextNew());
		}
		if (item.getTextSize() != null && !"1".equals(item.getHierarchy()) && holder.textSize != null) {
			holder.textSize.setText(item.getTextSize());
		}

		// Same tag format as the suffix image, so listener can read the row's fields from the
		// clicked area.
		holder.layout.setTag(item.getId() +","+item.getType()+","+item.getPdf()+","+item.getSavePdf()+","+item.getPdfFullDate()+",");
		// Clearing first keeps repeated fills of the cached view from stacking duplicate lines.
		holder.layout.removeAllViews();
		int n = item.size();
		for(int i = 0; i < n; i++) {
			TextView textView = new TextView(parent.getContext());
			textView.setText(item.getText(i));
			// Sizes of 1.0 or less, such as the 0.0 stored by addText without a size, keep the
			// TextView's default size.
			if (item.getTextSize(i) > 1.0f) {
				textView.setTextSize(item.getTextSize(i));
			}
			holder.layout.addView(textView, i);
		}
		// Set on every fill; a null listener leaves the area with no handler.
		holder.layout.setOnClickListener(listener);

        return view;
    }
}
