/*
 * Lists the stores for one category and one prefecture, whose ids come from the fragment
 * arguments, and opens StoreDetailFragment for a tapped row. onCreateView registers the click
 * listener, then fills the items field from the store table in priority order. It hands that same
 * list to MultiLineListRowAdapter, so a click position indexes both the displayed rows and items.
 * The detail screen receives the store id and the two filter ids in a Bundle.
 */
package jp.fenvovex.catalog.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.fenvovex.catalog.R;
import jp.fenvovex.catalog.util.DbManager;
import jp.fenvovex.catalog.util.view.MultiLineListRow;
import jp.fenvovex.catalog.util.view.MultiLineListRowAdapter;
import jp.fenvovex.catalog.util.view.MultiLineListRowImpl;

public class StoreListFragment extends Fragment {

    /** リスト項目 */
    private List<MultiLineListRow> items;


    /**
     * Callers must set arguments holding "store_category_id" and "store_prefecture_id" before the
     * fragment is shown, since onCreateView reads both.
     */
    public static StoreListFragment newInstance() {
        StoreListFragment fragment = new StoreListFragment();
        return fragment;
    }

    public StoreListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //ベースの設定
        View rootView = inflater.inflate(R.layout.fragment_store_prefecture_list, container, false);


        //-------------------------------------------------------------
            //ビューの取得
        //-------------------------------------------------------------
        ListView storeList = (ListView) rootView.findViewById(R.id.store_prefecture_list_view);

        //-------------------------------------------------------------
        //リスナー登録
        //-------------------------------------------------------------


        //-------------------------------------------------------------
            //店舗詳細画面へ
        //-------------------------------------------------------------
        storeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Runs only on a tap, after onCreateView has filled items, so the lookup by
                // position below finds the tapped row.
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.addToBackStack(null);

                // The position matches items because the adapter was built from this same list.
                // The cast reaches the id getters that the row interface lacks.
                MultiLineListRowImpl multiLineListRowImpl = (MultiLineListRowImpl) items.get(position);

                //フラグメントへ情報格納用のBundle
                Bundle bundle = new Bundle();
                // The "store_id" key must match the key StoreDetailFragment reads. The category
                // and prefecture ids travel along with it.
                bundle.putString("store_id", multiLineListRowImpl.getStoreId());
                bundle.putString("store_category_id",  multiLineListRowImpl.getStoreCategoryId());
                bundle.putString("store_prefecture_id", multiLineListRowImpl.getStorePrefectureId());

                //ビューのセット
                StoreDetailFragment storeDetailFragment = StoreDetailFragment.newInstance();
                //店舗の選択情報を格納
                storeDetailFragment.setArguments(bundle);
                //戻るボタンを追加
                fragmentTransaction.addToBackStack("StoreDetailFragment");
                // replace swaps the list out of R.id.container for the detail screen. Because the
                // transaction is on the back stack, pressing Back restores the list.
                fragmentTransaction.replace(R.id.container, storeDetailFragment).commit();

            }
        });


        //-------------------------------------------------------------
        //リスト項目の作成
        //-------------------------------------------------------------
        items = new ArrayList<MultiLineListRow>();
        //----------------------------------------------------------------------
            //SQL実行
        //----------------------------------------------------------------------

        //-------------------------------------------------------------
        //カテゴリーIDの読み込み
        //-------------------------------------------------------------
        //選択のカテゴリーIDを取得
        Bundle bundle = getArguments();
        String store_category_id = bundle.getString("store_category_id");
        String store_prefecture_id = bundle.getString("store_prefecture_id");

        //-------------------------------------------------------------
        //SQLの実行
        //-------------------------------------------------------------
        DbManager db = new DbManager(getActivity());
        // Both ids are inserted into the SQL text as they are, and the rows are sorted by priority
        // in ascending order.
        Cursor cursor = db.query("SELECT * FROM store WHERE store_area_category_id = " + store_prefecture_id + " AND store_category_id = " + store_category_id + " ORDER BY priority ASC;");

        for (boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {
            // Columns are read by position from SELECT *. Column 22 is the picture path appended
            // to the host. Columns 6, 8, 9 and 12 are the name, postal code, address and tel,
            // shown as text lines sized 18, 12, 12 and 18. Column 0 is the store id that the
            // detail screen queries by.
            items.add(MultiLineListRowImpl.create()
                    .setServerImageUrl("http://www.store-catalog.example" + cursor.getString(22))
                    .addText(cursor.getString(6), 18.0F)
                    .addText(cursor.getString(8), 12.0F)
                    .addText(cursor.getString(9), 12.0F)
                    .addText(cursor.getString(12), 18.0F)
                    .setStoreId(cursor.getString(0))
                    .setStoreCategoryId(store_category_id)
                    .setStorePrefectureId(store_prefecture_id)
            );
        }

        // Every value is copied into items before this point, so closing the cursor and database
        // leaves the rows usable.
        cursor.close();
        db.close();


        //-------------------------------------------------------------
            //アダプターのセット
        //-------------------------------------------------------------
        ListAdapter adapter = new MultiLineListRowAdapter(this.getActivity(), R.layout.fragment_store_list_row, items);
        storeList.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
