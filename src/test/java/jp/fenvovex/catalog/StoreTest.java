/*
 * Drives the app's store screens end to end under Robolectric and checks what each screen shows.
 * Every test starts from App.home(), opens the store menu with App.drawer(activity, 7) and moves
 * on by tapping list rows by index. The four helpers read results back out of the views. They give
 * the first text of each row, a detail screen reached by three taps, the brand icons laid out two
 * to a row, and the GoogleMap found inside a view. The map tests assert on that map's public pin
 * and camera fields and simulate location fixes through the shadow LocationManager.
 */
package jp.fenvovex.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import jp.fenvovex.catalog.activity.MainActivity;
import jp.fenvovex.catalog.fragment.StoreDetailFragment;
import jp.fenvovex.catalog.fragment.StoreListFragment;
import jp.fenvovex.catalog.fragment.StoreMapFragment;
import jp.fenvovex.catalog.fragment.StorePrefectureListFragment;

/** Store search and the store map. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * Collects the first text of each row of list listId, in row order; for store rows that is the
     * store name.
     */
    private static List<String> firstLines(MainActivity activity, int listId) {
        List<String> out = new ArrayList<>();
        for (View row : ContentTest.rows(activity, listId)) {
            out.add(ContentTest.texts(row).get(0));
        }
        return out;
    }

    /** Opens a store's detail through the menu: category row, area row, store row. */
    private static View detail(MainActivity activity, int category, int area, int store) {
        // Starts again from the store menu on each call, so one activity can open several details
        // in a row, as the second test does three times.
        App.drawer(activity, 7);
        ContentTest.tapRow(activity, R.id.store_menu_list_view, category);
        ContentTest.tapRow(activity, R.id.store_prefecture_list_view, area);
        // The area list and the store list share the id store_prefecture_list_view, so this third
        // tap lands on the store list that the second tap opened.
        ContentTest.tapRow(activity, R.id.store_prefecture_list_view, store);
        // Checks the screen before handing back its view, so a wrong tap path fails here rather
        // than as a cast error in brandRows.
        assertTrue(App.screen(activity) instanceof StoreDetailFragment);
        return App.screen(activity).getView();
    }

    /** The brand icons of a store's detail, row by row. */
    private static List<List<Integer>> brandRows(View detail) {
        // Takes the first child of the first child of the detail root as the page; this depends on
        // that exact nesting.
        LinearLayout page = (LinearLayout) ((ViewGroup) ((ViewGroup) detail).getChildAt(0)).getChildAt(0);
        List<List<Integer>> rows = new ArrayList<>();
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            // Any child LinearLayout with exactly two children counts as a brand row; all other
            // children of the page are skipped.
            if (child instanceof LinearLayout && ((LinearLayout) child).getChildCount() == 2) {
                List<Integer> icons = new ArrayList<>();
                for (int j = 0; j < 2; j++) {
                    View icon = ((LinearLayout) child).getChildAt(j);
                    // Records the drawable resource the icon was made from, or 0 for a half that
                    // is not an ImageView, e.g. a single brand gives [[band_miyabi, 0]].
                    icons.add(icon instanceof ImageView ? shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId() : 0);
                }
                rows.add(icons);
            }
        }
        return rows;
    }

    /**
     * Depth-first search in child order, in which the first MapView found wins; gives null when
     * the tree holds none.
     */
    private static GoogleMap map(View view) {
        if (view instanceof MapView) {
            return ((MapView) view).getMap();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GoogleMap map = map(((ViewGroup) view).getChildAt(i));
                if (map != null) {
                    return map;
                }
            }
        }
        return null;
    }

    @Test
    public void storeSearchGoesFromCategoryToAreaToStoreDetail() throws Exception {
        MainActivity activity = App.home();
        App.drawer(activity, 7);
        // Row 0 of this menu leads to the map or the location alert (see the last two tests); rows
        // 1 and 2 lead to area lists.
        assertEquals(List.of("現在地から探す", "リテールストアから探す", "百貨店/セレクトショップから探す"),
                firstLines(activity, R.id.store_menu_list_view));
        ContentTest.tapRow(activity, R.id.store_menu_list_view, 1);
        assertTrue(App.screen(activity) instanceof StorePrefectureListFragment);
        assertEquals(List.of("北海道", "関東"), firstLines(activity, R.id.store_prefecture_list_view));
        ContentTest.tapRow(activity, R.id.store_prefecture_list_view, 1);
        assertTrue(App.screen(activity) instanceof StoreListFragment);
        List<View> stores = ContentTest.rows(activity, R.id.store_prefecture_list_view);
        // A store row holds name, postcode, address and phone as separate texts; the detail below
        // joins postcode and address and prefixes tel and fax.
        assertEquals(List.of("銀座店", "〒104-0061", "東京都中央区銀座1-1-1", "03-0000-0001"), ContentTest.texts(stores.get(0)));
        assertEquals("横浜店", ContentTest.texts(stores.get(1)).get(0));
        // Waits until the row's prefix image has a bitmap before tapping on.
        App.waitFor(() -> ContentTest.hasBitmap(stores.get(0).findViewById(R.id.row_prefix_image)));

        ContentTest.tapRow(activity, R.id.store_prefecture_list_view, 0);
        View detail = App.screen(activity).getView();
        assertEquals(List.of("リテールストア/関東", "銀座店", "〒104-0061 東京都中央区銀座1-1-1", "tel 03-0000-0001",
                "fax 03-0000-1001", "お取り扱い：", "研ぎ直し受付は毎週土曜日です"), ContentTest.texts(detail));
        // Same nesting as in brandRows: child 0 is the image waited on next, and child 4 is the
        // phone row, whose third child starts the call.
        LinearLayout page = (LinearLayout) ((ViewGroup) ((ViewGroup) detail).getChildAt(0)).getChildAt(0);
        App.waitFor(() -> ContentTest.hasBitmap((ImageView) page.getChildAt(0)));
        assertEquals(List.of(List.of(R.drawable.band_knife, R.drawable.band_cookware),
                List.of(R.drawable.band_miyabi, R.drawable.band_staub)), brandRows(detail));
        ViewGroup tel = (ViewGroup) page.getChildAt(4);
        tel.getChildAt(2).performClick();
        // The call intent carries the number as displayed, dashes kept, in a tel: URI.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:03-0000-0001"), call.getData());

        // The detail embeds one map with a single red pin at the store and the camera centred on
        // it at zoom 17.
        GoogleMap map = map(detail);
        assertEquals(1, map.markers.size());
        Marker pin = map.markers.get(0);
        assertEquals(35.6717, pin.getPosition().latitude, 1e-9);
        assertEquals(139.7651, pin.getPosition().longitude, 1e-9);
        assertEquals("銀座店", pin.getTitle());
        // HUE_RED is exactly 0f, so a delta of 0 compares the hue exactly.
        assertEquals(BitmapDescriptorFactory.HUE_RED, pin.getIcon().hue, 0);
        assertEquals(35.6717, map.cameraTarget.latitude, 1e-9);
        assertEquals(17f, map.cameraZoom, 0);
    }

    @Test
    public void areasListOnlyThoseWithStoresInTheCategoryAndBrandIconsGoTwoARow() throws Exception {
        MainActivity activity = App.home();
        App.drawer(activity, 7);
        ContentTest.tapRow(activity, R.id.store_menu_list_view, 2);
        // Category 2 lists three areas; 北海道 and 関東, which category 1 lists, are absent because
        // this category has no stores there.
        assertEquals(List.of("東海", "近畿", "九州・沖縄"), firstLines(activity, R.id.store_prefecture_list_view));

        // one brand: the icon beside a blank half; two: one row; three: a full row and a half one
        assertEquals(List.of(List.of(R.drawable.band_miyabi, 0)), brandRows(detail(activity, 2, 2, 0)));
        assertEquals(List.of(List.of(R.drawable.band_cookware, R.drawable.band_staub)), brandRows(detail(activity, 2, 0, 0)));
        assertEquals(List.of(List.of(R.drawable.band_knife, R.drawable.band_cookware), List.of(R.drawable.band_miyabi, 0)),
                brandRows(detail(activity, 2, 1, 0)));
    }

    @Test
    public void nearbyWithLocationOffShowsTheAlert() throws Exception {
        MainActivity activity = App.home();
        LocationManager lm = (LocationManager) App.context().getSystemService(Context.LOCATION_SERVICE);
        // With location switched off, tapping the nearby row shows an alert instead of the map.
        shadowOf(lm).setLocationEnabled(false);
        App.drawer(activity, 7);
        ContentTest.tapRow(activity, R.id.store_menu_list_view, 0);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertTrue(shadowOf(alert).getMessage().toString().contains("位置情報サービスをオンにしてください"));
    }

    @Test
    public void storeMapPinsEveryStoreCentresOnTheNearestAndOpensItsDetail() throws Exception {
        MainActivity activity = App.home();
        LocationManager lm = (LocationManager) App.context().getSystemService(Context.LOCATION_SERVICE);
        // Location is switched on before the tap, so the nearby row opens the map rather than the
        // alert of the previous test.
        shadowOf(lm).setLocationEnabled(true);
        App.drawer(activity, 7);
        ContentTest.tapRow(activity, R.id.store_menu_list_view, 0);
        assertTrue(App.screen(activity) instanceof StoreMapFragment);
        GoogleMap map = ((MapView) activity.findViewById(R.id.store_map)).getMap();
        assertEquals(6, map.markers.size());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.45);
        fix.setLongitude(139.63);
        fix.setTime(System.currentTimeMillis());
        // The fix (35.45, 139.63) lies about 0.018° from the expected pin (35.4658, 139.6223),
        // against about 0.26° from 銀座店 (35.6717, 139.7651), so the camera should move to the
        // first.
        shadowOf(lm).simulateLocation(fix);
        // The map's location listener is registered on the main looper, so the fix arrives only
        // once that looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(35.4658, map.cameraTarget.latitude, 1e-9);
        assertEquals(139.6223, map.cameraTarget.longitude, 1e-9);

        // a later fix elsewhere leaves the camera where it is
        fix.setLatitude(43.0);
        fix.setLongitude(141.3);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(35.4658, map.cameraTarget.latitude, 1e-9);

        // Picks the third pin added; the expected title relies on the order in which the app adds
        // pins.
        Marker sapporo = map.markers.get(2);
        // The app's click listener shows the title as a toast; clickInfoWindow acts only if this
        // click left the info window open, that is, if the listener did not return true.
        map.clickMarker(sapporo);
        assertEquals("札幌店", ShadowToast.getTextOfLatestToast());
        map.clickInfoWindow();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(App.screen(activity) instanceof StoreDetailFragment);
        // Text 0 of a detail is the category/area heading, so text 1 is the store name.
        assertEquals("札幌店", ContentTest.texts(App.screen(activity).getView()).get(1));
    }
}
