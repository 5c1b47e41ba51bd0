/*
 * Binds LifeCategoryListRow items to list rows. getView reuses a recycled row view or inflates the
 * given layout, then populateView fills it. populateView sizes the category image from the display
 * width, starts a DownloadImageTask for the image string, and writes the name into the text view.
 * Rows without an image clear the image view, so a recycled row shows no earlier picture. The
 * optional click listener is attached to the whole row.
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

public class LifeCategoryListRowAdapter extends ArrayAdapter<LifeCategoryListRow> {
    private static final String TAG = "LifeCategoryListRowAdapter";

    /**
     * Layout Inflator
     */
    private LayoutInflater inflater;

    /**
     * Layout inflated for each new row; the same id is given to the superclass.
     */
    private int resourceId;

    /**
     * The list passed to the constructor, read by position in populateView.
     */
    private List<LifeCategoryListRow> items;

    /**
     * listener
     */
    private View.OnClickListener listener;


    /**
     * コンストラクタ
     *
     * @param context
     * @param textViewResourceId
     * @param objects
     */
    public LifeCategoryListRowAdapter(Context context, int textViewResourceId, List<LifeCategoryListRow> objects) {
        // Delegates with a null listener, so no row gets a click handler from this adapter.
        this(context, textViewResourceId, objects, null);
    }

    /**
     * コンストラクタ
     *
     * @param context            コンテキスト
     * @param textViewResourceId テキストリソースID
     * @param objects            オブジェクトリスト
     * @param listener           イベントリスナー
     */
    public LifeCategoryListRowAdapter(Context context, int textViewResourceId, List<LifeCategoryListRow> objects, View.OnClickListener listener) {
        super(context, textViewResourceId, objects);
        this.resourceId = textViewResourceId;
        this.items = objects;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    /**
     * リスト表示
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // A recycled row is reused as is; populateView overwrites its image and name.
        if (convertView != null) {
            view = convertView;
        } else {
            // Inflated with no parent, so the root's layout params from the XML are not applied.
            view = inflater.inflate(this.resourceId, null);
        }
        return this.populateView(position, view, parent);
    }

    protected View populateView(int position, View convertView, ViewGroup parent) {
        // Reads the display size in pixels on every call; only size.x is used, for the image
        // width.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point size = new Point();

        disp.getSize(size);


        LifeCategoryListRow item = items.get(position);
        if (item.getCategoryImage() != null) {
            ImageView imageView = (ImageView) convertView.findViewById(R.id.row_category_image);

            // Width is 5/8 of the screen in integer steps: for 1080 px, 540 + 135 = 675.
            int image_width = size.x/2+ size.x/8;
            // Height is the width divided by 2.5 and truncated: 675 gives 270.
            imageView.setLayoutParams(new LinearLayout.LayoutParams(image_width, (int)(image_width / 2.5)));
            imageView.setPadding(0,0,0,0);
            // The task sets its bitmap only while the view still carries this URL.
            imageView.setTag(item.getCategoryImage());

            // Any exception from creating or starting the task is swallowed, and the row is still
            // filled.
            try {
                DownloadImageTask task = new DownloadImageTask(imageView, parent.getContext());
                task.execute(item.getCategoryImage());
            } catch (Exception e) {
            }

        } else {
            // Clearing the tag and drawable keeps a recycled row from showing an earlier
            // category's image, and a pending download no longer matches the tag.
            ImageView imageView = (ImageView) convertView.findViewById(R.id.row_category_image);
            imageView.setTag(null);
            imageView.setImageDrawable(null);
        }
        // A null or empty name clears the text view; otherwise the text is set at 24 sp.
        if (item.getCategoryName() != null && !item.getCategoryName().equals("")) {
            TextView textView = (TextView) convertView.findViewById(R.id.row_category_name);
            textView.setTextSize(24);
            textView.setText(item.getCategoryName());
        } else {
            ((TextView) convertView.findViewById(R.id.row_category_name)).setText("");
        }
        // With a null listener the row is left without a handler set here.
        if (listener != null) {
            convertView.setOnClickListener(listener);
        }
        return convertView;
    }
}
