/*
 * Builds the home screen, which has three parts: a ViewPager of banner images listed in the local
 * top_contents table, a row of menu images that each swap another fragment into R.id.container,
 * and a popup shown once on first launch. CustomPagerAdapter reads the image paths and move tags
 * once, in its constructor. Each page view carries its tag, so a tap can pick a product category.
 * The page-change listener moves the indicator and, using past_page, first_move and last_move,
 * jumps from page 4 to 0 or from 0 to 4 when a drag hits an end.
 */
package jp.fenvovex.catalog.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.fenvovex.catalog.R;
import jp.fenvovex.catalog.util.DbManager;
import jp.fenvovex.catalog.util.DownloadImageTask;
import jp.fenvovex.catalog.util.ViewPagerIndicator;

/**
 * ホームフラグメント
 */
public class HomeFragment extends Fragment {

	/**
	 * Dot indicator; onCreateView sets its count from the adapter, so there is one dot per
	 * top_contents row.
	 */
	private ViewPagerIndicator mViewPagerIndicator;
	/**
	 * Kept in a field so the listeners built in showPopupDialog can dismiss the dialog they belong
	 * to.
	 */
	private Dialog dlg;
	private ViewPager mViewPager;
	/**
	 * Set when a drag starts on page 4 after the previous drag started on 3, 4 or 0; cleared only
	 * when the jump to page 0 runs.
	 */
	private boolean first_move = false;
	/**
	 * Set when a drag starts on page 0 after the previous drag started on 4, 1, 0 or before any
	 * drag; cleared only when the jump to page 4 runs.
	 */
	private boolean last_move  = false;
	/**
	 * Page at the start of the previous drag; -1 means no drag has happened yet.
	 */
	private int past_page = -1;

	public static HomeFragment newInstance() {
		HomeFragment instance = new HomeFragment();
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout rootView = (LinearLayout)inflater.inflate(
				R.layout.fragment_home, container, false);

		CustomPagerAdapter adapter = new CustomPagerAdapter(getActivity());

		mViewPager = (ViewPager)rootView.findViewById(R.id.pager);
		mViewPager.setAdapter(adapter);
		mViewPagerIndicator = (ViewPagerIndicator)rootView.findViewById(R.id.indicator);
		mViewPagerIndicator.setCount(adapter.getCount());

		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				super.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Read at every state change, so at DRAGGING it is the page the finger started on,
				// and at IDLE it is the page that was settled on.
				int page = mViewPager.getCurrentItem();
				// pageを移動させる前に指を触れたとき
				if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					// Example: a drag that starts on page 3 sets past_page to 3 and lands on 4.
					// The next drag starts with past_page 3 and page 4, so first_move becomes true
					// and past_page becomes 4. If that drag settles back on 4, the IDLE branch
					// below sees 4 and 4 and jumps to page 0.
					if((past_page == 3 && page == 4)
							|| (past_page == 4 && page == 4)
							|| (past_page == 0 && page == 4)) {
						first_move = true;
					}
					if((past_page == 4 && page == 0)
							|| (past_page == 1 && page == 0)
							|| (past_page == 0 && page == 0)
							|| (past_page == -1 && page == 0)) {
						last_move = true;
					}
					// Assigned after both checks, so those checks compare with the previous drag's
					// start page and not the current one.
					past_page = page;
				}
				// pageを移動させたとき
				if (state == ViewPager.SCROLL_STATE_SETTLING) {
					// インジケータを設定
					mViewPagerIndicator.setCurrentPosition(page);
				}

