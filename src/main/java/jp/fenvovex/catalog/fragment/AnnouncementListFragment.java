/*
 * Lists news items filtered by the one or two prefectures saved in the default shared preferences,
 * newest first, and opens the detail screen for a tapped row. onCreateView builds the area filter
 * and queries the news table. It turns each row into a list row carrying icon, image source, date,
 * title and id, and hands the rows to an adapter. The click handler reads the same items list,
 * passes the row's id in a bundle to a new detail fragment, and replaces the container with it on
 * the back stack.
 */
package jp.fenvovex.catalog.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.fenvovex.catalog.R;
import jp.fenvovex.catalog.common.Const;
import jp.fenvovex.catalog.util.DbManager;
import jp.fenvovex.catalog.util.view.MultiLineListRow;
import jp.fenvovex.catalog.util.view.MultiLineListRowAdapter;
import jp.fenvovex.catalog.util.view.MultiLineListRowImpl;

public class AnnouncementListFragment extends Fragment {
	/**
	 * Filled in onCreateView; the click handler indexes it by list position, which lines up
	 * because this same list is given to the adapter.
	 */
	private List<MultiLineListRow> items;

    public static AnnouncementListFragment newInstance() {
        AnnouncementListFragment fragment = new AnnouncementListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View rootView = inflater.inflate(R.layout.fragment_list_view, container, false);

	    // ListView 取得
	    ListView announcementList = (ListView) rootView.findViewById(R.id.list_view);

	    // ClickListener設置
	    announcementList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {

                // Runs on a row tap, after onCreateView has filled items.
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.addToBackStack(null);

			    // Every row added to items is a MultiLineListRowImpl, so this cast holds.
			    MultiLineListRowImpl impl = (MultiLineListRowImpl)items.get(position);

                Bundle bundle = new Bundle();
                // The id stored from column 0 becomes the detail fragment's query key.
                bundle.putString("news_id", impl.getNewsId());

			    AnnouncementDetailFragment fragment = AnnouncementDetailFragment.newInstance();
                // The transaction is recorded on the back stack, so Back removes the detail view
                // and restores the list.
                fragment.setArguments(bundle);

                // new fragment を生成するが、現在の fragment をスタックに退避します。
                fragmentTransaction.addToBackStack("AnnouncementDetailFragment");

                // フラグメントを置き換えます。
                fragmentTransaction.replace(R.id.container, fragment).commit();
		    }
	    });

	    // ietemsの定義
	    items = new ArrayList<MultiLineListRow>();

        // prefecture_id を取得
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The prefectures are read as strings, and "0" or "" means that slot is not set.
        String prefecture_selected_1 = sp.getString("prefecture_1", "0");
        String prefecture_selected_2 = sp.getString("prefecture_2", "0");

        // 都道府県の指定条件
        String area_id = "0";
        // Area 0 is always in the filter, and each set prefecture is appended to it; for example,
        // prefecture_1 "13" and prefecture_2 "0" give "0,13".
        if (!prefecture_selected_1.equals("0") && !prefecture_selected_1.equals("")) {
            area_id = area_id + "," + prefecture_selected_1;
        }
        if (!prefecture_selected_2.equals("0") && !prefecture_selected_2.equals("")) {
            area_id = area_id + "," + prefecture_selected_2;
        }
        // 設定なしの場合
        if((prefecture_selected_1.equals("0") || prefecture_selected_1.equals("")) && (prefecture_selected_2.equals("0") || prefecture_selected_2.equals(""))) {
            // With neither slot set, the filter falls back to areas 0 through 10.
            area_id = "0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10";
        }

	    // DBからデータを取得
        DbManager db = new DbManager(this.getActivity());
        // The area_id string built above becomes the IN list, and rows come newest first by
        // created_at_full.
        Cursor cursor = db.query("SELECT * FROM news WHERE area_id IN (" + area_id + ") ORDER BY created_at_full DESC;");
        // moveToFirst returns false on an empty result, so the loop is skipped and the list has no
        // rows; isEof is true while the cursor sits on a row.
        boolean isEof = cursor.moveToFirst();

	    while(isEof) {
            // Same category-to-icon mapping as the detail view: only "1" to "4" give an icon, and
            // any other value passes null to the row.
            Integer categoryImage = null;
            if (cursor.getString(1).equals("1")) {
                categoryImage = R.drawable.news_category_1;
            } else if (cursor.getString(1).equals("2")) {
                categoryImage = R.drawable.news_category_2;
            } else if (cursor.getString(1).equals("3")) {
                categoryImage = R.drawable.news_category_3;
            } else if (cursor.getString(1).equals("4")) {
                categoryImage = R.drawable.news_category_4;
            }

            String image_url = cursor.getString(5);
            // The column may hold "" or the literal text "null"; both count as no image and end up
            // as "".
            if (!"".equals(image_url) && !"null".equals(image_url)) {
                image_url = Const.APPLICATION_URL + image_url;
            } else {
                image_url = "";
            }

            // Row Objectを生成
            MultiLineListRowImpl row = MultiLineListRowImpl.create();

            // 画像がなければローカルの画像、あればリモートの画像を設定します。
            if ("".equals(image_url)) {
                // A row without a server image shows the local no_image drawable instead.
                row.prefixImage(R.drawable.no_image);
            } else {
                row.setServerImageUrl(image_url);
            }

            // テキストを登録します
            row.setCategoryImage(categoryImage);
		    // Column 17 and then column 3 are added as the row's text lines, date above title,
		    // with 12 and 14 passed alongside them.
		    row.addText(cursor.getString(17), 12);
		    row.addText(cursor.getString(3), 14);

            row.setNewsId(cursor.getString(0));

		    items.add(row);

            // 終端まで続ける
		    isEof = cursor.moveToNext();
	    }

        // Closing here is possible because the rows hold Strings copied out of the cursor, not the
        // cursor itself.
        cursor.close();
        db.close();

	    // AdapterをListViewに適用
	    announcementList.setAdapter(new MultiLineListRowAdapter(getActivity(), R.layout.fragment_list_row, items));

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
