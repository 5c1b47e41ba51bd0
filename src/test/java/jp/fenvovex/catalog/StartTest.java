/*
 * Robolectric tests of MainActivity's start-up and sync against the CatalogServer from
 * App.server(): first-start loading into local tables, broken or missing network answers, resync
 * after an hour in the background, drawer navigation, registration, push messages and back. Tests
 * read or rewrite the server's catalog JSON before a launch or resume and compare table row counts
 * from App.count. TABLES and LISTS pair each local table with the JSON array it is loaded from.
 */
package jp.fenvovex.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import catalogserver.CatalogServer;
import jp.fenvovex.catalog.activity.MainActivity;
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

/** Start-up and sync, offline start, resync, drawer, registration, push and back. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Index i of TABLES and LISTS must name the same table and its JSON list, since the count
     * checks walk both arrays together; each holds fourteen names.
     */
    private static final String[] TABLES = {"store", "store_brand", "brand", "brand_store", "store_area_category",
            "news", "promotion", "recipe_category", "recipe_catalog", "study_category", "study_catalog",
            "product_category", "product_catalog", "top_contents"};
    private static final String[] LISTS = {"store_list", "store_brand_list", "brand_list", "brand_store_list",
            "store_area_category_list", "news_list", "promotion_list", "recipe_category_list", "recipe_catalog_list",
            "study_category_list", "study_catalog_list", "product_category_list", "product_catalog_list",
            "top_contents_list"};

    @Test
    public void firstStartSyncsEveryTableRegistersPushAndOpensRegistration() throws Exception {
        CatalogServer server = App.server();
        MainActivity activity = App.launch().get();
        // The start screen is pushed onto the back stack under the name InitializeFragment while a
        // progress dialog is shown.
        assertEquals("InitializeFragment", activity.getFragmentManager().getBackStackEntryAt(0).getName());
        ProgressDialog start = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("起動中", shadowOf(start).getMessage().toString());

        // The registration screen opening marks the end of the first sync. Each table must then
        // hold exactly as many rows as its JSON list, so no row was lost.
        App.waitFor(() -> App.screen(activity) instanceof UserRegistryFragment);
        JSONObject catalog = new JSONObject(server.catalog);
        for (int i = 0; i < TABLES.length; i++) {
            assertEquals(TABLES[i], catalog.getJSONArray(LISTS[i]).length(), App.count(TABLES[i]));
        }
        assertFalse(start.isShowing());
        // Before registration the user id is the string "null", and the server keeps the device
        // token under that same key.
        assertEquals("null", AppManager.getInstance().user.id);
        String token = App.prefs().getString("device_token", null);
        assertTrue(token.startsWith("gcm-"));
        assertEquals(token, server.deviceTokens.get("null"));
    }

    @Test
    public void registeredStartEndsOnHome() throws Exception {
        MainActivity activity = App.home();
        assertEquals(activity.getString(R.string.title1), activity.getActionBar().getTitle());
    }

    @Test
    public void listRowLackingAFieldIsDroppedWhileTheOthersLoad() throws Exception {
        CatalogServer server = App.server();
        JSONObject catalog = new JSONObject(server.catalog);
        // Only the first news entry loses its title. That one row is dropped, and every other
        // table still loads in full.
        catalog.getJSONArray("news_list").getJSONObject(0).remove("title");
        server.catalog = catalog.toString();
        MainActivity activity = App.launch().get();
        App.waitFor(() -> App.screen(activity) instanceof UserRegistryFragment);
        assertEquals(catalog.getJSONArray("news_list").length() - 1, App.count("news"));
        assertEquals(catalog.getJSONArray("store_list").length(), App.count("store"));
    }

    /** The network dialog, if one was shown. */
    private static Dialog networkDialog() {
        // Each shown dialog is scanned and the last one holding the network button is kept; null
        // means none was shown.
        Dialog dialog = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.network_button) != null) {
                dialog = d;
            }
        }
        return dialog;
    }

    @Test
    public void unreadableServerAnswerAtStartShowsTheNetworkDialog() throws Exception {
        CatalogServer server = App.server();
        // An empty catalog string cannot be parsed. The app stays on InitializeFragment, shows the
        // network dialog and releases its wake lock.
        server.catalog = "";
        MainActivity activity = App.launch().get();
        App.waitFor(() -> networkDialog() != null);
        assertTrue(networkDialog().isShowing());
        assertTrue(App.screen(activity) instanceof InitializeFragment);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void offlineStartShowsNetworkDialogWhoseButtonClosesTheApp() {
        ConnectivityManager cm = (ConnectivityManager) App.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline: no progress dialog opens, and the network dialog's
        // button finishes the activity.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = App.launch().get();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog));
        Dialog dialog = networkDialog();
        assertTrue(dialog.isShowing());
        ((Button) dialog.findViewById(R.id.network_button)).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeAfterMoreThanAnHourSyncsAgainButNotSooner() throws Exception {
        CatalogServer server = App.server();
        ActivityController<MainActivity> controller = App.launch();
        App.waitFor(() -> App.screen(controller.get()) instanceof UserRegistryFragment);
        JSONObject catalog = new JSONObject(server.catalog);
        // Emptying news_list on the server makes a resync visible, since the news count drops to 0
        // only once a sync runs.
        catalog.put("news_list", new JSONArray());
        server.catalog = catalog.toString();

        // A background timestamp 30 minutes old is under the hour, so resuming starts no sync and
        // the latest dialog is not showing.
        App.prefs().edit().putLong("background_move_timestamp", System.currentTimeMillis() - 30 * 60 * 1000).commit();
        controller.pause().resume();
        Dialog latest = ShadowDialog.getLatestDialog();
        assertFalse(latest.isShowing());

        // At 61 minutes the threshold is passed, and the resumed activity reloads the now empty
        // news list.
        App.prefs().edit().putLong("background_move_timestamp", System.currentTimeMillis() - 61 * 60 * 1000).commit();
        controller.pause().resume();
        App.waitFor(() -> App.count("news") == 0);

        // an answer that breaks off keeps every table and the screen, and lets the screen sleep
        int[] counts = new int[TABLES.length];
        for (int i = 0; i < TABLES.length; i++) {
            counts[i] = App.count(TABLES[i]);
        }
        // Cutting the catalog string in half makes the answer break off. The resync dialog closes,
        // every table keeps its count, no network dialog appears and the screen stays on
        // registration.
        server.catalog = server.catalog.substring(0, server.catalog.length() / 2);
        App.prefs().edit().putLong("background_move_timestamp", System.currentTimeMillis() - 61 * 60 * 1000).commit();
        controller.pause().resume();
        ProgressDialog resync = (ProgressDialog) ShadowDialog.getLatestDialog();
        App.waitFor(() -> !resync.isShowing());
        for (int i = 0; i < TABLES.length; i++) {
            assertEquals(TABLES[i], counts[i], App.count(TABLES[i]));
        }
        assertNull(networkDialog());
        assertTrue(App.screen(controller.get()) instanceof UserRegistryFragment);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void drawerRowsOpenTheirScreensWithTheirTitles() throws Exception {
        MainActivity activity = App.home();
        Class<?>[] screens = {InitializeFragment.class, HomeFragment.class, ProductCategoryFragment.class,
                AnnouncementListFragment.class, RecipeCatalogFragment.class, LifeCategoryFragment.class,
                PromotionsListFragment.class, StoreMenuFragment.class, null, LinkFragment.class, AboutFragment.class,
                UserRegistryFragment.class, HowtoFragment.class};
        // Entry 0 of titles is never read, because the title check skips n == 0. The loop runs
        // from 12 down so InitializeFragment opens last; row 8 starts a browser instead of a
        // screen.
        int[] titles = {0, R.string.title1, R.string.title2, R.string.title3, R.string.title4, R.string.title5,
                R.string.title6, R.string.title7, R.string.title8, R.string.title9, R.string.title10,
                R.string.title11, R.string.title12};
        for (int n = 12; n >= 0; n--) {
            App.drawer(activity, n);
            if (n == 8) {
                Intent browser = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, browser.getAction());
                assertEquals("http://shop.example", browser.getDataString());
            } else {
                assertEquals(screens[n], App.screen(activity).getClass());
            }
            if (n > 0) {
                assertEquals(activity.getString(titles[n]), activity.getActionBar().getTitle());
            }
        }
    }

    @Test
    public void registrationSendsBothAreasSavesTheIdAndGoesHome() throws Exception {
        CatalogServer server = App.server();
        MainActivity activity = App.launch().get();
        App.waitFor(() -> App.screen(activity) instanceof UserRegistryFragment);
        // Spinner positions 3 and 7 reach the server as the strings "3" and "7", along with the
        // stored device token, and the server assigns user id "1".
        register(activity, 3, 7);
        assertEquals("1", App.prefs().getString("user_id", null));
        CatalogServer.User user = server.users.get("1");
        assertEquals("3", user.area1);
        assertEquals("7", user.area2);
        assertEquals(App.prefs().getString("device_token", null), user.deviceToken);

        // settings: the spinners come back as chosen; a new choice updates the same user
        App.drawer(activity, 11);
        Spinner area1 = activity.findViewById(R.id.spinner1);
        assertEquals(3, area1.getSelectedItemPosition());
        assertEquals(7, ((Spinner) activity.findViewById(R.id.spinner2)).getSelectedItemPosition());
        // The user object taken before this call is checked again afterwards: the server changes
        // that same record, keeps one user, and the saved user id stays "1".
        register(activity, 3, 0);
        assertEquals(1, server.users.size());
        assertEquals("0", user.area2);
        assertEquals("1", App.prefs().getString("user_id", null));
    }

    private static void register(MainActivity activity, int area1, int area2) {
        ((Spinner) activity.findViewById(R.id.spinner1)).setSelection(area1);
        ((Spinner) activity.findViewById(R.id.spinner2)).setSelection(area2);
        ((ImageView) activity.findViewById(R.id.user_registry_button)).performClick();
        // Registration ends once HomeFragment is current, so callers can check the server and
        // preferences straight after.
        App.waitFor(() -> App.screen(activity) instanceof HomeFragment);
    }

    @Test
    public void pushPostsNotificationAndTheNextStartOpensTheNews() throws Exception {
        App.server();
        // A user id is committed first so the receiver treats the device as registered.
        App.prefs().edit().putString("user_id", "1").commit();
        // The broadcast carries the message as an extra. The receiver sets push_flg and posts
        // notification 1 with that message as its text.
        App.context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "新着"));
        App.waitFor(() -> App.prefs().getBoolean("push_flg", false));
        NotificationManager nm = (NotificationManager) App.context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("新着", shadowOf(shadowOf(nm).getNotification(1)).getContentText());

        MainActivity activity = App.launch().get();
        // Launching cancels notification 1 and resets push_flg before opening the news list with
        // its title.
        assertNull(shadowOf(nm).getNotification(1));
        assertFalse(App.prefs().getBoolean("push_flg", true));
        App.waitFor(() -> App.screen(activity) instanceof AnnouncementListFragment);
        assertEquals(activity.getString(R.string.title3), activity.getActionBar().getTitle());
    }

    @Test
    public void backReturnsToThePreviousDifferentScreenAndLeavesFromTheLast() throws Exception {
        MainActivity activity = App.home();
        App.drawer(activity, 3);
        App.drawer(activity, 6);
        // Choosing row 6 again while it is shown does not add a second entry, so one back press
        // returns to the news list.
        App.drawer(activity, 6);
        activity.onBackPressed();
        App.waitFor(() -> App.screen(activity) instanceof AnnouncementListFragment);
        activity.onBackPressed();
        App.waitFor(() -> App.screen(activity) instanceof HomeFragment);
        long before = System.currentTimeMillis();
        // Back from the first screen leaves HomeFragment current and finishes the activity, and it
        // records background_move_timestamp no earlier than the press.
        activity.onBackPressed();
        assertTrue(App.screen(activity) instanceof HomeFragment);
        assertTrue(activity.isFinishing());
        assertTrue(App.prefs().getLong("background_move_timestamp", 0) >= before);
    }
}
