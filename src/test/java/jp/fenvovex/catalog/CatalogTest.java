/*
 * Robolectric tests that drive MainActivity against the stub CatalogServer. They open catalog
 * lists from the drawer, tap rows, and check the downloaded file in external storage, the pdf
 * tables in the database, row icons and NEW labels, and the viewer intent that is started. The
 * helpers chain: brand opens the product catalog for one category image, open taps a row and waits
 * for the PDF viewer intent, and delete confirms the trash dialog. Each test starts from a reset
 * server with user "1" stored, either directly or through App.home.
 */
package jp.fenvovex.catalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import catalogserver.CatalogServer;
import jp.fenvovex.catalog.activity.MainActivity;
import jp.fenvovex.catalog.fragment.HomeFragment;
import jp.fenvovex.catalog.fragment.LifeCatalogFragment;
import jp.fenvovex.catalog.fragment.ProductCatalogFragment;
import jp.fenvovex.catalog.util.DbManager;

/** Product, recipe and living-design catalogs: PDFs download, open, replace and delete. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    /**
     * Downloaded PDFs are expected in a "fenvovex" directory of external storage, under the same
     * name as the server's pdf/ file.
     */
    private static File pdf(String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), "fenvovex"), name);
    }

    /**
     * Drawer row 2 is the product catalog. The array's index 0 holds 0, so brand 1 picks
     * product_category_image_1 and brand 5 picks the fifth.
     */
    private static List<View> brand(MainActivity activity, int brand) {
        App.drawer(activity, 2);
        activity.findViewById(new int[] {0, R.id.product_category_image_1, R.id.product_category_image_2,
                R.id.product_category_image_3, R.id.product_category_image_4, R.id.product_category_image_5}[brand]).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Rows are read only after the looper has idled, so the list reflects the chosen category.
        return ContentTest.rows(activity, R.id.product_catalog_list);
    }

    private static int suffix(View row) {
        // getCreatedFromResId tells which drawable resource the icon came from: icon_dl means not
        // stored, and icon_close_gray means stored.
        return shadowOf(((ImageView) row.findViewById(R.id.row_suffix_image)).getDrawable()).getCreatedFromResId();
    }

    private static String isNew(View row) {
        return ((TextView) row.findViewById(R.id.row_text_new)).getText().toString();
    }

    /** Taps a catalog row and waits for the PDF viewer it opens. */
    private static Intent open(MainActivity activity, View row) {
        row.findViewById(R.id.row_list_area).performClick();
        // The download runs on its own thread, so the test waits until the activity asks to start
        // the viewer.
        App.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        return viewer;
    }

    /** Taps the trash icon of a row and answers "はい". */
    private static void delete(View row) {
        row.findViewById(R.id.row_suffix_image).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("消去しますがよろしいですか？", shadowOf(ask).getMessage().toString());
        // The yes answer is the dialog's neutral button.
        ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idles the looper so the deletion and the list refresh finish before the caller checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }


    /**
     * The first row of a catalog list: a tap downloads the server's PDF and opens it, a second tap
     * opens the stored file, the trash icon deletes file and record.
     */
    private static void downloadOpenAndDelete(CatalogServer server, MainActivity activity, int listId, String file,
            String table) throws Exception {
        // The first tap downloads the file and opens it from storage.
        assertEquals("file://" + pdf(file).getPath(), open(activity, ContentTest.rows(activity, listId).get(0)).getDataString());
        assertArrayEquals(Files.readAllBytes(server.data.resolve("pdf/" + file)), Files.readAllBytes(pdf(file).toPath()));
        // Rows are fetched again because the list was rebuilt after the download.
        View row = ContentTest.rows(activity, listId).get(0);
        assertEquals(R.drawable.icon_close_gray, suffix(row));
        assertEquals("file://" + pdf(file).getPath(), open(activity, row).getDataString());

        delete(row);
        assertFalse(pdf(file).exists());
        // The given table holds stored-file records; 0 means the record was removed along with the
        // file.
        assertEquals(0, App.count(table));
        assertEquals(R.drawable.icon_dl, suffix(ContentTest.rows(activity, listId).get(0)));
    }

    @Test
    public void productCatalogDownloadsOpensReplacesAndDeletesItsPdf() throws Exception {
        CatalogServer server = App.server();
        App.prefs().edit().putString("user_id", "1").commit();
        ActivityController<MainActivity> controller = App.launch();
        MainActivity activity = controller.get();
        App.waitFor(() -> App.screen(activity) instanceof HomeFragment);

        // Brand 1 gives 5 rows. Rows 0 and 3 are category headers with one text line, and the
        // others are catalogs with a date and a title.
        List<View> rows = brand(activity, 1);
        assertEquals(5, rows.size());
        assertEquals(List.of("包丁"), ContentTest.texts(rows.get(0).findViewById(R.id.row_list_area)));
        assertEquals(List.of("2026.12.01", "包丁総合カタログ"), ContentTest.texts(rows.get(1).findViewById(R.id.row_list_area)));
        assertEquals("NEW", isNew(rows.get(1)));
        assertEquals("0.1MB", ((TextView) rows.get(1).findViewById(R.id.row_text_size)).getText().toString());
        assertEquals(R.drawable.icon_dl, suffix(rows.get(1)));
        assertEquals(List.of("キッチンツール"), ContentTest.texts(rows.get(3).findViewById(R.id.row_list_area)));

        Intent viewer = open(activity, rows.get(1));
        assertEquals("file://" + pdf("product_1.pdf").getPath(), viewer.getDataString());
        assertArrayEquals(Files.readAllBytes(server.data.resolve("pdf/product_1.pdf")), Files.readAllBytes(pdf("product_1.pdf").toPath()));
        // More than one dialog may have been shown, so the last ProgressDialog among them is
        // taken.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).reduce((first, last) -> last).get();
        // The dialog closes once the download ends, and by then progress must have reached 100.
        App.waitFor(() -> !progress.isShowing());
        assertEquals(100, progress.getProgress());
        assertEquals(1, App.count("product_pdf"));

        rows = ContentTest.rows(activity, R.id.product_catalog_list);
        assertEquals(R.drawable.icon_close_gray, suffix(rows.get(1)));
        // Once downloaded, a catalog loses its NEW label.
        assertEquals("", isNew(rows.get(1)));
        assertEquals("file://" + pdf("product_1.pdf").getPath(), open(activity, rows.get(1)).getDataString());

        // the server's PDF changes: after a sync the row replaces the old file with the new one
        JSONObject catalog = new JSONObject(server.catalog);
        // Points the first product catalog at another PDF, so the stored product_1.pdf becomes out
        // of date.
        catalog.getJSONArray("product_catalog_list").getJSONObject(0).put("pdf", "/pdf/recipe_1.pdf");
        server.catalog = catalog.toString();
        // Backdating the background timestamp by two hours makes pause and resume lead to a
        // resync. The wait below confirms it through the new path in product_catalog.
        App.prefs().edit().putLong("background_move_timestamp", System.currentTimeMillis() - 2 * 60 * 60 * 1000).commit();
        controller.pause().resume();
        App.waitFor(() -> App.screen(activity) instanceof HomeFragment && App.screen(activity).isResumed()
                && App.count("product_catalog WHERE pdf = '/pdf/recipe_1.pdf'") == 1);
        rows = brand(activity, 1);
        // The changed path makes the row show the download icon again, even though an old file
        // exists.
        assertEquals(R.drawable.icon_dl, suffix(rows.get(1)));
        assertEquals("file://" + pdf("recipe_1.pdf").getPath(), open(activity, rows.get(1)).getDataString());
        // Opening downloaded the new file and removed the replaced one.
        assertFalse(pdf("product_1.pdf").exists());
        assertArrayEquals(Files.readAllBytes(server.data.resolve("pdf/recipe_1.pdf")), Files.readAllBytes(pdf("recipe_1.pdf").toPath()));

        rows = ContentTest.rows(activity, R.id.product_catalog_list);
        delete(rows.get(1));
        assertFalse(pdf("recipe_1.pdf").exists());
        assertEquals(0, App.count("product_pdf"));
        rows = ContentTest.rows(activity, R.id.product_catalog_list);
        assertEquals(R.drawable.icon_dl, suffix(rows.get(1)));
        assertEquals("", isNew(rows.get(1)));
    }

    @Test
    public void rowStateFollowsFileOnDiskAndNoneCategoryHasNoHeader() throws Exception {
        MainActivity activity = App.home();
        // Creates the fenvovex directory; "x" is only a way to reach the parent.
        pdf("x").getParentFile().mkdirs();
        // A one-byte product_6.pdf with no database record is enough for brand 4's catalog row to
        // count as stored and lose its NEW label.
        Files.write(pdf("product_6.pdf").toPath(), new byte[] {1});
        List<View> rows = brand(activity, 4);
        assertEquals(2, rows.size());
        assertEquals(R.drawable.icon_close_gray, suffix(rows.get(1)));
        assertEquals("", isNew(rows.get(1)));
        // Brand 5 has a single catalog row, with no category header above it and no catalog image.
        rows = brand(activity, 5);
        assertEquals(1, rows.size());
        assertEquals(List.of("2026.07.01", "ビューティーツールカタログ"), ContentTest.texts(rows.get(0).findViewById(R.id.row_list_area)));
        assertNull(((ImageView) rows.get(0).findViewById(R.id.row_catalog_image)).getDrawable());
        assertEquals("NEW", isNew(rows.get(0)));

        // the server has no file for a catalog whose file is saved: the row stays a stored one
        DbManager db = new DbManager(App.context());
        // An empty pdf path plus a stored record stands for a catalog whose server file is gone
        // while the saved copy remains.
        db.execute("UPDATE product_catalog SET pdf = '' WHERE id = 7;");
        db.execute("INSERT INTO product_pdf (product_id, save_pdf) VALUES(7, 'product_7.pdf');");
        assertEquals(R.drawable.icon_close_gray, suffix(brand(activity, 5).get(0)));

        // a list whose first bound row is not the first, as when its scroll is restored
        brand(activity, 1);
        // Builds a fresh list and binds row 1 before row 0, as a restored scroll position would.
        // Row 0 must still come out as the 包丁 header.
        ListView list = ((ProductCatalogFragment) App.screen(activity)).onCreateView(activity.getLayoutInflater(), null, null)
                .findViewById(R.id.product_catalog_list);
        list.getAdapter().getView(1, null, list);
        assertEquals(List.of("包丁"), ContentTest.texts(list.getAdapter().getView(0, null, list)));
    }

    @Test
    public void downloadThatBreaksOffKeepsNothingAndIsTriedAgain() throws Exception {
        MainActivity activity = App.home();
        CatalogServer server = App.server();
        // The stub server breaks off the download of this path partway.
        server.broken = "/pdf/product_1.pdf";
        List<View> rows = brand(activity, 1);
        rows.get(1).findViewById(R.id.row_list_area).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog closes even when the download fails.
        App.waitFor(() -> !progress.isShowing());
        assertFalse(pdf("product_1.pdf").exists());
        // Neither a partial file nor a viewer intent is left behind.
        assertNull(shadowOf(activity).getNextStartedActivity());

        server.broken = null;
        // Clearing the break and tapping the same row again retries the download and succeeds.
        assertEquals("file://" + pdf("product_1.pdf").getPath(), open(activity, rows.get(1)).getDataString());
        assertArrayEquals(Files.readAllBytes(server.data.resolve("pdf/product_1.pdf")), Files.readAllBytes(pdf("product_1.pdf").toPath()));
    }

    @Test
    public void downloadWithoutNetworkShowsTheNetworkDialog() throws Exception {
        MainActivity activity = App.home();
        List<View> rows = brand(activity, 1);
        ConnectivityManager cm = (ConnectivityManager) App.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removes the active network, so the tap cannot download.
        shadowOf(cm).setActiveNetworkInfo(null);
        rows.get(1).findViewById(R.id.row_list_area).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No record is written when the download never starts.
        assertEquals(0, App.count("product_pdf"));
        dialog.findViewById(R.id.network_button).performClick();
        // The network dialog's button finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recipeCatalogDownloadsOpensAndDeletesItsPdf() throws Exception {
        CatalogServer server = App.server();
        MainActivity activity = App.home();
        // Drawer row 4 is the recipe catalog.
        App.drawer(activity, 4);
        List<View> rows = ContentTest.rows(activity, R.id.recipe_catalog_list);
        assertEquals(3, rows.size());
        assertEquals(List.of("2026.12.01", "鍋料理"), ContentTest.texts(rows.get(0).findViewById(R.id.row_list_area)));
        assertEquals("NEW", isNew(rows.get(0)));
        assertEquals(List.of("デザート"), ContentTest.texts(rows.get(2).findViewById(R.id.row_list_area)));
        ImageView picture = rows.get(0).findViewById(R.id.row_catalog_image);
        // Row pictures load asynchronously, so the test waits for the bitmap.
        App.waitFor(() -> ContentTest.hasBitmap(picture));

        // a row view recycled for デザート, which has no PDF, shows and does what a new one does
        View recycled = ContentTest.recycled(activity, R.id.recipe_catalog_list, 0, 2);
        // Row 0's view rebound for row 2 must look the same as a freshly made row 2 view.
        assertEquals(ContentTest.texts(rows.get(2)), ContentTest.texts(recycled));
        assertNull(((ImageView) recycled.findViewById(R.id.row_suffix_image)).getDrawable());
        for (int id : new int[] {R.id.row_list_area, R.id.row_catalog_image, R.id.row_suffix_image, R.id.row_text_new,
                R.id.row_text_size}) {
            // performClick returns false when no listener is set, so none of row 0's click
            // handlers may survive recycling.
            assertFalse(recycled.findViewById(id).performClick());
        }

        // Runs the shared download, open and delete flow on the first recipe row.
        downloadOpenAndDelete(server, activity, R.id.recipe_catalog_list, "recipe_1.pdf", "recipe_pdf");
    }

    @Test
    public void livingDesignRowRecycledForANamelessCategoryShowsNoName() throws Exception {
        MainActivity activity = App.home();
        // Empties category 2's name before the screen loads it.
        new DbManager(App.context()).execute("UPDATE study_category SET category_name = '' WHERE id = 2;");
        // Drawer row 5 is the living-design category list.
        App.drawer(activity, 5);
        View recycled = ContentTest.recycled(activity, R.id.life_category_list, 0, 1);
        // The view recycled from row 0 (キッチン) must not keep the old name.
        assertEquals("", ((TextView) recycled.findViewById(R.id.row_category_name)).getText().toString());
    }

    @Test
    public void livingDesignCategoryOpensCatalogsThatDownloadOpenAndDelete() throws Exception {
        CatalogServer server = App.server();
        MainActivity activity = App.home();
        App.drawer(activity, 5);
        List<View> categories = ContentTest.rows(activity, R.id.life_category_list);
        assertEquals("キッチン", ((TextView) categories.get(0).findViewById(R.id.row_category_name)).getText().toString());
        // Category images download asynchronously, so the test waits for row 1's bitmap.
        App.waitFor(() -> ContentTest.hasBitmap(categories.get(1).findViewById(R.id.row_category_image)));
        // Tapping the first category switches the screen to LifeCatalogFragment.
        ContentTest.tapRow(activity, R.id.life_category_list, 0);
        assertTrue(App.screen(activity) instanceof LifeCatalogFragment);

        List<View> rows = ContentTest.rows(activity, R.id.life_catalog_list);
        assertEquals(2, rows.size());
        assertEquals(List.of("2026.12.01", "キッチンのある暮らし"), ContentTest.texts(rows.get(0).findViewById(R.id.row_list_area)));
        assertEquals("NEW", isNew(rows.get(0)));
        App.waitFor(() -> ContentTest.hasBitmap(rows.get(0).findViewById(R.id.row_catalog_image)));

        // The same flow as for recipes, using the living-design file and table.
        downloadOpenAndDelete(server, activity, R.id.life_catalog_list, "study_1.pdf", "study_pdf");
    }
}
