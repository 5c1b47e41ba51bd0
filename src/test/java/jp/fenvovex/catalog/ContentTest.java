/*
 * Robolectric tests that drive MainActivity's home, news, promotions, links, about and how-to
 * screens through their views and check what each shows and opens. Small helpers read the visible
 * state: texts walks a view tree, rows binds every list row through the adapter, tapRow clicks a
 * row and drains the main looper, and browser takes the next started ACTION_VIEW intent. The pager
 * test pairs drag, which sends synthetic touch events, with frames, which advances the looper
 * clock and draws the window so the pager can scroll. Every test gets its activity from
 * App.home(), sometimes after writing preferences or the database, and moves between screens with
 * App.drawer.
 */
package jp.fenvovex.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.fenvovex.catalog.activity.MainActivity;
import jp.fenvovex.catalog.fragment.AboutFragment;
import jp.fenvovex.catalog.fragment.AnnouncementDetailFragment;
import jp.fenvovex.catalog.fragment.AnnouncementListFragment;
import jp.fenvovex.catalog.fragment.HomeFragment;
import jp.fenvovex.catalog.fragment.LifeCategoryFragment;
import jp.fenvovex.catalog.fragment.ProductCatalogFragment;
import jp.fenvovex.catalog.fragment.ProductCategoryFragment;
import jp.fenvovex.catalog.fragment.PromotionsDetailFragment;
import jp.fenvovex.catalog.fragment.PromotionsListFragment;
import jp.fenvovex.catalog.fragment.RecipeCatalogFragment;
import jp.fenvovex.catalog.fragment.StoreMenuFragment;
import jp.fenvovex.catalog.util.DbManager;

