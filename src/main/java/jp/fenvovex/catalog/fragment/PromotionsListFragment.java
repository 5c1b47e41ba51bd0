/*
 * Lists every row of the promotion table, newest created_at first, as multi-line rows with a
 * server image. Tapping a row replaces the container with a PromotionsDetailFragment for that
 * row's id and adds the change to the back stack, so Back returns to the list. The items list is
 * built in the same order the adapter shows, so a clicked position indexes it directly.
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

public class PromotionsListFragment extends Fragment {

    /**
     * Shared by the adapter and the click listener; index i here is list position i.
     */
    private List<MultiLineListRow> items;

    public static PromotionsListFragment newInstance() {
        PromotionsListFragment fragment = new PromotionsListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_view, container, false);

        ListView promotionList = (ListView)rootView.findViewById(R.id.list_view);
        promotionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.addToBackStack(null);

                // The cast holds because every row is built with MultiLineListRowImpl below.
                MultiLineListRowImpl item = (MultiLineListRowImpl) items.get(position);
                Bundle bundle = new Bundle();
                // Passes the key that PromotionsDetailFragment reads in onCreateView.
                bundle.putString("promotion_id", item.getPromotionId());
                PromotionsDetailFragment fragment = PromotionsDetailFragment.newInstance();
                fragment.setArguments(bundle);
                fragmentTransaction.addToBackStack("PromotionsDetailFragment");
                // Swaps the detail into R.id.container in place of whatever the container holds.
                fragmentTransaction.replace(R.id.container, fragment).commit();
            }
        });

        items = new ArrayList<MultiLineListRow>();
        DbManager db = new DbManager(getActivity());
        Cursor cursor = db.query("SELECT * FROM promotion ORDER BY created_at DESC;");
        // moveToFirst returns false on an empty table, so no rows are added and the list stays
        // empty.
        for (boolean isEof = cursor.moveToFirst(); isEof; isEof = cursor.moveToNext()) {
            // Column 3 is the image path, column 8 is the date shown at size 12, column 1 is the
            // title at size 14, and column 0 is the id kept for the click.
            items.add(MultiLineListRowImpl.create()
                    .setServerImageUrl("http://www.catalog-app.example" + cursor.getString(3))
                    .addText(cursor.getString(8), 12).addText(cursor.getString(1), 14)
                    .setPromotionId(cursor.getString(0))
            );
        }
        cursor.close();
        db.close();
        // The adapter receives the same items list that the click handler indexes.
        MultiLineListRowAdapter adapter = new MultiLineListRowAdapter(getActivity(), R.layout.fragment_list_row, items);

        promotionList.setAdapter(adapter);

        return rootView;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
