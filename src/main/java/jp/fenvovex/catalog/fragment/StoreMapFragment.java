/*
 * Shows each row of the store table as a marker on a MapView. On the first location fix after the
 * view is built, it animates the camera to one nearby store, at a zoom picked from that store's
 * distance. onCreateView inflates the layout, forwards onCreate to the MapView and calls
 * setUpMapIfNeeded, which fetches the GoogleMap and passes it to setUpMap to place markers and
 * register listeners. The last location and the already-centred flag are static, so all instances
 * share them; onCreateView resets the flag. Tapping an info window finds the store by its
 * coordinates and opens StoreDetailFragment with its id.
 */
package jp.fenvovex.catalog.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import jp.fenvovex.catalog.R;
import jp.fenvovex.catalog.util.DbManager;

public class StoreMapFragment extends Fragment {

    /* Markerの座標 */
    private ArrayList<LatLng> storeLocation = new ArrayList<>();

    /* MapView */
    private MapView mMapView;

    /* GoogleMap */
    private GoogleMap mMap;

    /* 自位置へのセンタリング済フラグ */
    private static boolean mMyLocationCentring = false;

    /* Bundle */
    private Bundle mBundle;

    /* 自位置 */
    private static Location mMyLocation = null;

    /* Context */
    private Context mContext;

    /* 距離 */
    private ArrayList<Float> distance = new ArrayList<>();

    /* インスタンス生成 */
    public static StoreMapFragment newInstance() {
        // No arguments are set; everything the fragment shows comes from the store table and the
        // device location.
        StoreMapFragment fragment = new StoreMapFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /* MapViewを作成 */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the container attaches the view itself when
        // the transaction commits.
        View view = inflater.inflate(R.layout.fragment_store_map, container, false);

        Log.d("StoreMap", "onCreateView ...");

        /* コンテキスト取得 */
        mContext = getActivity();

        /* googleMap初期化 */
        try {
            // Initialises the Maps library so CameraUpdateFactory and BitmapDescriptorFactory can
            // be used before the map is set up; any exception is swallowed, so setup goes on
            // regardless.
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
        }

        // Reset on each new view so the next location fix centres this view's map again; because
        // the flag is static, the reset also applies to any other live instance.
        mMyLocationCentring = false;

        /* MapView */
        mMapView = (MapView) view.findViewById(R.id.store_map);
        // MapView needs its onCreate forwarded before getMap is called. Later lifecycle calls are
        // forwarded in onResume, onPause and onDestroyView.
        mMapView.onCreate(mBundle);
        // Must follow mMapView.onCreate, since setUpMapIfNeeded reads the map from this view's
        // MapView.
        setUpMapIfNeeded(view);

        return view;
    }

    /**
     * Fetches the GoogleMap from the given view's MapView and, when one is returned, runs
     * setUpMap. Both branches fetch again, so a fresh view from a later onCreateView replaces any
     * map kept in mMap from an earlier view. If getMap returns null, mMap stays null and no
     * markers or listeners are set.
     */
    private void setUpMapIfNeeded(View inflatedView) {
        if (mMap == null) {

            Log.d("StoreMap", "setUpMaoIfNeeded ...");

            // MapViewから GoogleMapを取得する
            mMap = ((MapView)inflatedView.findViewById(R.id.store_map)).getMap();

            // setUpMap呼び出し mMapがnullのときはnullのまま
            if (mMap != null) {
                setUpMap();
            }
        } else {

            Log.d("StoreMap", "setUpMaoIfNeeded Else ...");

            mMap = ((MapView)inflatedView.findViewById(R.id.store_map)).getMap();
            if (mMap != null) {
                setUpMap();
            }
        }
    }