/** Home, news, promotions, links, about and how-to. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    /** Texts of the shown TextViews under a view, in screen order. */
    static List<String> texts(View view) {
        // The walk is depth-first and a view adds its own text before its children's, so texts
        // come out in layout order. A view that is not VISIBLE hides its whole subtree, because
        // the check wraps both branches. Example: a row holding a date TextView and then a title
        // TextView yields [date, title], which is why callers take index 1 for the title.
        List<String> out = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                out.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out;
    }

    /** The rows of the list on the current screen, bound as the list shows them. */
    static List<View> rows(MainActivity activity, int listId) {
        // The list is looked up in the current fragment's view, so the caller must already be on
        // the screen that owns listId; an absent id leaves list null and the loop fails.
        ListView list = App.screen(activity).getView().findViewById(listId);
        List<View> out = new ArrayList<>();
        // Each position is bound with a null convertView, so the adapter inflates a new row for
        // every item, including rows the ListView has not laid out on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(list.getAdapter().getView(i, null, list));
        }
        return out;
    }

    /** The view of row `from` bound again for row `to`, as a scrolling list recycles it. */
    static View recycled(MainActivity activity, int listId, int from, int to) {
        ListView list = App.screen(activity).getView().findViewById(listId);
        return list.getAdapter().getView(to, list.getAdapter().getView(from, null, list), list);
    }

    static void tapRow(MainActivity activity, int listId, int position) {
        ListView list = App.screen(activity).getView().findViewById(listId);
        // The freshly bound row is passed as the clicked view, with the position as both position
        // and id. Draining the looper afterwards lets any fragment change the click starts finish
        // before the caller reads App.screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean hasBitmap(ImageView view) {
        // A loaded image shows as a BitmapDrawable; callers poll this through App.waitFor instead
        // of asserting once, since the image is not there when the row is first bound.
        return view.getDrawable() instanceof BitmapDrawable;
    }

    static Intent browser(MainActivity activity) {
        // The intent is taken from the shadow's queue, so each call checks the next launch in
        // turn; a click that started nothing leaves intent null and the getAction call fails.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    /** Lets the window draw frames, which drives the pager's scrolling. */
    private static void frames(MainActivity activity, int count) {
        // The canvas bitmap is sized from the decor, so the window must already be laid out; a
        // zero width or height makes createBitmap throw. Each pass moves the main looper clock on
        // by one 16 ms frame and then draws, giving the pager's scroller a new time to compute its
        // offset from.
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /** A finger drag across the pager by dx pixels, then the frames of its settling. */
    private static void drag(MainActivity activity, ViewPager pager, float dx) {
        // Every event shares down time t. Ten MOVE events spread dx evenly at 20 ms steps and the
        // UP follows 20 ms after the last, so the finger covers dx in 220 ms. Example: a 1000 px
        // pager dragged by -800 moves 80 px left per step. The 80 frames that follow give about
        // 1.3 s of clock for the page to settle.
        long t = SystemClock.uptimeMillis();
        float x = pager.getWidth() / 2f;
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y, 0));
        frames(activity, 80);
    }

    /**
     * Returns the index of the first selected dot, or -1 when no dot is selected.
     */
    private static int selectedDot(ViewGroup indicator) {
        for (int i = 0; i < indicator.getChildCount(); i++) {
            if (indicator.getChildAt(i).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void homePagerFollowsPriorityWrapsAndOpensBrandCatalogs() throws Exception {
        MainActivity activity = App.home();
        View home = App.screen(activity).getView();
        ViewPager pager = home.findViewById(R.id.pager);
        ViewGroup indicator = home.findViewById(R.id.indicator);
        // Two drawn frames let the pager create its page views before its first child is read.
        frames(activity, 2);
        // The pager and its indicator must agree: one dot per page, five of each here.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, indicator.getChildCount());
        ImageView first = (ImageView) pager.getChildAt(0);
        // Page 0 is the view tagged "5"; the click at the end must open it as product category
        // "2", so the tag is not the category id.
        assertEquals("5", first.getTag());
        App.waitFor(() -> hasBitmap(first));
        assertEquals(0, selectedDot(indicator));

        // An 80% drag left moves one page forward. Dragging right from page 0 wraps to the last
        // page, 4, and dragging left from page 4 wraps back to 0. The selected dot follows each
        // move.
        drag(activity, pager, -pager.getWidth() * 0.8f);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, selectedDot(indicator));
        drag(activity, pager, pager.getWidth() * 0.8f);
        assertEquals(0, pager.getCurrentItem());
        drag(activity, pager, pager.getWidth() * 0.8f);
        assertEquals(4, pager.getCurrentItem());
        assertEquals(4, selectedDot(indicator));
        drag(activity, pager, -pager.getWidth() * 0.8f);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, selectedDot(indicator));

        // Idling drains the fragment change the click starts, so App.screen already shows the
        // catalog and its product_category_id argument.
        first.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(App.screen(activity) instanceof ProductCatalogFragment);
        assertEquals("2", App.screen(activity).getArguments().getString("product_category_id"));
    }

    @Test
    public void homeButtonsOpenTheirScreensAndThePopupShowsOnlyOnTheFirstHome() throws Exception {
        MainActivity activity = App.home();
        // App.home() leaves the home popup showing; tapping its image dismisses it and opens the
        // promotions list.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.findViewById(R.id.home_popup_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isShowing());
        assertTrue(App.screen(activity) instanceof PromotionsListFragment);

        int[] buttons = {R.id.top_menu_news, R.id.top_menu_product, R.id.top_menu_shop, R.id.top_menu_life,
                R.id.top_menu_recipe};
        Class<?>[] screens = {AnnouncementListFragment.class, ProductCategoryFragment.class, StoreMenuFragment.class,
                LifeCategoryFragment.class, RecipeCatalogFragment.class};
        int[] titles = {R.string.title3, R.string.title2, R.string.title7, R.string.title5, R.string.title4};
        // Each round reopens drawer row 1 and checks that no new dialog appeared, since the latest
        // is still the first popup, and that the home title is back. It then taps one top menu
        // button and checks the screen class and title at the same index, so the three arrays must
        // stay aligned.
        for (int i = 0; i < buttons.length; i++) {
            App.drawer(activity, 1);
            assertEquals(popup, ShadowDialog.getLatestDialog());
            assertEquals(activity.getString(R.string.title1), activity.getActionBar().getTitle());
            activity.findViewById(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i], App.screen(activity).getClass());
            assertEquals(activity.getString(titles[i]), activity.getActionBar().getTitle());
        }
        App.drawer(activity, 1);
        // The online shop button starts a browser intent instead of changing the screen.
        activity.findViewById(R.id.top_menu_onlineshop).performClick();
        assertEquals("http://www.online-store.example", browser(activity).getDataString());
    }

    @Test
    public void homePopupCloseButtonClosesIt() throws Exception {
        MainActivity activity = App.home();
        Dialog popup = ShadowDialog.getLatestDialog();
        // The close button dismisses the popup without navigating, so HomeFragment stays current.
        popup.findViewById(R.id.home_popup_close).performClick();
        assertFalse(popup.isShowing());
        assertTrue(App.screen(activity) instanceof HomeFragment);
    }

    private static List<String> newsTitles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(activity, R.id.list_view)) {
            // Index 1 is the title, because each row's date text comes first.
            titles.add(texts(row).get(1));
        }
        return titles;
    }

    @Test
    public void newsListShowsRegisteredAreasNewestFirstAndOpensTheDetail() throws Exception {
        // The area preference is committed before App.home() so the news list is filtered from its
        // first load; three rows remain, newest first.
        App.prefs().edit().putString("prefecture_1", "3").commit();
        MainActivity activity = App.home();
        App.drawer(activity, 3);
        List<View> rows = rows(activity, R.id.list_view);
        assertEquals(3, rows.size());
        assertEquals(List.of("2026.12.10", "年末年始の営業について"), texts(rows.get(0)));
        assertEquals(List.of("2026.12.05", "銀座店で包丁研ぎイベント"), texts(rows.get(1)));
        assertEquals(List.of("2026.11.15", "新しいカタログを公開しました"), texts(rows.get(2)));
        ImageView icon = rows.get(1).findViewById(R.id.row_category_image);
        // The category icon is checked through the shadow's resource id, since the drawable itself
        // cannot be compared.
        assertEquals(R.drawable.news_category_2, shadowOf(icon.getDrawable()).getCreatedFromResId());
        ImageView picture = rows.get(1).findViewById(R.id.row_prefix_image);
        App.waitFor(() -> hasBitmap(picture));

        tapRow(activity, R.id.list_view, 0);
        assertTrue(App.screen(activity) instanceof AnnouncementDetailFragment);
        // The detail texts run date, title, body, then a label and URL pair for each link.
        List<String> detail = texts(App.screen(activity).getView());
        assertEquals(List.of("2026.12.10", "年末年始の営業について", "12月31日から1月3日まで休業いたします。",
                "詳しくはこちら", "http://www.news-catalog.example/info/1", "店舗一覧", "http://www.news-catalog.example/info/2",
                "オンラインショップ", "http://www.online-store.example", "よくある質問", "http://www.news-catalog.example/faq",
                "お問い合わせ", "http://www.news-catalog.example/contact"), detail);
        // The page is reached by child index: the fragment view's first child, then its first
        // child. On that page child 0 is a header whose child 1 is the category icon, child 2 is
        // the picture and the last child is the last link, so reordering the detail layout breaks
        // these casts.
        LinearLayout page = (LinearLayout) ((ViewGroup) ((ViewGroup) App.screen(activity).getView()).getChildAt(0)).getChildAt(0);
        ImageView detailIcon = (ImageView) ((ViewGroup) page.getChildAt(0)).getChildAt(1);
        assertEquals(R.drawable.news_category_1, shadowOf(detailIcon.getDrawable()).getCreatedFromResId());
        ImageView detailPicture = (ImageView) page.getChildAt(2);
        App.waitFor(() -> hasBitmap(detailPicture));
        TextView link = (TextView) page.getChildAt(page.getChildCount() - 1);
        link.performClick();
        assertEquals("http://www.news-catalog.example/contact", browser(activity).getDataString());
    }

    @Test
    public void newsOfAnotherCategoryOpensWithoutAnIcon() throws Exception {
        MainActivity activity = App.home();
        // Every news row is rewritten to category 5 in the database after home has loaded; opening
        // the list through the drawer afterwards shows the change, and the detail header's icon
        // view has no drawable.
        new DbManager(App.context()).execute("UPDATE news SET category_id = 5;");
        App.drawer(activity, 3);
        tapRow(activity, R.id.list_view, 0);
        assertTrue(App.screen(activity) instanceof AnnouncementDetailFragment);
        LinearLayout page = (LinearLayout) ((ViewGroup) ((ViewGroup) App.screen(activity).getView()).getChildAt(0)).getChildAt(0);
        assertNull(((ImageView) ((ViewGroup) page.getChildAt(0)).getChildAt(1)).getDrawable());
    }

    @Test
    public void newsAreaFilterWithNoneOneAndTwoAreas() throws Exception {
        MainActivity activity = App.home();
        App.drawer(activity, 3);
        // Before this test writes any area preference, the list holds six items.
        assertEquals(6, newsTitles(activity).size());
        // Areas "0" and "7" leave three titles. Areas "1" and "10" leave four. Each drawer reopen
        // rebuilds the list so the newly committed preferences apply.
        App.prefs().edit().putString("prefecture_1", "0").putString("prefecture_2", "7").commit();
        App.drawer(activity, 3);
        assertEquals(List.of("年末年始の営業について", "梅田百貨店 冬のセール", "新しいカタログを公開しました"), newsTitles(activity));
        App.prefs().edit().putString("prefecture_1", "1").putString("prefecture_2", "10").commit();
        App.drawer(activity, 3);
        assertEquals(List.of("博多セレクトショップで試食会", "年末年始の営業について", "札幌店が雑誌で紹介されました",
                "新しいカタログを公開しました"), newsTitles(activity));
    }

    @Test
    public void promotionsNewestFirstWithDetailLinkAndAStoreCouponUsedOnce() throws Exception {
        MainActivity activity = App.home();
        App.drawer(activity, 6);
        List<View> rows = rows(activity, R.id.list_view);
        // Promotion rows show a timestamp then a title, newest first.
        assertEquals(List.of("2026-12-10 10:00:00", "冬のキャンペーン"), texts(rows.get(0)));
        assertEquals("店頭限定クーポン", texts(rows.get(1)).get(1));
        assertEquals("秋の新作フェア", texts(rows.get(2)).get(1));
        ImageView picture = rows.get(0).findViewById(R.id.row_prefix_image);
        App.waitFor(() -> hasBitmap(picture));

        tapRow(activity, R.id.list_view, 0);
        View detail = App.screen(activity).getView();
        assertEquals(List.of("2026-12-10 10:00:00", "冬のキャンペーン", "対象商品をお買い上げの方にプレゼント。",
                "キャンペーンサイト", "http://www.catalog-app.example/campaign"), texts(detail.findViewById(R.id.promotions_detail)));
        LinearLayout page = (LinearLayout) ((ViewGroup) detail.findViewById(R.id.promotions_detail)).getChildAt(0);
        App.waitFor(() -> hasBitmap((ImageView) page.getChildAt(2)));
        // The last child of the detail page is the campaign link, which starts a browser intent.
        page.getChildAt(page.getChildCount() - 1).performClick();
        assertEquals("http://www.catalog-app.example/campaign", browser(activity).getDataString());

        activity.onBackPressed();
        // The back step is polled because the list screen may not be current the moment
        // onBackPressed returns.
        App.waitFor(() -> App.screen(activity) instanceof PromotionsListFragment);
        tapRow(activity, R.id.list_view, 1);
        LinearLayout coupon = (LinearLayout) ((ViewGroup) App.screen(activity).getView().findViewById(R.id.promotions_detail)).getChildAt(0);
        // On the coupon page the coupon image is the second-to-last child; promotions_use stays
        // INVISIBLE while the coupon is unused.
        ImageView button = (ImageView) coupon.getChildAt(coupon.getChildCount() - 2);
        assertEquals(View.INVISIBLE, App.screen(activity).getView().findViewById(R.id.promotions_use).getVisibility());
        // A long click asks for confirmation. The neutral button confirms: it stores "1" under
        // promotion_2 and hides the coupon image.
        button.performLongClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("このクーポンを消去しますがよろしいですか？", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", App.prefs().getString("promotion_2", null));
        assertEquals(View.INVISIBLE, button.getVisibility());

        activity.onBackPressed();
        App.waitFor(() -> App.screen(activity) instanceof PromotionsListFragment);
        tapRow(activity, R.id.list_view, 1);
        // After the promotion is reopened from the list, promotions_use is VISIBLE, so the stored
        // use outlives the screen.
        assertEquals(View.VISIBLE, App.screen(activity).getView().findViewById(R.id.promotions_use).getVisibility());
    }

    @Test
    public void linksOpenTheirUrlsInTheBrowser() throws Exception {
        MainActivity activity = App.home();
        App.drawer(activity, 9);
        // The image ids and URL string ids pair by index; each tap must start a browser with the
        // matching string.
        int[] images = {R.id.zwilling_fb, R.id.miyabi_fb, R.id.staub_fb, R.id.tweezerman_fb, R.id.zwilling_tw,
                R.id.staub_tw, R.id.tweezerman_tw};
        int[] urls = {R.string.zwilling_fb, R.string.miyabi_fb, R.string.staub_fb, R.string.tweezerman_fb,
                R.string.zwilling_tw, R.string.staub_tw, R.string.tweezerman_tw};
        for (int i = 0; i < images.length; i++) {
            activity.findViewById(images[i]).performClick();
            assertEquals(activity.getString(urls[i]), browser(activity).getDataString());
        }
    }

    @Test
    public void aboutScreenShows() throws Exception {
        MainActivity activity = App.home();
        App.drawer(activity, 10);
        assertTrue(App.screen(activity) instanceof AboutFragment);
        // The about screen's only visible text is about_text.
        assertEquals(List.of(activity.getString(R.string.about_text)), texts(App.screen(activity).getView()));
    }

    @Test
    public void howToLoadsItsPage() throws Exception {
        MainActivity activity = App.home();
        App.drawer(activity, 12);
        WebView web = activity.findViewById(R.id.web_view);
        // The shadow records the last URL given to the WebView, so the check needs no page to
        // load.
        assertEquals("http://www.content-server.example/static/howto.html", shadowOf(web).getLastLoadedUrl());
    }
}
