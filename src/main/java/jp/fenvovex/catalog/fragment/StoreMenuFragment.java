/*
 * Shows a three-row store search menu and, on a tap, replaces the fragment in R.id.container with
 * the matching screen and adds the change to the back stack. Row 0 opens StoreMapFragment only
 * when some location provider other than the passive one is enabled, and otherwise shows an alert.
 * Rows 1 and 2 open StorePrefectureListFragment with store_category_id "1" or "2".
 */
package jp.fenvovex.catalog.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.fenvovex.catalog.R;
import jp.fenvovex.catalog.util.view.MultiLineListRow;
import jp.fenvovex.catalog.util.view.MultiLineListRowAdapter;
import jp.fenvovex.catalog.util.view.MultiLineListRowImpl;

public class StoreMenuFragment extends Fragment {

    /* インスタンス生成 */
    public static StoreMenuFragment newInstance() {
        StoreMenuFragment fragment = new StoreMenuFragment();
        return fragment;
    }

    /* 一覧の表示 */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_store_menu, container, false);

        ListView storeMenuList = (ListView) rootView.findViewById(R.id.store_menu_list_view);
        // The handler chooses the target by position, not by the row's own category id, so the
        // order of the items added below must match these position checks.
        storeMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // FragmentManagerの取得
                FragmentManager fragmentManager = getFragmentManager();
                // フラグメントのトランザクション処理を開始
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                if(position == 0){
                    LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    List<String> providers = lm.getProviders(true);
                    // An empty list, or the passive provider alone, means no enabled provider
                    // would start fixes for the map, so the alert is shown instead.
                    if (providers.size() == 0 || (providers.size() == 1 && LocationManager.PASSIVE_PROVIDER.equals(providers.get(0)))) {
                        AlertGpsNotUse();
                        // Returning here leaves the started transaction uncommitted, so nothing
                        // changes on screen.
                        return;

                    }else{

                        StoreMapFragment newFragment = StoreMapFragment.newInstance();
                        fragmentTransaction.addToBackStack("StoreMapFragment");
                        fragmentTransaction.replace(R.id.container, newFragment);
                    }
                }else if(position == 1){
                    Bundle bundle = new Bundle();
                    bundle.putString("store_category_id", "1");

                    // The argument must be set, because StorePrefectureListFragment reads
                    // store_category_id from getArguments when it builds its view.
                    StorePrefectureListFragment storePrefectureListFragment = StorePrefectureListFragment.newInstance();
                    storePrefectureListFragment.setArguments(bundle);
                    fragmentTransaction.addToBackStack("StorePrefectureListFragment");
                    fragmentTransaction.replace(R.id.container, storePrefectureListFragment);
                }else if(position == 2){
                    Bundle bundle = new Bundle();
                    bundle.putString("store_category_id", "2");

                    StorePrefectureListFragment storePrefectureListFragment = StorePrefectureListFragment.newInstance();
                    storePrefectureListFragment.setArguments(bundle);
                    fragmentTransaction.addToBackStack("StorePrefectureListFragment");
                    fragmentTransaction.replace(R.id.container, storePrefectureListFragment);
                }

                // Reached on every tap except the alert path; the commit applies whatever
                // replacement the branch above set up.
                fragmentTransaction.addToBackStack(null);
                // トランザクション処理の確定
                fragmentTransaction.commit();
            }
        });
        // The order in which rows are added defines positions 0, 1 and 2, which the click handler
        // relies on.
        List<MultiLineListRow> items = new ArrayList<>();

        // メニュー項目の挿入
        items.add(MultiLineListRowImpl.create()
                .prefixImage(R.drawable.store_menu_image_1)
                .addText("現在地から探す", 16f));
        items.add(MultiLineListRowImpl.create()
                .prefixImage(R.drawable.store_menu_image_2)
                .addText("リテールストアから探す", 16f)
                .setStoreCategoryId("1"));
        items.add(MultiLineListRowImpl.create()
                .prefixImage(R.drawable.store_menu_image_3)
                .addText("百貨店/セレクトショップから探す", 16f)
                .setStoreCategoryId("2"));
        // Each row is drawn with the fragment_store_menu_row layout.
        storeMenuList.setAdapter(new MultiLineListRowAdapter(getActivity(), R.layout.fragment_store_menu_row, items));

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Asks the user to turn on location services; the neutral button's handler is empty, so the
     * button only closes the dialog.
     */
    public void AlertGpsNotUse(){
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());

        alertDlg.setMessage("'ZWILLING'で位置情報を利用できるようにするには、位置情報サービスをオンにしてください");

        alertDlg.setNeutralButton("はい",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });


        alertDlg.create().show();
    }
}
