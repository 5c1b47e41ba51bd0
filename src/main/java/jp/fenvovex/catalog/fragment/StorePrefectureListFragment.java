/*
 * Lists the area categories that have at least one store in the category given by the
 * store_category_id argument, ordered by priority. A tap opens StoreListFragment for that category
 * and area. The items field is filled in onCreateView and read by the click handler, so a tapped
 * position indexes the same list the adapter shows.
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
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.fenvovex.catalog.R;
import jp.fenvovex.catalog.util.DbManager;
import jp.fenvovex.catalog.util.view.MultiLineListRow;
import jp.fenvovex.catalog.util.view.MultiLineListRowAdapter;
import jp.fenvovex.catalog.util.view.MultiLineListRowImpl;

public class StorePrefectureListFragment extends Fragment {

    // 一覧
    private List<MultiLineListRow> items = null;

    // インスタンス生成
    public static StorePrefectureListFragment newInstance() {
        StorePrefectureListFragment fragment = new StorePrefectureListFragment();
        return fragment;
    }

    // 一覧の表示
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_store_prefecture_list, container, false);

        ListView storePrefectureList = (ListView) rootView.findViewById(R.id.store_prefecture_list_view);
        // Arguments must be set before the view is built, as StoreMenuFragment does; this value is
        // also spliced into the SQL below.
        String store_type = getArguments().getString("store_category_id");
        storePrefectureList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // FragmentManagerの取得
                FragmentManager fragmentManager = getFragmentManager();
                // フラグメントのトランザクション処理を開始
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                // 上から順に
                MultiLineListRowImpl row = (MultiLineListRowImpl) items.get(position);

                // Both ids come from the tapped row: the category this fragment was given and the
                // area row's id.
                Bundle bundle = new Bundle();
                bundle.putString("store_category_id", row.getStoreCategoryId());
                bundle.putString("store_prefecture_id", row.getStorePrefectureId());

                StoreListFragment mStoreListFragment = StoreListFragment.newInstance();
                mStoreListFragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.container, mStoreListFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.addToBackStack("StoreListFragment");
                // トランザクション処理の確定
                fragmentTransaction.commit();
            }
        });

        // SQL
        items = new ArrayList<>();

        DbManager mDbManage = new DbManager(getActivity());

        /* SQL弾く */
        String check_sql =
                "SELECT s.* FROM store_area_category s INNER JOIN ( SELECT store_area_category_id, count(*) FROM store WHERE store_category_id = " + store_type +  " GROUP BY store_area_category_id HAVING count(*) > 0 ) c ON c.store_area_category_id = s.id ORDER BY s.priority ASC;";
        // The inner query counts stores per area for the category and keeps areas with at least
        // one; the join then keeps only those area rows. Column 0 of s is read as the area id and
        // column 1 as its display text.
        Cursor get_cursor = mDbManage.query(check_sql);

        // An empty result leaves items empty, so the list shows no rows.
        if (get_cursor.moveToFirst()){
            do{
                    items.add(MultiLineListRowImpl.create()
                            .addText(get_cursor.getString(1), 16f)
                            .setStoreCategoryId(store_type)
                            .setStorePrefectureId(get_cursor.getString(0)));
            }while(get_cursor.moveToNext());
        }

        get_cursor.close();
        mDbManage.close();

        // The adapter and the click handler share items, so list positions and row data line up.
        storePrefectureList.setAdapter(new MultiLineListRowAdapter(getActivity(), R.layout.fragment_store_prefecture_row, items));

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
