/*
 * Shows one news item in full: it reads the row whose id arrives in the fragment arguments, then
 * builds the view tree by hand. Values are copied out of the cursor by column position, and the
 * cursor and database are closed before any view is made. A header with date and category icon,
 * the title, an image fetched from the server, the message and up to five tappable links are
 * stacked in a vertical layout. That layout goes into the inflated root, which is wrapped in a
 * ScrollView so long items can scroll.
 */
package jp.fenvovex.catalog.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.fenvovex.catalog.R;
import jp.fenvovex.catalog.common.Const;
import jp.fenvovex.catalog.util.DbManager;
import jp.fenvovex.catalog.util.ImageLoader;

public class AnnouncementDetailFragment extends Fragment {
    private String news_id;
	private Bundle mBundle;

    /**
     * Returns a fragment with no arguments, so the caller must set a bundle holding a "news_id"
     * string before the view is created, as the list's click handler does.
     */
    public static AnnouncementDetailFragment newInstance() {
        AnnouncementDetailFragment fragment = new AnnouncementDetailFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Inflated without attaching to the container so that it can become the single child of
	    // the ScrollView returned at the end; the cast needs the layout's root to be a
	    // LinearLayout.
	    final LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_detail, container, false);

        // 引数からニュースIDを受け取る
	    Bundle bundle = getArguments();
	    // The id goes into the WHERE clause unquoted; it is the value the list fragment read from
	    // column 0 of the same table.
	    String news_id = bundle.getString("news_id");

        DbManager db = new DbManager(this.getActivity());
        String sqlStatement = "SELECT * FROM news WHERE id = " + news_id + ";";
        Cursor cursor = db.query(sqlStatement);

        // Columns are read by position, so these indexes follow the news table's column order. The
        // order is: 1 category, 3 title, 4 message, 5 image path, 7 to 16 five title/URL pairs, 17
        // date.
        cursor.moveToNext();
        // The moveToNext call above moves from before the first row onto the matching row; these
        // reads assume that row exists, because getString on a cursor with no row throws.
        String category_id = cursor.getString(1);
        String title = cursor.getString(3);
        String message = cursor.getString(4);
        String image_url = cursor.getString(5);
        final String url_title1 = cursor.getString(7);
        final String url1 = cursor.getString(8);
        final String url_title2 = cursor.getString(9);
        final String url2 = cursor.getString(10);
        final String url_title3 = cursor.getString(11);
        final String url3 = cursor.getString(12);
        final String url_title4 = cursor.getString(13);
        final String url4 = cursor.getString(14);
        final String url_title5 = cursor.getString(15);
        final String url5 = cursor.getString(16);
        String created_at = cursor.getString(17);
        this.news_id = news_id;

        // Every value needed later is already copied into locals, so the cursor and database can
        // be closed before the views are built.
        cursor.close();
        db.close();

	    // 親レイアウトを生成
		final Context context = this.getActivity();
	    // setPadding takes raw pixels, so 50 and 20 are the same pixel margins at every screen
	    // density.
	    final LinearLayout linearLayout = new LinearLayout(context);
	    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
	    linearLayout.setPadding(50,20, 50, 20);

