/*
 * Lists the categories from study_category in priority order, each row holding an id, a name and
 * an image URL made from the stored picture path. Tapping a row reads the item at the same
 * position in items, passes its id as "life_category_id" in the arguments of a new
 * LifeCatalogFragment, and replaces the container view with that fragment. The transaction is
 * added to the back stack, so Back returns to this list.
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
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import jp.fenvovex.catalog.R;
import jp.fenvovex.catalog.util.DbManager;
import jp.fenvovex.catalog.util.view.LifeCategoryListRow;
import jp.fenvovex.catalog.util.view.LifeCategoryListRowAdapter;
import jp.fenvovex.catalog.util.view.LifeCategoryListRowImpl;

public class LifeCategoryFragment extends Fragment {

    /**
     * The same list is filled by the query loop and given to the adapter, so a clicked position
     * indexes the matching row.
     */
    private ArrayList<LifeCategoryListRow> items;

    public LifeCategoryFragment() {}

    public static LifeCategoryFragment newInstance() {
        LifeCategoryFragment fragment = new LifeCategoryFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_life_category, container, false);
        ListView categoryList = (ListView) rootView.findViewById(R.id.life_category_list);

        items = new ArrayList<LifeCategoryListRow>();
        categoryList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.addToBackStack(null);

                        // The cast relies on every item being added through
                        // LifeCategoryListRowImpl.create() in the loop below.
                        LifeCategoryListRowImpl impl = (LifeCategoryListRowImpl)items.get(position);
                        Bundle bundle = new Bundle();
                        // LifeCatalogFragment reads this key in onCreateView and needs it to be
                        // present.
                        bundle.putString("life_category_id", impl.getCategoryId());
                        LifeCatalogFragment f = LifeCatalogFragment.newInstance();
                        f.setArguments(bundle);

                        fragmentTransaction.addToBackStack("LifeCatalogFragment");
                        fragmentTransaction.replace(R.id.container, f).commit();
                    }
                }
        );

        DbManager db = new DbManager(getActivity());
        // Categories are shown in ascending priority; each row supplies the id, the name and a
        // relative picture path.
        Cursor cursor = db.query("SELECT id, category_name, picture FROM study_category ORDER BY priority ASC;");

        for(boolean next=cursor.moveToFirst(); next; next=cursor.moveToNext()){
            String category_id = cursor.getString(0);
            String category_name = cursor.getString(1);
            String category_picture = cursor.getString(2);

            items.add(
                    LifeCategoryListRowImpl.create()
                    .setCategoryId(category_id)
                    .setCategoryImage("http://www.catalog-app.example" + category_picture)
                    .setCategoryName(category_name)
            );
        }
        cursor.close();
        db.close();

        categoryList.setAdapter(new LifeCategoryListRowAdapter(
                getActivity(),
                R.layout.fragment_life_category_row,
                items
        ));

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
