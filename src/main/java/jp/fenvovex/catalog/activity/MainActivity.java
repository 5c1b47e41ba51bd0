/*
 * Hosts the catalog app's single screen: a navigation drawer picks which fragment fills the
 * container, and at launch, or on resuming more than an hour after the last recorded timestamp,
 * the catalog data is downloaded and the local SQLite tables are rebuilt from it. Startup goes
 * through onCreate (connectivity check, push flags, timestamp) into initializeInBackground. Its
 * callback empties and refills the tables, stores the user id and starts registerInBackground,
 * which registers for push messages, reports the token and then chooses the first screen. State is
 * shared through the default SharedPreferences keys push_flg, push_move_flg,
 * background_move_timestamp, device_token and user_id, and through the AppManager singleton's user
 * object.
 */
package jp.fenvovex.catalog.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.fenvovex.catalog.R;
import jp.fenvovex.catalog.fragment.AboutFragment;
import jp.fenvovex.catalog.fragment.AnnouncementListFragment;
import jp.fenvovex.catalog.fragment.HomeFragment;
import jp.fenvovex.catalog.fragment.HowtoFragment;
import jp.fenvovex.catalog.fragment.InitializeFragment;
import jp.fenvovex.catalog.fragment.LifeCategoryFragment;
import jp.fenvovex.catalog.fragment.LinkFragment;
import jp.fenvovex.catalog.fragment.ProductCategoryFragment;
import jp.fenvovex.catalog.fragment.PromotionsListFragment;
import jp.fenvovex.catalog.fragment.RecipeCatalogFragment;
import jp.fenvovex.catalog.fragment.StoreMenuFragment;
import jp.fenvovex.catalog.fragment.UserRegistryFragment;
import jp.fenvovex.catalog.util.AppManager;
import jp.fenvovex.catalog.util.AsyncCallback;
import jp.fenvovex.catalog.util.AsyncManager;
import jp.fenvovex.catalog.util.DbManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives drawer taps through the NavigationDrawerCallbacks interface. It also owns the back-key
 * handling, the startup sync and the push-registration sequence, so all screen switches outside
 * the fragments pass through here.
 */
public class MainActivity extends FragmentActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks
{
	/**
	 * Log tag for every Log.d call in this activity.
	 */
	final String TAG = "MainActivity";
    /**
     * Drawer fragment found in onCreate. onCreateOptionsMenu asks it whether the drawer is open
     * before touching the menu, so it must be assigned before the first menu pass.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Current screen title. onSectionAttached and onPrepareOptionsMenu set it from the same
     * position-to-string mapping.
     */
    private CharSequence mTitle;
    /**
     * Stays null until initializeInBackground first runs, and is "1" from then on. onResume uses
     * it to choose between running the first sync and running the hourly re-sync check.
     */
    private String initialize_flag;

	/**
	 * Push client, fetched in the sync callback and fetched again inside the registration task if
	 * it is still null there.
	 */
	private GoogleCloudMessaging gcm;
	/**
	 * Progress dialog of the running sync, or null when none is showing. Both completion callbacks
	 * dismiss it and reset it to null, so the dismiss happens only once.
	 */
	private ProgressDialog dialog = null;
	/**
	 * Set to this activity in onCreate. onBackPressed, onUserLeaveHint and onResume read
	 * preferences through it, so it has to be assigned before any of them run.
	 */
	private Context context = null;
	/**
	 * Drawer position last handled by onSectionAttached. onPrepareOptionsMenu reads it to rebuild
	 * mTitle.
	 */
	private int active_number;
	/**
	 * Network-error dialog built by networkDialog. Its click listeners read this field to dismiss
	 * it.
	 */
	private Dialog dlg;
	/**
	 * Screen wake lock. Each initializeInBackground call creates and acquires a new one into this
	 * field, and initializeFailed or registerInBackground releases it.
	 */
	private PowerManager.WakeLock lock;
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // The layout must be set before the drawer fragment and drawer_layout can be looked up by
        // id below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        Log.d(TAG, "onCreate ... ");
        // The drawer is a framework fragment, so it is looked up with getFragmentManager rather
        // than the support manager of FragmentActivity.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Set up the drawer.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        
        // The title starts at title1, the same string onSectionAttached uses for position 1.
        setTitle(R.string.title1);
        mTitle = getTitle();
        
        // Held for the listeners and async callbacks below, which need a Context after this method
        // returns.
        context=MainActivity.this;
        
