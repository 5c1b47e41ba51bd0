/*
 * Shows one promotion, read from the local database by the id passed in the fragment arguments. It
 * builds the date, title, banner image, message and an optional external link, plus a
 * long-pressable coupon button when the row is store-only. onCreateView stores the coupon button,
 * its note, the overlay and the id in fields, and dialogUse later reads them, so dialogUse depends
 * on onCreateView having built the coupon views first. A default preference keyed "promotion_"
 * plus the id, set to "1" by dialogUse, marks the coupon as used. When the fragment is next
 * created with that value, a full-screen overlay is shown over the detail.
 */
package jp.fenvovex.catalog.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.fenvovex.catalog.R;
import jp.fenvovex.catalog.util.DbManager;
import jp.fenvovex.catalog.util.ImageLoader;

public class PromotionsDetailFragment extends Fragment {

    /**
     * Created only when the store-only flag is "1"; dialogUse hides it after the coupon is used.
     */
    private ImageView storeImageView;
    /**
     * Note shown under the coupon button, created and hidden together with storeImageView.
     */
    private TextView   view_text;
    private Dialog dlg;
    private Bundle mBundle;
    /**
     * Overlay from the layout that covers the detail once the coupon is marked used; its context
     * is also used to reach the default preferences.
     */
    private LinearLayout popupView;
    /**
     * Taken from the arguments; used both in the query and in the preference key.
     */
    private String promotion_id;