    /**
     * Fills the map from the database and wires it up: UI flags, a fixed starting camera, one red
     * marker per store row, then three listeners. Only called while mMap is non-null.
     */
    private void setUpMap() {
        Log.d("StoreMap", "setUpMap ...");

        // 屋内マップをOFFにする
        mMap.setIndoorEnabled(false);

        // 自位置の取得
        mMap.setMyLocationEnabled(true);
        // The my-location layer must be on for this button to appear and for the
        // OnMyLocationChangeListener below to receive fixes.
        mMap.getUiSettings().setMyLocationButtonEnabled(true);

        // カメラ初期位置
        LatLng startPosition = new LatLng(35.681382, 139.766084);

        float zoom = 14f;
        CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(startPosition, zoom);
        // moveCamera jumps without animation; this fixed view stays until the first location fix
        // animates the camera elsewhere.
        mMap.moveCamera(camera);

        DbManager mDbManage = new DbManager(getActivity());

        /* SQL弾く */
        String check_sql = "SELECT store_name,address,lat,lng FROM store;";
        // The marker loop reads this SELECT's columns by index: 0 name, 1 address, 2 lat, 3 lng.
        Cursor get_cursor = mDbManage.query(check_sql);

        // On an empty table moveToFirst returns false, so no markers are added.
        if (get_cursor.moveToFirst()){
            do{
                // The name becomes the marker title, shown in the toast and the info window, and
                // the address becomes its snippet. The position is what onInfoWindowClick later
                // matches against the table.
                mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(get_cursor.getDouble(2),get_cursor.getDouble(3)))
                        .title(get_cursor.getString(0))
                        .snippet(get_cursor.getString(1))
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));

            }while(get_cursor.moveToNext());
        }

        // Closed before the listeners are registered; each listener opens its own DbManager when
        // it fires.
        get_cursor.close();
        mDbManage.close();

        /* ロケーション情報取得時の処理 */
        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener(){

            @Override
            public void onMyLocationChange(Location location) {

                Log.d("StoreMap", "onMyLocationChange ...");

                // Kept in a static field, so the latest fix is shared by all instances and
                // outlives this view.
                mMyLocation = location;

                // 複数回位置情報が取れたときに何回もカメラの位置をセットしないように
                if (mMyLocation != null && !mMyLocationCentring) {

                    // Set before the query, so later fixes skip this block until onCreateView
                    // resets the flag.
                    mMyLocationCentring = true;

                    DbManager mDbManage = new DbManager(mContext);

                    /* SQL弾く */
                    String store_sql = "SELECT lat, lng FROM store ORDER BY ABS(lat - " + location.getLatitude() + ") + ABS(lng - " + location.getLongitude() + ") ASC";
                    // Rows are ordered by the sum of the absolute latitude and longitude
                    // differences in degrees. The first row is therefore closest by that measure,
                    // which can differ from closest by great-circle distance; only the first row
                    // is read.
                    Cursor store_cursor = mDbManage.query(store_sql);

                    final CameraUpdate camera1;

                    if(store_cursor.moveToFirst()){

                        // 店の緯度・経度
                        double store_lat = store_cursor.getDouble(0);
                        double store_lng = store_cursor.getDouble(1);

                            // Haversine great-circle distance between the fix and that store,
                            // using a mean Earth radius in kilometres, so d is in km.
                            int Radius = 6371;                // 地球の半径
                            double dlat = Math.toRadians(location.getLatitude()-store_lat);
                            double dlon = Math.toRadians(location.getLongitude()-store_lng);
                            double a = Math.sin(dlat/2) * Math.sin(dlat/2) +
                                    Math.cos(Math.toRadians(store_lat)) * Math.cos(Math.toRadians(location.getLatitude())) *
                                            Math.sin(dlon/2) * Math.sin(dlon/2);
                            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
                            double d = Radius * c;

                            // Rounds d to three decimals, which is the whole metre; distance below
                            // is that value in metres.
                            d = Math.round(d*Math.pow(10, 3)/1)/Math.pow(10,3);

                            long distance = (long)(d*1000);

                            // The bands below overwrite this value, mapping metres to a zoom so
                            // nearer stores zoom in further. Example: a store 3 km away gives d =
                            // 3.0 and distance = 3000, which falls in 2000 < distance <= 5000, so
                            // zoom is 11. Anything up to 20 m, including the same spot, reaches
                            // the final else and gets 19.
                            float zoom = 19;

                        /* 一番近い店との距離から、ズーム値を決める */
                        if(distance > 5000000){
                            zoom = 0;
                        } else if(2000000 < distance && distance <= 5000000) {
                            zoom = 1;
                        } else if(1000000 < distance && distance <= 2000000) {
                            zoom = 2;
                        } else if(500000 < distance && distance <= 1000000) {
                            zoom = 3;
                        } else if(200000 < distance && distance <= 500000) {
                            zoom = 4;
                        } else if(100000 < distance && distance <= 200000) {
                            zoom = 6;
                        } else if(50000 < distance && distance <= 100000) {
                            zoom = 7;
                        } else if(20000 < distance && distance <= 50000) {
                            zoom = 8;
                        } else if(10000 < distance && distance <= 20000) {
                            zoom = 9;
                        } else if(5000 < distance && distance <= 10000) {
                            zoom = 10;
                        } else if(2000 < distance && distance <= 5000) {
                            zoom = 11;
                        } else if(1000 < distance && distance <= 2000) {
                            zoom = 12;
                        } else if(500 < distance && distance <= 1000) {
                            zoom = 13;
                        } else if(200 < distance && distance <= 500) {
                            zoom = 14;
                        } else if(100 < distance && distance <= 200) {
                            zoom = 16;
                        } else if(50 < distance && distance <= 100) {
                            zoom = 17;
                        } else if(20 < distance && distance <= 50) {
                            zoom = 18;
                        } else {
                            zoom = 19;
                        }

                        Log.d("StoreMap", "Distance : " + d + " | zoom : " + zoom);

                        // The camera centres on the chosen store rather than on the fix.
                        camera1 = CameraUpdateFactory.newLatLngZoom(
                                new LatLng(store_lat, store_lng), zoom);
                        mMap.animateCamera(camera1);

                    }else {
                        // With no stores in the table, the camera centres on the fix itself at
                        // zoom 15.
                        camera1 = CameraUpdateFactory.newLatLngZoom(
                                new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude()), 15);
                        mMap.animateCamera(camera1);
                    }
                    store_cursor.close();
                    mDbManage.close();
                }
            }
        });

        /* マーカークリック時の処理 */
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {

                Log.d("StoreMap", "onMarkerClick ...");

                // Shows the marker title, which is the store name, as a toast.
                Toast.makeText(getActivity(), marker.getTitle(), Toast.LENGTH_LONG).show();

                // Returning false lets the map's default marker handling run as well, which
                // centres on the marker and opens its info window.
                return false;
            }
        });

        /* インフォメーションウィンドウクリック時の処理 */
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {

                Log.d("StoreMap", "onInfoWindow ...");

                String store_location_id = null;

                // The marker position is the only link back to the store row, so the lookup
                // compares it with the lat and lng columns.
                Double lat =  marker.getPosition().latitude;
                Double lon =  marker.getPosition().longitude;

                DbManager mDbManage = new DbManager(getActivity());

                /* SQL弾く */
                String check_sql = "SELECT id,store_name,address,lat,lng FROM store WHERE lat = '" + lat + "' AND lng = '" + lon + "';";
                Cursor get_cursor = mDbManage.query(check_sql);

                /* idを取得しフラグメントの引数に */
                boolean found = get_cursor.moveToFirst();
                // If several rows share the coordinates, only the first row's id is used.
                if (found){
                    store_location_id = get_cursor.getString(0);
                }

                get_cursor.close();
                mDbManage.close();

                // Without a matching row there is no id to pass, so nothing is opened.
                if (!found){
                    // なし
                    return;
                }

                // The store id is passed to the detail fragment under the key store_id.
                Bundle bundle = new Bundle();
                bundle.putString("store_id", store_location_id);

                StoreDetailFragment mStoreDetailFragment = StoreDetailFragment.newInstance();
                // FragmentManagerの取得
                FragmentManager fragmentManager = getFragmentManager();
                // フラグメントのトランザクション処理を開始
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // バックスタック設定
                fragmentTransaction.addToBackStack(null);
                // Arguments are set before the transaction commits, so they are in place when the
                // detail fragment is created.
                mStoreDetailFragment.setArguments(bundle);
                // バックスタックに追加
                fragmentTransaction.addToBackStack("StoreDetailFragment");
                // フラグメントの置き換え
                fragmentTransaction.replace(R.id.container, mStoreDetailFragment).commit();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Forwarded so the MapView follows the fragment's resume; onPause below forwards the
        // matching pause.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroyView() {
        // Each view's MapView is destroyed with that view, before the fragment's own teardown.
        mMapView.onDestroy();
        super.onDestroyView();
    }

    /* 最小値のインデックス */
    int minArray(ArrayList<Float> data){
        // Returns the index of the smallest value. The strict < keeps the first of equal minima,
        // so [3.0, 1.5, 1.5] gives 1. An empty list makes data.get(0) throw
        // IndexOutOfBoundsException.
        float min = data.get(0);
        int result = 0;

        for(int i=1; i<data.size(); i++){
            if(data.get(i) < min){
                min = data.get(i);
                result = i;
            }
        }

        return result;
    }

    /* 現在地と店との距離 */
    public static float getDistance(double user_lat,double user_lng,double store_lat,double store_lng,int DecimalNo) {
        // Haversine distance in kilometres from the user to the store, rounded to DecimalNo
        // decimal places. For example, d = 1.23456 with DecimalNo 2 scales to 123.456, rounds to
        // 123 and returns 1.23. Being static, it needs no instance.
        int Radius = 6371;    // 地球の半径(km)
        double d_lat = Math.toRadians(store_lat - user_lat);
        double d_lng = Math.toRadians(store_lng - user_lng);
        double a = Math.sin(d_lat / 2) * Math.sin(d_lat / 2) +
                Math.cos(Math.toRadians(user_lat)) * Math.cos(Math.toRadians(store_lat)) *
                        Math.sin(d_lng / 2) * Math.sin(d_lng / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double d = Radius * c;

        double distance = d*Math.pow(10, DecimalNo)/1;

        // Math.round returns a long; dividing it by the double power of ten restores the decimals
        // before the narrowing cast to float.
        return (float)(Math.round(distance)/Math.pow(10, DecimalNo));
    }

}
