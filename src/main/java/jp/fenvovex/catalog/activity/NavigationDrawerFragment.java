/*
 * Builds a white single-choice ListView of thirteen string-resource titles and reports the tapped
 * row's index to the hosting Activity. The Activity must implement NavigationDrawerCallbacks, or
 * the cast in onAttach throws ClassCastException. The selected index lives in
 * mCurrentSelectedPosition, and selectItem is the one path that changes it: it records the index,
 * checks the row, closes the drawer and notifies the Activity, skipping each step whose target is
 * still null. The Activity calls setUp after its layout exists, so that closing the drawer and
 * isDrawerOpen can find the container view.
 */
package jp.fenvovex.catalog.activity;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import jp.fenvovex.catalog.R;

/**
 * ナビゲーションドロワー
 * 行0は初期ページ、行1〜12はtitle1〜title12の画面
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    /**
     * Starts at 0, so the first notification sent during creation selects row 0.
     */
    private int mCurrentSelectedPosition = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onAttach has already run, so the selectItem call below reaches the Activity. The list
        // and drawer are still null here, so those two steps are skipped.
        super.onCreate(savedInstanceState);
        // 起動時は初期ページを選択する
        selectItem(mCurrentSelectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = new ListView(getActivity());
        mDrawerListView.setBackgroundColor(Color.WHITE);
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Index 0 is the app name and 1 to 12 are title1 to title12, so a drawer position is also
        // this array's index. Adding or reordering entries shifts the numbers the Activity
        // receives.
        int[] ids = {R.string.app_name, R.string.title1, R.string.title2, R.string.title3, R.string.title4,
                R.string.title5, R.string.title6, R.string.title7, R.string.title8, R.string.title9,
                R.string.title10, R.string.title11, R.string.title12};
        String[] titles = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            titles[i] = getString(ids[i]);
        }
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_activated_1, titles));
        // Re-checks the row chosen before this view was created, for example row 0 selected in
        // onCreate.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return mDrawerListView;
    }

    /**
     * ドロワーを設定する
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
    }

    public boolean isDrawerOpen() {
        // Stays false until setUp has supplied a DrawerLayout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }
}