				// 指が動いていないとき
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					// 最後のページから先へスクロールしたとき、最初のページへ戻す
					if (first_move == true && past_page == 4 && page == 4) {
						// Cleared before jumping, so a later IDLE on page 4 does not jump again
						// unless a new drag sets the flag.
						first_move = false;
						mViewPager.setCurrentItem(0);
						// インジケータを設定
						mViewPagerIndicator.setCurrentPosition(0);
						Log.d("TEST", "First Move Execute");
					}
					// 最初のページから前へスクロールしたとき、最後のページへ移す
					if (last_move == true && past_page == 0 && page == 0) {
						last_move = false;
						// Mirror of the jump above: a drag from page 0 that settles back on 0
						// wraps round to page 4.
						mViewPager.setCurrentItem(4);
						// インジケータを設定
						mViewPagerIndicator.setCurrentPosition(4);
						Log.d("TEST", "Last Move Execute");
					}
				}
			}
		});

		// トップページの新着情報一覧ボタン処理
		final ActionBar actionBar = getActivity().getActionBar();
		ImageView top_menu_news = (ImageView)rootView.findViewById(R.id.top_menu_news);
		top_menu_news.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionBar.setTitle(R.string.title3);
				// Each menu button replaces the container and adds a back-stack entry, so the back
				// key returns here, and onResume then puts back title1.
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(
						R.id.container, AnnouncementListFragment.newInstance());
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.addToBackStack("AnnouncementListFragment");
				fragmentTransaction.commit();
			}
		});

		// トップページの商品カテゴリ一覧ボタン処理
		ImageView top_menu_product = (ImageView)rootView.findViewById(R.id.top_menu_product);
		top_menu_product.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionBar.setTitle(R.string.title2);
				getActivity().setTitle(R.string.title2);
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragment = fragmentManager.beginTransaction();
				fragment.replace(R.id.container, ProductCategoryFragment.newInstance());
				fragment.addToBackStack(null);
				fragment.addToBackStack("ProductCategoryFragment");
				fragment.commit();
			}
		});

		// トップページの店頭検索ボタン処理
		ImageView top_menu_shop = (ImageView)rootView.findViewById(R.id.top_menu_shop);
		top_menu_shop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionBar.setTitle(R.string.title7);
				getActivity().setTitle(R.string.title7);
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragment = fragmentManager.beginTransaction();
				fragment.replace(R.id.container, StoreMenuFragment.newInstance());
				fragment.addToBackStack(null);
				fragment.addToBackStack("StoreMenuFragment");
				fragment.commit();
			}
		});

		// トップページのライフカテゴリ一覧ボタン処理
		ImageView top_menu_life = (ImageView)rootView.findViewById(R.id.top_menu_life);
		top_menu_life.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionBar.setTitle(R.string.title5);
				getActivity().setTitle(R.string.title5);
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragment = fragmentManager.beginTransaction();
				fragment.replace(R.id.container, LifeCategoryFragment.newInstance());
				fragment.addToBackStack(null);
				fragment.addToBackStack("LifeCategoryFragment");
				fragment.commit();
			}
		});

		// トップページのレシピ一覧ボタン処理
		ImageView top_menu_recipe = (ImageView)rootView.findViewById(R.id.top_menu_recipe);
		top_menu_recipe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionBar.setTitle(R.string.title4);
				getActivity().setTitle(R.string.title4);
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragment = fragmentManager.beginTransaction();
				fragment.replace(R.id.container, RecipeCatalogFragment.newInstance());
				fragment.addToBackStack(null);
				fragment.addToBackStack("RecipeCatalogFragment");
				fragment.commit();
			}
		});

		// トップページのオンラインショップボタン処理
		ImageView top_menu_online = (ImageView)rootView.findViewById(R.id.top_menu_onlineshop);
		top_menu_online.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the shop in an external app through ACTION_VIEW; no transaction is made,
				// so this fragment stays in place.
				Uri uri = Uri.parse("http://www.online-store.example");
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			}
		});

		// 初回起動時のポップアップ処理
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The default is null, so a key that was never written counts the same as "0".
		String is_initialize = sp.getString("is_initialize", null);
		if (is_initialize == null || is_initialize.equals("0")) {
			// The flag is written to "1" before the dialog shows. A later onCreateView, such as
			// after returning from the back stack, therefore skips the popup.
			sp.edit().putString("is_initialize", "1").commit();
			showPopupDialog();
		}

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, which resets the title after a menu fragment is popped off the
		// back stack.
		getActivity().getActionBar().setTitle(R.string.title1);
	}

	/**
	 * 初回起動時のポップアップを表示する
	 */
	private void showPopupDialog() {
		// Inflated with no parent because the AlertDialog supplies the window the view is placed
		// in.
		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_initialize, null);
		dlg = new AlertDialog.Builder(getActivity()).setView(view).create();
		ImageView popup_image = (ImageView)view.findViewById(R.id.home_popup_image);
		popup_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ダイアログを閉じる
				dlg.dismiss();
				// 指定のフラグメントに画面遷移
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragment = fragmentManager.beginTransaction();
				fragment.replace(R.id.container, PromotionsListFragment.newInstance());
				fragment.addToBackStack(null);
				fragment.addToBackStack("PromotionsListFragment");
				fragment.commit();
			}
		});
		ImageView close_image = (ImageView)view.findViewById(R.id.home_popup_close);
		close_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ダイアログを閉じる
				dlg.dismiss();
			}
		});
		// Tapping outside the dialog does not close it; the close image dismisses it.
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
	}

	/**
	 * ViewPager用のAdapterクラス
	 */
	static class CustomPagerAdapter extends PagerAdapter {
		/**
		 * Both arrays are indexed by row position in the query result: picture paths in
		 * mServerImages and move values in mServerTags.
		 */
		Context mContext;
		public String[] mServerImages = null;
		public String[] mServerTags   = null;

		public CustomPagerAdapter(Context context) {
			mContext = context;

			// 画像データの取得
			DbManager db = new DbManager(mContext);
			// Ordered by priority ascending, so the row with the lowest priority value becomes
			// page 0.
			Cursor c = db.query("SELECT id, move, picture FROM top_contents ORDER BY priority ASC;");
			// Sized from the cursor count; an empty table gives zero pages and an indicator count
			// of 0.
			mServerImages = new String[c.getCount()];
			mServerTags   = new String[c.getCount()];

			int i = 0;
			// moveToFirst returns false on an empty cursor, so the loop body never runs in that
			// case.
			for (boolean next=c.moveToFirst(); next; next=c.moveToNext()) {
				mServerImages[i] = c.getString(2);
				mServerTags[i] = c.getString(1);
				i++;
			}
			// The cursor and database are closed here; after construction the adapter uses only
			// the two arrays.
			c.close();
			db.close();
		}

		@Override
		public int getCount() {
			return mServerImages.length;
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			// instantiateItem returns the ImageView itself as the page key, so a view and a key
			// match when they are the same view.
			return ((View)o).equals(v);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = new ImageView(mContext);
			// The tag carries the row's move value to the click handler below.
			iv.setTag(mServerTags[position]);
			iv.setClickable(true);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// 広告ページをクリックした時の処理
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The cast needs the adapter's context to be an Activity, which holds because
					// onCreateView passes getActivity().
					FragmentManager fragmentManager = ((Activity)mContext).getFragmentManager();
					FragmentTransaction fragment = fragmentManager.beginTransaction();
					Bundle bundle = new Bundle();
					// Tags "4" to "8" map to categories "1" to "5", and any other tag maps to "1";
					// for example, tag "6" gives product_category_id "3".
					if (v.getTag().equals("4")) {
						bundle.putString("product_category_id", "1");
					} else if (v.getTag().equals("5")) {
						bundle.putString("product_category_id", "2");
					} else if (v.getTag().equals("6")) {
						bundle.putString("product_category_id", "3");
					} else if (v.getTag().equals("7")) {
						bundle.putString("product_category_id", "4");
					} else if (v.getTag().equals("8")) {
						bundle.putString("product_category_id", "5");
					} else {
						bundle.putString("product_category_id", "1");
					}
					ProductCatalogFragment productCatalog = ProductCatalogFragment.newInstance();
					productCatalog.setArguments(bundle);
					fragment.replace(R.id.container, productCatalog);
					fragment.addToBackStack(null);
					fragment.addToBackStack("ProductCatalogFragment");
					fragment.commit();
				}
			});
			// Added before the download starts, so the image appears in place when the task fills
			// the view.
			container.addView(iv);

			try {
				// 非同期処理による画像のダウンロード
				DownloadImageTask task = new DownloadImageTask(iv, mContext);
				// The request is the server base address plus the stored picture path. If creating
				// or starting the task throws, the exception is dropped and the page stays an
				// empty ImageView.
				task.execute("http://www.content-server.example" + mServerImages[position]);
			} catch (Exception e) {
			}
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View v = (View)object;
			// Removes the same view that instantiateItem added for this position.
			container.removeView(v);
		}
	}
}
