package jp.fenvovex.catalog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import catalogserver.CatalogServer;
import jp.fenvovex.catalog.activity.MainActivity;
import jp.fenvovex.catalog.fragment.HomeFragment;
import jp.fenvovex.catalog.util.DbManager;

/** Test helper: starts MainActivity as the launcher does, and waits for the app's background work. */
public final class App {
    private App() { }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** The stub server, started once, with its data as shipped and no users. */
    public static CatalogServer server() throws Exception {
        CatalogServer server = CatalogServer.start();
        server.reset();
        return server;
    }

    /** MainActivity from the manifest's launcher intent, created, started and resumed. */
    public static ActivityController<MainActivity> launch() {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** A registered user's start against the stub server, ended on Home. */
    public static MainActivity home() throws Exception {
        server();
        prefs().edit().putString("user_id", "1").commit();
        MainActivity activity = launch().get();
        waitFor(() -> screen(activity) instanceof HomeFragment);
        return activity;
    }

    /** Runs the main looper, its clock too, until the condition holds; background tasks run on their own threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Fragment screen(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Row count of a table (or of a table with a WHERE clause) in the app's database. */
    public static int count(String table) {
        Cursor c = new DbManager(context()).query("SELECT COUNT(*) FROM " + table + ";");
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** Taps row n of the navigation drawer. */
    public static void drawer(MainActivity activity, int n) {
        ListView list = (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