	    // ヘッダー生成処理
	    {
		    // 外枠レイアウトの生成
		    LinearLayout headerLayout = new LinearLayout(context);
			// The header row places the date and the category icon side by side.
			headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		    headerLayout.setOrientation(LinearLayout.HORIZONTAL);
		    linearLayout.addView(headerLayout);


            // Maps the category string to its icon: "1" to "4" select news_category_1 to
            // news_category_4, and any other value, such as "5" or "", leaves null so the icon
            // view stays empty; a null category string throws on equals.
            Integer categoryImage = null;
            if (category_id.equals("1")) {
                categoryImage = R.drawable.news_category_1;
            } else if (category_id.equals("2")) {
                categoryImage = R.drawable.news_category_2;
            } else if (category_id.equals("3")) {
                categoryImage = R.drawable.news_category_3;
            } else if (category_id.equals("4")) {
                categoryImage = R.drawable.news_category_4;
            }

            // 日付
            final TextView view_create_date = new TextView(context);
            view_create_date.setText(created_at);
            view_create_date.setPadding(0, 10, 0, 10);
            headerLayout.addView(view_create_date, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            // カテゴリ画像
            final ImageView cateImageView = new ImageView(context);
            // The null check matters because setImageResource takes an int, and unboxing a null
            // Integer would throw.
            if (categoryImage != null) {
                cateImageView.setImageResource(categoryImage);
            }
            cateImageView.setScaleType(ImageView.ScaleType.CENTER);
            cateImageView.setAdjustViewBounds(true);
            cateImageView.setPadding(20, 15, 20, 10);
            headerLayout.addView(cateImageView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // News title
            final TextView view_title = new TextView(context);
            view_title.setText(title);
            view_title.setPadding(0, 10, 0, 10);
            // setTextSize with a single argument uses scaled pixels, so the title is 16sp and the
            // message below is 14sp.
            view_title.setTextSize(16);
            linearLayout.addView(view_title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            // News image
            final ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setAdjustViewBounds(true);
            imageView.setPadding(60, 10, 60, 10);
            // The image view is added before any bitmap is loaded so it keeps its slot between
            // title and message, and it stays empty until the loader calls back.
            linearLayout.addView(imageView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            // News image load
            ImageLoader task = new ImageLoader();
            // The anonymous callback stores its target through setImageView, which returns the
            // callback itself so it can be built and passed in one expression.
            task.setOnCallBack(new ImageLoader.CallBackImage() {
                private ImageView view;

                public ImageLoader.CallBackImage setImageView(ImageView v) {
                    this.view = v;
                    return this;
                }

                // コールバック処理
                @Override
                public void CallBack(Bitmap Result) {
                    // Puts whatever bitmap the loader delivers onto the stored news image view.
                    this.view.setImageBitmap(Result);
                }
            }.setImageView(imageView));
            // The stored image path is relative to the server, so the base URL is prefixed; a path
            // "/img/a.jpg" becomes the base URL followed by "/img/a.jpg".
            task.execute(Const.APPLICATION_URL + image_url);

            // Data detail
            final TextView view_detail = new TextView(context);
            view_detail.setText(message);
            view_detail.setPadding(0, 10, 0, 10);
            view_detail.setTextSize(14);
            linearLayout.addView(view_detail, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            // linearLayout joins rootView here, before the link rows are appended; those rows
            // still show because they are added to linearLayout, which is already in the tree.
            rootView.addView(linearLayout);

            // Link 1
            if (!url1.equals("")) {
                // Link Title
                final TextView view_url_title = new TextView(context);
                view_url_title.setText(url_title1);
                view_url_title.setPadding(0, 10, 0, 0);
                view_url_title.setTextSize(14);
                linearLayout.addView(view_url_title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                // Alias captured by the click listener below.
                final String urlString = url1;
                final TextView view_url = new TextView(context);
                view_url.setText(url1);
                view_url.setTextColor(Color.BLUE);
                view_url.setTextSize(14);
                // A tap parses the stored text as a URI and opens it with an ACTION_VIEW intent,
                // letting the system choose an app for the scheme; startActivity throws if no app
                // can handle it.
                view_url.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse(urlString);
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    }
                });
                linearLayout.addView(view_url, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }

            // Link 2
            if (!url2.equals("")) {
                // Link Title
                final TextView view_url_title = new TextView(context);
                view_url_title.setText(url_title2);
                view_url_title.setPadding(0, 10, 0, 0);
                view_url_title.setTextSize(14);
                linearLayout.addView(view_url_title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                final String urlString = url2;
                final TextView view_url = new TextView(context);
                view_url.setText(url2);
                view_url.setTextColor(Color.BLUE);
                view_url.setTextSize(14);
                view_url.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse(urlString);
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    }
                });
                linearLayout.addView(view_url, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }

            // Link 3
            if (!url3.equals("")) {
                // Link Title
                final TextView view_url_title = new TextView(context);
                view_url_title.setText(url_title3);
                view_url_title.setPadding(0, 10, 0, 0);
                view_url_title.setTextSize(14);
                linearLayout.addView(view_url_title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                final String urlString = url3;
                final TextView view_url = new TextView(context);
                view_url.setText(url3);
                view_url.setTextColor(Color.BLUE);
                view_url.setTextSize(14);
                view_url.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse(urlString);
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    }
                });
                linearLayout.addView(view_url, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }

            // Link 4
            if (!url4.equals("")) {
                // Link Title
                final TextView view_url_title = new TextView(context);
                view_url_title.setText(url_title4);
                view_url_title.setPadding(0, 10, 0, 0);
                view_url_title.setTextSize(14);
                linearLayout.addView(view_url_title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                final String urlString = url4;
                final TextView view_url = new TextView(context);
                view_url.setText(url4);
                view_url.setTextColor(Color.BLUE);
                view_url.setTextSize(14);
                view_url.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse(urlString);
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    }
                });
                linearLayout.addView(view_url, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }

            // Link 5
            if (!url5.equals("")) {
                // Link Title
                final TextView view_url_title = new TextView(context);
                view_url_title.setText(url_title5);
                view_url_title.setPadding(0, 10, 0, 0);
                view_url_title.setTextSize(14);
                linearLayout.addView(view_url_title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                final String urlString = url5;
                final TextView view_url = new TextView(context);
                view_url.setText(url5);
                view_url.setTextColor(Color.BLUE);
                view_url.setTextSize(14);
                view_url.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse(urlString);
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    }
                });
                linearLayout.addView(view_url, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
	    }

        // Scroll View
        ScrollView scrollView = new ScrollView(getActivity());
        // A ScrollView takes a single child, so the whole inflated root goes in and long messages
        // or link lists can scroll.
        scrollView.addView(rootView);

        return scrollView;
    }

    @Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	}
}
