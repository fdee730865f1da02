/*
 * Runs an in-app browser that keeps open pages as Book entries in the static windows list, each
 * holding its own WebView, and shows a two-tab pager of stored book lists whenever no page is
 * open. Address entry, intents, drawer taps and page links all go through navigate and loadUrl,
 * which create a WebView when needed and call updateViewState; an empty currentUrl switches to the
 * pager and anything else shows the web container. Nearly all state is static and shared by the
 * nested adapters, dialogs and WebView callbacks, so onCreate must fill it before any of them run.
 * While the activity is resumed, a PollTask publishes a tick about every 100 ms, and each tick
 * lets WindowAdapter rehash the book lists and rebind the visible rows.
 */
package com.dorbevia.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbevia.android.store.Book;
import com.dorbevia.android.store.BookPersister;
import com.dorbevia.android.store.BookStore;
import com.dorbevia.android.store.Credential;
import com.dorbevia.android.store.CredentialStore;
import com.dorbevia.android.store.DownloadList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/*
	Web controller
*/
public class Web extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Static handle to the live instance, set in onCreate. Static helpers and nested classes reach
	 * the UI through it, and onDestroy compares it with this to tell whether a newer instance has
	 * already taken over.
	 */
	static AppCompatActivity activity;
	private static Toolbar toolbar;
	/**
	 * Theme captured at creation; onResume compares it with Pref.theme and restarts the activity
	 * when they differ.
	 */
	private int themeMode;
	
	// Web variables
	private static volatile int authRetryCount;
	/**
	 * An empty currentUrl means the home pager is showing, and updateViewState depends on that.
	 * backUrl holds the previous address and is passed to the download editor as "BackUP".
	 */
	private static String currentUrl, backUrl;
	private static WebView currentWebView;
	/**
	 * The progress bar is drawn into a bitmap one pixel tall and as wide as the display.
	 * clearPaint uses CLEAR mode to erase it before progressPaint draws the filled part.
	 */
	private static Paint clearPaint, progressPaint;
	private static Canvas progressCanvas;
	private static Bitmap progressBitmap;
	private static ImageView progressView;
	/**
	 * Last progress percentage reported for the current page. At 100 the options menu drops the
	 * stop item; otherwise it drops the reload item.
	 */
	private static int loadProgress;
	private static AutoCompleteTextView addressView;
	private static RelativeLayout mainContainer;
	private static RelativeLayout webContainer;
	/**
	 * Read from the "ModeW" and "ModeE" intent extras. modeWeb 1 makes back and close go to the
	 * home pager instead of finishing, and updateViewState sets it to 1 whenever home is shown.
	 * modeEdit is forwarded unchanged to the download editor.
	 */
	private static int modeWeb, modeEdit;
	
	// Drawer
	private static DrawerLayout drawerLayout;
	private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
	private static RelativeLayout drawerPanel;
	private ExpandableListView drawerList;
	/**
	 * Index of the expanded drawer group, or -1 when none is expanded; stored under "WEB_CATS" in
	 * onPause.
	 */
	private static volatile int expandedGroup;
	private static ArrayList<String> groupTitles = new ArrayList<String>();
	private static DrawerAdapter drawerAdapter;
	/**
	 * True while the drawer, the book lists and the pager are not being scrolled. It is shared by
	 * their listeners and tells tickRefresh when it may rebuild lists.
	 */
	static volatile boolean drawerIdle;
	
	// Tab strip
	private static TabLayout tabLayout;
	private static ViewPager viewPager;
	private static PagerAdapter pagerAdapter;
	/**
	 * Visible tab, 0 or 1. It indexes pageFragments and the BookStore lists and is stored as
	 * "WEB_FULL".
	 */
	static volatile int currentPage;
	private static String firstTabTitle, secondTabTitle;
	
	// Contex menu
	static RelativeLayout contextMenu;
	static Animation contextAnimation;
	static boolean contextMenuHidden;
	
	// Variables
	private static Resources resources;
	private static ActionBar actionBar;
	static ActionMode actionMode;
	/**
	 * Open browser windows. onCreate adds a placeholder Book with an empty url when the list is
	 * empty, which keeps it at index 0. New windows are inserted at index 1, and the list is
	 * capped at 17 entries.
	 */
	private static ArrayList<Book> windows = new ArrayList<Book>();
	/**
	 * Slot per tab, filled by PageFragment.onCreateView. onCreate clears both slots so ticks never
	 * reach fragments of an earlier instance before the new ones register.
	 */
	private static PageFragment[] pageFragments = new PageFragment[2];
	/**
	 * Books picked in selection mode. The list drives the action mode title, the context bar and
	 * preloading, and it also feeds the list hash so that selecting a row changes the hash.
	 */
	static ArrayList<Book> selectedWindows = new ArrayList<Book>();
	
	// Polling
	private PollTask pollTask;
	private static volatile boolean polling;
	static ArrayList<MenuEntry> menuEntries = new ArrayList<MenuEntry>();
	
	// Icon cache and media grabber
	static Map<String, Bitmap> iconCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Last .mp4 URL handed to the editor automatically. While it is set and starts with
	 * currentUrl, further grabs are skipped; a helper thread clears it after 3 seconds.
	 */
	private static String lastMediaUrl;
	
	// Views
	private static final class BookHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		public View itemView;
		public ImageView iconView;
		public TextView linkView, titleView;
		public Book book;
		public RelativeLayout selectRow;
		/**
		 * Blank row inflated in onCreate and returned by the drawer adapter whenever a row can't
		 * be built.
		 */
		public static View emptyView;
		/**
		 * Set to false while DrawerAdapter syncs its switches, so its onClick only copies Pref
		 * values onto the switches instead of toggling and saving them.
		 */
		public static boolean clickable = true;
		
		// Constructor
		public BookHolder(View view) {
			super(view);
			
			// Create view holder
			view.setTag(this);
			itemView = view;

			// Restore holder fields
			((RelativeLayout) view.findViewById(R.id.bookSelector)).setOnClickListener(this);
			((RelativeLayout) view.findViewById(R.id.bookSelector)).setOnLongClickListener(this);
			view.findViewById(R.id.bookDivider).setBackgroundColor(resources.getColor(
				(Pref.theme == 0) ? R.color.light_drawer : R.color.black_group
			));
			iconView = (ImageView) view.findViewById(R.id.book_icon);
			linkView = (TextView) view.findViewById(R.id.book_link);
			titleView = (TextView) view.findViewById(R.id.book_name);
			selectRow = (RelativeLayout) view.findViewById(R.id.relativeView01);
			selectRow.setOnClickListener(this);
			selectRow.setOnLongClickListener(this);
		}
		
		// Handle tap
		public void onClick(View view) {
			
			// Valid holder
			if (book != null) {
				
				// Handle selection
				if ((view.getId() == R.id.relativeView01) || (selectedWindows.size() != 0)) {
					
					// Item not selected
					if (!selectedWindows.contains(book)) {
						
						// First selection
						if ((selectedWindows.size() == 0) && (activity != null) && !activity.isFinishing()) {
							// Only the first selection starts the action mode; its callback shows
							// the context bar. Later additions only update the title.
							actionMode = activity.startSupportActionMode(new SelectionCallback());
						}
						
						// Add to selection
						selectedWindows.add(book);
						updateSelectionTitle();
					}
					
					// Item selected
					else {
						
						// Remove from selection
						selectedWindows.remove(book);
						
						// Last selection removed
						if (selectedWindows.size() == 0) {
							// Dropping the last selected book ends selection mode through
							// clearSelection, which also finishes the action mode.
							clearSelection();
						}
						else {
							updateSelectionTitle();
						}
					}
				}
				else {
					// A plain tap opens the book's address through loadUrl, reusing the current
					// WebView or creating one.
					loadUrl(book.url);
				}
				
				// Refresh page
				refreshCurrentPage();
			}
		}
		
		// Handle long tap
		public boolean onLongClick(View view) {
			
			// Valid holder
			if (book != null) {
				
				// Handle selection
				if (!selectedWindows.contains(book)) {
					
					// First selection
					if ((selectedWindows.size() == 0) && (activity != null) && !activity.isFinishing()) {
						actionMode = activity.startSupportActionMode(new SelectionCallback());
					}
					
					// Add to selection
					selectedWindows.add(book);
					updateSelectionTitle();
				}
				
				// Remove from selection
				else {
					selectedWindows.remove(book);
					
					// Last selection removed
					if (selectedWindows.size() == 0) {
						clearSelection();
					}
					else {
						updateSelectionTitle();
					}
				}
				
				// Refresh page
				refreshCurrentPage();
			}
			// Returning true consumes the long press, so the row's click handler doesn't also run
			// for the same gesture.
			return true;
		}
		
		// Show book data
		public void bind(Book book) {
			// The book is kept on the holder because the click handlers and refreshHashes read it
			// back from here.
			this.book = book;
			linkView.setTextColor(Pref.textColor);
			titleView.setTextColor(Pref.textColor);
			
			// Handle selection
			itemView.setActivated((selectedWindows.contains(book)));
			
			// Set names
			Main.setTextIfChanged(titleView, book.title);
			Main.setTextIfChanged(linkView, book.url);
			
			// Need load icon
			if ((book.icon != null) && book.icon.isRecycled()) {
				// A recycled bitmap can no longer be drawn, so it is dropped and looked up again
				// below.
				book.icon = null;
			}
			// The placeholder window has an empty url, so it never looks up an icon and keeps the
			// default image.
			if ((book.icon == null) && (book.url.length() != 0)) {
				
				// Icon loaded
				String domain = AppUtils.getDomain(book.url);
				book.icon = iconCache.get(domain);
				if ((book.icon != null) && book.icon.isRecycled()) {
					// A recycled cached bitmap is replaced with null so the next lookup misses and
					// the file is decoded again.
					iconCache.put(domain, null);
					book.icon = null;
				}
				if (book.icon == null) {
					
					// Offline icon exist
					File iconFile = new File(AppUtils.context.getCacheDir(), domain);
					// The file is decoded on its own thread, so this bind still shows the default
					// icon; a later rebind on a poll tick picks up book.icon. iconFailed stops
					// repeated attempts on a file that already failed.
					if (iconFile.exists() && !book.iconFailed) {
						new IconLoader(book, iconFile, domain).start();
					}
				}
			}
			
			// Display icon
			try {
				if (book.icon == null) {
					// Image setters can throw for a bad bitmap; the catch below leaves the old
					// image in place.
					iconView.setImageResource(R.drawable.ext_web);
				}
				else {
					iconView.setImageBitmap(book.icon);
				}
			}
			catch (Throwable e) {
			}
		}
	}
	
	// Load cached icon from file
	private static final class IconLoader extends Thread {
		private final Book book;
		private final File iconFile;
		private final String domain;
		
		IconLoader(Book book, File iconFile, String domain) {
			this.book = book;
			this.iconFile = iconFile;
			this.domain = domain;
		}
		
		/**
		 * On success the bitmap goes into both the book and the cache. A null decode marks the
		 * book as failed and deletes the file, and an exception only marks it. Nothing is
		 * notified; rows see the icon on their next bind.
		 */
		public void run() {
			try {
				book.icon = BitmapFactory.decodeFile(iconFile.getPath());
				if (book.icon != null) {
					iconCache.put(domain, book.icon);
				}
				else {
					book.iconFailed = true;
					iconFile.delete();
				}
			}
			catch (Throwable e) {
				book.iconFailed = true;
			}
		}
	}
	
	// Selection action mode
	private static final class SelectionCallback implements ActionMode.Callback {
		/**
		 * Shows the context bar with its animation when selection mode starts. Returning true lets
		 * the mode begin; the bar's buttons report to Web.onClick, not to this menu.
		 */
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			if (contextMenu != null) {
				contextMenu.setVisibility(View.VISIBLE);
				contextMenu.startAnimation(contextAnimation);
			}
			return true;
		}
		
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The action mode's own menu stays empty, so nothing needs updating and false is
			// returned.
			return false;
		}
		
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}
		
		/**
		 * actionMode is nulled before clearSelection so that clearSelection doesn't call finish on
		 * this mode again while it is being destroyed.
		 */
		public void onDestroyActionMode(ActionMode mode) {
			contextMenuHidden = true;
			actionMode = null;
			clearSelection();
			refreshCurrentPage();
		}
	}
	
	// Adapters
	static final class WindowAdapter extends RecyclerView.Adapter {
		/**
		 * Fragment that owns this adapter; its layoutManager is used to find visible rows for
		 * rebinding in place.
		 */
		public PageFragment owner;
		private ArrayList<Book> items = new ArrayList<Book>();
		/**
		 * currentHash fingerprints the list and the selection, lastHash is the value last shown,
		 * weight is the running position multiplier, and unchangedTicks counts calls since the
		 * last forced refresh.
		 */
		private long lastHash = -1L, currentHash = 0L, weight = 0L, unchangedTicks = 0;
		private BookHolder boundHolder;
		private View boundView;
		/**
		 * Counts poll ticks while lists are busy. Once it passes 30, a refresh is forced even
		 * without idleness; pauseAutoRefresh sets it to 28, so the fourth tick after that
		 * refreshes (29, 30, 31, then refresh).
		 */
		public static int tickCount = 24;
		
		// Reload on update
		public static void tickRefresh() {
			// Lists are refreshed only while the home pager is showing (no current WebView) and
			// the visible tab's fragment exists.
			if ((currentWebView == null) && (pageFragments[currentPage] != null)) {
				if (drawerIdle || (tickCount > 30)) {
					drawerIdle = true;
					tickCount = 0;
					// Both tabs are refreshed so the hidden one is already current when the user
					// swipes to it.
					pageFragments[0].adapter.refreshHashes();
					pageFragments[1].adapter.refreshHashes();
				}
				else {
					tickCount++;
				}
			}
		}
		
		// Refresh hashes
		public void refreshHashes() {
			// The adapter decides which BookStore list to read by comparing itself with the first
			// tab's adapter: list 0 for that one, list 1 otherwise.
			items = BookStore.getList((this == pageFragments[0].adapter) ? 0 : 1);
			weight = 0;
			currentHash = 0;
			// Weighted sum of url hashes: with items u1 and u2 and u2 selected, the hash is
			// 1*h(u1) + 2*h(u2) + 3*h(u2). Reordering, adding or removing items, or changing the
			// selection usually changes it. Long overflow only wraps.
			for (Book book : items) {
				weight++;
				currentHash += weight * book.url.hashCode();
			}
			for (Book book : selectedWindows) {
				weight++;
				currentHash += weight * book.url.hashCode();
			}
			// On every 51st call lastHash is set to -1, so a full notify happens even when the
			// fingerprint hasn't changed.
			if (unchangedTicks > 50) {
				unchangedTicks = 0;
				lastHash = -1;
			}
			else {
				unchangedTicks++;
			}
			
			// Need refresh
			if (lastHash != currentHash) {
				lastHash = currentHash;
				try {
					super.notifyDataSetChanged();
				}
				catch (Throwable e) {
				}
			}
			
			// Dynamic refresh
			else {
				// With an unchanged fingerprint only the visible rows are rebound, through their
				// holder tags. This picks up new titles and icons without rebuilding the list.
				int firstVisible = owner.layoutManager.findFirstVisibleItemPosition(), lastVisible = owner.layoutManager.findLastVisibleItemPosition(), position = firstVisible;
				while (position <= lastVisible) {
					boundView = owner.layoutManager.findViewByPosition(position);
					if (boundView != null) {
						boundHolder = (BookHolder) boundView.getTag();
						if ((boundHolder != null) && (boundHolder.book != null)) {
							owner.adapter.bindHolder(boundHolder, position);
						}
					}
					position++;
				}
			}
		}
		
		// Return items count
		public int getItemCount() {
			return items.size();
		}

		// Create
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new BookHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book, parent, false));
		}
		
		// Bind
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindHolder((BookHolder) holder, position);
		}
		
		// Populate holder fields
		private void bindHolder(BookHolder holder, int position) {
			// Guards against items having been swapped for a shorter list since the layout asked
			// for this position; the holder then keeps its old content.
			if (position < items.size()) {
				try {
					holder.bind(items.get(position));
				}
				catch (Throwable e) {
				}
			}
		}
	}
	
	// Tab adapter
	private final class TabPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Caches both uppercase tab titles in statics, which getPageTitle returns by position.
		 */
		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
			firstTabTitle = AppUtils.getString(R.string.s3071).toUpperCase();
			secondTabTitle = AppUtils.getString(R.string.s3072).toUpperCase();
		}

		// Getters
		public Fragment getItem(int position) {
			// FragmentPagerAdapter asks for a new fragment only when none exists for that
			// position.
			return PageFragment.newInstance(position);
		}
		public int getCount() {
			return 2;
		}
		public CharSequence getPageTitle(int position) {
			return (position == 0) ? firstTabTitle : secondTabTitle;
		}
	}
	
	// Page holder
	public static final class PageFragment extends Fragment {
		private int pageIndex;
		public WindowAdapter adapter;
		public LinearLayoutManager layoutManager;
		public RecyclerView recyclerView;
		
		// Get instance of fragment
		public static PageFragment newInstance(int pos) {
			// The page index goes into the fragment's arguments so it is still there when the
			// FragmentManager recreates the fragment.
			PageFragment frag = new PageFragment();
			Bundle args = new Bundle();
			args.putInt("  |  ", pos);
			frag.setArguments(args);
			return frag;
		}
		
		// Create the Fragment
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Falls back to -1 when the argument is missing; onCreateView then uses pageIndex as
			// an index into pageFragments.
			pageIndex = this.getArguments().getInt("  |  ", -1);
		}

		// Create view
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.item_list, null);
			view.findViewById(R.id.listshadow).setVisibility((Pref.theme == 0) ? View.VISIBLE : View.GONE);
			recyclerView = (RecyclerView) view.findViewById(R.id.list);
			recyclerView.setHasFixedSize(true);
			adapter = new WindowAdapter();
			adapter.owner = this;
			
			// Create items list
			layoutManager = new LinearLayoutManager(Web.activity);
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setAdapter(adapter);
			recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				public void onScrollStateChanged(RecyclerView recyclerView, int state) {
					// Reports scroll state to the shared idle flag, so tick refreshes wait while
					// the list is moving.
					drawerIdle = (state == RecyclerView.SCROLL_STATE_IDLE);
				}
			});
			// Registering in the static array is what lets tickRefresh and refreshCurrentPage
			// reach this adapter; each new view replaces the entry.
			pageFragments[pageIndex] = this;
			return view;
		}
		
		// Apply settings
		public void onResume() {
			super.onResume();
			// The list background is applied on every resume so a changed preference shows without
			// recreating the fragment.
			recyclerView.setBackgroundColor(Pref.listBackground);
		}
	}
	
	// Drawer row views
	final private class ViewTag {
		/**
		 * Row type used when recycling: window rows use 0. A recycled view whose tag has another
		 * kind is inflated again.
		 */
		public int kind;
		public TextView title;
		public ImageView icon, closeIcon;
		public SwitchCompat findSwitch, imagesSwitch, javaScriptSwitch, historySwitch, desktopSwitch, tabsSwitch;
		public RelativeLayout findRow, imagesRow, javaScriptRow, historyRow, desktopRow, tabsRow;
	}
	
	// Create from bundle
	public void onCreate(Bundle savedInstanceState) {
		// Static helpers in AppUtils read this context, so it is filled before anything else runs.
		if (AppUtils.context == null) {
			AppUtils.context = this.getApplicationContext();
		}
		Pref.loadLayoutPrefs();
		// The theme has to be set before super.onCreate and setContentView inflate any views;
		// themeMode keeps it for the restart check in onResume.
		themeMode = Pref.theme;
		setTheme(Pref.theme == 0 ? R.style.ThemeLight : R.style.ThemeBlack);
		resources = this.getResources();
		
		try {
			super.onCreate(savedInstanceState);
			// The full layout is used only when the preference is on and the edit_maxline resource
			// is 4 for the current configuration.
			setContentView(Pref.fullLayout && (resources.getInteger(R.integer.edit_maxline) == 4) ? R.layout.activity_web_full : R.layout.activity_web);
		}
		catch (Throwable e) {
			// Every later step needs the inflated views, so a failure here ends the activity.
			this.finish();
			return;
		}
		
		// Fix for KitKat
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			try {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
				View statusBar = this.findViewById(R.id.webbar_decor);
				View drawerBar = this.findViewById(R.id.webdrawer_decor);
				
				// Tint bars
				if (drawerBar != null) {
					drawerBar.setBackgroundColor(resources.getColor(
						(Pref.theme == 0) ? R.color.light_group : R.color.black_group
					));
				}
				try {
					int statusHeight = resources.getIdentifier("status_bar_height", "dimen", "android");
					if (statusHeight > 0) {
						statusBar.setMinimumHeight(resources.getDimensionPixelSize(statusHeight));
						if (drawerBar != null) {
							drawerBar.setMinimumHeight(resources.getDimensionPixelSize(statusHeight));
						}
					}
				}
				catch (Throwable e) {
				}
			}
			catch (Throwable e) {
			}
		}
		
		// Initialize static variables
		WebView tempWebView;
		// The activity is stored before the throwaway WebView below is created from it.
		activity = this;
		// The default user agent is read once from a temporary WebView; if that fails, the first
		// built-in agent string is used.
		if (AppUtils.userAgent == null) {
			try {
				tempWebView = new WebView(activity);
				AppUtils.userAgent = tempWebView.getSettings().getUserAgentString();
			}
			catch (Throwable e) {
				AppUtils.userAgent = AppUtils.userAgents[0];
			}
		}
		if (!AppUtils.hasSettings(this.getApplicationContext())) {
			Pref.applySettings();
		}
		BookHolder.emptyView = this.getLayoutInflater().inflate(R.layout.item_empty, null);
		getWindowManager().getDefaultDisplay().getMetrics(new DisplayMetrics());
		
		// Create action bar
		toolbar = (Toolbar) findViewById(R.id.web_toolbar);
		toolbar.setPopupTheme(Pref.theme == 0 ? R.style.OverlayLight : R.style.OverlayBlack);
		try {
			this.setSupportActionBar(toolbar);
		}
		catch (Throwable e) {
			this.finish();
			return;
		}
		actionBar = this.getSupportActionBar();
		try {
			actionBar.setHomeButtonEnabled(true);
		}
		catch (Throwable e) {
		}
		// The toolbar title is replaced by the item_address custom view, which is widened to
		// MATCH_PARENT so the address field spans the bar.
		actionBar.setTitle("");
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.item_address);
		View customView = actionBar.getCustomView();
		
		// Apply layout parameters
		ViewGroup.LayoutParams viewParams = customView.getLayoutParams();
		viewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		customView.setLayoutParams(viewParams);
		// The keyboard stays hidden until the address field takes focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// Open icon database
		try {
			WebIconDatabase.getInstance().open(this.getDir("icons", MODE_PRIVATE).getPath());
		}
		catch (Throwable e) {
		}
		
		// Create list and static variables
		mainContainer = (RelativeLayout) findViewById(R.id.webmain);
		webContainer = (RelativeLayout) findViewById(R.id.webview);
		SharedPreferences prefs = AppUtils.prefs();
		// Restores the tab and the expanded drawer group saved in onPause.
		currentPage = prefs.getInt("WEB_FULL", 0);
		expandedGroup = prefs.getInt("WEB_CATS", 0);
		// Clearing both slots keeps tick refreshes away from fragments of an earlier instance
		// until the new fragments register.
		pageFragments[0] = null;
		pageFragments[1] = null;
		// Order matters: group 0 lists windows and group 1 holds the settings switches, matching
		// DrawerAdapter positions.
		groupTitles.clear();
		groupTitles.add(AppUtils.getString(R.string.s3640));
		groupTitles.add(AppUtils.getString(R.string.s3340));
		if (windows.size() == 0) {
			windows.add(new Book().init("", AppUtils.getString(R.string.s3641)));
		}
		// Per-instance browsing state is reset, while windows and their WebViews carry over from a
		// previous instance.
		loadProgress = 0;
		backUrl = currentUrl = "";
		lastMediaUrl = null;
		
		// Create progress bar
		clearPaint = new Paint();
		progressPaint = new Paint();
		clearPaint.setColor(Color.TRANSPARENT);
		clearPaint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR));
		progressPaint.setColor(Pref.accentColor);
		try {
			// If the bitmap or view can't be set up, progressView stays null and onProgressChanged
			// skips all drawing.
			progressBitmap = Bitmap.createBitmap(Pref.displayWidth, 1, Bitmap.Config.ARGB_8888);
			progressCanvas = new Canvas(progressBitmap);
			progressView = (ImageView) findViewById(R.id.webprogress);
			progressView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		catch (Throwable e) {
			progressView = null;
		}
		
		// Create contex menu
		try{
			// The layout may have no context bar. When it does, its five buttons report to
			// Web.onClick, and its animation plays when selection mode starts.
			contextMenu = (RelativeLayout) findViewById(R.id.web_contex);
			if (contextMenu != null) {
				contextMenu.setBackgroundResource((Pref.theme == 0) ? R.color.green_main : R.color.black_group);
				contextMenu.findViewById(R.id.contex_remove).setOnClickListener(this);
				contextMenu.findViewById(R.id.contex_anew).setOnClickListener(this);
				contextMenu.findViewById(R.id.contex_edit).setOnClickListener(this);
				contextMenu.findViewById(R.id.contex_down).setOnClickListener(this);
				contextMenu.findViewById(R.id.contex_up).setOnClickListener(this);
				
				// Create the animation
				contextAnimation = AnimationUtils.loadAnimation(activity, R.anim.contex);
				contextMenu.setAnimation(contextAnimation);
				contextMenuHidden = false;
			}
		}
		catch (Throwable e) {
			this.finish();
			return;
		}
		
		// Create address input
		addressView = (AutoCompleteTextView) customView.findViewById(R.id.linkEdit);
		// Fills the dropdown with BookStore suggestions; the helper is called again whenever books
		// change.
		updateSuggestions(); // Suggestions
		
		// Suggestion selected
		addressView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The chosen suggestion string is mapped back to its book, and that book's url
					// is loaded.
					loadUrl(BookStore.findBySuggestion((String) parent.getItemAtPosition(position)).url);
				}
				catch (Throwable e) {
				}
			}
		});
		
		// Start load
		addressView.setOnKeyListener(new View.OnKeyListener() {
			public final boolean onKey(View view, int keyCode, KeyEvent event) {
				// Enter is taken only on key down, so one press navigates once; the event is
				// consumed.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_ENTER))) {
					navigate(addressView.getText().toString().trim());
					return true;
				}
				return false;
			}
		});
		
		// Toggle edit mode on focus
		addressView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public final void onFocusChange(View view, boolean hasFocus) {
				onAddressFocusChange(hasFocus);
			}
		});
		
		// Create shadow
		findViewById(R.id.webshadow).setVisibility((Pref.theme == 0) ? View.VISIBLE : View.GONE);
		
		// Side drawer
		drawerLayout = (DrawerLayout) findViewById(R.id.webdrawer_layout);
		// Some layouts have no DrawerLayout and show the list inline, which is why every drawer
		// access checks for null.
		if (drawerLayout != null) {
			RelativeLayout includeView;
			drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
			drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
				
				// State idle
				public void onDrawerStateChanged(int newState) {
					// SETTLING while the drawer isn't fully open also clears any book selection.
					drawerIdle = (newState == DrawerLayout.STATE_IDLE);
					if ((newState == DrawerLayout.STATE_SETTLING) && !drawerLayout.isDrawerOpen(drawerPanel)) {
						clearSelection();
					}
				}
			};
			
			try {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
			catch (Throwable e) {
			}
			drawerLayout.setDrawerListener(drawerToggle);
			
			// Tint drawer layout
			drawerPanel = (RelativeLayout) findViewById(R.id.webdrawer_relative);
			drawerPanel.setBackgroundResource((Pref.theme == 0) ? R.color.light_drawer : R.color.black_drawer);
			
			// Update footer
			includeView = (RelativeLayout) drawerPanel.findViewById(R.id.webdrawer_footer);
			if (includeView != null) {
				includeView.setBackgroundResource((Pref.theme == 0) ? R.color.light_group : R.color.black_group);
				if (Pref.theme == 0) {
					Main.tintIcon((ImageView) includeView.findViewById(R.id.footer_exit_icon));
					Main.tintIcon((ImageView) includeView.findViewById(R.id.footer_pref_icon));
					Main.tintIcon((ImageView) includeView.findViewById(R.id.footer_home_icon));
				}
				includeView.findViewById(R.id.footer_home).setOnClickListener(this);
				includeView.findViewById(R.id.footer_pref).setOnClickListener(this);
				includeView.findViewById(R.id.footer_exit).setOnClickListener(this);
				includeView.findViewById(R.id.footer_web).setVisibility(View.GONE);
			}
		}
		
		// Create drawer list
		new Book();
		drawerAdapter = new DrawerAdapter();
		drawerList = (ExpandableListView) findViewById(R.id.webdrawer_list);
		drawerList.setAdapter(drawerAdapter);
		drawerList.setDividerHeight(0);
		
		// Background without drawer
		if (drawerLayout == null) {
			drawerList.setBackgroundResource((Pref.theme == 0) ? R.color.light_drawer : R.color.black_drawer);
		}
		
		// Book selection
		drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			// Only group 0 rows are selectable. A tap there switches the visible WebView to the
			// tapped window; group 1 rows handle their own clicks.
			public boolean onChildClick(ExpandableListView list, View view, int groupPosition, int childPosition, long id) {
				
				// Handle windows selection
				if ((groupPosition == 0) && (windows.size() != 0)) {
					// The current page is detached, stopped and paused before switching; its
					// WebView stays with its Book for later reuse.
					webContainer.removeAllViews();
					if (currentWebView != null) {
						try {
							currentWebView.stopLoading();
							currentWebView.onPause();
						}
						catch (Throwable e) {
						}
					}
					
					// Select book
					Book book = windows.get(childPosition);
					currentUrl = book.url.substring(0);
					currentWebView = book.webView;
					// A window that still has a detached WebView is reattached and resumed without
					// reloading. Otherwise its url is loaded in a new WebView, or, for the empty
					// placeholder, the home pager is shown.
					if ((currentWebView != null) && (webContainer.indexOfChild(currentWebView) == -1)) {
						backUrl = currentUrl.substring(0);
						webContainer.addView(currentWebView);
						currentWebView.requestFocus();
						currentWebView.onResume();
						updateViewState();
						
						// Update layout
						WebHistoryItem historyItem = currentWebView.copyBackForwardList().getCurrentItem();
						if (historyItem != null) {
							addressView.setText("");
							addressView.setHint(pageTitleOf(historyItem));
						}
					}
					
					// Load page
					else if (currentUrl.length() != 0) {
						loadUrl(currentUrl);
					}
					else {
						updateViewState();
					}
					
					// Refresh drawer list
					refreshDrawerList();
					// The drawer closes 100 ms after the switch.
					closeDrawerDelayed(100);
				}
				// Returning false leaves the tap to the list's default handling.
				return false;
			}
		});
		
		// Expand group
		if (expandedGroup != -1) {
			drawerList.expandGroup(expandedGroup);
		}
		
		// Select group expanded
		drawerList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			public final void onGroupExpand(int groupPosition) {
				// Keeps only one group expanded: opening another collapses the previous one.
				if ((expandedGroup != -1) && (expandedGroup != groupPosition)) {
					drawerList.collapseGroup(expandedGroup);
				}
				expandedGroup = groupPosition;
			}
		});
		
		// Group collapsed
		drawerList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			public final void onGroupCollapse(int groupPosition) {
				expandedGroup = -1;
			}
		});
		
		// Track scroll idle state
		drawerList.setOnScrollListener(new AbsListView.OnScrollListener() {
			public final void onScrollStateChanged(AbsListView view, int state) {
				drawerIdle = (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			}

			public final void onScroll(AbsListView view, int firstVisible, int visibleItems, int totalItems) {
			}
		});
		
		// Create the pager adapter
 		pagerAdapter = new TabPagerAdapter(this.getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.webpager);
        viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			public final void onPageSelected(int page) {
				
				// Valid page
				if (pageFragments[page] != null) {
					currentPage = page;
					clearSelection();
				}
			}

			public final void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
			}

			public final void onPageScrollStateChanged(int state) {
				drawerIdle = (state == ViewPager.SCROLL_STATE_IDLE);
			}
        });

		// Create the tab layout
		tabLayout = (TabLayout) findViewById(R.id.web_tablayout);
        tabLayout.setupWithViewPager(viewPager);
		
		// Restore state
		if (savedInstanceState != null) {
			currentUrl = savedInstanceState.getString("mUrl");
			backUrl = savedInstanceState.getString("bUrl");
			modeWeb = savedInstanceState.getInt("ModeW");
			modeEdit = savedInstanceState.getInt("ModeE");
			navigate(currentUrl);
		}
		
		// Start load
		else {
			// On a fresh start the launching intent supplies the address.
			onNewIntent(getIntent());
		}
	}

	// Handle intent
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String lastUrl, tempUrl = null;
		// Both modes start at 0 for every intent and are then read from the extras.
		modeWeb = 0;
		try {
			modeWeb = intent.getIntExtra("ModeW", 0);
		}
		catch (Throwable e) {
		}
		modeEdit = 0;
		try {
			modeEdit = intent.getIntExtra("ModeE", 0);
		}
		catch (Throwable e) {
		}
		
		// View link
		try {
			// The address comes from the intent data, or failing that from shared EXTRA_TEXT.
			tempUrl = intent.getDataString();
			if (tempUrl == null) {
				tempUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
			}
		}
		catch (Throwable e) {
		}
		// Loading happens only when there was no address before or the address changed. Re-sending
		// the link that is already open leaves the page alone.
		lastUrl = currentUrl.substring(0);
		if (tempUrl != null) {
			currentUrl = AppUtils.cleanUrl(tempUrl.trim());
		}
		
		// Start load
		if ((lastUrl.length() == 0) || (lastUrl.compareTo(currentUrl) != 0)) {
			// The old view is detached and currentWebView nulled, so loadUrl builds a fresh
			// WebView; the previous one stays in windows if it was registered.
			webContainer.removeAllViews();
			currentWebView = null;
			navigate(currentUrl);
		}
	}
	
	// Destroy
	protected void onDestroy() {
		// After a theme change the new browser is shown before this one is destroyed: it keeps
		// the windows, and this screen lets go of their views so the new one can show them.
		if ((mainContainer != null) && (activity == this)) {
			mainContainer.setVisibility(View.GONE);
			webContainer.removeAllViews();
			currentWebView = null;
			windows.clear();
		}
		else if (mainContainer != null) {
			((ViewGroup) findViewById(R.id.webview)).removeAllViews();
		}
		// The icon database is closed on every destroy, matching the open in onCreate.
		try {
			WebIconDatabase.getInstance().close();
		}
		catch (Throwable e) {
		}
		super.onDestroy();
	}
	
	// Back
	public void onBackPressed() {
		// Back is handled in order: clear the selection, close the drawer, step back in page
		// history, then go home or finish, and on the home pager fall back to default handling.
		if (selectedWindows.size() != 0) {
			clearSelection();
			refreshCurrentPage();
		}
		else {
			if ((drawerLayout != null) && drawerLayout.isDrawerOpen(drawerPanel)) {
				drawerLayout.closeDrawer(drawerPanel);
			}
			else {
				if ((currentWebView != null) && currentWebView.canGoBack()) {
					goBack();
				}
				else {
					if (currentUrl.length() != 0) {
						// With modeWeb 1, or at least three windows (placeholder plus two pages),
						// back goes to the home pager; otherwise the activity finishes.
						if ((modeWeb == 1) || (windows.size() >= 3)) {
							showHome();
						}
						else {
							this.finish();
						}
					}
					else {
						try {
							super.onBackPressed();
						}
						catch (Throwable e) {
						}
					}
				}
			}
		}
	}

	// Click
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.footer_exit:
		
				// Handle delayed exit
				new Handler().postDelayed(new Runnable() {
					public final void run() {
						Web.this.finish();
					}
				}, 50);
				break;
				
			case R.id.footer_pref:
				AppUtils.startActivity(new Intent(AppUtils.context, Pref.class));
				closeDrawerDelayed(500);
				break;
				
			case R.id.footer_home:
				AppUtils.startActivity(new Intent(AppUtils.context, Main.class));
				closeDrawerDelayed(500);
				break;
				
			case R.id.contex_remove:
				// Removes every selected book from its store and ends selection mode.
				BookStore.removeAll(selectedWindows);
				clearSelection();
				AppUtils.showToast(R.string.new11);
				break;
				
			case R.id.contex_edit:
			
				// Edit first selection
				if (selectedWindows.size() != 0) {
					// Only the first selected book is edited; the selection is cleared in any
					// case.
					Dialogs.showEditDialog(selectedWindows.get(0));
				}
				clearSelection();
				break;
				
			case R.id.contex_anew:
			
				// Handle preloaded refresh
				preloadSelected();
				break;
				
			case R.id.contex_down:
				// Moves the selection within the current tab's list. The selection stays, so
				// repeated taps keep moving the same books.
				BookStore.moveDown(currentPage, selectedWindows, false);
				break;
				
			case R.id.contex_up:
				BookStore.moveUp(currentPage, selectedWindows, false);
				break;
		}
		// Every button ends with a list refresh so its changes show at once.
		refreshCurrentPage();
	}

	// Handle key
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// The menu key toggles the drawer only when there is one; otherwise the default handling
		// runs.
		if ((drawerLayout == null) || (keyCode != KeyEvent.KEYCODE_MENU)) return super.onKeyDown(keyCode, keyEvent);
		if (drawerLayout.isDrawerOpen(drawerPanel)) {
			drawerLayout.closeDrawer(drawerPanel);
		}
		else {
			drawerLayout.openDrawer(drawerPanel);
		}
		return true;
	}

	// Exit long press
	public boolean onKeyLongPress(int keyCode, KeyEvent keyEvent) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A long press on back always closes the browser.
			this.finish();
			return true;
		}
		return super.onKeyLongPress(keyCode, keyEvent);
	}

	// Create menu
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			// The empty address gets the home menu. Page menus drop stop when loading is complete
			// and reload while it is still loading; onProgressChanged invalidates the menu so the
			// swap happens.
			if (currentUrl.length() == 0) {
				getMenuInflater().inflate(R.menu.webhome, menu);
			}
			else {
				getMenuInflater().inflate(R.menu.browser, menu);
				menu.removeItem((loadProgress == 100) ? R.id.menu_stop : R.id.menu_anew);
			}
			return true;
		}
		catch (Throwable e) {
		}
		return false;
	}

	// Select item
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (drawerLayout != null) {
			
			// Expand first group
			if ((item.getItemId() == android.R.id.home) && !drawerLayout.isDrawerOpen(drawerPanel)) {
				// Opening the drawer from the home button first expands the windows group.
				drawerList.expandGroup(0);
			}
			// The toggle consumes the home button. Any other item closes an open drawer before it
			// is handled below.
			if (drawerToggle.onOptionsItemSelected(item)) return true;
			if (drawerLayout.isDrawerOpen(drawerPanel)) {
				drawerLayout.closeDrawer(drawerPanel);
			}
		}
		switch (item.getItemId()) {
			case R.id.menu_back:
				
				// Go back or close
				if ((modeWeb == 1) || (windows.size() >= 3)) {
					goBack();
				}
				else {
					this.finish();
				}
				break;
				
			case R.id.menu_forward:
				
				// Handle forward
				WebHistoryItem historyItem = (currentWebView == null) ? null : (currentWebView.copyBackForwardList().getItemAtIndex(currentWebView.copyBackForwardList().getCurrentIndex() + 1));
				if (historyItem != null) {
					try {
						currentUrl = historyItem.getUrl();
						addressView.setText("");
						addressView.setHint(pageTitleOf(historyItem));
						currentWebView.goForward();
						currentWebView.requestFocus();
					}
					catch (Throwable e) {
					}
				}
				break;
				
			case R.id.menu_anew:
				// Reloads whatever the address field holds; empty text reloads the current page's
				// own url through navigate.
				navigate(addressView.getText().toString().trim());
				break;
				
			case R.id.menu_book:
				// Bookmarks the current page into list 0 through saveCurrentBook.
				saveCurrentBook(0);
				AppUtils.showToast(R.string.new09);
				break;
				
			case R.id.menu_pref:
				AppUtils.startActivity(new Intent(AppUtils.context, Pref.class));
				break;
				
			case R.id.menu_home:
				AppUtils.startActivity(new Intent(AppUtils.context, Main.class));
				break;
				
			case R.id.menu_exit:
			
				// Handle delayed exit
				new Handler().postDelayed(new Runnable() {
					public final void run() {
						Web.this.finish();
					}
				}, 50);
				break;
			
			case R.id.menu_close:
				// Closes the current window; removeBook may switch to a neighbouring window
				// instead of leaving the home pager.
				showHome();
				break;
				
			case R.id.menu_stop:
				
				// Need cancel load
				if (currentWebView != null) {
					currentWebView.stopLoading();
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Sync drawer toggle
		if ((drawerLayout != null) && (drawerToggle != null)) {
			try {
				// Syncs the toggle icon with the drawer state restored during creation.
				drawerToggle.syncState();
			}
			catch (Throwable e) {
			}
		}
	}
	
	// Configuration changed
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Update drawer toggle
		if ((drawerLayout != null) && (drawerToggle != null)) {
			try {
				drawerToggle.onConfigurationChanged(newConfig);
			}
			catch (Throwable e) {
			}
		}
	}
	
	// Save activity state
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys are the ones read back in onCreate when state is restored.
		outState.putString("mUrl", currentUrl);
		outState.putString("bUrl", backUrl);
		outState.putInt("ModeW", modeWeb);
		outState.putInt("ModeE", modeEdit);
	}
	
	// Pause
	protected void onPause() {
		
		// Pause page
		if (currentWebView != null) {
			try {
				// The page is stopped and paused first. Then the tab and group are stored, any
				// dialog is dismissed, polling stops and books are saved.
				currentWebView.stopLoading();
				currentWebView.onPause();
			}
			catch (Throwable e) {
			}
		}
		
		// Save state
		SharedPreferences.Editor editor = AppUtils.editor();
		editor.putInt("WEB_FULL", currentPage);
		editor.putInt("WEB_CATS", expandedGroup);
		editor.commit();
		Dialogs.dismissDialog();
		if (pollTask != null) {
			pollTask.cancel(true);
		}
		// Clearing the flag also ends the poll loop if cancel hasn't interrupted its sleep.
		polling = false;
		BookPersister.save();
		super.onPause();
	}
	
	// Resume
	protected void onResume() {
		super.onResume();
		if (!AppUtils.hasSettings(this.getApplicationContext())) {
			Pref.applySettings();
		}
		
		// Need restart
		if (themeMode != Pref.theme) {
			// A theme change needs a new activity, so this one finishes and starts again.
			Intent intent = this.getIntent();
			// Transitions are turned off so the restart happens without animation. The new
			// instance replaces the static activity, which is how onDestroy knows the old one has
			// been superseded.
			overridePendingTransition(0, 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			this.finish();
			this.startActivity(intent);
		}
		else {
			// With idle already true, the first tick refreshes the lists at once.
			drawerIdle = polling = true;
			clearSelection();
			// A null pager means onCreate stopped early, so the activity ends.
			if (viewPager != null) {
				viewPager.setCurrentItem(currentPage);
				refreshDrawerList();
				if (currentWebView != null) {
					currentWebView.requestFocus();
					currentWebView.onResume();
				}
				
				// Start updates
				try {
					pollTask = new PollTask();
					// Runs on the thread pool executor, so the endless loop doesn't hold up tasks
					// on AsyncTask's default serial executor.
					pollTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {null, null});
				}
				catch (Throwable e) {
					pollTask = null;
					this.finish();
				}
			}
			else {
				this.finish();
			}
		}
	}
	
	// Private poll task
	private final class PollTask extends AsyncTask {
		/**
		 * Waits 50 ms, then publishes a tick about every 100 ms until polling is cleared, the task
		 * is cancelled, or the sleep is interrupted by cancel(true).
		 */
		private Void doPoll() {
			AppUtils.sleep(50L);
			while (polling) {
				publishProgress();
				if (isCancelled()) break;
				try {
					Thread.sleep(100);
				}
				catch (InterruptedException e) {
					break;
				}
			}
			return null;
		}
		
		// Update controls
		protected final void onProgressUpdate(Object[] values) {
			super.onProgressUpdate(values);
			// Progress updates run on the UI thread, so the tick can touch adapters and views
			// directly.
			WindowAdapter.tickRefresh();
		}
		
		// Handle background poll
		protected final Object doInBackground(Object[] params) {
			return doPoll();
		}
	}
	
	// Dialogs
	final static class Dialogs {
		/**
		 * Only one dialog is tracked at a time. pendingUrl is the link for link actions and for
		 * adding a book, and editingBook is the book being edited, where null means adding one
		 * from pendingUrl.
		 */
		private static AlertDialog dialog;
		private static String pendingUrl;
		private static Book editingBook;
		
		// Hide any dialog
		public static void dismissDialog() {
			if (dialog != null) {
				try {
					dialog.dismiss();
				}
				catch (Throwable e) {
				}
			}
			// Nulled even if dismissing threw, so a stale dialog is never dismissed twice.
			dialog = null;
		}
		
		// Show edit dialog
		public static void showEditDialog(Book book) {
			Dialogs.editingBook = book;
			showDialog(2, null, null);
		}
		
		// Show link dialog
		public static void showLoadDialog(String url) {
			Dialogs.pendingUrl = url;
			showDialog(3, null, null);
		}
		
		// Show dialog by mode
		public static void showDialog(int mode, final HttpAuthHandler handler, final String host) {
			// No dialog is built without a live activity to attach it to.
			if ((activity == null) || activity.isFinishing()) return;
			final View resultView = activity.getLayoutInflater().inflate(R.layout.activity_dialog, null);
			
			// Find fields
			TextView dialogText = (TextView) resultView.findViewById(R.id.dialog_text);
			Button cancelButton = (Button) resultView.findViewById(R.id.dialog_canc);
			final Button okayButton = (Button) resultView.findViewById(R.id.dialog_okay);
			Main.setButtonText(cancelButton, R.string.canc);
			Main.setButtonText(okayButton, R.string.okay);
			Main.enableButton(cancelButton, true);
			final EditText editLogin = (EditText) resultView.findViewById(R.id.edit_text1);
			final EditText editPassword = (EditText) resultView.findViewById(R.id.edit_text2);
			
			// Input fields
			if (mode != 3) {
				editLogin.setOnKeyListener(new Main.EnterKeyListener());
				editPassword.setOnKeyListener(new Main.EnterKeyListener());
				editLogin.setVisibility(View.VISIBLE);
				editPassword.setVisibility(View.VISIBLE);
				editLogin.addTextChangedListener(new TextWatcher() {
					public final void afterTextChanged(Editable text) {
						Main.enableButton(okayButton, (text.toString().trim().length() != 0) && (editPassword.getText().toString().trim().length() != 0));
					}

					public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
					}

					public final void onTextChanged(CharSequence text, int start, int before, int count) {
					}
				});
				editPassword.addTextChangedListener(new TextWatcher() {
					public final void afterTextChanged(Editable text) {
						Main.enableButton(okayButton, (text.toString().trim().length() != 0) && (editLogin.getText().toString().trim().length() != 0));
					}

					public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
					}

					public final void onTextChanged(CharSequence text, int start, int before, int count) {
					}
				});
				Main.enableButton(okayButton, false);
			}
			else {
				Main.enableButton(okayButton, true);
			}
			
			// Configure page
			switch (mode) {
				
				// Auth
				case 1:
					dialogText.setText(R.string.s3220);
					dialogText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
					editLogin.setHint(R.string.s3221);
					editPassword.setHint(R.string.s3222);
					cancelButton.setOnClickListener(new View.OnClickListener() {
						public final void onClick(View view) {
							// Cancelling the login stops the page that asked for it.
							dismissDialog();
							
							// Handle auth cancel
							if (currentWebView != null) {
								currentWebView.stopLoading();
							}
						}
					});
					okayButton.setOnClickListener(new View.OnClickListener() {
						public final void onClick(View view) {
							dismissDialog();
							String login = editLogin.getText().toString().trim();
							String password = editPassword.getText().toString().trim();
							// Credentials are stored per host, so the next request from that host
							// replays them automatically, up to four times in a row.
							CredentialStore.save(host, login, password);
							
							// Handle auth start
							handler.proceed(login, password);
						}
					});
					// Setting the listener made OK clickable; it waits for both fields.
					Main.enableButton(okayButton, false);
					break;
				
				// Edit book
				case 2:
					// Without a book or a link there is nothing to edit, so no dialog is shown.
					if ((editingBook == null) && (pendingUrl == null)) return;
					dialogText.setText(R.string.edt_name);
					dialogText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
					Main.setButtonText(okayButton, (editingBook != null) ? R.string.edtedit : R.string.edtadds);
					// In add mode the name is prefilled from the link and the link field holds
					// pendingUrl.
					editLogin.setText((editingBook != null) ? editingBook.title : AppUtils.getNameFromUrl(pendingUrl));
					editPassword.setText((editingBook != null) ? editingBook.url : pendingUrl);
					editLogin.setSelection(editLogin.length());
					editPassword.setSelection(editPassword.length());
					cancelButton.setOnClickListener(new View.OnClickListener() {
						public final void onClick(View view) {
							dismissDialog();
						}
					});
					okayButton.setOnClickListener(new View.OnClickListener() {
						public final void onClick(View view) {
							dismissDialog();
							String name = editLogin.getText().toString().trim();
							String link = editPassword.getText().toString().trim();
						
							// Handle save
							if ((name.length() == 0) || (link.length() == 0)) return;
							if (editingBook != null) {
								editingBook.title = name;
								editingBook.url = link;
								BookPersister.save();
							}
							else {
								new Book(0, link, name);
								AppUtils.showToast(R.string.new09);
							}
							// The address suggestions are rebuilt so the changed entry can be
							// picked at once.
							updateSuggestions();
						}
					});
					break;
				
				// Link actions
				case 3:
					// A link action needs a non-empty link.
					if ((pendingUrl == null) || (pendingUrl.length() == 0)) return;
					dialogText.setText(pendingUrl);
					dialogText.setGravity(Gravity.LEFT);
					// This button opens the link in a newly created WebView, leaving the previous
					// page paused in its window.
					cancelButton.setOnClickListener(new View.OnClickListener() {
						public final void onClick(View view) {
							dismissDialog();
							webContainer.removeAllViews();
							if (currentWebView != null) {
								try {
									currentWebView.onPause();
								}
								catch (Throwable e) {
								}
							}
							try {
								webContainer.addView(currentWebView = createWebView());
							}
							catch (Throwable e) {
								currentWebView = null;
								return;
							}
							loadUrl(pendingUrl);
						}
					});
					okayButton.setOnClickListener(new View.OnClickListener() {
						public final void onClick(View view) {
							dismissDialog();
							editingBook = null;
							// editingBook was just nulled, so the edit dialog opens in add mode
							// for pendingUrl.
							showEditDialog(editingBook);
						}
					});
					Main.setButtonText(cancelButton, R.string.s3641);
					Main.setButtonText(okayButton, R.string.s3073);
					
					// Show download button
					Button buttonNeutral = (Button) resultView.findViewById(R.id.dialog_load);
					buttonNeutral.setVisibility(View.VISIBLE);
					Main.setButtonText(buttonNeutral, R.string.edtload);
					Main.enableButton(buttonNeutral, true);
					buttonNeutral.setOnClickListener(new View.OnClickListener() {
						public final void onClick(View view) {
							dismissDialog();
						
							// Download external file
							Intent intent = new Intent(AppUtils.context, AEditor.class);
							intent.putExtra(Intent.EXTRA_TEXT, pendingUrl);
							intent.putExtra("ModeE", 0);
							intent.putExtra("BackUP", currentUrl);
							intent.putExtra("Cookies", CookieManager.getInstance().getCookie(currentUrl));
							AppUtils.startActivity(intent);
						}
					});
					break;
			}
			
			// Show dialog
			try {
				// If showing fails, dialog is left null so dismissDialog has nothing to close.
				dialog = Main.showViewDialog(activity, resultView);
				dialog.getWindow().setBackgroundDrawableResource(AppUtils.dialogBackground());
				Main.fixDialogInput(dialog);
			}
			catch (Throwable e) {
				dialog = null;
			}
		}
	}
	
	// Drawer adapter
	public final class DrawerAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
		private LayoutInflater inflater;
		
		// Get handlers
		public Object getChild(int groupPosition, int childPosition) {
			// Rows are built straight from windows and the switches, so no child objects are
			// returned.
			return null;
		}
		public long getChildId(int groupPosition, int childPosition) {
			// Combines group and child positions, for example group 0 child 3 gives 3 and group 1
			// child 0 gives 10.
			return (groupPosition * 10) + childPosition;
		}
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Only window rows are selectable, so onChildClick fires for them alone.
			return groupPosition == 0;
		}
		public Object getGroup(int groupPosition) {
			return null;
		}
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		public boolean hasStableIds() {
			return false;
		}
		public int getGroupCount() {
			return 2;
		}
		public int getChildrenCount(int groupPosition) {
			// Group 0 has one row per window; group 1 has a single row holding all switches.
			return (groupPosition == 0) ? windows.size() : 1;
		}

		// Get child view
		public View getChildView(int groupPosition, int childPosition, boolean isLast, View layoutView, ViewGroup parent) {
			ViewTag viewTag = null;
			Book book;
			if (inflater == null) {
				inflater = activity.getLayoutInflater();
			}
			if (groupPosition == 0) {
				if (childPosition < windows.size()) {
					try {
						book = windows.get(childPosition);
						if (layoutView != null) {
							viewTag = (ViewTag) layoutView.getTag();
						}
						// A recycled view is reused only if its tag marks it as a window row.
						if ((viewTag == null) || (viewTag.kind != 0)) {
							layoutView = null;
						}
						
						// Inflate view
						if (layoutView == null) {
							layoutView = inflater.inflate(R.layout.drawer_webchild, null);
							layoutView.setBackgroundResource((Pref.theme == 0) ? R.color.light_drawer : R.color.black_drawer);
							viewTag = new ViewTag();
							viewTag.kind = 0;
							viewTag.title = (TextView) layoutView.findViewById(R.id.win_title);
							viewTag.icon = (ImageView) layoutView.findViewById(R.id.win_icon);
							viewTag.closeIcon = (ImageView) layoutView.findViewById(R.id.win_close);
							// Close taps land in this adapter's onClick default branch, which
							// reads the book from the R.id.win_close tag.
							viewTag.closeIcon.setOnClickListener(this);
							viewTag.closeIcon.setFocusable(false);
							if (Pref.theme == 0) {
								Main.tintIcon(viewTag.closeIcon);
							}
							layoutView.setTag(viewTag);
						}
						// The tag is refreshed on every bind because recycled rows move between
						// books.
						viewTag.closeIcon.setTag(R.id.win_close, book);
						// The placeholder at position 0 can't be closed, so its close icon is
						// hidden.
						viewTag.closeIcon.setVisibility((childPosition == 0) ? View.GONE : View.VISIBLE);
						
						// Need load icon
						if ((book.icon != null) && book.icon.isRecycled()) {
							book.icon = null;
						}
						if ((book.icon == null) && (book.url.length() != 0)) {
							
							// Icon loaded
							String domain = AppUtils.getDomain(book.url);
							book.icon = iconCache.get(domain);
							if ((book.icon != null) && book.icon.isRecycled()) {
								iconCache.put(domain, null);
								book.icon = null;
							}
							if (book.icon == null) {
								
								// Offline icon exist
								File iconFile = new File(AppUtils.context.getCacheDir(), domain);
								if (iconFile.exists() && !book.iconFailed) {
									new IconLoader(book, iconFile, domain).start();
								}
							}
						}
						try {
							if (book.icon == null) {
								viewTag.icon.setImageResource(R.drawable.ext_web);
							}
							else {
								viewTag.icon.setImageBitmap(book.icon);
							}
						}
						catch (Throwable e) {
						}
						Main.setTextIfChanged(viewTag.title, book.title);
						// Highlights the row whose WebView is the one currently shown.
						Main.tintTextState(viewTag.title, (currentWebView == book.webView));
						return layoutView;
					}
					catch (Throwable e) {
					}
				}
			}
			else if (groupPosition == 1) {
				try {
					if (layoutView != null) {
						viewTag = (ViewTag) layoutView.getTag();
					}
					if ((viewTag == null) || (viewTag.kind != 3)) {
						layoutView = null;
					}
					
					// Inflate view
					if (layoutView == null) {
						layoutView = inflater.inflate(R.layout.drawer_webcheck, null);
						layoutView.setBackgroundResource((Pref.theme == 0) ? R.color.light_drawer : R.color.black_drawer);
						viewTag = new ViewTag();
						viewTag.kind = 1;
						viewTag.findSwitch = (SwitchCompat) layoutView.findViewById(R.id.check_switch_w1);
						viewTag.imagesSwitch = (SwitchCompat) layoutView.findViewById(R.id.check_switch_w2);
						viewTag.javaScriptSwitch = (SwitchCompat) layoutView.findViewById(R.id.check_switch_w3);
						viewTag.historySwitch = (SwitchCompat) layoutView.findViewById(R.id.check_switch_w4);
						viewTag.desktopSwitch = (SwitchCompat) layoutView.findViewById(R.id.check_switch_w5);
						viewTag.tabsSwitch = (SwitchCompat) layoutView.findViewById(R.id.check_switch_w6);
						viewTag.findSwitch.setOnClickListener(this);
						viewTag.imagesSwitch.setOnClickListener(this);
						viewTag.javaScriptSwitch.setOnClickListener(this);
						viewTag.historySwitch.setOnClickListener(this);
						viewTag.desktopSwitch.setOnClickListener(this);
						viewTag.tabsSwitch.setOnClickListener(this);
						viewTag.findRow = (RelativeLayout) layoutView.findViewById(R.id.check_select_w1);
						viewTag.imagesRow = (RelativeLayout) layoutView.findViewById(R.id.check_select_w2);
						viewTag.javaScriptRow = (RelativeLayout) layoutView.findViewById(R.id.check_select_w3);
						viewTag.historyRow = (RelativeLayout) layoutView.findViewById(R.id.check_select_w4);
						viewTag.desktopRow = (RelativeLayout) layoutView.findViewById(R.id.check_select_w5);
						viewTag.tabsRow = (RelativeLayout) layoutView.findViewById(R.id.check_select_w6);
						viewTag.findRow.setOnClickListener(this);
						viewTag.imagesRow.setOnClickListener(this);
						viewTag.javaScriptRow.setOnClickListener(this);
						viewTag.historyRow.setOnClickListener(this);
						viewTag.desktopRow.setOnClickListener(this);
						viewTag.tabsRow.setOnClickListener(this);
						// Each row keeps its switch as tag, so a tap anywhere on the row can flip
						// that switch.
						viewTag.findRow.setTag(viewTag.findSwitch);
						viewTag.imagesRow.setTag(viewTag.imagesSwitch);
						viewTag.javaScriptRow.setTag(viewTag.javaScriptSwitch);
						viewTag.historyRow.setTag(viewTag.historySwitch);
						viewTag.desktopRow.setTag(viewTag.desktopSwitch);
						viewTag.tabsRow.setTag(viewTag.tabsSwitch);
						layoutView.setTag(viewTag);
					}
					
					// Refresh values
					BookHolder.clickable = false;
					onClick(viewTag.findSwitch);
					onClick(viewTag.imagesSwitch);
					onClick(viewTag.javaScriptSwitch);
					onClick(viewTag.historySwitch);
					onClick(viewTag.desktopSwitch);
					onClick(viewTag.tabsSwitch);
					BookHolder.clickable = true;
					return layoutView;
				}
				catch (Throwable e) {
				}
			}
			// Any failure or unknown group yields the blank row.
			return BookHolder.emptyView;
		}
		
		// Handle click
		public void onClick(View view) {
			// Preferences are edited only for real user taps; during a sync the editor stays null
			// and is never used.
			SharedPreferences.Editor editor = BookHolder.clickable ? AppUtils.editor() : null;
			switch (view.getId()) {
				default:
				
					// Completely close selected window
					Book book = (Book) view.getTag(R.id.win_close);
					removeBook(book);
					if (currentWebView == book.webView) {
						currentUrl = "";
						updateViewState();
					}
					// Once only the placeholder is left, the drawer closes.
					if (windows.size() == 1) {
						closeDrawerDelayed(100);
					}
					break;
					
				// Handle drawer select
				case R.id.check_select_w4:
				case R.id.check_select_w1:
				case R.id.check_select_w3:
				case R.id.check_select_w2:
				case R.id.check_select_w5:
				case R.id.check_select_w6:
					// A row tap flips its switch and then runs the switch branch, so the
					// preference is toggled once, just as with a direct tap on the switch.
					SwitchCompat selectedSwitch = (SwitchCompat) view.getTag();
					selectedSwitch.setChecked(!selectedSwitch.isChecked());
					onClick(selectedSwitch);
					break;
					
				// Handle tabs
				case R.id.check_switch_w6: if (BookHolder.clickable) {
					pauseAutoRefresh();
					Pref.browserTabs = !Pref.browserTabs;
					editor.putBoolean("BROW_TABS", Pref.browserTabs);
				}
				else {
					((SwitchCompat) view).setChecked(Pref.browserTabs);
				}
				break;
				
				// Handle desktop layout
				case R.id.check_switch_w5: if (BookHolder.clickable) {
					pauseAutoRefresh();
					Pref.browserDesktop = !Pref.browserDesktop;
					editor.putBoolean("BROW_DESK", Pref.browserDesktop);
				}
				else {
					((SwitchCompat) view).setChecked(Pref.browserDesktop);
				}
				break;
				
				// Handle images loader
				case R.id.check_switch_w2: if (BookHolder.clickable) {
					pauseAutoRefresh();
					Pref.browserImages = !Pref.browserImages;
					editor.putBoolean("BROW_IMAG", Pref.browserImages);
				}
				else {
					((SwitchCompat) view).setChecked(Pref.browserImages);
				}
				break;
				
				// Handle JavaScript
				case R.id.check_switch_w3: if (BookHolder.clickable) {
					pauseAutoRefresh();
					Pref.browserJavaScript = !Pref.browserJavaScript;
					editor.putBoolean("BROW_JAVA", Pref.browserJavaScript);
				}
				else {
					((SwitchCompat) view).setChecked(Pref.browserJavaScript);
				}
				break;
			
				// Handle media grabber
				case R.id.check_switch_w1: if (BookHolder.clickable) {
					pauseAutoRefresh();
					Pref.browserFind = !Pref.browserFind;
					editor.putBoolean("BROW_FIND", Pref.browserFind);
				}
				else {
					((SwitchCompat) view).setChecked(Pref.browserFind);
				}
				break;
				
				// Handle history
				case R.id.check_switch_w4: if (BookHolder.clickable) {
					pauseAutoRefresh();
					Pref.browserHistory = !Pref.browserHistory;
					editor.putBoolean("BROW_HIST", Pref.browserHistory);
					// Turning history off also empties list 1.
					if (!Pref.browserHistory) {
						BookStore.clearList(1);
					}
				}
				else {
					((SwitchCompat) view).setChecked(Pref.browserHistory);
				}
				break;
			}
			
			// Need write settings
			if (BookHolder.clickable) {
				// Only user taps reach this commit; syncs write nothing.
				editor.commit();
			}
		}
		/**
		 * Only when the layout has no context bar, this marks the lists busy and sets the tick
		 * counter close to its limit, so the forced refresh comes four ticks later.
		 */
		private void pauseAutoRefresh() {
			if (contextMenu == null) {
				WindowAdapter.tickCount = 28;
				drawerIdle = false;
			}
		}
		
		// Safe notify
		public void notifyDataSetChanged() {
			try {
				// Notify failures are swallowed; the next call retries.
				super.notifyDataSetChanged();
			}
			catch (Throwable e) {
			}
		}

		// Get view to show
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			ViewTag viewTag = null;
			if (inflater == null) {
				inflater = activity.getLayoutInflater();
			}
			try {
				
				// Inflate view
				if (convertView != null) {
					viewTag = (ViewTag) convertView.getTag();
				}
				// A recycled group view is reused whenever it carries a tag; otherwise a new one
				// is inflated.
				if (viewTag == null) {
					convertView = inflater.inflate(R.layout.drawer_group, null);
					viewTag = new ViewTag();
					viewTag.icon = (ImageView) convertView.findViewById(R.id.group_image);
					viewTag.title = (TextView) convertView.findViewById(R.id.group_title);
					convertView.setBackgroundResource((Pref.theme == 0) ? R.color.light_group : R.color.black_group);
					convertView.setTag(viewTag);
				}

				// Set values
				Main.setTextIfChanged(viewTag.title, groupTitles.get(groupPosition));
				// The arrow follows the expanded state on every bind.
				Main.setImageResIfChanged(viewTag.icon, isExpanded ? R.drawable.group_open : R.drawable.group_close);
				if (Pref.theme == 0) {
					Main.tintIcon(viewTag.icon);
				}
				return convertView;
			}
			catch (Throwable e) {
			}
			return BookHolder.emptyView;
		}
	}
	
	// Create suggestions list
	private static void updateSuggestions() {
		// A new adapter is built from the current suggestions on every call.
		addressView.setAdapter(new ArrayAdapter<String>(activity, R.layout.item_dropdown, R.id.dropdown_text1, BookStore.getSuggestions()));
	}
	public static void finishActivity() {
		if ((activity != null) && !activity.isFinishing()) {
			activity.finish();
		}
	}
	
	// Refresh UI
	private static synchronized void refreshDrawerList() {
	
		// Safe notify
		if (drawerAdapter != null) {
			drawerAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Refreshes only the visible tab; does nothing until its fragment has registered.
	 */
	static synchronized void refreshCurrentPage() {
		if (pageFragments[currentPage] != null) {
			pageFragments[currentPage].adapter.refreshHashes();
		}
	}
	/**
	 * The drawer is checked again when the delayed task runs, so a layout without a drawer is left
	 * alone.
	 */
	private static void closeDrawerDelayed(int timeout) {
		if (drawerLayout != null) {
			new Handler().postDelayed(new Runnable() {
				public final void run() {
					if (drawerLayout != null) {
						drawerLayout.closeDrawer(drawerPanel);
					}
				}
			}, timeout);
		}
	}
	static void updateSelectionTitle() {
		if (actionMode != null) {
			// Title shows selected count over the size of the current tab's list, for example
			// "2/5".
			actionMode.setTitle(new StringBuilder().append(selectedWindows.size()).append("/").append(BookStore.getList(currentPage).size()).toString());
		}
	}
	static void clearSelection() {
		// The selection is cleared first, so the action mode's destroy callback finds nothing
		// left; that callback then refreshes the list.
		selectedWindows.clear();
		if (contextMenu != null) {
			contextMenu.setVisibility(View.GONE);
		}
		if (actionMode != null) {
			actionMode.finish();
		}
	}
	
	static final class MenuEntry {
		public String name;
		public String value;
		public CharSequence label;
		public Drawable icon;
		public int kind;
	}
	
	// Create WebView
	private static WebView createWebView() {
		// Every callback below first checks whether this WebView is the current one, so pages in
		// background windows don't touch the shared UI.
		final WebView webView = new WebView(activity);
		webView.requestFocus(View.FOCUS_DOWN);
		webView.setOnTouchListener(new View.OnTouchListener() {
			public final boolean onTouch(View view, MotionEvent event) {
				// Press and release request focus so keyboard input reaches the page; returning
				// false leaves the touch to the WebView.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
				
				// Focus view
				if (view != null) {
					if (!view.hasFocus()) {
						try {
							view.requestFocus();
						}
						catch (Throwable e) {
						}
					}
				}
					break;
				}
				return false;
			}
		});
		
		// Downloads
		webView.setDownloadListener(new DownloadListener() {
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				
				// Handle assets download
				if (webView != currentWebView) return;
				
				// Download external file
				Intent intent = new Intent(AppUtils.context, AEditor.class);
				intent.putExtra(Intent.EXTRA_TEXT, url);
				intent.putExtra("ModeE", modeEdit);
				intent.putExtra("BackUP", backUrl);
				intent.putExtra("Cookies", CookieManager.getInstance().getCookie(currentUrl));
				AppUtils.startActivity(intent);
				
				// Close page
				if (modeWeb != 1) {
					if ((windows.size() < 3) && !activity.isFinishing()) {
						activity.finish();
					}
					else {
						showHome();
					}
				}
			}
		});
		
		// Create chrome client
		webView.setWebChromeClient(new WebChromeClient() {
			
			// Handle new window request
			public final boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
				if (webView != currentWebView) return true;
				
				// New windows allowed
				if (!Pref.browserTabs) {
					AppUtils.showMessage(AppUtils.getString(R.string.s4151));
				}
				else {
					webContainer.removeAllViews();
					if (currentWebView != null) {
						try {
							currentWebView.onPause();
						}
						catch (Throwable e) {
						}
					}
					try {
						webContainer.addView(currentWebView = createWebView());
					}
					catch (Throwable e) {
						currentWebView = null;
						return true;
					}
					
					// Pass new window object
					((WebView.WebViewTransport) resultMsg.obj).setWebView(currentWebView);
					resultMsg.sendToTarget();
					AppUtils.showMessage(AppUtils.getString(R.string.s3641).toLowerCase());
				}
				return true;
			}
			
			// Confirm page unload
			public final boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
				// beforeunload prompts are confirmed at once, so leaving a page never waits on a
				// dialog.
				result.confirm();
				return true;
			}
			
			// Report load progress
			public final void onProgressChanged(WebView view, int newProgress) {
				
				// Handle load progress
				if (webView != currentWebView) return;
				loadProgress = newProgress;
				
				// Update progress
				if (progressView != null) {
					if (newProgress != 100) {
						// The whole row is erased, then the filled part is drawn. For example,
						// width 1080 at 50 percent fills up to (1079 * 50) / 100 = 539 pixels.
						progressCanvas.drawRect(0f, 0f, Pref.displayWidth - 1, 1f, clearPaint);
						progressCanvas.drawRect(0f, 0f, ((Pref.displayWidth - 1) * newProgress) / 100, 1f, progressPaint);
						progressView.setImageBitmap(progressBitmap);
						progressView.setVisibility(View.VISIBLE);
					}
					else {
						// At 100 percent the bar is hidden.
						progressView.setVisibility(View.GONE);
					}
					if (!activity.isFinishing()) {
						try {
							// Invalidating the menu swaps stop and reload as loading ends or
							// starts.
							activity.supportInvalidateOptionsMenu();
						}
						catch (Throwable e) {
						}
					}
				}
			}
			
			// Update icon
			public final void onReceivedIcon(WebView view, final Bitmap favicon) {
				// Finds the window that owns this WebView and stores its icon. The first icon seen
				// for a domain is cached and written as a PNG on a background thread if no file
				// exists yet.
				for (Book book : windows) {
					if (book.webView != view) continue;
					book.icon = favicon;
					refreshDrawerList();
					
					// Save icon to file
					final String domain = AppUtils.getDomain(book.url);
					if (iconCache.get(domain) == null) {
						iconCache.put(domain, favicon);
						
						// Save
						final File iconFile = new File(AppUtils.context.getCacheDir(), domain);
						if (!iconFile.exists()) {
							new Thread() {
								public void run() {
									try {
										FileOutputStream fileOutput = new FileOutputStream(iconFile);
										favicon.compress(Bitmap.CompressFormat.PNG, 100, fileOutput);
										fileOutput.flush();
										fileOutput.close();
									}
									catch (Throwable e) {
									}
								}
							}.start();
						}
					}
					break;
				}
				super.onReceivedIcon(view, favicon);
			}
		});
		
		// Create web view client
		webView.setWebViewClient(new WebViewClient() {
				
			// Grab media resources
			public final void onLoadResource(WebView view, String url) {
				if (webView != currentWebView) return;
				
				// Handle auto save
				String name = AppUtils.getNameFromUrl(url);
				// Grabs only when the grabber is on, the resource name ends in .mp4, the URL isn't
				// in DownloadList, the page's domain isn't skipped, and no recent grab started
				// with this page's address.
				if (Pref.browserFind && name.endsWith(".mp4") && (DownloadList.findByUrl(url) == null) && !AppUtils.isSkippedDomain(AppUtils.getDomain(currentUrl)) && ((lastMediaUrl == null) || ((lastMediaUrl != null) && !lastMediaUrl.startsWith(currentUrl)))) {
					
					// Download external file
					Intent intent = new Intent(AppUtils.context, AEditor.class);
					intent.putExtra(Intent.EXTRA_TEXT, url);
					intent.putExtra("BackUP", currentUrl);
					intent.putExtra("Cookies", CookieManager.getInstance().getCookie(currentUrl));
					WebBackForwardList backForwardList = webView.copyBackForwardList();
					WebHistoryItem historyItem = backForwardList.getCurrentItem();
					
					// Update name
					if (historyItem != null) {
						name = historyItem.getTitle();
						if ((name != null) && (name.length() != 0)) {
							intent.putExtra("com.android.extra.filename", name + ".mp4");
						}
					}
					AppUtils.startActivity(intent);
					lastMediaUrl = url;
					
					// Handle auto downloads block
					try {
						// After three seconds the block lifts and the same page may grab again.
						new Thread() {
							public void run() {
								
								// Wait block
								AppUtils.sleep(3000L);
								lastMediaUrl = null;
							}
						}.start();
					}
					catch (Throwable e) {
						lastMediaUrl = null;
					}
				}
				super.onLoadResource(view, url);
			}
			
			// Load links in this view
			public final boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links in the current view go through loadUrl so the current settings and view
				// state are applied. Returning true stops the WebView from loading anything
				// itself, so strings that aren't URLs are dropped.
				if ((webView == currentWebView) && AppUtils.isUrl(url)) {
					loadUrl(url);
				}
				return true;
			}
		
			// Page started
			public final void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (webView != currentWebView) return;
				
				// Find window
				Book book = null;
				// A WebView with no Book yet is registered here as a new window titled with its
				// domain.
				for (Book tempBook : windows) {
					if ((tempBook.webView != null) && (tempBook.webView == webView)) {
						book = tempBook;
						break;
					}
				}
				
				// New window
				if (book == null) {
					try {
						addressView.setText("");
						addressView.setHint(AppUtils.getDomain(currentUrl));
					}
					catch (Throwable e) {
					}
					
					// Save to active windows
					Book tempBook = new Book().init(currentUrl, AppUtils.getDomain(currentUrl));
					tempBook.webView = currentWebView;
					tempBook.icon = favicon;
					// With 17 windows the entry at index 16 is dropped, so inserting keeps at most
					// 17.
					if (windows.size() > 16) {
						windows.remove(16);
					}
					// Insert right after the placeholder, or at 0 when the list is empty.
					windows.add((windows.size() > 0) ? 1 : 0, tempBook);
					refreshDrawerList();
				}
			}
		
			// Load finished
			public final void onPageFinished(WebView view, String url) {
				if (webView != currentWebView) return;
				WebBackForwardList backForwardList = (webView == null) ? null : webView.copyBackForwardList();
				WebHistoryItem historyItem = (backForwardList == null) ? null : backForwardList.getCurrentItem();
				
				// Valid item exist
				if (historyItem != null) {
					
					// Save history
					if (Pref.browserHistory) {
						// Records the finished page in list 1 when history is on.
						saveCurrentBook(1);
					}
					try {
						addressView.setText("");
						addressView.setHint(pageTitleOf(historyItem));
					}
					catch (Throwable e) {
					}
					
					// Save to active windows
					Book book = null;
					for (Book curBook : windows) {
						if ((curBook.webView == null) || (curBook.webView != webView)) continue;
						book = curBook;
						break;
					}
					
					// Refresh
					if (book != null) {
						// The window's title and url come from the history item, so the drawer
						// shows the address reached after redirects.
						book.title = pageTitleOf(historyItem);
						book.url = historyItem.getUrl();
						refreshDrawerList();
					}
				}
				else {
					try {
						addressView.setText("");
						addressView.setHint(AppUtils.getDomain(currentUrl));
					}
					catch (Throwable e) {
					}
				}
				// A finished load resets the credential replay counter.
				authRetryCount = 0;
			}
			
			// HTTP authorization
			public final void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				if (webView != currentWebView) return;
				
				// Apply existing credentials
				Credential credential = CredentialStore.find(host);
				// Stored credentials are replayed up to four times; the fifth request shows the
				// login dialog and resets the counter.
				if ((credential != null) && (authRetryCount < 4)) {
					handler.proceed(credential.login, credential.password);
					authRetryCount++;
				}
				
				// Need show dialog
				else {
					authRetryCount = 0;
					
					// Show dialog
					Dialogs.showDialog(1, handler, host);
				}
			}
		});
		
		// Contex menu
		webView.setLongClickable(true);
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			public final boolean onLongClick(View view) {
				// A long press on a link or an image opens the link dialog for the hit target's
				// URL.
				WebView.HitTestResult hitResult = webView.getHitTestResult();
				
				// Link or image
				if (hitResult != null) {
					if ((hitResult.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) ||
						(hitResult.getType() == WebView.HitTestResult.IMAGE_TYPE) ||
						(hitResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
						Dialogs.showLoadDialog(hitResult.getExtra());
						return true;
					}
				}
				return false;
			}
		});
		
		// Initialize settings
		WebSettings webSettings = webView.getSettings();
		webSettings.setSaveFormData(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setSavePassword(true);
		webSettings.setLightTouchEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		try {
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setAllowFileAccessFromFileURLs(false);
			webSettings.setAllowUniversalAccessFromFileURLs(false);
		}
		catch (Throwable ex) {
		}
		return webView;
	}
	
	// Show on-line page
	private static void navigate(String url) {
		
		// Empty input: use current page
		if ((url.length() == 0) && (currentWebView != null)) {
			// An empty entry reloads the address of the current history item.
			WebBackForwardList backForwardList = currentWebView.copyBackForwardList();
			WebHistoryItem historyItem = backForwardList.getCurrentItem();
			if (historyItem != null) {
				url = historyItem.getUrl();
			}
		}
		
		// Search link
		if ((url.length() != 0) && !AppUtils.isUrl(url)) {
			try {
				url = "https://www.google.com/search?q=" + URLEncoder.encode(url, "UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				url = "https://www.google.com/search?q=" + url;
			}
		}
		
		// Add scheme
		if ((url.length() != 0) && !url.contains("://")) {
			url = "http://" + url;
		}
		
		// Update view
		if (url.length() != 0) {
			loadUrl(url);
		}
		else {
			updateViewState();
		}
	}
	
	// Load on-line page
	private static void loadUrl(String url) {
			
		// Change address
		backUrl = (((currentUrl.length() != 0) ? currentUrl : url)).substring(0);
		currentUrl = url.substring(0);
		// A WebView is created on demand; if creation fails the load is dropped.
		if (currentWebView == null) {
			try {
				webContainer.addView(currentWebView = createWebView());
			}
			catch (Throwable e) {
				currentWebView = null;
				return;
			}
		}
		
		// Apply settings
		WebSettings webSettings = currentWebView.getSettings();
		// The agent, image and JavaScript preferences are applied before every load, so toggled
		// switches take effect on the next page.
		webSettings.setUserAgentString((Pref.browserDesktop) ? AppUtils.userAgents[2] : AppUtils.getUserAgent());
		webSettings.setLoadsImagesAutomatically(Pref.browserImages);
		try {
			webSettings.setJavaScriptEnabled(Pref.browserJavaScript);
		}
		catch (Throwable e) {
		}
		
		// Start load
		if (currentWebView != null) {
			currentWebView.loadUrl(url);
			currentWebView.requestFocus();
		}
		updateViewState();
	}
	
	// Go back
	private static void goBack() {
		// Peeks at the previous entry; with none, the home pager is shown.
		WebHistoryItem historyItem = (currentWebView == null) ? null : (currentWebView.copyBackForwardList().getItemAtIndex(currentWebView.copyBackForwardList().getCurrentIndex() - 1));
		if (historyItem != null) {
			try {
				currentWebView.goBack();
				currentWebView.requestFocus();
				addressView.setText("");
				addressView.setHint(pageTitleOf(historyItem));
				currentUrl = historyItem.getUrl();
			}
			catch (Throwable e) {
			}
		}
		else {
			showHome();
		}
	}
	
	// Focus changed
	private static void onAddressFocusChange(boolean hasFocus) {
		// On losing focus, the keyboard is hidden and the page title becomes the hint over empty
		// text; with no page, the address itself stays as text.
		if (!hasFocus) {
			try {
				InputMethodManager inputMethodManager = (InputMethodManager) AppUtils.context.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(addressView.getWindowToken(), 0);
				WebHistoryItem historyItem = (currentWebView == null) ? null : currentWebView.copyBackForwardList().getCurrentItem();
				
				// Set title
				if (historyItem != null) {
					addressView.setText("");
					addressView.setHint(pageTitleOf(historyItem));
				}
				else {
					addressView.setText(currentUrl);
					addressView.setHint(AppUtils.getString(R.string.s2442));
				}
			}
			catch (Throwable e) {
			}
		}
		else {
			try {
				InputMethodManager inputMethodManager = (InputMethodManager) AppUtils.context.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(addressView, 0);
				addressView.setHint(AppUtils.getString(R.string.s2442));
				
				// Show edit
				addressView.setText(currentUrl);
				addressView.selectAll();
			}
			catch (Throwable e) {
			}
		}
	}
	
	// Refresh view
	private static void updateViewState() {
		// Menus are rebuilt first so they match the new state.
		if (!activity.isFinishing()){
			try {
				activity.supportInvalidateOptionsMenu();
			}
			catch (Throwable e) {
			}
		}
		
		// Show home
		if (currentUrl.length() == 0) {
			// The home pager takes over: the web container is cleared and the current WebView is
			// stopped, paused and released. Its Book keeps it for reuse from the drawer.
			modeWeb = 1;
			viewPager.setVisibility(View.VISIBLE);
			tabLayout.setVisibility(View.VISIBLE);
			mainContainer.setVisibility(View.GONE);
			webContainer.removeAllViews();
			if (currentWebView != null) {
				try {
					currentWebView.stopLoading();
					currentWebView.onPause();
					currentWebView = null;
					refreshDrawerList();
					new Book();
				}
				catch (Throwable e) {
				}
			}
			onAddressFocusChange(false);
		}
		
		// Show browser
		else {
			viewPager.setVisibility(View.GONE);
			tabLayout.setVisibility(View.GONE);
			mainContainer.setVisibility(View.VISIBLE);
		}
	}
	
	// Close page
	private static void showHome() {
		// removeBook may switch to a neighbouring window and set currentUrl again, in which case
		// updateViewState shows that page instead of home.
		currentUrl = "";
		removeBook(null);
		updateViewState();
	}
	
	// Get page title
	private static String pageTitleOf(WebHistoryItem historyItem) {
		// Falls back from the page title to the url's domain, and to an empty string when both are
		// missing.
		String result = historyItem.getTitle();
		if (result == null) {
			result = "";
		}
		if ((result.length() == 0) && (historyItem.getUrl() != null)) {
			result = AppUtils.getDomain(historyItem.getUrl());
		}
		return result;
	}
	
	// Save book
	private static void saveCurrentBook(int which) {
		// The existing entry for this address is removed and deleted first, so the new one
		// replaces it. With no match and more than 192 entries, the entry at index 192 is removed.
		if (currentUrl.length() != 0) {
			Book book = BookStore.find(which, currentUrl);
			if (book == null) {
				ArrayList<Book> searchList = BookStore.getList(which);
				if (searchList.size() > 192) {
					book = searchList.get(192);
				}
			}
			if (book != null) {
				BookStore.remove(book);
				BookPersister.delete(book);
			}
			
			// Add to history if required
			if (currentWebView != null) {
				WebBackForwardList backForwardList = currentWebView.copyBackForwardList();
				WebHistoryItem historyItem = backForwardList.getCurrentItem();
				if (historyItem != null) {
					// A new entry is created only when the page has a history item to name it.
					book = new Book(which, currentUrl, pageTitleOf(historyItem));
				}
			}
			updateSuggestions();
		}
	}
	
	// Close page
	private static void removeBook(Book closeBook) {
		// A null argument closes the window of the current WebView and may switch to a neighbour.
		boolean canSwitchLeft, canSwitchRight;
		Book selectedBook;
		
		// Remove active page
		if (closeBook == null) {
			for (Book book : windows) {
				if ((book.webView != null) && (book.webView == currentWebView)) {
					closeBook = book;
					break;
				}
			}
			
			// Select neighbour item
			if (closeBook != null) {
				int currentPosition = windows.indexOf(closeBook);
				// In [placeholder, A, B, C], closing A or B switches to the next entry and closing
				// C switches to B. In [placeholder, A], closing A doesn't switch.
				canSwitchLeft = ((currentPosition > 0) && (currentPosition <= windows.size() - 2));
				canSwitchRight = ((currentPosition >= 2) && (currentPosition == windows.size() - 1));
				if (canSwitchLeft || canSwitchRight) {
					webContainer.removeAllViews();
					if (currentWebView != null) {
						try {
							currentWebView.stopLoading();
							currentWebView.onPause();
						}
						catch (Throwable e) {
						}
					}
					selectedBook = windows.get(currentPosition + (canSwitchLeft ? 1 : -1));
					currentUrl = selectedBook.url.substring(0);
					currentWebView = selectedBook.webView;
					if ((currentWebView != null) && (webContainer.indexOfChild(currentWebView) == -1)) {
						try {
							backUrl = currentUrl.substring(0);
							webContainer.addView(currentWebView);
							currentWebView.requestFocus();
							currentWebView.onResume();
							
							// Update active
							WebHistoryItem historyItem = currentWebView.copyBackForwardList().getCurrentItem();
							if (historyItem != null) {
								addressView.setText("");
								addressView.setHint(pageTitleOf(historyItem));
							}
						}
						catch (Throwable e) {
						}
					}
				}
			}
		}
		// The closed window leaves the list; its WebView is no longer tracked.
		if (closeBook != null) {
			windows.remove(closeBook);
			refreshDrawerList();
		}
	}
	
	// Preload
	static void preloadSelected() {
		// Loads the selected books one at a time in an offscreen WebView. Each load's first finish
		// removes the first book from the selection, destroys its WebView and starts the next. An
		// empty selection ends selection mode.
		if (selectedWindows.size() <= 0) {
			clearSelection();
		}
		else {
			final WebView webView;
			final Book book = selectedWindows.get(0);
			// The WebView is never attached to the layout; it only loads the page to refresh the
			// book's title and icon.
			webView = new WebView(activity);
			
			// Handle downloads
			webView.setDownloadListener(new DownloadListener() {
				// Downloads started by a preloaded page are ignored.
				public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				}
			});
			
			// Chrome client
			webView.setWebChromeClient(new WebChromeClient() {
				public final void onReceivedTitle(WebView view, String title) {
					// Non-empty page titles update the book.
					if (title.length() != 0) {
						book.title = title;
					}
					super.onReceivedTitle(view, title);
				}
				public final void onReceivedIcon(WebView view, final Bitmap favicon) {
					book.icon = favicon;
					
					// Save icon to file
					final String domain = AppUtils.getDomain(book.url);
					if (iconCache.get(domain) == null) {
						iconCache.put(domain, favicon);
						
						// Save
						final File iconFile = new File(AppUtils.context.getCacheDir(), domain);
						// Unlike the browser path, an existing icon file is deleted and rewritten
						// with the fresh icon.
						if (iconFile.exists()) {
							iconFile.delete();
						}
						new Thread() {
							public void run() {
								try {
									FileOutputStream fileOutput = new FileOutputStream(iconFile);
									favicon.compress(Bitmap.CompressFormat.PNG, 100, fileOutput);
									fileOutput.flush();
									fileOutput.close();
								}
								catch (Throwable e) {
								}
							}
						}.start();
					}
					super.onReceivedIcon(view, favicon);
				}
			});
			
			// Web client
			webView.setWebViewClient(new WebViewClient() {
				// A page can finish more than once; only its first finish moves on.
				private boolean finished;

				public final boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Redirects and links are followed in the same offscreen view.
					webView.loadUrl(url);
					return true;
				}

				public final void onPageFinished(WebView view, String url) {
					if (finished) {
						return;
					}
					finished = true;
					selectedWindows.remove(book);
					updateSelectionTitle();
					// The view is destroyed before the next book starts, so only one preload view
					// exists at a time.
					webView.destroy();
					preloadSelected();
				}
			});
			
			// Start preload
			webView.loadUrl(book.url);
		}
	}
}