    /**
     * Callers must set arguments holding "promotion_id" before the fragment is shown, since
     * onCreateView reads that key.
     */
    public static PromotionsDetailFragment newInstance() {
        PromotionsDetailFragment fragment = new PromotionsDetailFragment();
        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout inflaterView = (FrameLayout) inflater.inflate(R.layout.fragment_promotions_detail, container, false);

        final LinearLayout rootView = (LinearLayout) inflaterView.findViewById(R.id.promotions_detail);

        this.popupView = (LinearLayout) inflaterView.findViewById(R.id.promotions_use);
        // Starts hidden and is made visible below only when the preference says the coupon was
        // used.
        popupView.setVisibility(View.INVISIBLE);

        Bundle bundle = this.getArguments();
        this.promotion_id = bundle.getString("promotion_id");

        DbManager db = new DbManager(getActivity());
        // Column positions read below follow the table's column order, from 0 for id to 8 for
        // created_at.
        Cursor cursor = db.query("SELECT * FROM promotion WHERE id = " + promotion_id + ";");
        // Moves to the first matching row; the reads after it assume the id matched a row.
        cursor.moveToNext();
        String id = cursor.getString(0);
        final String title = cursor.getString(1);
        final String message = cursor.getString(2);
        String picture = cursor.getString(3);
        final String banner_title = cursor.getString(4);
        final String url_title = cursor.getString(5);
        final String url = cursor.getString(6);
        final String store_only_flag = cursor.getString(7);
        final String created_at = cursor.getString(8);
        // Every value is copied into a local string first, so the cursor and database can be
        // closed before any view is built.
        cursor.close();
        db.close();

        Context context = getActivity();

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is given in pixels, not density-independent units.
        layout.setPadding(50, 20, 50, 20);

        // created_at
        TextView view_create_date = new TextView(context);
        view_create_date.setText(created_at);
        view_create_date.setPadding(0, 10, 0, 10);
        view_create_date.setTextColor(Color.GRAY);
        layout.addView(view_create_date, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // 見出し
        TextView view_title = new TextView(context);
        view_title.setText(title);
        view_title.setPadding(0,10,0,10);
        view_title.setTextSize(16);
        layout.addView(view_title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // バナー画像
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setAdjustViewBounds(true);
        imageView.setPadding(0, 10, 0, 10);
        layout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The banner is fetched asynchronously, and the callback sets the bitmap into imageView
        // when it arrives.
        ImageLoader task = new ImageLoader();
        task.setOnCallBack(new ImageLoader.CallBackImage(){
            private ImageView view;

            // An anonymous class cannot take constructor arguments, so this setter stores the
            // target view and returns the callback itself, letting it be passed inline.
            public ImageLoader.CallBackImage setImageView(ImageView view){
                this.view = view;
                return this;
            }

            @Override
            public void CallBack(Bitmap Result) {
                this.view.setImageBitmap(Result);
            }

        }.setImageView(imageView));
        // The stored picture value is a path appended to a fixed host.
        task.execute("http://www.catalog-app.example" + picture);

        // テキスト
        TextView view_detail = new TextView(context);
        view_detail.setText(message);
        view_detail.setPadding(0,10,0,10);
        view_detail.setTextSize(14);
        layout.addView(view_detail, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Views added to layout after this line still appear, because layout is already attached
        // to rootView.
        rootView.addView(layout);

        // The link caption and link are only added when the url column is non-empty.
        if(!url.equals("")) {

            // ボタンの説明文
            TextView view_url_title = new TextView(context);
            view_url_title.setText(url_title);
            view_url_title.setPadding(0, 10, 0, 0);
            view_url_title.setTextSize(14);
            layout.addView(view_url_title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // 外部リンク
            final String link_url = url;
            final TextView view_url = new TextView(context);
            view_url.setText(url);
            view_url.setTextColor(Color.BLUE);
            view_url.setTextSize(14);
            view_url.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri = Uri.parse(link_url);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    // ACTION_VIEW lets the system choose an app, usually a browser, to open the
                    // parsed URL.
                    startActivity(it);
                }
            });
            layout.addView(view_url, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // 店頭クーポンならば追加
        if(store_only_flag.equals("1")) {
            // Coupon controls exist only when the store-only flag is exactly "1".
            this.storeImageView = new ImageView(context);
            storeImageView.setImageResource(R.drawable.promo_button);
            storeImageView.setScaleType(ImageView.ScaleType.CENTER);
            storeImageView.setAdjustViewBounds(true);
            storeImageView.setPadding(20, 15, 20, 10);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Right gravity places the wrap-content button at the right edge of the vertical
            // layout.
            params.gravity = Gravity.RIGHT;

            layout.addView(storeImageView, params);

            this.view_text = new TextView(context);
            view_text.setText(R.string.coupon_notes);
            view_text.setTextSize(12);
            view_text.setPadding(40, 0, 0, 10);
            view_text.setGravity(Gravity.RIGHT);

            layout.addView(view_text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Only a long press opens the confirmation. A plain tap does nothing.
            storeImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    dialogUse(v);
                    return(true);
                }
            });

        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.popupView.getContext());
        // A missing key returns null, meaning the coupon has not been used.
        String save_promotion_id = sp.getString("promotion_" + promotion_id, null);
        if(save_promotion_id != null && save_promotion_id.equals("1")) {
            this.popupView.setVisibility(View.VISIBLE);
            view_text.setVisibility(View.INVISIBLE);
            storeImageView.setVisibility(View.INVISIBLE);
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();
            Point size = new Point();
            disp.getSize(size);
            // Sizes the overlay in pixels to the full display, so it covers the whole detail from
            // the top.
            FrameLayout.LayoutParams popupLayout = new FrameLayout.LayoutParams(size.x, size.y);
            popupLayout.gravity = Gravity.TOP;
            popupView.setLayoutParams(popupLayout);
            popupView.setPadding(0, 0, 0, 0);
            ImageView backgroundWhite = (ImageView) popupView.findViewById(R.id.promotions_use_view);
            // setAlpha(int) takes 0 to 255, so 220 leaves the overlay mostly opaque.
            backgroundWhite.setAlpha(220);
            backgroundWhite.setPadding(0, 0, 0, 0);
            // A clickable overlay consumes touches, so views beneath it, such as the link, cannot
            // be tapped.
            backgroundWhite.setClickable(true);
        }

        ScrollView scrollView = new ScrollView(getActivity());
        // The whole frame, overlay included, is wrapped so that a long message can scroll.
        scrollView.addView(inflaterView);

        return scrollView;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Confirms use of the coupon. On yes, it records the preference, hides the button and note,
     * and shows a thank-you dialog. The overlay is not shown here and only appears the next time
     * onCreateView runs.
     */
    public void dialogUse(View v)
    {
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(v.getContext());
        alertDlg.setMessage("このクーポンを消去しますがよろしいですか？");
        alertDlg.setNeutralButton(
                "はい",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(popupView.getContext());
                        String save_promotion_id = sp.getString("promotion_" + promotion_id,null);
                        // Writes only when no value is stored or it is the literal text "null", so
                        // an existing "1" is left as it is.
                        if(save_promotion_id == null || save_promotion_id.equals("null")) {
                            // commit writes synchronously, so the flag is saved before the views
                            // are hidden.
                            sp.edit().putString("promotion_" + promotion_id, "1").commit();
                        }

                        storeImageView.setVisibility(View.INVISIBLE);
                        view_text.setVisibility(View.INVISIBLE);

                        AlertDialog.Builder alertDlg = new AlertDialog.Builder(popupView.getContext());
                        alertDlg.setMessage("クーポンのご利用ありがとうございました。");

                        alertDlg.setNeutralButton(
                                "閉じる",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        alertDlg.create().show();
                    }
                });
        alertDlg.setNegativeButton(
                "いいえ",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        alertDlg.create().show();
    }
}
