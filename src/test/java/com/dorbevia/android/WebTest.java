/*
 * Tests the browser activity Web by driving it from outside and checking its views, its stores and
 * the intents it starts. start builds and resumes a Web through an ActivityController that the
 * @After method destroys, so each test must call start before anything else; restart tears that
 * activity down and opens a fresh one to check what outlives it. shown, page, type, menu and tap
 * act on the current activity, while list, titles and urls read the bookmark and history lists
 * either from the home pages or straight from BookStore.
 */
package com.dorbevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbevia.android.store.Book;
import com.dorbevia.android.store.BookStore;
import com.dorbevia.android.store.CredentialStore;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The browser driven as a user and as pages would: Robolectric's WebView loads nothing, so each
 * test calls the app's WebViewClient, WebChromeClient and DownloadListener the way a page does.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebTest extends AppTest {

    /**
     * The controller of the activity under test; start replaces it and stop destroys it, so a test
     * that never called start would hit a null here in stop.
     */
    private ActivityController<Web> controller;
    private Web web;

    /**
     * setup drives the new activity through create, start and resume, so it is on screen and its
     * first load, if the intent carries a link, has been requested before the test goes on.
     */
    private void start(Intent intent) {
        controller = Robolectric.buildActivity(Web.class, intent).setup();
        web = controller.get();
        idle();
    }

    /**
     * The old activity is fully destroyed before freshStart and the new start, so only what the
     * app has stored outlives the restart; the new activity is opened in ModeW 1 with no link and
     * shows the home pages.
     */
    private void restart() throws Exception {
        controller.pause().stop().destroy();
        freshStart();
        start(new Intent().putExtra("ModeW", 1));
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    /**
     * The webview box holds at most the window being shown as its first child; null means no
     * window is shown, as on the home pages or after the last window is closed.
     */
    private WebView shown() {
        RelativeLayout box = web.findViewById(R.id.webview);
        return box.getChildCount() == 0 ? null : (WebView) box.getChildAt(0);
    }

    /**
     * ShadowWebView only records the last URL passed to loadUrl; nothing is fetched, so this shows
     * what the app asked for.
     */
    private String loaded() {
        return shadowOf(shown()).getLastLoadedUrl();
    }

    /** What a page does while it loads in the shown view. */
    private void page(String url) {
        // The calls follow a real load in order: start, a history entry so back and forward have
        // somewhere to go, full progress, then finish.
        WebView view = shown();
        ShadowWebView page = shadowOf(view);
        page.getWebViewClient().onPageStarted(view, url, null);
        page.pushEntryToHistory(url);
        page.getWebChromeClient().onProgressChanged(view, 100);
        page.getWebViewClient().onPageFinished(view, url);
        idle();
    }

    private AutoCompleteTextView address() {
        return web.findViewById(R.id.linkEdit);
    }

    /**
     * Only the down event of Enter is sent, which is enough for the address field to act on the
     * text.
     */
    private void type(String text) {
        address().setText(text);
        address().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /**
     * The menu item carries nothing but its id, so this works whether or not the item is shown in
     * the toolbar.
     */
    private void menu(int id) {
        web.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    /**
     * A down at time 0 and an up 9 ms later at the same point, both at (1, 1), make a short tap
     * that reaches touch listeners, unlike performClick.
     */
    private void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /**
     * The latest dialog shown by any code, so it can still be one from an earlier step that has
     * since closed.
     */
    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Each call takes one intent off the queue of started activities; null means none was started
     * since the last call.
     */
    private Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private ExpandableListView drawer() {
        return web.findViewById(R.id.webdrawer_list);
    }

    /**
     * Child 0 of drawer group 1 holds the browser switches; it is requested with no view to reuse,
     * and clicks on its switches change the settings, as the tests below show.
     */
    private View switches() {
        return drawer().getExpandableListAdapter().getChildView(1, 0, true, null, drawer());
    }

    /** The home lists show changes on the poll task's next tick (every 100 ms). */
    private RecyclerView list(int page) throws InterruptedException {
        // 150 ms is more than the 100 ms tick, so at least one tick has run before the posted work
        // is run.
        Thread.sleep(150);
        idle();
        View root = web.getWindow().getDecorView();
        // Measuring and laying out the whole window at 480 by 800 makes each RecyclerView bind its
        // rows; without it getChildCount stays 0.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        for (Fragment fragment : web.getSupportFragmentManager().getFragments()) {
            // Each home page fragment carries its page number under this key; page 0 lists
            // bookmarks and page 1 history, as the tests use them.
            if (fragment.getArguments().getInt("  |  ") == page) {
                return ((Web.PageFragment) fragment).recyclerView;
            }
        }
        // No fragment carries that page number.
        return null;
    }

    private String titles(int page) throws InterruptedException {
        RecyclerView list = list(page);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            text.append(((TextView) list.getChildAt(i).findViewById(R.id.book_name)).getText()).append(list.getChildAt(i).isActivated() ? "* " : " ");
        }
        return text.toString().trim();
    }

    /**
     * Reads the stored list of that kind straight from BookStore, in its own order, without
     * waiting for the home pages.
     */
    private String urls(int kind) {
        StringBuilder text = new StringBuilder();
        for (Book book : BookStore.getList(kind)) {
            text.append(book.url).append(" ");
        }
        return text.toString().trim();
    }

    @Test
    public void addressBarAndSentLinksOpenPages() {
        start(new Intent().putExtra("ModeW", 1));
        type("");
        assertNull(shown());
        assertEquals(View.VISIBLE, web.findViewById(R.id.webpager).getVisibility());
        type("example.org");
        assertEquals("http://example.org", loaded());
        assertEquals(View.VISIBLE, web.findViewById(R.id.webmain).getVisibility());
        type("cats and dogs");
        assertEquals("https://www.google.com/search?q=cats+and+dogs", loaded());
        page(loaded());
        WebView first = shown();
        // AEditor's web button sends the shown page again: it keeps its view; another link gets a new one.
        controller.newIntent(new Intent().putExtra(Intent.EXTRA_TEXT, "https://www.google.com/search?q=cats+and+dogs").putExtra("ModeE", 2));
        // The link equals the shown page's URL, so the same view stays.
        idle();
        assertSame(first, shown());
        // A link viewed from another app opens in a new view.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://b.test/x")));
        idle();
        assertNotSame(first, shown());
        assertEquals("http://b.test/x", loaded());
    }

    @Test
    public void windowsOpenSwitchAndClose() {
        // onCreateWindow gets a message carrying a transport; the app puts its new view in the
        // transport and shows it, which both asserts below check.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.test/one")));
        page("http://a.test/one");
        WebView one = shown();
        WebView.WebViewTransport transport = one.new WebViewTransport();
        shadowOf(one).getWebChromeClient().onCreateWindow(one, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        idle();
        assertNotSame(one, shown());
        assertSame(shown(), transport.getWebView());
        page("http://b.test/two");
        // Drawer group 0 has one more row than there are windows: with two windows it has 3, the
        // newest window at child 1 and the first one at child 2.
        assertEquals(3, drawer().getExpandableListAdapter().getChildrenCount(0));
        // performItemClick takes the flat position, which counts group rows too, not the child
        // index.
        int row = drawer().getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 2));
        drawer().performItemClick(drawer().getExpandableListAdapter().getChildView(0, 2, false, null, drawer()), row, row);
        idle();
        assertSame(one, shown());
        // Closing the shown window leaves none shown; the other window is not brought in its
        // place.
        drawer().getExpandableListAdapter().getChildView(0, 2, false, null, drawer()).findViewById(R.id.win_close).performClick();
        idle();
        assertNull(shown());
        assertEquals(2, drawer().getExpandableListAdapter().getChildrenCount(0));
        // The remaining child 1 is the second window, b.test/two.
        assertEquals("http://b.test/two", ((TextView) drawer().getExpandableListAdapter().getChildView(0, 1, false, null, drawer()).findViewById(R.id.win_title)).getText());
    }

    @Test
    public void backForwardStopReloadProgressAndHome() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.test/one")));
        page("http://a.test/one");
        type("a.test/two");
        page("http://a.test/two");
        // Back calls goBack on the view once and the address hint turns to the previous page.
        web.onBackPressed();
        assertEquals(1, shadowOf(shown()).getGoBackInvocations());
        assertEquals("http://a.test/one", address().getHint().toString());
        menu(R.id.menu_forward);
        assertEquals(1, shadowOf(shown()).getGoForwardInvocations());
        // menu_anew reloads by loading the page's URL again, which loaded reports.
        menu(R.id.menu_anew);
        assertEquals("http://a.test/two", loaded());
        Toolbar bar = web.findViewById(R.id.web_toolbar);
        assertTrue(bar.getMenu().findItem(R.id.menu_anew) != null && bar.getMenu().findItem(R.id.menu_stop) == null);
        // The last progress value counts: after 90 then 10, a tenth of the bar is filled and the
        // page counts as loading.
        shadowOf(shown()).getWebChromeClient().onProgressChanged(shown(), 90);
        shadowOf(shown()).getWebChromeClient().onProgressChanged(shown(), 10);
        idle();
        ImageView progress = web.findViewById(R.id.webprogress);
        Bitmap fill = ((BitmapDrawable) progress.getDrawable()).getBitmap();
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The bar bitmap is as wide as the display; at 1/20 of the width, 5 %, it is inside the 10
        // % fill and has the accent colour, at half the width it is empty (0).
        assertEquals(Pref.displayWidth, fill.getWidth());
        assertEquals(Pref.accentColor, fill.getPixel(fill.getWidth() / 20, 0));
        assertEquals(0, fill.getPixel(fill.getWidth() / 2, 0));
        // While a page loads the toolbar offers stop in place of reload.
        assertTrue(bar.getMenu().findItem(R.id.menu_stop) != null && bar.getMenu().findItem(R.id.menu_anew) == null);
        menu(R.id.menu_stop);
        menu(R.id.menu_close);
        assertNull(shown());
        // Closing the only window returns to the home pager with its two tabs, and history lists
        // the pages newest first.
        assertEquals(View.VISIBLE, web.findViewById(R.id.webpager).getVisibility());
        assertEquals(2, ((TabLayout) web.findViewById(R.id.web_tablayout)).getTabCount());
        assertEquals("http://a.test/two http://a.test/one", titles(1));
    }

    @Test
    public void bookmarksAreAddedEditedMovedRemovedAndKept() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.test/one")));
        // Each page is typed, loaded and bookmarked in turn, so the bookmark list ends up newest
        // first.
        for (String url : new String[] { "http://a.test/one", "http://b.test/two", "http://c.test/three" }) {
            type(url);
            page(url);
            menu(R.id.menu_book);
        }
        menu(R.id.menu_close);
        assertEquals("http://c.test/three http://b.test/two http://a.test/one", titles(0));
        // A long press on row 2, a.test/one, starts selection and shows the context bar; the title
        // counts selected rows over all rows.
        list(0).getChildAt(2).findViewById(R.id.bookSelector).performLongClick();
        idle();
        assertEquals(View.VISIBLE, web.findViewById(R.id.web_contex).getVisibility());
        assertEquals("1/3", Web.actionMode.getTitle());
        web.findViewById(R.id.contex_up).performClick();
        // Each up moves the selected row one place, here from index 2 to index 0.
        web.findViewById(R.id.contex_up).performClick();
        assertEquals("http://a.test/one* http://c.test/three http://b.test/two", titles(0));
        web.findViewById(R.id.contex_down).performClick();
        // Down moves it back to index 1; the edit dialog then renames it to Ay.
        web.findViewById(R.id.contex_edit).performClick();
        idle();
        ((TextView) dialog().findViewById(R.id.edit_text1)).setText("Ay");
        tap(dialog().findViewById(R.id.dialog_okay));
        assertEquals("http://c.test/three Ay http://b.test/two", titles(0));
        // Row 0, c.test/three, is picked and removed, after which the context bar goes away.
        list(0).getChildAt(0).findViewById(R.id.relativeView01).performClick();
        web.findViewById(R.id.contex_remove).performClick();
        idle();
        assertEquals(View.GONE, web.findViewById(R.id.web_contex).getVisibility());
        restart();
        // After the restart the two bookmarks are still there in their order, with the new name
        // kept.
        assertEquals("Ay http://b.test/two", titles(0));
        // The renamed bookmark still opens its own URL.
        list(0).getChildAt(0).findViewById(R.id.bookSelector).performClick();
        assertEquals("http://a.test/one", loaded());
    }

    @Test
    public void historyRecordsVisitsAndTheAddressOffersThem() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.test/one")));
        page("http://a.test/one");
        type("www.b.test/two");
        page("http://www.b.test/two");
        type("a.test/one");
        page("http://a.test/one");
        // The second visit to a.test/one moves it to the front instead of adding it again, so
        // three visits give two entries.
        assertEquals("http://a.test/one http://www.b.test/two", urls(1));
        for (int i = 0; i < 200; i++) {
            // 200 older entries are appended behind the two visits.
            BookStore.getList(1).add(new Book().init("http://old.test/" + i, "old"));
        }
        type("c.test");
        page("http://c.test");
        // With 2 visits, 200 old entries and one new visit, 203 would be kept without trimming;
        // the list holds 202, with the newest visit first.
        assertEquals(202, BookStore.getList(1).size());
        assertEquals("http://c.test", BookStore.getList(1).get(0).url);
        assertFalse(urls(1).contains("old.test/190 "));
        // Typing a host offers the pages it knows; picking one opens it.
        address().setText("b.test");
        // The suggestions are filtered away from the caller, so the test polls the adapter until
        // one page for b.test is offered.
        until(() -> address().getAdapter().getCount() == 1);
        address().showDropDown();
        // The drop-down is held in a private field of AutoCompleteTextView, read here by
        // reflection to reach its list.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ListView offers = ((ListPopupWindow) popup.get(address())).getListView();
        assertEquals(1, offers.getCount());
        offers.performItemClick(offers.getAdapter().getView(0, null, offers), 0, 0);
        assertEquals("http://www.b.test/two", loaded());
        // This switch empties the history at once and, as the next load shows, stops new visits
        // from being recorded.
        switches().findViewById(R.id.check_switch_w4).performClick();
        assertEquals(0, BookStore.getList(1).size());
        page("http://www.b.test/two");
        assertEquals(0, BookStore.getList(1).size());
    }

    @Test
    public void pageDownloadsOpenTheEditorWithPageAndCookies() throws Exception {
        start(new Intent().putExtra("ModeW", 1));
        type("a.test/page");
        page("http://a.test/page");
        CookieManager.getInstance().setCookie("http://a.test", "sid=7");
        // A long press on a link, as the hit test reports it, opens a dialog showing the link.
        shadowOf(shown()).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://a.test/song.mp3"));
        shadowOf(shown()).getOnLongClickListener().onLongClick(shown());
        idle();
        assertEquals("http://a.test/song.mp3", ((TextView) dialog().findViewById(R.id.dialog_text)).getText());
        tap(dialog().findViewById(R.id.dialog_load));
        // The editor receives the link, the page it was found on as BackUP and the cookies for the
        // link's site.
        Intent editor = started();
        assertEquals("http://a.test/song.mp3", editor.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("http://a.test/page", editor.getStringExtra("BackUP"));
        assertEquals("sid=7", editor.getStringExtra("Cookies"));
        // A stylesheet loading as a page resource starts nothing, while a video resource opens the
        // editor.
        shadowOf(shown()).getWebViewClient().onLoadResource(shown(), "http://a.test/style.css");
        assertNull(started());
        shadowOf(shown()).getWebViewClient().onLoadResource(shown(), "http://cdn.test/v/clip.mp4?s=1");
        editor = started();
        assertEquals("http://cdn.test/v/clip.mp4?s=1", editor.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("http://a.test/page.mp4", editor.getStringExtra("com.android.extra.filename"));
        // A link to a file: the page hands it to the download listener.
        shadowOf(shown()).getWebViewClient().shouldOverrideUrlLoading(shown(), "http://a.test/f.zip");
        shadowOf(shown()).getDownloadListener().onDownloadStart("http://a.test/f.zip", "", "", "application/zip", 9);
        editor = started();
        assertEquals("http://a.test/f.zip", editor.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("http://a.test/page", editor.getStringExtra("BackUP"));
        assertEquals("sid=7", editor.getStringExtra("Cookies"));
        // Handing downloads to the editor leaves the browser running.
        assertFalse(web.isFinishing());
    }

    @Test
    public void httpLoginIsAskedSavedAndOfferedAgain() throws Exception {
        final ArrayList<String> answers = new ArrayList<String>();
        // The handler only records each login and password it receives.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String login, String password) {
                answers.add(login + ":" + password);
            }
        };
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.test")));
        shadowOf(shown()).getWebViewClient().onReceivedHttpAuthRequest(shown(), handler, "a.test", "realm");
        idle();
        Dialog login = dialog();
        // With empty fields the okay button keeps the dialog open and nothing is stored for the
        // host.
        tap(login.findViewById(R.id.dialog_okay));
        assertTrue(login.isShowing());
        assertNull(CredentialStore.find("a.test"));
        ((TextView) login.findViewById(R.id.edit_text1)).setText("ann");
        ((TextView) login.findViewById(R.id.edit_text2)).setText("pw");
        // Once filled, okay answers the request with ann and pw and closes the dialog.
        tap(login.findViewById(R.id.dialog_okay));
        assertFalse(login.isShowing());
        assertEquals("[ann:pw]", answers.toString());
        restart();
        type("http://a.test");
        shadowOf(shown()).getWebViewClient().onReceivedHttpAuthRequest(shown(), handler, "a.test", "realm");
        // After the restart the stored login answers the request with no new dialog: the latest
        // dialog is still the old one.
        assertEquals("[ann:pw, ann:pw]", answers.toString());
        assertSame(login, dialog());
    }

    @Test
    public void drawerSwitchesApplyToTheNextLoadAndAreKept() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.test/one")));
        page("http://a.test/one");
        // Five switches are flipped here; the final assert shows which settings they turn on or
        // off.
        switches().findViewById(R.id.check_switch_w5).performClick();
        switches().findViewById(R.id.check_select_w2).performClick();
        switches().findViewById(R.id.check_switch_w3).performClick();
        switches().findViewById(R.id.check_switch_w6).performClick();
        switches().findViewById(R.id.check_switch_w1).performClick();
        type("b.test");
        // The new load picks up the settings: the third user agent, no images and no JavaScript.
        assertEquals(AppUtils.userAgents[2], shown().getSettings().getUserAgentString());
        assertFalse(shown().getSettings().getLoadsImagesAutomatically());
        assertFalse(shown().getSettings().getJavaScriptEnabled());
        WebView view = shown();
        // With these switches a page's request for a new window opens none and the same view stays
        // shown.
        shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, view.new WebViewTransport()));
        assertSame(view, shown());
        // A video resource no longer opens the editor.
        shadowOf(view).getWebViewClient().onLoadResource(view, "http://b.test/clip.mp4");
        assertNull(started());
        restart();
        // After the restart the switch is still checked and the settings are still set.
        assertTrue(((CompoundButton) switches().findViewById(R.id.check_switch_w5)).isChecked());
        assertTrue(Pref.browserDesktop && !Pref.browserImages && !Pref.browserJavaScript && !Pref.browserTabs && !Pref.browserFind && Pref.browserHistory);
    }

    @Test
    public void siteIconsAreCachedAndShownInTheLists() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.test/one")));
        page("http://a.test/one");
        // A 16 by 16 bitmap filled red stands as the site's icon.
        Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        icon.eraseColor(0xFFFF0000);
        shadowOf(shown()).getWebChromeClient().onReceivedIcon(shown(), icon);
        menu(R.id.menu_book);
        // The icon is written to the cache under the host's name; the write runs in the
        // background, so the file is polled until it has data.
        File cached = new File(web.getCacheDir(), "a.test");
        assertTrue(until(() -> cached.length() > 0));
        // The window row in the drawer and the bookmark row both show the very bitmap the page
        // gave.
        ImageView windowIcon = drawer().getExpandableListAdapter().getChildView(0, 1, false, null, drawer()).findViewById(R.id.win_icon);
        assertSame(icon, ((BitmapDrawable) windowIcon.getDrawable()).getBitmap());
        menu(R.id.menu_close);
        assertSame(icon, ((BitmapDrawable) ((ImageView) list(0).getChildAt(0).findViewById(R.id.book_icon)).getDrawable()).getBitmap());
        // After a restart the icon comes from its file, read in the background.
        restart();
        until(() -> ((ImageView) list(0).getChildAt(0).findViewById(R.id.book_icon)).getDrawable() instanceof BitmapDrawable);
        ImageView row = list(0).getChildAt(0).findViewById(R.id.book_icon);
        // The pixel at the centre proves the decoded file holds the red icon.
        assertEquals(0xFFFF0000, ((BitmapDrawable) row.getDrawable()).getBitmap().getPixel(8, 8));
    }

    @Test
    public void aThemeChangeRestartsTheBrowserWithItsWindows() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.test/one")));
        page("http://a.test/one");
        WebView one = shown();
        shadowOf(one).getWebChromeClient().onCreateWindow(one, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, one.new WebViewTransport()));
        idle();
        page("http://b.test/two");
        WebView two = shown();
        // The stored theme changes and settingsApplied is cleared, so the next pause and resume
        // make the activity finish and start itself again.
        AppUtils.editor().putBoolean("THEME_BLACK", true).commit();
        Pref.settingsApplied = 0;
        controller.pause().resume();
        assertTrue(web.isFinishing());
        // The old activity is paused before the new one starts and stopped and destroyed after, in
        // the order Android uses when one activity replaces another.
        ActivityController<Web> old = controller;
        old.pause();
        start(shadowOf(web).getNextStartedActivity());
        old.stop().destroy();
        assertEquals(View.VISIBLE, web.findViewById(R.id.webmain).getVisibility());
        // The new screen shows a window straight away, the first one, and the drawer still lists
        // both windows.
        assertEquals("http://a.test/one", loaded());
        assertEquals(3, drawer().getExpandableListAdapter().getChildrenCount(0));
        // Each kept window shows in the new screen when chosen in the drawer.
        for (WebView kept : new WebView[] {one, two}) {
            // The first window sits at child 2 and the second at child 1; choosing each shows the
            // very same view object, so the windows outlive the old activity.
            int child = kept == one ? 2 : 1;
            int row = drawer().getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child));
            drawer().performItemClick(drawer().getExpandableListAdapter().getChildView(0, child, false, null, drawer()), row, row);
            idle();
            assertSame(kept, shown());
        }
    }
}
