/*
 * Builds a scrollable detail screen for one store whose id arrives in the fragment arguments under
 * "store_id". onCreateView runs three queries in turn: the store row, then the store's brand ids,
 * then the store's coordinates. Each query uses its own DbManager and cursor, closed before the
 * next opens. The results become views stacked in a vertical LinearLayout: optional photo,
 * category, name, address, optional phone and fax, brand icons, optional red notice and a map with
 * a marker. The MapView made there is kept in a field so onResume, onPause and onDestroy can
 * forward the lifecycle to it, so those callbacks rely on onCreateView having run first.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import jp.fenvovex.catalog.R;
import jp.fenvovex.catalog.util.DbManager;
import jp.fenvovex.catalog.util.ImageLoader;

public class StoreDetailFragment extends Fragment {

    //ビュー
    private MapView mMapView;

    //マップ
    private GoogleMap mMap;

    //Bundle
    private Bundle mBundle;

    //店舗ID
    private String store_id;

    /**
     * Takes no arguments, so callers must call setArguments with a Bundle holding "store_id"
     * before the fragment is shown, because onCreateView reads that key every time it builds the
     * view.
     */
    public static StoreDetailFragment newInstance() {
        StoreDetailFragment fragment = new StoreDetailFragment();
        return fragment;
    }

    /**
     * An empty public constructor lets the framework recreate the fragment by itself, which is why
     * all input comes from the arguments Bundle rather than constructor parameters.
     */
    public StoreDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //ベースの設定
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_store_detail_map, container, false);

        //-------------------------------------------------------------
        //店舗IDの読み込み
        //-------------------------------------------------------------
        //選択の店舗IDを取得
        Bundle bundle = getArguments();
        // The id is inserted as text into the SQL strings below, so a value such as "12" yields
        // WHERE id = 12 in both the store query and the map query.
        String store_id = bundle.getString("store_id");


        //-------------------------------------------------------------
        //SQL格納用変数
        //-------------------------------------------------------------
        String store_category_name;
        String store_area_category_name;
        String store_name;
        String red_text;
        String post_number;
        String address;
        String tel;
        String fax;
        String picture;

        //-------------------------------------------------------------
        //SQL格納
        //-------------------------------------------------------------
        //データベースオブジェクト
        DbManager db = new DbManager(getActivity());
        // SELECT * makes the reads below positional: index 3 is the category name, 5 the area
        // name, 6 the name, 7 the red text, 8 the postal code, 9 the address, 12 tel, 13 fax and
        // 22 the picture path. Reordering the table's columns would change what is displayed. The
        // list screen reads 6, 8, 9, 12 and 22 the same way.
        Cursor cursor = db.query("SELECT * FROM store WHERE id = " + store_id + ";");
        // Moves onto the first result row so the getString calls below read it.
        cursor.moveToNext();
        store_category_name = cursor.getString(3);
        store_area_category_name = cursor.getString(5);
        store_name = cursor.getString(6);
        red_text = cursor.getString(7);
        post_number = cursor.getString(8);
        address = cursor.getString(9);
        tel = cursor.getString(12);
        fax = cursor.getString(13);
        picture = cursor.getString(22);

        // Copied to the field so the later map query, which reads this.store_id, uses the same id.
        this.store_id = store_id;

        // Closed here, before the brand query opens a second DbManager, since every value needed
        // is already copied into locals.
        cursor.close();
        db.close();


        //UIレイアウトの作成と取るべき内容はここから
        Context context = getActivity();
        LinearLayout ll = new LinearLayout(context);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes raw pixels, here and in every call below, so spacing does not scale
        // with screen density.
        ll.setPadding(50, 20, 50, 20);

        //画像が空でない場合は表示する
        if(!"".equals(picture)) {

            // A non-empty picture column is appended to the site host to form the download URL; an
            // empty one skips the image entirely.
            final ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setAdjustViewBounds(true);
            image.setPadding(60, 10, 60, 10);
            ll.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

            // ImageLoader downloads on execute and hands the Bitmap to CallBack. The ImageView is
            // already in the layout, so the picture appears once the download finishes.
            ImageLoader task = new ImageLoader();
            task.setOnCallBack(new ImageLoader.CallBackImage(){
                // An anonymous class cannot take constructor arguments, so setImageView stores the
                // target view and returns this. That lets the configured callback be passed
                // straight to setOnCallBack in one expression.
                private ImageView view;

                public ImageLoader.CallBackImage setImageView(ImageView v){
                    view = v;
                    return this;
                }

                @Override
                public void CallBack(Bitmap Result) {

                    view.setImageBitmap(Result);
                }
            }.setImageView(image));

            // The stored path is concatenated to the host with no separator added between them.
            task.execute("http://www.store-catalog.example" + picture);
        }

        //カテゴリー
        TextView view_category_name = new TextView(context);
        // Category and area names share one line joined by a slash, e.g. "Knives" and "Tokyo" give
        // "Knives/Tokyo".
        view_category_name.setText(store_category_name + "/" + store_area_category_name);
        view_category_name.setPadding(0, 10, 0, 10);
        ll.addView(view_category_name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


        //店舗名
        TextView view_store_name = new TextView(context);
        view_store_name.setText(store_name);
        view_store_name.setPadding(0, 10, 0, 10);
        view_store_name.setTextSize(24);
        ll.addView(view_store_name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        //住所
        TextView view_address = new TextView(context);
        // Postal code and address share one line, separated by a single space.
        view_address.setText(post_number + " " + address);
        view_address.setPadding(0, 10, 0, 10);
        ll.addView(view_address, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        //電話番号
        if(!tel.equals("")) {
            //レイアウト
            LinearLayout layoutTel = new LinearLayout(context);
            // The phone row is horizontal: the number text, a stretching spacer, then the call
            // icon. It is built only when tel is non-empty.
            layoutTel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layoutTel.setOrientation(LinearLayout.HORIZONTAL);
            layoutTel.setPadding(0, 0, 0, 0);

            //テキスト
            TextView view_tel = new TextView(context);
            view_tel.setText("tel " + tel);
            view_tel.setPadding(0, 20, 0, 20);
            view_tel.setTextSize(20);
            layoutTel.addView(view_tel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            //セパレーター
            View viewTmp = new View(context);
            // Width 0 with weight 1 makes this empty view take all leftover width, which pushes
            // the icon to the right edge of the row.
            layoutTel.addView(viewTmp, new LinearLayout.LayoutParams(0, 1, 1));

            //アイコン（電話）
            ImageView iconTel = new ImageView(context);
            iconTel.setImageResource(R.drawable.icon_tel);
            iconTel.setScaleType(ImageView.ScaleType.CENTER);
            iconTel.setPadding(0, 20, 0, 20);
            iconTel.setOnClickListener(new View.OnClickListener() {
                // The same setter-returns-this pattern as the image callback captures the number
                // for the click handler.
                private String tel;

                public View.OnClickListener setTel(String tel) {
                    this.tel = tel;
                    return this;
                }

                @Override
                public void onClick(View v) {
                    // 電話を発信します
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
                    // ACTION_CALL places the call directly instead of opening the dialer, which
                    // requires the app to hold the CALL_PHONE permission.
                    startActivity(intent);

                }
            }.setTel(tel));
            layoutTel.addView(iconTel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));


            ll.addView(layoutTel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        //FAX番号
        if(!fax.equals("")) {
            // Fax is plain text with no click action and is shown only when the column is
            // non-empty.
            TextView view_fax = new TextView(context);
            view_fax.setText("fax " + fax);
            view_fax.setPadding(0, 10, 0, 10);
            view_fax.setTextSize(20);
            ll.addView(view_fax, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }


        //----------------------------------------------------
        //バンド
        //----------------------------------------------------
        //SQL格納
        //データベースオブジェクト
        DbManager brandDb = new DbManager(getActivity());
        // Fetches the brand ids for this store. The join to brand_store serves to sort by its
        // priority column, so the icons appear in priority order.
        cursor = brandDb.query("SELECT sb.brand_id FROM store_brand sb INNER JOIN brand_store b ON sb.brand_id = b.id WHERE sb.store_id = " + store_id + " ORDER BY b.priority ASC;");

        ArrayList<ImageView> band_list = new ArrayList<ImageView>();

        // moveToFirst returns false on an empty result, so a store with no brands builds no icons
        // and no heading.
        for (boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {

            // Only ids "1" to "4" map to drawables. Any other id creates no icon and does not
            // count toward band_list's size.
            if("1".equals(cursor.getString(0))){

                ImageView iconBand = new ImageView(context);
                iconBand.setImageResource(R.drawable.band_knife);
                iconBand.setScaleType(ImageView.ScaleType.FIT_XY);
                iconBand.setAdjustViewBounds(true);
                iconBand.setPadding(5, 5, 5, 5);
                band_list.add(iconBand);

            }else if("2".equals(cursor.getString(0))){

                ImageView iconBand = new ImageView(context);
                iconBand.setImageResource(R.drawable.band_cookware);
                iconBand.setScaleType(ImageView.ScaleType.FIT_XY);
                iconBand.setAdjustViewBounds(true);
                iconBand.setPadding(5, 5, 5, 5);
                band_list.add(iconBand);

            }else if("3".equals(cursor.getString(0))){

                ImageView iconBand = new ImageView(context);
                iconBand.setImageResource(R.drawable.band_miyabi);
                iconBand.setScaleType(ImageView.ScaleType.FIT_XY);
                iconBand.setAdjustViewBounds(true);
                iconBand.setPadding(5, 5, 5, 5);
                band_list.add(iconBand);

            }else if("4".equals(cursor.getString(0))){

                ImageView iconBand = new ImageView(context);
                iconBand.setImageResource(R.drawable.band_staub);
                iconBand.setScaleType(ImageView.ScaleType.FIT_XY);
                iconBand.setAdjustViewBounds(true);
                iconBand.setPadding(5, 5, 5, 5);
                band_list.add(iconBand);

            }
        }

        // The heading is added only when at least one icon was built.
        if(band_list.size() > 0){
            //取り扱いブランドの見出し
            TextView view_band_title = new TextView(context);
            view_band_title.setText("\u304a\u53d6\u308a\u6271\u3044\uff1a");
            view_band_title.setPadding(0, 10, 0, 10);
            view_band_title.setTextSize(12);
            ll.addView(view_band_title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }


        // Icons go two per row, each with weight 1 so a row splits evenly. A lone icon in a row
        // gets an empty weighted view beside it, so it keeps half the width instead of stretching.
        // For example, three icons give a full row of two, then a row with one icon and a blank
        // half. Each count from one to four has its own branch.
        if(band_list.size() == 1){

            LinearLayout layoutBand = new LinearLayout(context);
            layoutBand.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layoutBand.setOrientation(LinearLayout.HORIZONTAL);
            layoutBand.setPadding(0, 0, 0, 0);

            layoutBand.addView(band_list.get(0), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            View view = new View(context);
            layoutBand.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            ll.addView(layoutBand);

        }else if(band_list.size() == 2){

            LinearLayout layoutBand = new LinearLayout(context);
            layoutBand.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layoutBand.setOrientation(LinearLayout.HORIZONTAL);
            layoutBand.setPadding(0, 0, 0, 0);

            layoutBand.addView(band_list.get(0), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            layoutBand.addView(band_list.get(1), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            ll.addView(layoutBand);

        }else if(band_list.size() == 3){

            LinearLayout layoutBand = new LinearLayout(context);
            layoutBand.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layoutBand.setOrientation(LinearLayout.HORIZONTAL);
            layoutBand.setPadding(0, 0, 0, 0);

            layoutBand.addView(band_list.get(0), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            layoutBand.addView(band_list.get(1), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            ll.addView(layoutBand);

            // The variable is pointed at a new row for the third icon. The first row is already
            // attached to ll, so reassigning it does not disturb that row.
            layoutBand = new LinearLayout(context);
            layoutBand.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layoutBand.setOrientation(LinearLayout.HORIZONTAL);
            layoutBand.setPadding(0, 0, 0, 0);

            layoutBand.addView(band_list.get(2), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            View view = new View(context);
            layoutBand.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            ll.addView(layoutBand);

        }else if(band_list.size() == 4){

            LinearLayout layoutBand = new LinearLayout(context);
            layoutBand.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layoutBand.setOrientation(LinearLayout.HORIZONTAL);
            layoutBand.setPadding(0, 0, 0, 0);

            layoutBand.addView(band_list.get(0), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            layoutBand.addView(band_list.get(1), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            ll.addView(layoutBand);

            layoutBand = new LinearLayout(context);
            layoutBand.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layoutBand.setOrientation(LinearLayout.HORIZONTAL);
            layoutBand.setPadding(0, 0, 0, 0);

            layoutBand.addView(band_list.get(2), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            layoutBand.addView(band_list.get(3), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            ll.addView(layoutBand);

        }


        // Closed only after the loop finishes, because the loop reads every brand id from this
        // cursor.
        cursor.close();
        brandDb.close();


        //文字
        if(!red_text.equals("")) {

            // The red-coloured notice is shown only when its column is non-empty.
            TextView view_red_text = new TextView(context);
            view_red_text.setText(red_text);
            view_red_text.setPadding(0, 10, 0, 10);
            view_red_text.setTextColor(Color.RED);
            ll.addView(view_red_text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        /** Google Mapの設定 */
        try {
            // Any exception from initialization is swallowed, so map setup below continues
            // regardless.
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
        }

        mMapView = new MapView(getActivity());
        // onCreate must reach the MapView before it is used. Its later lifecycle calls come from
        // onResume, onPause and onDestroy below.
        mMapView.onCreate(mBundle);
        mMapView.setPadding(0, 60, 0, 25);

        /** タッチできるようにする */
        mMapView.setClickable(true);
        // The map gets a fixed height of 700 pixels and full width inside the vertical layout.
        ll.addView(mMapView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 700));

        /** GoogleMap取得 */
        mMap = mMapView.getMap();
        // Indoor maps are turned off, while the my-location button and scroll gestures are turned
        // on.
        mMap.setIndoorEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setScrollGesturesEnabled(true);

        //-------------------------------------------------------------
        //SQL格納
        //-------------------------------------------------------------
        //データベースオブジェクト
        DbManager mapDb = new DbManager(getActivity());

        //店舗位置の取得
        Cursor mapCursor = mapDb.query("SELECT store_name,address,lat,lng FROM store WHERE id = " + this.store_id + ";");

        //店舗位置
        if (mapCursor.moveToFirst()) {

            // Column 2 is the latitude and column 3 the longitude from the explicit SELECT. The
            // camera centres there at zoom level 17.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(mapCursor.getDouble(2), mapCursor.getDouble(3)), 17);
            mMap.moveCamera(cameraUpdate);
        }


        //ピン
        mMap.addMarker(new MarkerOptions()
                .position(new LatLng(mapCursor.getDouble(2), mapCursor.getDouble(3)))
                        // タイトル(吹出し表示)
                .title(mapCursor.getString(0))
                        // 説明(吹出し表示)
                .snippet(mapCursor.getString(1))
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));


        // The marker reads this same row for its position, the store name as title and the address
        // as snippet, so the cursor can close only after the marker is added.
        mapCursor.close();
        mapDb.close();

        // ll goes inside the inflated root, and the root goes inside a ScrollView built in code.
        // That ScrollView is what the fragment returns as its view.
        rootView.addView(ll);

        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(rootView);

        return scroll;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Forwards resume to the MapView created in onCreateView, after the fragment's own resume.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards pause to the MapView, after the fragment's own pause.
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        // The map view is torn down before the fragment's own destroy runs.
        mMapView.onDestroy();
        super.onDestroy();
    }
}