		// When offline, the app does not sync here; it only shows the dialog, and both of the
		// dialog's controls close the activity. initialize_flag stays null, so onResume still
		// tries a sync if the network is up by the time it runs.
		boolean net = isConnected(getApplicationContext());
		if(!net)
		{
			networkDialog();
		}
		else
		{
	        // プッシュ通知からきたか
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// The app was opened from a push notification. The flag is consumed here: notification
			// id 1 is cleared, the title is set to the announcement title, and push_move_flg is
			// set so the registration task opens the announcement list instead of Home.
			Boolean push_flg = sp.getBoolean("push_flg", false);
			if(push_flg){
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				notificationManager.cancel(1);
				getActionBar().setTitle(R.string.title3);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("push_flg", false);
				editor.putBoolean("push_move_flg", true);
				editor.commit();
			}
	        
			// バックグランドから戻ってきたときに判定するためにフラグを保持する
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			// Stamps the launch time so onResume's one-hour check measures from now. On the
			// onResume that follows this launch the gap is a few milliseconds, so no second sync
			// starts. The sync is then started, which also sets initialize_flag.
			pref.edit().putLong("background_move_timestamp", System.currentTimeMillis()).commit();
			
	        /*
	    	 *  サーバ更新処理
	    	 */
	    	initializeInBackground();
	    	
	    }
    }

    /**
     * Swaps the container's fragment for the tapped drawer row and then updates the title. Each
     * transaction goes onto the back stack so that onBackPressed can walk back through the
     * screens.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) 
    {
        // update the main content by replacing fragments
    	FragmentManager fragmentManager = getFragmentManager();
    	// One transaction yields one back-stack entry. The entry keeps the name from the last
    	// addToBackStack call, so each entry is named after the fragment class it shows, and
    	// onBackPressed compares those names.
    	FragmentTransaction fragment = fragmentManager.beginTransaction();

    	// バックキーが効くようにBack Stack へ追加する
    	fragment.addToBackStack(null);

		// Positions map to screens: 0 initial page, 1 Home, 2 products, 3 announcements, 4
		// recipes, 5 living design, 6 promotions, 7 stores, 8 external shop, 9 links, 10 About, 11
		// user settings, 12 how-to. Any other position commits nothing.
		if( position == 0 )
        {
        	//初期ページ
        	fragment.addToBackStack("InitializeFragment");
        	// Each branch commits only after replace, so the fragment shown and the back-stack
        	// name always come from the same branch.
        	fragment.replace(R.id.container, InitializeFragment.newInstance()).commit();
        }
        else if( position == 1 )
        {
        	//ホーム
        	fragment.addToBackStack("HomeFragment");
        	fragment.replace(R.id.container, HomeFragment.newInstance()).commit();
        }
        else if( position == 2 )
        {
        	//Product
        	fragment.addToBackStack("ProductCategoryFragment");
        	fragment.replace(R.id.container, ProductCategoryFragment.newInstance()).commit();
        }
        else if( position == 3 )
        {
        	//お知らせ
        	fragment.addToBackStack("AnnouncementListFragment");
        	fragment.replace(R.id.container, AnnouncementListFragment.newInstance()).commit();
        }
        else if( position == 4 )
        {
        	//レシピ
        	fragment.addToBackStack("RecipeCatalogFragment");
        	fragment.replace(R.id.container, RecipeCatalogFragment.newInstance()).commit();
        }
        else if( position == 5 )
        {
        	//リビングデザイン
        	fragment.addToBackStack("LifeCategoryFragment");
        	fragment.replace(R.id.container, LifeCategoryFragment.newInstance()).commit();
        }
        else if( position == 6 )
        {
        	//プロモーション
        	fragment.addToBackStack("PromotionsListFragment");
        	fragment.replace(R.id.container, PromotionsListFragment.newInstance()).commit();
        }
        else if( position == 7 )
        {
        	//店舗一覧
        	fragment.addToBackStack("StoreMenuFragment");
        	fragment.replace(R.id.container, StoreMenuFragment.newInstance()).commit();
        }
        else if( position == 8 )
        {
        	//WOP購入
        	Uri uri = Uri.parse("http://shop.example");
        	// Position 8 leaves the app for a browser through ACTION_VIEW. The begun transaction
        	// is never committed, so the container keeps its current fragment, but
        	// onSectionAttached still records 8 and sets title8.
        	Intent i = new Intent(Intent.ACTION_VIEW, uri);
        	startActivity(i);

        }
        else if( position == 9 )
        {
        	//オススメサイト
        	fragment.addToBackStack("LinkFragment");
        	fragment.replace(R.id.container, LinkFragment.newInstance()).commit();
        }
        else if( position == 10 )
        {
        	//About
        	fragment.addToBackStack("AboutFragment");
        	fragment.replace(R.id.container, AboutFragment.newInstance()).commit();
        }
        else if( position == 11 )
        {
        	//設定
        	fragment.addToBackStack("UserRegistryFragment");
        	fragment.replace(R.id.container, UserRegistryFragment.newInstance()).commit();
        }
        else if( position == 12 )
        {
        	//How to
        	fragment.addToBackStack("HowtoFragment");
        	fragment.replace(R.id.container, HowtoFragment.newInstance()).commit();
        }

        // Runs for every position, including 0 and 8, so active_number always follows the last
        // tap.
        onSectionAttached(position);
    }

    /**
     * Maps a drawer position to its title string and shows it on the action bar. Positions 1 to 12
     * use title1 to title12; position 0 or any other number changes only active_number.
     */
    public void onSectionAttached(int number) 
    {
    	// Recorded before the switch so that onPrepareOptionsMenu can rebuild mTitle later, even
    	// for positions with no title case.
    	active_number = number;
        ActionBar actionBar = getActionBar();
        // Example: number 3 sets mTitle to title3 and puts it on the action bar; number 0 hits no
        // case and the bar keeps its title.
        switch (number) 
        {
        case 1:
            mTitle = getString(R.string.title1);
            actionBar.setTitle(mTitle);
            break;
        case 2:
            mTitle = getString(R.string.title2);
            actionBar.setTitle(mTitle);
            break;
        case 3:
            mTitle = getString(R.string.title3);
            actionBar.setTitle(mTitle);
            break;
        case 4:
            mTitle = getString(R.string.title4);
            actionBar.setTitle(mTitle);
            break;
        case 5:
            mTitle = getString(R.string.title5);
            actionBar.setTitle(mTitle);
            break;
        case 6:
            mTitle = getString(R.string.title6);
            actionBar.setTitle(mTitle);
            break;
        case 7:
            mTitle = getString(R.string.title7);
            actionBar.setTitle(mTitle);
            break;
        case 8:
            mTitle = getString(R.string.title8);
            actionBar.setTitle(mTitle);
            break;
        case 9:
            mTitle = getString(R.string.title9);
            actionBar.setTitle(mTitle);
            break;
        case 10:
            mTitle = getString(R.string.title10);
            actionBar.setTitle(mTitle);
            break;
        case 11:
            mTitle = getString(R.string.title11);
            actionBar.setTitle(mTitle);
            break;
        case 12:
            mTitle = getString(R.string.title12);
            actionBar.setTitle(mTitle);
            break;
        }
    }

    /**
     * Resets the action bar to standard navigation with the title visible. It is called after the
     * menu is inflated, while the drawer is closed.
     */
    public void restoreActionBar() 
    {
    	ActionBar actionBar = getActionBar();
    	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    	actionBar.setDisplayShowTitleEnabled(true);
    }

    /**
     * With the drawer closed, the main menu is inflated and the bar restored, and true shows it.
     * With the drawer open, only the default handling runs, so the main menu items are left out.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        if (!mNavigationDrawerFragment.isDrawerOpen()) 
        {
            // Only show items in the action bar relevant to this screen if the drawer is not showing.
        	// Otherwise, let the drawer decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, menu);
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * No item of this activity's own is handled; every selection goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * With more than two back-stack entries, back returns to the nearest earlier screen that is
     * different from the current one, skipping entries of the same fragment. Otherwise it records
     * the timestamp and defers to the default back handling.
     */
    @Override
    public void onBackPressed()
    {
        FragmentManager fm = getFragmentManager();
    	// Two or fewer entries means the user is at or near the first screen, so the default
    	// handling runs instead of the name search.
    	if(fm.getBackStackEntryCount() > 2)
    	{
          int count = fm.getBackStackEntryCount();
          // The top entry's name identifies the screen currently shown.
          String active_fragment = fm.getBackStackEntryAt(count - 1).getName();
          // Stays 2 when every entry carries the same name as the top, so the pop then lands on
          // entry 2.
          int target_fragment = 2;
          
          if(active_fragment != null)
          {
	          // Scans from the top down for the first entry whose name differs. Example: names
	          // [Home, Product, Life, Life] with count 4; i=3 and i=2 match Life, i=1 is Product,
	          // so target_fragment becomes 1.
	          for (int i = count - 1; i >= 0; i--)
	          {
	        	  if(fm.getBackStackEntryAt(i) != null)
	        	  {
		        	  if(!active_fragment.equals(fm.getBackStackEntryAt(i).getName()))
		        	  {
		        		  target_fragment = i;
		        		  // Setting i to -1 ends the loop after the first match.
		        		  i = -1;
		        	  }
	        	  }
	          }
	          
	          if(target_fragment >= 0)
	          {
	              // Flag 0 pops everything above the target entry and keeps the target itself. In
	              // the example, entries 2 and 3 go and Product is shown again.
	              fm.popBackStack(fm.getBackStackEntryAt(target_fragment).getId(), 0);
	          }
	          else
	          {
	              fm.popBackStack();
	          }
          }
    	  else
    	  {
              // An unnamed top entry cannot be compared, so exactly one entry is popped.
              fm.popBackStack();
    	  }
    	}
    	else
    	{
	        // バックグランドから戻ってきたときに判定するためにフラグを保持する
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			// Stamps the time before leaving so that onResume can judge how long the app was away.
			pref.edit().putLong("background_move_timestamp", System.currentTimeMillis()).commit();
			Log.d(TAG, "onBackPress ... " + System.currentTimeMillis());
    		super.onBackPressed();
    	}
    }

    /**
     * Only logs after passing the result to the default handling; no request code is acted on
     * here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult ... ");
    }

    /**
     * サーバ通信処理
     */
    private void initializeInBackground()
    {
    	// Sets initialize_flag, shows a blocking spinner, holds the screen on, and downloads the
    	// initialization JSON through AsyncManager with the user's uuid. The callbacks then
    	// rebuild the tables or fall back to initializeFailed.
    	Log.d(TAG, "initializeInBackground");
    	// Marked before the request finishes, so a failed sync still counts as done for onResume.
    	// After that, only the one-hour rule can start another sync.
    	initialize_flag = "1";
        AppManager app = AppManager.getInstance();
        // app.user.uuid must already be filled in by AppManager, because it is joined to the query
        // string as is.
        String url = "http://catalog-app.example/front/initialize_android" + "?uiid=" + app.user.uuid;

    	// 起動中ダイアログ
    	dialog = new ProgressDialog(MainActivity.this);
    	dialog.setMessage("起動中");
    	dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	// The spinner cannot be dismissed by the user, so it stays until one of the callbacks
    	// below dismisses it.
    	dialog.setCancelable(false);

		// スリープを拒否する
		PowerManager pMgr= (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A new lock is created on every call and overwrites the field. It is released in
		// initializeFailed on failure, and in registerInBackground on success.
		lock = pMgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "CATALOG_LOCK_TAG");
		lock.acquire();		
        
        // AsyncManager calls these hooks around the request. onPostExecute receives the response
        // body and onCancelled receives nothing.
        AsyncManager  asyncManager = new AsyncManager(new AsyncCallback() 
        {
   			@Override
   			public void onPreExecute() 
            {
				// Runs when the request begins, so the spinner covers the whole download.
				dialog.show();
			}

			@Override
			public void onProgressUpdate(int progress) 
            {
				dialog.setProgress(progress);
			}

			@Override
			public void onPostExecute(String result) 
            {
				// Any exception up to starting the registration task lands in the single outer
				// catch. That includes unparsable JSON, a missing list key, or a missing user_id.
				try
				{
					// JSONを解析する（読めない応答ではテーブルを消さない）
					JSONObject json = new JSONObject(result);

					// For each synced table, the code creates the table if it does not exist and
					// then deletes all rows. Each sync therefore replaces the table contents
					// completely with what the server sends.
					DbManager db = new DbManager(context);
					String sql = "";
					
					// テーブルがなければ作成する
					sql  = "CREATE TABLE IF NOT EXISTS store (";
					sql += "id INTEGER PRIMARY KEY AUTOINCREMENT,";
					sql += "prefecture_id INTEGER,";
					sql += "store_category_id INTEGER,";
					sql += "store_category_name TEXT,";
					sql += "store_area_category_id INTEGER,";
					sql += "store_area_category_name TEXT,";
					sql += "store_name TEXT,";
					sql += "red_text TEXT,";
					sql += "post_number TEXT,";
					sql += "address TEXT,";
					sql += "sales_time TEXT, ";
					sql += "holiday TEXT, ";
					sql += "tel TEXT, ";
					sql += "fax TEXT, ";
					sql += "url_title1 TEXT, url1 TEXT, ";
					sql += "url_title2 TEXT, url2 TEXT, ";
					sql += "url_title3 TEXT, url3 TEXT, ";
					sql += "lng TEXT, lat TEXT, ";
					sql += "picture TEXT, ";
					sql += "priority INTEGER);";
					// CREATE runs before DELETE so that the DELETE never fails on a first install,
					// where the table does not exist yet.
					db.execute(sql);
					sql = "DELETE FROM store;";
					db.execute(sql);
					
					// テーブルがなければ作成する
					sql  = "CREATE TABLE IF NOT EXISTS store_brand (";
					sql += "id INTEGER PRIMARY KEY AUTOINCREMENT,";
					sql += "store_id INTEGER,";
					sql += "brand_id INTEGER);";
					db.execute(sql);
			
					sql = "DELETE FROM store_brand;";
					db.execute(sql);
					
					// テーブルがなければ作成する
					sql  = "CREATE TABLE IF NOT EXISTS brand_store (";
					sql += "id INTEGER PRIMARY KEY AUTOINCREMENT,";
					sql += "brand_name TEXT,";
					sql += "priority INTEGER);";
					db.execute(sql);
			
					sql = "DELETE FROM brand_store;";
					db.execute(sql);
					
					// テーブルがなければ作成する
					sql  = "CREATE TABLE IF NOT EXISTS brand (";
					sql += "id INTEGER PRIMARY KEY AUTOINCREMENT,";
					sql += "brand_name TEXT,";
					sql += "priority INTEGER);";
					db.execute(sql);
			
					sql = "DELETE FROM brand;";
					db.execute(sql);
					
					// テーブルがなければ作成する
					sql  = "CREATE TABLE IF NOT EXISTS store_area_category (";
					sql += "id INTEGER PRIMARY KEY AUTOINCREMENT,";
					sql += "store_area_category_name TEXT,";
					sql += "priority INTEGER);";
					db.execute(sql);
			
					sql = "DELETE FROM store_area_category;";
					db.execute(sql);
					
					// テーブルがなければ作成する
					sql  = "CREATE TABLE IF NOT EXISTS news (";
					sql += "id INTEGER PRIMARY KEY AUTOINCREMENT,";
					sql += "category_id INTEGER, area_id INTEGER, ";
					sql += "title TEXT,";
					sql += "message TEXT,";
					sql += "picture TEXT, ";
					sql += "picture_url TEXT,";
					sql += "url_title1 TEXT, url1 TEXT, ";
					sql += "url_title2 TEXT, url2 TEXT, ";
					sql += "url_title3 TEXT, url3 TEXT, ";
					sql += "url_title4 TEXT, url4 TEXT, ";
					sql += "url_title5 TEXT, url5 TEXT,";
					sql += "created_at TEXT, created_at_full TEXT);";
					db.execute(sql);

					sql = "DELETE FROM news;";
					db.execute(sql);
					
					// テーブルがなければ作成する
					sql  = "CREATE TABLE IF NOT EXISTS promotion (";
					sql += "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
					sql += "title TEXT,";
					sql += "message TEXT,";
					sql += "picture TEXT,";
					sql += "picture_rate REAL,";
					sql += "url_title TEXT, url TEXT, ";
					sql += "store_only_flag INTEGER,";
					sql += "created_at TEXT);";
					db.execute(sql);
					
					sql = "DELETE FROM promotion;";
					db.execute(sql);

					// テーブルがなければ作成する
					sql  = "CREATE TABLE IF NOT EXISTS recipe_category (";
					sql += "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
					sql += "category_name TEXT, ";
					sql += "picture TEXT, ";
					sql += "priority INTEGER);";
					db.execute(sql);
			
					sql = "DELETE FROM recipe_category;";
					db.execute(sql);
					
					// テーブルがなければ作成する
					sql  = "CREATE TABLE IF NOT EXISTS recipe_catalog (";
					sql += "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
					sql += "category_id INTEGER, ";
					sql += "catalog_name TEXT, ";
					sql += "pdf TEXT, ";
					sql += "pdf_date TEXT, ";
					sql += "pdf_full_date TEXT, ";
					sql += "pdf_size TEXT,";
					sql += "priority INTEGER);";
					db.execute(sql);
			
					sql = "DELETE FROM recipe_catalog;";
					db.execute(sql);
					
					
					// テーブルがなければ作成する
					sql  = "CREATE TABLE IF NOT EXISTS study_category (";
					sql += "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
					sql += "category_name TEXT, ";
					sql += "picture TEXT, ";
					sql += "priority INTEGER);";
					db.execute(sql);
			
					sql = "DELETE FROM study_category;";
					db.execute(sql);
					
					// テーブルがなければ作成する
					sql  = "CREATE TABLE IF NOT EXISTS study_catalog (";
					sql += "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
					sql += "category_id INTEGER, ";
					sql += "catalog_name TEXT, ";
					sql += "picture TEXT, ";
					sql += "pdf TEXT, ";
					sql += "pdf_date TEXT, ";
					sql += "pdf_full_date TEXT, ";
					sql += "pdf_size TEXT,";
					sql += "priority INTEGER);";
					db.execute(sql);
			
					sql = "DELETE FROM study_catalog;";
					db.execute(sql);
					
					// テーブルがなければ作成する
					sql  = "CREATE TABLE IF NOT EXISTS product_category (";
					sql += "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
					sql += "brand_id INTEGER, ";
					sql += "category_name TEXT, ";
					sql += "picture TEXT, ";
					sql += "priority INTEGER);";
					db.execute(sql);
			
					sql = "DELETE FROM product_category;";
					db.execute(sql);
					
					// テーブルがなければ作成する
					sql  = "CREATE TABLE IF NOT EXISTS product_catalog (";
					sql += "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
					sql += "category_id INTEGER, ";
					sql += "catalog_name TEXT, ";
					sql += "pdf TEXT, ";
					sql += "pdf_date TEXT, ";
					sql += "pdf_full_date TEXT, ";
					sql += "pdf_size TEXT,";
					sql += "priority INTEGER);";
					db.execute(sql);
			
					sql = "DELETE FROM product_catalog;";
					db.execute(sql);
					
					// テーブルがなければ作成する
					sql  = "CREATE TABLE IF NOT EXISTS top_contents (";
					sql += "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
					sql += "move INTEGER, ";
					sql += "picture TEXT, ";
					sql += "priority INTEGER);";
					db.execute(sql);
			
					sql = "DELETE FROM top_contents;";
					db.execute(sql);
					
					// テーブルがなければ作成する
					sql  = "CREATE TABLE IF NOT EXISTS promotion_use (";
					sql += "id INTEGER PRIMARY KEY AUTOINCREMENT,";
					sql += "promotion_id INTEGER);";
					// promotion_use, the three *_pdf tables and the three *_pdf_date tables are
					// only created, never emptied, so their rows survive every sync.
					db.execute(sql);
					
					// テーブルがなければ作成する
					sql  = "CREATE TABLE IF NOT EXISTS product_pdf (";
					sql += "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
					sql += "product_id INTEGER, ";
					sql += "save_pdf TEXT);";
					db.execute(sql);
					
					// テーブルがなければ作成する
					sql  = "CREATE TABLE IF NOT EXISTS study_pdf (";
					sql += "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
					sql += "study_id INTEGER, ";
					sql += "save_pdf TEXT);";
					db.execute(sql);
					
					// テーブルがなければ作成する
					sql  = "CREATE TABLE IF NOT EXISTS recipe_pdf (";
					sql += "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
					sql += "recipe_id INTEGER, ";
					sql += "save_pdf TEXT);";
					db.execute(sql);
					
					sql  = "CREATE TABLE IF NOT EXISTS product_pdf_date (";
					sql += "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
					sql += "pdf_date TEXT);";
					db.execute(sql);

					// テーブルがなければ作成する
					sql  = "CREATE TABLE IF NOT EXISTS study_pdf_date (";
					sql += "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
					sql += "pdf_date TEXT);";
					db.execute(sql);
					
					// テーブルがなければ作成する
					sql  = "CREATE TABLE IF NOT EXISTS recipe_pdf_date (";
					sql += "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
					sql += "pdf_date TEXT);";
					db.execute(sql);
					
					// Run after all the DELETEs, so the space of the removed rows is reclaimed
					// before the inserts.
					db.execute("VACUUM");
					


            		// 店舗list
            		JSONArray store_list = json.getJSONArray("store_list");
            		// Every list below follows the same pattern: getJSONArray throws if the key is
            		// absent, which aborts the whole sync through the outer catch. Inside the
            		// loop, each row has its own try.
            		for (int i=0; i< store_list.length(); i++)
            		{
            	        // A row that fails is dropped silently and the loop continues. A row fails
            	        // when a key is missing (getString throws) or when its insert fails, for
            	        // example on a duplicate id, since ids are given explicitly.
            	        try
            	        {
	            			JSONObject store = store_list.getJSONObject(i);
	            	        // Every value goes through sqlValue and becomes a quoted SQL literal,
	            	        // numbers included. The INTEGER and REAL columns then convert text
	            	        // like '12' back to numbers on insert.
	            	        sql = 	"INSERT INTO store " +
	            	        		"(id, prefecture_id, store_category_id, store_category_name, store_area_category_id, store_area_category_name, store_name, red_text, post_number, address, sales_time, holiday, tel, fax, url_title1, url1, url_title2, url2, url_title3, url3, lng, lat, picture, priority) " + 
	            	        		"VALUES(" + sqlValue(store, "id") 
	            	        		+ ", " + sqlValue(store, "prefecture_id") 
	            	        		+ ", " + sqlValue(store, "store_category_id") 
	            	        		+ ", " + sqlValue(store, "store_category_name") 
	            	        		+ ", " + sqlValue(store, "store_area_category_id") 
	            	        		+ ", " + sqlValue(store, "store_area_category_name") 
	            	        		+ ", " + sqlValue(store, "store_name") 
	            	        		+ ", " + sqlValue(store, "red_text") 
	            	        		+ ", " + sqlValue(store, "post_number") 
	            	        		+ ", " + sqlValue(store, "address") 
	            	        		+ ", " + sqlValue(store, "sales_time") 
	            	        		+ ", " + sqlValue(store, "holiday") 
	            	        		+ ", " + sqlValue(store, "tel") 
	            	        		+ ", " + sqlValue(store, "fax") 
	            	        		+ ", " + sqlValue(store, "url_title1") 
	            	        		+ ", " + sqlValue(store, "url1") 
	            	        		+ ", " + sqlValue(store, "url_title2") 
	            	        		+ ", " + sqlValue(store, "url2") 
	            	        		+ ", " + sqlValue(store, "url_title3") 
	            	        		+ ", " + sqlValue(store, "url3") 
	            	        		+ ", " + sqlValue(store, "lng") 
	            	        		+ ", " + sqlValue(store, "lat") 
	            	        		+ ", " + sqlValue(store, "picture") 
	            	        		+ ", " + sqlValue(store, "priority")
	            	        		+ ");";
	        	    		db.execute(sql);
            	        }
            	        catch( Exception e )
            	        {
            	        }
            		}

            		// 店舗のbrandデータ
            		JSONArray store_brand_list = json.getJSONArray("store_brand_list");
            		for (int i=0; i< store_brand_list.length(); i++)
            		{
            	        try
            	        {
	            			JSONObject data = store_brand_list.getJSONObject(i);
	            	        sql = "INSERT INTO store_brand (id, store_id, brand_id) VALUES(" + sqlValue(data, "id") + ", " + sqlValue(data, "store_id") + ", " + sqlValue(data, "brand_id") + ");";
	        	    		db.execute(sql);
            	        }
            	        catch( Exception e )
            	        {
            	        }
            		}

            		// 店舗のbrand_nameデータ
            		JSONArray brand_list = json.getJSONArray("brand_list");
            		for (int i=0; i< brand_list.length(); i++)
            		{
            	        try
            	        {
	            			JSONObject data = brand_list.getJSONObject(i);
	            	        sql = "INSERT INTO brand (id, brand_name, priority) VALUES(" 
	            	        											+ sqlValue(data, "id") + ", " 
	            	        											+ sqlValue(data, "brand_name") + ", " 
	            	        											+ sqlValue(data, "priority") + ");";
	        	    		db.execute(sql);
            	        }
            	        catch( Exception e )
            	        {
            	        }
            		}

            		// 店舗のbrand_nameデータ
            		JSONArray brand_store_list = json.getJSONArray("brand_store_list");
            		for (int i=0; i< brand_store_list.length(); i++)
            		{
            	        try
            	        {
	            			JSONObject data = brand_store_list.getJSONObject(i);
	            	        sql = "INSERT INTO brand_store (id, brand_name, priority) VALUES(" 
	            	        											+ sqlValue(data, "id") + ", " 
	            	        											+ sqlValue(data, "brand_name") + ", " 
	            	        											+ sqlValue(data, "priority") + ");";
	        	    		db.execute(sql);
            	        }
            	        catch( Exception e )
            	        {
            	        }
            		}

            		// 店舗の店舗エリアデータ
            		JSONArray store_area_category_list = json.getJSONArray("store_area_category_list");
            		for (int i=0; i< store_area_category_list.length(); i++)
            		{
            	        try
            	        {
	            			JSONObject data = store_area_category_list.getJSONObject(i);
	            	        sql = 	"INSERT INTO store_area_category (id, store_area_category_name, priority)"+
	            	        		" VALUES(" + sqlValue(data, "id") + ", " + sqlValue(data, "store_area_category_name") + ", " + sqlValue(data, "priority") + ");";
	        	    		db.execute(sql);
            	        }
            	        catch( Exception e )
            	        {
            	        }
            		}
            		
            		// お知らせ
            		JSONArray announcement_list = json.getJSONArray("news_list");
            		for (int i=0; i< announcement_list.length(); i++)
            		{
            	        try
            	        {
	            			// The server's announcement_category_id and announcement_area_id fill
	            			// category_id and area_id. The updated_at and updated_at_full values
	            			// fill the created_at columns.
	            			JSONObject data = announcement_list.getJSONObject(i);
	            			// created_atの処理
	            	        sql = 	"INSERT INTO news ("+
	            	        		"id, category_id, area_id, " + 
					        		"title, " + 
					        		"message, " + 
					        		"picture, picture_url, " +
					        		"url_title1, url1, url_title2, url2, url_title3, url3, url_title4, url4, url_title5, url5," +
					        		"created_at, created_at_full) " + 
	    							"VALUES(" + 
	            	        		sqlValue(data, "id") + ", " + sqlValue(data, "announcement_category_id") + ", " + sqlValue(data, "announcement_area_id") + ", "+
	            	        		sqlValue(data, "title") + ", " + 
	            	        		sqlValue(data, "message") + ", " +
	            	        		sqlValue(data, "picture") + ", " +
	            	        		sqlValue(data, "picture_url") + ", " +
	            	        		sqlValue(data, "url_title1") + ", " + sqlValue(data, "url1") + ", " +
					        		sqlValue(data, "url_title2") + ", " + sqlValue(data, "url2") + ", " +
					        		sqlValue(data, "url_title3") + ", " + sqlValue(data, "url3") + ", " +
					        		sqlValue(data, "url_title4") + ", " + sqlValue(data, "url4") + ", " +
					        		sqlValue(data, "url_title5") + ", " + sqlValue(data, "url5") + ", " +
	            	        		sqlValue(data, "updated_at") + ", " + sqlValue(data, "updated_at_full") + ");";
	        	    		db.execute(sql);
            	        }
            	        catch( Exception e )
            	        {
            	        }
            		}
            		
            		// プロモーション
            		JSONArray promotion_list = json.getJSONArray("promotion_list");
            		for (int i=0; i< promotion_list.length(); i++)
            		{
            	        try
            	        {
	            			// As with news, created_at is filled from the server's updated_at.
	            			JSONObject data = promotion_list.getJSONObject(i);
	            			// created_atの処理
	            	        sql = 	"INSERT INTO promotion ("+
	            	        		"id, title, message, picture, picture_rate, url_title, url, store_only_flag,created_at) " + 
	    							"VALUES(" + 
	            	        		sqlValue(data, "id") 	+ ", "+
	            	        		sqlValue(data, "title") + ", " + 
	            	        		sqlValue(data, "message") + ", " +
	            	        		sqlValue(data, "picture") + ", " +
	            	        		sqlValue(data, "picture_rate") + ", " +
	            	        		sqlValue(data, "url_title") + ", " + sqlValue(data, "url") +", " +
	            	        		sqlValue(data, "store_only_flag") +", " + 
	            	        		sqlValue(data, "updated_at") + ");";
	        	    		db.execute(sql);
            	        }
            	        catch( Exception e )
            	        {
            	        }
            		}
            		
            		// レシピカテゴリリスト
            		JSONArray recipe_category_list = json.getJSONArray("recipe_category_list");
            		for (int i=0; i< recipe_category_list.length(); i++)
            		{
            	        try
            	        {
	            			JSONObject data = recipe_category_list.getJSONObject(i);
	            	        sql = 	"INSERT INTO recipe_category" +
	            	        		" (id, category_name, picture, priority) VALUES(" 
	            	        		+ sqlValue(data, "id") + ", " 
	            	        		+ sqlValue(data, "recipe_category_name") + ", " 
	            	        		+ sqlValue(data, "picture") + ", " 
	            	        		+ sqlValue(data, "priority") +");";
	        	    		db.execute(sql);
            	        }
            	        catch( Exception e )
            	        {
            	        }
            		}
            		
            		// レシピカタログリスト
            		JSONArray recipe_catalog_list = json.getJSONArray("recipe_catalog_list");
            		for (int i=0; i< recipe_catalog_list.length(); i++)
            		{
            	        try
            	        {
	            			JSONObject data = recipe_catalog_list.getJSONObject(i);
	            	        sql = 	"INSERT INTO recipe_catalog" +
	            	        		" (id, category_id, catalog_name, pdf, pdf_date, pdf_full_date, pdf_size, priority) VALUES(" 
	            	        		+ sqlValue(data, "id") + ", " 
	            	        		+ sqlValue(data, "recipe_category_id") + ", " 
	            	        		+ sqlValue(data, "recipe_catalog_name") + ", " 
	            	        		+ sqlValue(data, "pdf") + ", "
	            	        		+ sqlValue(data, "pdf_date") + ", "
	            	        		+ sqlValue(data, "pdf_full_date") + ", "
	            	        		+ sqlValue(data, "pdf_size") + ", "
	            	        		+ sqlValue(data, "priority") +");";
	        	    		db.execute(sql);
            	        }
            	        catch( Exception e )
            	        {
            	        }
            		}

            		// スタディカテゴリリスト
            		JSONArray study_category_list = json.getJSONArray("study_category_list");
            		for (int i=0; i< study_category_list.length(); i++)
            		{
            	        try
            	        {
	            			JSONObject data = study_category_list.getJSONObject(i);
	            	        sql = 	"INSERT INTO study_category" +
	            	        		" (id, category_name, picture, priority) VALUES(" 
	            	        		+ sqlValue(data, "id") + ", " 
	            	        		+ sqlValue(data, "study_category_name") + ", " 
	            	        		+ sqlValue(data, "picture") + ", " 
	            	        		+ sqlValue(data, "priority") +");";
	        	    		db.execute(sql);
            	        }
            	        catch( Exception e )
            	        {
            	        }
            		}
            		
            		// スタディカタログリスト
            		JSONArray study_catalog_list = json.getJSONArray("study_catalog_list");
            		for (int i=0; i< study_catalog_list.length(); i++)
            		{
            	        try
            	        {
	            			JSONObject data = study_catalog_list.getJSONObject(i);
	            	        sql = 	"INSERT INTO study_catalog" +
	            	        		" (id, category_id, catalog_name, picture, pdf, pdf_date, pdf_full_date, pdf_size, priority) VALUES(" 
	            	        		+ sqlValue(data, "id") + ", " 
	            	        		+ sqlValue(data, "study_category_id") + ", " 
	            	        		+ sqlValue(data, "study_catalog_name") + ", " 
	            	        		+ sqlValue(data, "picture") + ", " 
	            	        		+ sqlValue(data, "pdf") + ", "
	            	        		+ sqlValue(data, "pdf_date") + ", "
	            	        		+ sqlValue(data, "pdf_full_date") + ", "
	            	        		+ sqlValue(data, "pdf_size") + ", "
	            	        		+ sqlValue(data, "priority") +");";
	        	    		db.execute(sql);
            	        }
            	        catch( Exception e )
            	        {
            	        }
            		}
            		
            		// プロダクトカテゴリリスト
            		JSONArray product_category_list = json.getJSONArray("product_category_list");
            		for (int i=0; i< product_category_list.length(); i++)
            		{
            	        try
            	        {
	            			JSONObject data = product_category_list.getJSONObject(i);
	            	        sql = 	"INSERT INTO product_category" +
	            	        		" (id, brand_id, category_name, picture, priority) VALUES(" 
	            	        		+ sqlValue(data, "id") + ", " 
	            	        		+ sqlValue(data, "brand_id") + ", " 
	            	        		+ sqlValue(data, "product_category_name") + ", " 
	            	        		+ sqlValue(data, "picture") + ", " 
	            	        		+ sqlValue(data, "priority") +");";
	        	    		db.execute(sql);
            	        }
            	        catch( Exception e )
            	        {
            	        }
            		}
            		
            		// プロダクトカタログリスト
            		JSONArray product_catalog_list = json.getJSONArray("product_catalog_list");
            		for (int i=0; i< product_catalog_list.length(); i++)
            		{
            	        try
            	        {
	            			JSONObject data = product_catalog_list.getJSONObject(i);
	            	        sql = 	"INSERT INTO product_catalog" +
	            	        		" (id, category_id, catalog_name, pdf, pdf_date, pdf_full_date, pdf_size, priority) VALUES(" 
	            	        		+ sqlValue(data, "id") + ", " 
	            	        		+ sqlValue(data, "product_category_id") + ", " 
	            	        		+ sqlValue(data, "product_catalog_name") + ", " 
	            	        		+ sqlValue(data, "pdf") + ", "
	            	        		+ sqlValue(data, "pdf_date") + ", "
	            	        		+ sqlValue(data, "pdf_full_date") + ", "
	            	        		+ sqlValue(data, "pdf_size") + ", "
	            	        		+ sqlValue(data, "priority") +");";
	        	    		db.execute(sql);
            	        }
            	        catch( Exception e )
            	        {
            	        }
            		}
            		
            		// top contents
            		JSONArray top_contents_list = json.getJSONArray("top_contents_list");
            		for (int i=0; i< top_contents_list.length(); i++)
            		{
            	        try
            	        {
	            			JSONObject data = top_contents_list.getJSONObject(i);
	            	        sql = 	"INSERT INTO top_contents" +
	            	        		" (id, move, picture, priority) VALUES(" 
	            	        		+ sqlValue(data, "id") + ", " 
	            	        		+ sqlValue(data, "move") + ", " 
	            	        		+ sqlValue(data, "picture") + ", " 
	            	        		+ sqlValue(data, "priority") +");";
	        	    		db.execute(sql);
            	        }
            	        catch( Exception e )
            	        {
            	        }
            		}
            		
	        		// Only reached after every list has been processed. The server's user id is
	        		// stored on the shared user object for the registration task's device-token
	        		// request.
	        		AppManager app = AppManager.getInstance();
					app.user.id = json.getString("user_id");
					
					// GCM登録
					gcm = GoogleCloudMessaging.getInstance(MainActivity.this.context);
					registerInBackground();
				}
				catch( Exception e )
				{
					// Releases the wake lock and may show the network dialog. The tables may
					// already be emptied or partly refilled at this point, depending on where the
					// exception was thrown.
					initializeFailed();
				}
				// Runs on both the success and the failure path, so the spinner never outlives the
				// callback.
				if (dialog != null)
				{
					dialog.dismiss();
					dialog = null;
			    }
			}

			@Override
			public void onCancelled() 
            {
				// Cancellation is handled like a failed sync: lock released, and the network
				// dialog shown only at the initial screen.
				initializeFailed();
			    if (dialog != null)
			    {
			        dialog.dismiss();
				    dialog = null;
			    }
			}
		});
		// Starts the download; the callbacks above run when it completes or is cancelled.
		asyncManager.execute(url);
    }
    
    /**
     * 同期に失敗したとき：スリープを解除し、起動時ならネットワークダイアログを出す
     */
    private void initializeFailed()
    {
		// Balances the acquire in initializeInBackground on the failure path.
		lock.release();
		// The offline dialog, which closes the app, appears only while InitializeFragment fills
		// the container. A re-sync that fails while another screen is shown leaves that screen in
		// place with no dialog.
		if (getFragmentManager().findFragmentById(R.id.container) instanceof InitializeFragment)
		{
			networkDialog();
		}
    }

    /**
     * REGIST通信処理
     */
    private void registerInBackground() 
    {
        // Registers for push on a worker thread and sends the token and user id to the server.
        // Back on the UI thread it replaces the container with the announcement list, Home or
        // registration screen. The wake lock is released right after the task is started, without
        // waiting for it to finish.
        new AsyncTask<Void, Void, String>() 
        {
            @Override
            protected String doInBackground(Void... params) 
            {
                String msg = "";
                try 
                {
                    // Guards against a null client when this task runs without the sync callback
                    // having set it.
                    if (gcm == null) 
                    {
                        gcm = GoogleCloudMessaging.getInstance(MainActivity.this.context);
                    }
                    
                    // Unregisters before registering, so each run obtains a registration id from a
                    // new registration.
                    gcm.unregister();
                    String SENDER_ID = "YOUR_GCM_SENDER_ID";
                    // register blocks until the service answers, which is why this runs in
                    // doInBackground.
                    String regid = gcm.register(SENDER_ID);

                	// デバイストークンを保持する
                	AppManager app = AppManager.getInstance();
                	app.user.device_token = regid;
                	
            		// デバイストークンが空だったら保存する
                	final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.context);
                	// Only the first token ever obtained is written to preferences. Later tokens
                	// update app.user.device_token but leave the stored device_token key as it
                	// was.
                	String device_token = sp.getString( "device_token", null );
                    if(device_token == null)
                    {
                        sp.edit().putString("device_token", app.user.device_token).commit();
                    }

           			// サーバへデバイストークンを送信する
                    String url = "http://catalog-app.example/front/update_device_token_android" + "?user_id=" + app.user.id + "&device_token=" + app.user.device_token;
            		// The token is reported to the server with a plain GET, with user_id and
            		// device_token appended as query parameters.
            		HttpClient httpClient	= new DefaultHttpClient();
            		HttpGet httpGet		= new HttpGet(url);
             
            		// Only a 200 response has its body read into msg. Any other status leaves msg
            		// empty.
            		HttpResponse httpResponse = httpClient.execute(httpGet);
            		// 通信結果の確認
            		if(httpResponse.getStatusLine().getStatusCode() == 200)
            		{
            			// リクエスト発行の結果をレスポンスで返す
    		            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    		            // The whole response body is buffered in memory and turned into a String
    		            // with the platform default charset.
    		            httpResponse.getEntity().writeTo(outputStream);
    		            msg = outputStream.toString();
            		}
                } 
                catch (IOException ex) 
                {
                }
                // An empty string is returned when registration or the request threw an
                // IOException. onPostExecute does not read msg, so either outcome leads to the
                // same screen choice.
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) 
            {
                // The first screen is picked from preferences alone, on the UI thread, after the
                // network work is finished.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.context);
                String user_id = sp.getString( "user_id", null );
                Boolean push_move_flg = sp.getBoolean("push_move_flg", false);
                
                // A push launch wins over everything else: the flag is cleared so it acts only
                // once, and the announcement list is shown.
                if(push_move_flg)
                {
	    			sp.edit().putBoolean("push_move_flg", false).commit();
                	FragmentManager fragmentManager = getFragmentManager();
                	FragmentTransaction fragment = fragmentManager.beginTransaction();
                	fragment.addToBackStack(null);
                	fragment.addToBackStack("AnnouncementListFragment");
                	fragment.replace(R.id.container, AnnouncementListFragment.newInstance()).commit();
                }
                else
                {
                	// A stored user_id that is neither absent nor the literal text "null" counts
                	// as registered and leads to Home; otherwise the registration screen opens.
                	if(user_id != null && !user_id.equals("null"))
                	{
		                // 登録済みならHomeをだす
                    	FragmentManager fragmentManager = getFragmentManager();
                    	FragmentTransaction fragment = fragmentManager.beginTransaction();
                    	fragment.addToBackStack(null);
                    	fragment.addToBackStack("HomeFragment");
                    	fragment.replace(R.id.container, HomeFragment.newInstance()).commit();
                	}
                	else
                	{
		                // 登録されていなければ登録画面へ
                    	FragmentManager fragmentManager = getFragmentManager();
                    	FragmentTransaction fragment = fragmentManager.beginTransaction();
                    	fragment.addToBackStack(null);
                    	fragment.addToBackStack("UserRegistryFragment");
                    	fragment.replace(R.id.container, UserRegistryFragment.newInstance()).commit();
                	}
                }
            }
        }.execute(null, null, null);
        
		// スリープ解除
        lock.release();
    }

    /**
     * Reports whether an active network exists and is connected. Returns false when no network is
     * active instead of calling methods on a null NetworkInfo.
     */
    public static boolean isConnected(Context context) 
	{
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    // getActiveNetworkInfo returns null when no network is active, hence this early return.
	    if(ni==null)
	    {
	        return false;
	    }
	    return cm.getActiveNetworkInfo().isConnected();
	}

    /**
     * Reads the key as a string and wraps it as a single-quoted SQL literal with inner quotes
     * doubled, for example O'Neil becomes 'O''Neil'. A missing key throws JSONException, which
     * makes the caller drop that row.
     */
    private static String sqlValue(JSONObject data, String key) throws JSONException
    {
        return DatabaseUtils.sqlEscapeString(data.getString(key));
    }

	/**
	 * Shows the offline dialog from dialog_network. Tapping either the message text or the button
	 * dismisses it and finishes the activity, so the app cannot continue from here.
	 */
	public void networkDialog()
	{
    	View view = LayoutInflater.from(this).inflate(R.layout.dialog_network, null);
        dlg = new AlertDialog.Builder(this).setView( view ).create();

		TextView message_text= ( TextView )view.findViewById(R.id.network_message);
		// The message text is clickable too, so a tap anywhere on the text also closes the app.
		message_text.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dlg.dismiss();
				application_finish();
			} 
		});
		Button button_text = ( Button )view.findViewById(R.id.network_button);
		button_text.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dlg.dismiss();
		        application_finish();
			} 
		});
		
		// Touches outside the dialog do not dismiss it; only the message text, the button or other
		// dismissal paths close it.
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
	}
	
    /**
     * アプリケーション終了処理
     */
    public void application_finish() 
    {
        // Finishes only this activity.
        finish();
    }
    
    // バックグランドに行かれたとき
    @Override
	public void onUserLeaveHint() 
	{
		// バックグランドからもどってきたときに判定するためにフラグを保持する
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Called when the user leaves through Home or a similar action. The stored time lets
		// onResume decide whether to re-sync; the time is stored as milliseconds from
		// System.currentTimeMillis.
		pref.edit().putLong("background_move_timestamp", System.currentTimeMillis()).commit();
		Log.d(TAG, "onUserLeaveHint ... " + System.currentTimeMillis());
	}
    
    /**
     * Handles a push launch the same way onCreate does, then either runs the first sync (if none
     * has started) or re-syncs when more than an hour has passed since the stored timestamp.
     */
    @Override
    public void onResume() 
    {
    	super.onResume();
        Log.d(TAG, "onResume ... ");

        // プッシュ通知からきたか
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Boolean push_flg = sp.getBoolean("push_flg", false);
		// Covers resuming an existing activity from a notification, where onCreate does not run.
		// After a fresh launch, onCreate has already cleared push_flg, so this branch is skipped.
		if(push_flg){
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(1);
			getActionBar().setTitle(R.string.title3);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("push_flg", false);
			editor.putBoolean("push_move_flg", true);
			editor.commit();
		}

		// 初期化処理がまだなら実行する
		if(!"1".equals(initialize_flag))
		{
			// オフラインでは同期しない（onCreateでネットワークダイアログを出している）
			if(isConnected(getApplicationContext()))
			{
	    		// Reached only when onCreate found no network and skipped the sync. The offline
	    		// dialog may still be on screen, and the sync starts anyway now that the network
	    		// is up.
	    		initializeInBackground();
			}
		}
		else
		{
			// -1 means no timestamp has ever been stored, and the time check is then skipped.
			long timestamp = sp.getLong("background_move_timestamp", -1);
	        // Example: stored 1000000, now 4700000; the gap is 3700000 ms, which exceeds 3600000
	        // (one hour), so a full re-sync runs. A gap of exactly 3600000 does not trigger one.
	        if(timestamp != -1){
	        	Log.d(TAG, "onResume ... " + timestamp);
	        	Log.d(TAG, "onResume ... second : " + (System.currentTimeMillis() - timestamp));

	            // 時間チェック
	            if( (System.currentTimeMillis() - timestamp) > 1000 * 60 * 60)
	            {
		            initializeInBackground();
	            }
	        }
		}
    }
    
    /**
     * Rebuilds mTitle from active_number each time the menu is prepared, with the same 1 to 12
     * mapping as onSectionAttached. The action bar itself is not updated here.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        switch (active_number) 
        {
        case 1:
            mTitle = getString(R.string.title1);
            break;
        case 2:
            mTitle = getString(R.string.title2);
            break;
        case 3:
            mTitle = getString(R.string.title3);
            break;
        case 4:
            mTitle = getString(R.string.title4);
            break;
        case 5:
            mTitle = getString(R.string.title5);
            break;
        case 6:
            mTitle = getString(R.string.title6);
            break;
        case 7:
            mTitle = getString(R.string.title7);
            break;
        case 8:
            mTitle = getString(R.string.title8);
            break;
        case 9:
            mTitle = getString(R.string.title9);
            break;
        case 10:
            mTitle = getString(R.string.title10);
            break;
        case 11:
            mTitle = getString(R.string.title11);
            break;
        case 12:
            mTitle = getString(R.string.title12);
            break;
        }

    	// The menu is prepared by the default handling; only mTitle changes in this method.
    	return super.onPrepareOptionsMenu(menu);
    }
}
