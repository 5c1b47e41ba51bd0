/*
 * Binds ProductCatalogListRow items to one row layout with the usual recycled-view pattern.
 * getView inflates only when no view is recycled and stores a ViewHolder in the view's tag, and
 * populateView then refills the children. Clickable parts get a comma-joined tag of id, type, pdf,
 * save pdf and full date. The first listener is attached only when pdf is neither empty nor the
 * text "null". The second goes on the suffix image when either PDF field is set in that sense.
 */
package jp.fenvovex.catalog.util.view;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.fenvovex.catalog.R;
import jp.fenvovex.catalog.util.DownloadImageTask;

public class RecipeCatalogListRowAdapter extends ArrayAdapter<ProductCatalogListRow> {
    private static final String TAG = "RecipeCatalogListRowAdapter";

    /**
     * Layout Inflator
     */
    private LayoutInflater inflater;

    private int resourceId;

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
     * コンストラクタ
     *
     * @param context
     * @param textViewResourceId
     * @param objects
     */
    public RecipeCatalogListRowAdapter(Context context, int textViewResourceId, List<ProductCatalogListRow> objects) {
        // Delegates with both listeners null, so clickable parts get a null handler.
        this(context, textViewResourceId, objects, null, null);
    }

    /**
     * コンストラクタ
     *
	 * @param context
	 * @param textViewResourceId
	 * @param objects
	 * @param listener
	 * @param listener2
     */
    public RecipeCatalogListRowAdapter(Context context, int textViewResourceId, List<ProductCatalogListRow> objects, View.OnClickListener listener, View.OnClickListener listener2) {
        super(context, textViewResourceId, objects);
        this.resourceId = textViewResourceId;
        this.items = objects;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
        this.listener2 = listener2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder = null;
        // Only a new view gets a ViewHolder; a recycled view must come from this adapter so that
        // its tag is a ViewHolder.
        if (convertView == null) {
            view = inflater.inflate(this.resourceId, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        return this.populateView(position, view, parent, holder);
    }

    protected View populateView(int position, View convertView, ViewGroup parent, ViewHolder holder) {
        // The display size is used only when the image comes from a server URL.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point size = new Point();

        disp.getSize(size);


        ProductCatalogListRow item = items.get(position);
        // A resource id takes precedence; the URL path runs only when no id is set, and with
        // neither the image is left unchanged.
        if (item.getCatalogImageId() != null) {
            holder.catalogImage.setImageResource(item.getCatalogImageId());
            holder.catalogImage.setTag(item.getId() + "," + item.getType() + "," + item.getPdf() +","+item.getSavePdf()+","+item.getPdfFullDate()+",");
        } else if (item.getServerImageUrl() != null) {

            // Width is 5/8 of the screen: for 720 px, 360 + 90 = 450 wide, and 450 / 2.5 = 180
            // high.
            int image_width = size.x/2+size.x/8;
            holder.catalogImage.setLayoutParams(new LinearLayout.LayoutParams(image_width, (int)(image_width / 2.5)));

            holder.catalogImage.setTag(item.getId() + "," + item.getType() + "," + item.getPdf() +","+item.getSavePdf()+","+item.getPdfFullDate()+",");
            holder.catalogImage.setPadding(0,0,0,0);

            try {
                DownloadImageTask task = new DownloadImageTask(holder.catalogImage, parent.getContext());
                task.execute(item.getServerImageUrl());
            } catch (Exception e) {
            }

        }
        // pdf must be non-null here; an empty value or the text "null" counts as no PDF, and the
        // image's listener is cleared.
        if (!item.getPdf().equals("") && !item.getPdf().equals("null")) {
            holder.catalogImage.setOnClickListener(this.listener);
        } else {
            holder.catalogImage.setOnClickListener(null);
        }
        if (item.getSuffixImageId() != null) {
			holder.suffixImage.setImageResource(item.getSuffixImageId());
			holder.suffixImage.setTag(item.getId()+","+item.getType()+","+item.getPdf()+","+item.getSavePdf()+","+item.getPdfFullDate()+",");
			// && binds tighter than ||, so this reads (save pdf set) or (pdf set), each meaning
			// neither empty nor "null"; with neither set, the suffix image keeps whatever listener
			// it already had.
			if (!item.getSavePdf().equals("") && !item.getSavePdf().equals("null") || !item.getPdf().equals("") && !item.getPdf().equals("null")) {
				holder.suffixImage.setOnClickListener(this.listener2);
			}
        } else {
            // Clearing the drawable and listener stops a recycled row from showing or acting on
            // another item's suffix.
            holder.suffixImage.setImageDrawable(null);
            holder.suffixImage.setOnClickListener(null);
        }
        //TextNew
        if (item.getTextNew() != null && !item.getTextNew().equals("")) {
            holder.textNew.setText(item.getTextNew());
            // Both labels use 11 sp and carry the same tag, so listener treats a tap on them like
            // a tap on the row.
            holder.textNew.setTextSize(11);
            holder.textNew.setTag(item.getId() +","+item.getType()+","+item.getPdf()+","+item.getSavePdf()+","+item.getPdfFullDate()+",");
            holder.textNew.setOnClickListener(this.listener);
        } else {
            // Cleared so that a recycled row shows no earlier text.
            holder.textNew.setText("");
            holder.textNew.setOnClickListener(null);
        }

        //TextSize
        if (item.getTextSize() != null) {
            holder.textSize.setText(item.getTextSize());
            holder.textSize.setTextSize(11);
            holder.textSize.setTag(item.getId() +","+item.getType()+","+item.getPdf()+","+item.getSavePdf()+","+item.getPdfFullDate()+",");
            holder.textSize.setOnClickListener(this.listener);

        } else {
            holder.textSize.setText("");
            holder.textSize.setOnClickListener(null);
        }

        //Button(View id=R.id.row_list_area)
        holder.layout.setTag(item.getId() +","+item.getType()+","+item.getPdf()+","+item.getSavePdf()+","+item.getPdfFullDate()+",");
        // Clearing first keeps a recycled row from keeping lines from its earlier item.
        holder.layout.removeAllViews();
        int n = item.size();
        for(int i = 0; i < n; i++) {
            TextView textView = new TextView(parent.getContext());
            textView.setText(item.getText(i));
            // Sizes of 1.0 or less, such as the 0.0 stored by addText without a size, keep the
            // default size.
            if (item.getTextSize(i) > 1.0f) {
                textView.setTextSize(item.getTextSize(i));
            }
            holder.layout.addView(textView, i);
        }
        // Same pdf rule as the catalog image, so the text area is clickable only for rows with a
        // PDF.
        if (!item.getPdf().equals("") && !item.getPdf().equals("null")) {
            holder.layout.setOnClickListener(this.listener);
        } else {
            holder.layout.setOnClickListener(null);
        }
        // Returns convertView, which is the view getView passed in, whether new or recycled.
        return convertView;

    }

    /**
     * Looks up the five child views once per inflated row; populateView uses them without null
     * checks, so the layout must contain all five ids.
     */
    private static class ViewHolder {
        ImageView catalogImage;
        ImageView suffixImage;
        TextView textNew;
        TextView textSize;
        LinearLayout layout;

        public ViewHolder(View view) {
            this.catalogImage = (ImageView) view.findViewById(R.id.row_catalog_image);
            this.suffixImage = (ImageView) view.findViewById(R.id.row_suffix_image);
            this.textNew = (TextView) view.findViewById(R.id.row_text_new);
            this.textSize = (TextView) view.findViewById(R.id.row_text_size);
            this.layout = (LinearLayout) view.findViewById(R.id.row_list_area);
        }
    }
}
