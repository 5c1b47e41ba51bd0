package jp.fenvovex.catalog.util.view;

import android.content.Context;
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

/**
 * Rows with an optional prefix image (a resource or a server image) and category image, and text
 * lines with their sizes. Layouts may lack the image views they do not show.
 */
public class MultiLineListRowAdapter extends ArrayAdapter<MultiLineListRow> {

    private LayoutInflater inflater;

    private int resourceId;

    private List<MultiLineListRow> items;

    /**
     * コンストラクタ
     *
     * @param context
     * @param textViewResourceId
     * @param objects
     */
    public MultiLineListRowAdapter(Context context, int textViewResourceId, List<MultiLineListRow> objects) {
        super(context, textViewResourceId, objects);
        this.resourceId = textViewResourceId;
        this.items = objects;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = (convertView != null) ? convertView : inflater.inflate(this.resourceId, null);
        ImageView prefixImage = (ImageView) view.findViewById(R.id.row_prefix_image);
        ImageView categoryImage = (ImageView) view.findViewById(R.id.row_category_image);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.row_list_area);

        MultiLineListRow item = items.get(position);
        if (prefixImage != null) {
            if (item.getPrefixImageId() != null) {
                // A download still running for the row this view showed before must not replace it.
                prefixImage.setTag(null);
                prefixImage.setImageResource(item.getPrefixImageId());
            } else if (item.getServerImageUrl() != null) {
                try {
                    prefixImage.setTag(item.getServerImageUrl());
                    DownloadImageTask task = new DownloadImageTask(prefixImage, parent.getContext());
                    task.execute(item.getServerImageUrl());
                } catch (Exception e) {}
            }
        }
        if (categoryImage != null) {
            if (item.getCategoryImage() != null) {
                categoryImage.setImageResource(item.getCategoryImage());
            } else {
                categoryImage.setImageDrawable(null);
            }
        }

        // Lines are rebuilt on every bind because a recycled view keeps its previous children.
        layout.removeAllViews();
        int n = item.size();
        for (int i = 0; i < n; i++) {
            TextView textView = new TextView(parent.getContext());
            textView.setText(item.getText(i));
            if (item.getTextSize(i) > 1.0f) {
                textView.setTextSize(item.getTextSize(i));
            }
            layout.addView(textView, i);
        }
        return view;
    }
}
