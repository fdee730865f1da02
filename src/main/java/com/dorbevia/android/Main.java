/*
 * Runs the main download screen: one or two pages of downloads in a ViewPager, a navigation drawer
 * built as an expandable list of type, sort, filter, loading and option groups, a selection bar
 * with an action mode, and the ad and rating prompts around them. Nearly all state sits in static
 * fields, so the drawer adapter, page fragments, list adapters and dialog helper read the same
 * page index, type, sort mode, filters and selection. onResume starts RefreshTask, which ticks
 * about every 50 ms and calls DownloadAdapter.refreshHolders on the UI thread. User actions change
 * the shared fields and then call refreshLists. onPause writes the view state to preferences, and
 * onCreate reads it back.
 */
package com.dorbevia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.appbrain.b_2;
import com.appbrain.d_2;
import com.appbrain.h_2;
import com.appintop.adbanner.BannerAdContainer;
import com.appintop.init.AdToApp;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.dorbevia.android.store.DownloadItem;
import com.dorbevia.android.store.DownloadList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The activity is its own click listener for the context-bar buttons and the drawer footer
 * buttons, both handled in onClick. The static activity field points at the instance last created,
 * and the static helpers below reach the activity through it.
 */
public class Main extends AppCompatActivity implements View.OnClickListener {

    /**
     * Per-network show flags. loadAdConfig computes them from the configured values and the user's
     * country, then clears the AdToApp ones again after its fail-count and resource checks.
     */
    static boolean bannerFacebookOn;
    static boolean bannerAdtoappOn;
    static boolean bannerAppbrainOn;
    static boolean bannerFacebookTwoOn;
    static boolean bannerAdtoappTwoOn;
    static boolean bannerAdmobTwoOn;
    static boolean interAdtoappOn;
    static boolean interAdtoappTwoOn;
    static boolean interAppbrainOn;
    /**
     * Its Boolean tag picks what a tap does in the listener set in onCreate: true opens the editor
     * for a new entry (pos -1), false opens the remove dialog. A null tag does nothing.
     */
    static FloatingActionButton fab;
    private static DrawerLayout drawerLayout;
    private static PagerAdapter pagerAdapter;
    private static RelativeLayout drawerView;
	/**
	 * Only some layouts contain this selection bar. When it is null, the web, settings and exit
	 * menu items are always shown, updateSortIcon counts no menu items, and resetScrollState takes
	 * effect.
	 */
	static RelativeLayout contextBar;
	static Animation contextAnimation;
    private static Resources resources;
    /**
     * Cleared in onCreate and set once the selection action mode has been created.
     */
    static boolean contextReady;
	/**
	 * True while drawer group 0 or 2 is expanded. Both groups show live counts, so refreshHolders
	 * re-notifies the drawer periodically only while this is set.
	 */
	private static boolean topGroupOpen;
    private static DrawerAdapter drawerAdapter;
    /**
     * Row last tapped. Dialogs 4 and 6 act on it after the tap that opened them.
     */
    private static DownloadItem selectedItem;
    private static Toolbar toolbar;
    private static ActionBar actionBar;
    /**
     * Non-null while the selection action mode runs. Its title shows selected/total.
     */
    static ActionMode actionMode;
	static AppCompatActivity activity;
    private static ImageView sortingIcon;
    private static MenuItem searchItem;
	/**
	 * Null while the search view is collapsed and lower-case text while it is expanded.
	 * reloadItems passes it to DownloadList.getItems.
	 */
	static String searchQuery;
    /**
     * Count of active downloads last seen by refreshHolders. The search item is shown only while
     * it is non-zero, and any change rebuilds the options menu.
     */
    private static int itemCount;
    /**
     * The single-list setting as MainPagerAdapter last saw it. A mismatch found in getCount resets
     * the page and filters and restarts the activity.
     */
    private static boolean listMode;
    private static String tabTitleOne, tabTitleTwo;

	/**
	 * These are volatile so that a write is seen at once by other threads; RefreshTask reads alive
	 * and resumed off the UI thread. scrollIdle is cleared by any list, pager or drawer that
	 * starts moving, and refreshHolders does no work while it is false, for at most about 60
	 * ticks.
	 */
	public static volatile boolean scrollIdle;
    public static volatile boolean resumed;
    public static volatile boolean alive;
	public static volatile boolean drawerClosed;
	/**
	 * pageIndex is the shown page, 0 or 1. selectedType is 0 to 6 for one type or 7 for all.
	 * selectedCategory is the expanded drawer group, or -1. sortMode is 0 to 5, and 4 keeps the
	 * list order. filterOne applies to the first page and to single-list mode, filterTwo to the
	 * second page.
	 */
	public static volatile int pageIndex;
	public static volatile int selectedType;
	public static volatile int selectedCategory;
	public static volatile int sortMode;
	public static volatile int filterOne;
	public static volatile int filterTwo;

	/**
	 * Scratch holders for the ...IfChanged helpers and tintTextState. Each call overwrites them,
	 * and no call relies on the value an earlier call left behind.
	 */
	public static Integer cachedResId;
	public static String cachedText;
	public static Integer cachedColor;
	public static Boolean cachedFlag;

    /**
     * Shared handler for delayed ad work. onDestroy clears its callbacks and sets it to null, so
     * every user creates it again when it finds it null.
     */
    static Handler handler;
    static InterstitialAd interstitial;
    /**
     * Set when an interstitial is shown. resetInterCooldown clears it about 9 s later.
     */
    static boolean interstitialShown;
    /**
     * trackAdClick resets interClickCount. After every interstitial shown, saveInterstitialStats
     * writes the two defaults back to INTER_FAILS and INTER_COUNT.
     */
    static int interClickCount = 0;
    static int interFailsDefault = 1;
    static int interCountDefault = 3;
    /**
     * adInitLevel is the group the ad SDK was last initialized with, and initAdNetworks
     * initializes again only for a different group. adtoappStarted limits the SDK onResume in
     * initAdNetworks to once per process and gates the later lifecycle calls in onPause, onResume
     * and onDestroy.
     */
    private static int adInitLevel = 0;
    static boolean interPending = false;
    private static boolean adtoappStarted = false;
    /**
     * Filled by loadAdConfig from the BANNER_ADTOAPP_NET and INTER_ADTOAPP_NET values.
     */
    static String bannerAdtoappNet = "";
    static String interAdtoappNet = "";
    /**
     * loadAdConfig replaces this only with a per-country value of exactly the same length.
     */
    static String facebookBannerId = "YOUR_FACEBOOK_PLACEMENT_ID";

    /**
     * Drawer group titles, indexed by group position. There are five fixed titles, plus a sixth
     * for the ads entry when footerAdsVisible is set.
     */
    private static final ArrayList<String> groupTitles = new ArrayList<String>();
    /**
     * Children of drawer group 0. Index 0 holds type 7 (all) and index k+1 holds type k.
     * selectType and the child-click listener both rely on this mapping.
     */
    private static final ArrayList<SortItem> sortItems = new ArrayList<SortItem>();
    static final ArrayList<MenuEntry> drawerItems = new ArrayList<MenuEntry>();
	/**
	 * Page fragments by position. ListFragment.onCreateView fills a slot and onCreate clears both.
	 * A null slot means that page has no view yet, and the refresh code skips it.
	 */
	private static ListFragment[] fragments = new ListFragment[2];
	/**
	 * The current multi-selection. Its URLs also feed the change hash in reloadItems, so selecting
	 * or deselecting a row forces a full list redraw.
	 */
	public static ArrayList<DownloadItem> selectedItems = new ArrayList<DownloadItem>();
	/**
	 * A download to bring into view on page 0 or page 1. refreshHolders scrolls to it when it is
	 * not visible, then clears it.
	 */
	public static volatile DownloadItem scrollTargetOne = null;
	public static volatile DownloadItem scrollTargetTwo = null;

	/**
	 * The theme and single-list setting this instance was built with. onResume restarts the
	 * activity when either preference no longer matches.
	 */
	private int savedTheme;
	private boolean savedListMode;
    /**
     * The ticker started in onResume and cancelled in onPause.
     */
    private RefreshTask refreshTask;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ExpandableListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    AdView adView;
    RelativeLayout adLayout;
    BannerAdContainer bannerAdView;
    com.facebook.ads.g facebookBanner;
    /**
     * True only when the ads entry becomes a sixth drawer group rather than part of the footer.
     * getGroupCount then returns 6.
     */
    private boolean footerAdsVisible = false;
	/**
	 * Value from Pref.getRateAds. Below 8 the ads entry is shown, and from 4 up its close button
	 * is visible too.
	 */
	private int adLevel = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Filled only when still null, so an application context set earlier is kept for the
		// preference calls that follow.
		if (AppUtils.context == null) {
			AppUtils.context = getApplicationContext();
		}
		alive = true;

		// The theme must be set before super.onCreate and setContentView so that the views inflate
		// with it. savedTheme records it for the restart check in onResume.
		Pref.loadLayoutPrefs();
		savedTheme = Pref.theme;

		setTheme(Pref.theme == 0 ? R.style.ThemeLight : R.style.ThemeBlack);
		resources = getResources();

		// A failure while inflating finishes the activity rather than crashing it. The full layout
		// is used only when Pref.fullLayout is set and the integer resource edit_maxline equals 4
		// for the current configuration.
		try {
			super.onCreate(savedInstanceState);
			final boolean fullscreenMode = Pref.fullLayout && resources.getInteger(R.integer.edit_maxline) == 4;
			setContentView(fullscreenMode ? R.layout.activity_main_full : R.layout.activity_main);
		} catch (Throwable err) {
			finish();
			return;
		}

        // On API 19 only, the content is laid out under the status bar. The bar_decor and
        // drawer_decor views then get the system status_bar_height as their minimum height, so
        // they fill that strip. If the platform has no such dimension, the identifier is 0 and no
        // height is set.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) try {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            View statusBar = findViewById(R.id.bar_decor);
            View drawerDecor = findViewById(R.id.drawer_decor);

            if (drawerDecor != null) {
                drawerDecor.setBackgroundColor(resources.getColor(Pref.theme == 0 ? R.color.light_group : R.color.black_group));
            }

            final int statusHeightId = resources.getIdentifier("status_bar_height", "dimen", "android");

            if (statusHeightId > 0) {
                statusBar.setMinimumHeight(resources.getDimensionPixelSize(statusHeightId));

                if (drawerDecor != null) {
                    drawerDecor.setMinimumHeight(resources.getDimensionPixelSize(statusHeightId));
                }
            }

        } catch (Throwable e) { }

		activity = this;
		
		// The WebView user agent is read once per process and cached. If a WebView cannot be
		// created, the first entry of AppUtils.userAgents is used instead.
		if (AppUtils.userAgent == null) try {
			WebView webView = new WebView(activity);
			AppUtils.userAgent = webView.getSettings().getUserAgentString();
			webView.destroy();
		} catch (Throwable e) {
			AppUtils.userAgent = AppUtils.userAgents[0];
		}
		
		if (!AppUtils.hasSettings(getApplicationContext())) {
			Pref.applySettings();
		}

		savedListMode = Pref.singleList;
		
		// Restores the view state saved by onPause. The defaults are page 0, all types (7), no
		// expanded group (-1), sort mode 4 and filter 0.
		final SharedPreferences prefs = AppUtils.prefs();
		pageIndex = prefs.getInt("ACT_FULL", 0);
		selectedType = prefs.getInt("ACT_TYPE", 7);
		selectedCategory = prefs.getInt("ACT_CATS", -1);
		sortMode = prefs.getInt("ACT_SORT", 4);
		filterOne = prefs.getInt("ACT_FONE", 0);
		filterTwo = prefs.getInt("ACT_FTWO", 0);
		drawerClosed = true;
		// The slots may still hold fragments from an earlier instance, so they are cleared here.
		// The new fragments register themselves in onCreateView.
		fragments[0] = null;
		fragments[1] = null;
		topGroupOpen = selectedCategory == 0
				|| selectedCategory == 2;
		searchItem = null;

		// The drawer adapter returns this view whenever building a row throws, so the list always
		// receives some view.
		DownloadViewHolder.placeholderView = getLayoutInflater().inflate(R.layout.item_empty, null);

		// Screen width and density are stored once for all row holders. rowWidth sizes each
		// progress bitmap and is the length of a full bar.
		final Display display = getWindowManager().getDefaultDisplay();
		final DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		DownloadViewHolder.density = metrics.density;

		final Point size = new Point();
		display.getSize(size);

		DownloadViewHolder.rowWidth = size.x;
		DownloadViewHolder.rowHeight = size.y;

		toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setPopupTheme(Pref.theme == 0 ? R.style.OverlayLight : R.style.OverlayBlack);

		// Without a support action bar the screen cannot work, so a failure here finishes the
		// activity.
		try {
			setSupportActionBar(toolbar);
		} catch (Throwable e) {
			finish();
			return;
		}

		actionBar = getSupportActionBar();

        try {
            actionBar.setHomeButtonEnabled(true);
        } catch (Throwable e) { }

		// The custom action-bar view holds only the sort indicator, which updateSortIcon shows or
		// hides.
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.item_sorting);
		sortingIcon = (ImageView)actionBar.getCustomView().findViewById(R.id.imageSorting);
		
		// The order of these titles must match the group positions handled in DrawerAdapter: 0
		// types, 1 sort, 2 filters, 3 the drawer_load row, 4 the drawer_check switches, and 5 the
		// ads entry appended further down.
		groupTitles.clear();
		groupTitles.add(AppUtils.getString(R.string.s3300));
		groupTitles.add(AppUtils.getString(R.string.s3301));
		groupTitles.add(AppUtils.getString(R.string.s4128));
		groupTitles.add(AppUtils.getString(R.string.set01));
		groupTitles.add(AppUtils.getString(R.string.s3340));

		// Entry k+1 holds type k, so the drawer row order equals type order, with the all-types
		// row first.
		sortItems.clear();
		sortItems.add(new SortItem(R.drawable.draw_all, R.string.s2757, 7));
		sortItems.add(new SortItem(R.drawable.left_other, R.string.s2750, 0));
		sortItems.add(new SortItem(R.drawable.left_archive, R.string.s2751, 1));
		sortItems.add(new SortItem(R.drawable.left_program, R.string.s2752, 2));
		sortItems.add(new SortItem(R.drawable.left_video, R.string.s2753, 3));
		sortItems.add(new SortItem(R.drawable.left_music, R.string.s2754, 4));
		sortItems.add(new SortItem(R.drawable.left_image, R.string.s2755, 5));
		sortItems.add(new SortItem(R.drawable.left_text, R.string.s2756, 6));

		// The tag starts as true, so a tap opens the editor for a new entry.
		fab = (FloatingActionButton)findViewById(R.id.fab);
		fab.setImageResource(R.drawable.menu_add);
		fab.setTag(true);
		fab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (fab.getTag() != null) {
					if ((Boolean)fab.getTag()) {
						AppUtils.startActivity(new Intent(AppUtils.context,
								AEditor.class).putExtra("pos", -1));
					} else {
						DialogHelper.showDialog(1);
					}
				}
			}
		});
		
		// The five context buttons route to Main.onClick. Any failure while wiring them finishes
		// the activity.
		try {
			contextBar = (RelativeLayout)findViewById(R.id.act_contex);
			if (contextBar != null) {
				contextBar.setBackgroundResource(Pref.theme == 0 ? R.color.green_main : R.color.black_group);
				contextBar.findViewById(R.id.contex_remove).setOnClickListener(this);
				contextBar.findViewById(R.id.contex_anew).setOnClickListener(this);
				contextBar.findViewById(R.id.contex_edit).setOnClickListener(this);
				contextBar.findViewById(R.id.contex_down).setOnClickListener(this);
				contextBar.findViewById(R.id.contex_up).setOnClickListener(this);
	
				contextAnimation = AnimationUtils.loadAnimation(activity, R.anim.contex);
				contextBar.setAnimation(contextAnimation);
				// contextReady stays false until the action-mode callback in toggleSelection sets
				// it.
				contextReady = false;
			}
		} catch (Throwable e) {
			finish();
			return;
		}

		adLevel = Pref.getRateAds();
		// footerAdsVisible starts true for levels below 8, but a drawer footer found below sets it
		// back to false.
		footerAdsVisible = adLevel < 8;

		// Some layouts have no DrawerLayout. In that case the drawer list is shown in place, and
		// every drawer call in this class is guarded by a null check.
		drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		
		if (drawerLayout != null) {
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {

				@Override
				public void onDrawerStateChanged(int status) {
					// Any drawer motion that is not idle pauses the periodic refresh. When the
					// drawer starts settling while it is not yet open, the selection and its
					// action mode are cleared.
					scrollIdle = status == DrawerLayout.STATE_IDLE;
					
					if (status == DrawerLayout.STATE_SETTLING
							&& !drawerLayout.isDrawerOpen(drawerView)) {
						clearSelection();
					}
				}

				@Override
				public void onDrawerOpened(View view) {
					drawerClosed = false;
				}

				@Override
				public void onDrawerClosed(View view) {
					drawerClosed = true;
					
					// With noteFlag set, the notification is refreshed each time the drawer
					// finishes closing. onResume does the same whenever the drawer is closed.
					if (Pref.noteFlag) {
						DownloadList.updateNotification();
					}
				}
			};

            try {
                actionBar.setDisplayHomeAsUpEnabled(true);
            } catch (Throwable e) { }
			
			drawerLayout.setDrawerListener(drawerToggle);
			drawerView = (RelativeLayout)findViewById(R.id.drawer_relative);
			drawerView.setBackgroundResource(Pref.theme == 0 ? R.color.light_drawer : R.color.black_drawer);
			
			// When the drawer has a footer, the ads entry lives in it and footerAdsVisible is
			// reset, so no sixth group is added to the list.
			final RelativeLayout footerView = (RelativeLayout)drawerView.findViewById(R.id.drawer_footer);
			
			if (footerView != null) {
				footerView.setBackgroundResource(Pref.theme == 0 ? R.color.light_group : R.color.black_group);
				
				if (Pref.theme == 0) {
					tintIcon((ImageView)footerView.findViewById(R.id.footer_exit_icon));
					tintIcon((ImageView)footerView.findViewById(R.id.footer_pref_icon));
					tintIcon((ImageView)footerView.findViewById(R.id.footer_web_icon));
				}
				
				footerView.findViewById(R.id.footer_web).setOnClickListener(this);
				footerView.findViewById(R.id.footer_pref).setOnClickListener(this);
				footerView.findViewById(R.id.footer_exit).setOnClickListener(this);
				footerView.findViewById(R.id.footer_home).setVisibility(View.GONE);
				footerAdsVisible = false;
				
				// Tapping the entry disables ads, stores 9 through Pref.setRateAds and opens a
				// link. The close button, shown only from level 4 up, stores the same values and
				// only hides the entry.
				if (adLevel < 8) {
					final LinearLayout layoutAds = (LinearLayout)drawerView.findViewById(R.id.footer_ads);
					layoutAds.setVisibility(View.VISIBLE);

					layoutAds.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							Pref.disableAds();
							Pref.setRateAds(9);
							AppUtils.openLink(R.string.act46);
						}
					});

					final int dividerColor = Pref.theme == 0 ? R.color.light_divider : R.color.black_divider;
					layoutAds.findViewById(R.id.ads_divider_1).setBackgroundResource(dividerColor);
					layoutAds.findViewById(R.id.ads_divider_2).setBackgroundResource(dividerColor);
					
					final ImageButton closeAds = (ImageButton)layoutAds.findViewById(R.id.ads_close);
					closeAds.setVisibility(adLevel < 4 ? View.GONE : View.VISIBLE);
					if (Pref.theme == 0) tintIcon(closeAds);
					closeAds.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							Pref.disableAds();
							Pref.setRateAds(9);
							layoutAds.setVisibility(View.GONE);
						}
					});
				}
			}

			// The drawer opens by itself once, on the first launch. The flag is committed as false
			// before opening, so later launches skip this.
			if (AppUtils.prefs().getBoolean("LEFT_MENU", true)) {
				AppUtils.editor()
					.putBoolean("LEFT_MENU", false)
					.commit();
				drawerLayout.openDrawer(drawerView);
			}
		}

		// This appends the sixth title, at index 5, which getGroupView draws as the ads row.
		if (footerAdsVisible) {
			groupTitles.add(AppUtils.getString(R.string.s2766));
		}

		// Applies the restored type to the toolbar title before the drawer adapter is built.
		selectType(selectedType);
		drawerAdapter = new DrawerAdapter();
		
		drawerList = (ExpandableListView)findViewById(R.id.drawer_list);
		drawerList.setAdapter(drawerAdapter);
		drawerList.setDividerHeight(0);

		if (drawerLayout == null) {
			drawerList.setBackgroundResource(Pref.theme == 0 ? R.color.light_drawer : R.color.black_drawer);
		}
		
		drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Only children of group 0 react. Position 0 selects type 7 and position k selects
				// type k-1; for example child 3 selects type 2. The drawer then closes after 50
				// ms.
				if (groupPosition == 0) {
					selectType(childPosition == 0
							? 7 : childPosition - 1);
					refreshLists();
					closeDrawerLater(50);
				}

				return false;
			}
		});

		// Re-expands the group saved in ACT_CATS.
		if (selectedCategory != -1) {
			drawerList.expandGroup(selectedCategory);
		}

		drawerList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				// Keeps at most one group open. Collapsing the old group runs the collapse
				// listener, which sets selectedCategory to -1, so the new values are assigned
				// after it. Group 5, the ads entry, has no children and is ignored both here and
				// on collapse.
				if (groupPosition == 5) {
					return;
				}

				if (selectedCategory != -1
						&& selectedCategory != groupPosition) {
					drawerList.collapseGroup(selectedCategory);
				}

				topGroupOpen = groupPosition == 0
						|| groupPosition == 2;

				selectedCategory = groupPosition;
			}
		});

		drawerList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {
				if (groupPosition != 5) {
					topGroupOpen = false;
					selectedCategory = -1;
				}
			}
		});

		drawerList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Scrolling the drawer also pauses the periodic refresh until it settles.
				scrollIdle = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		// listMode has to match Pref.singleList before the pager asks for its count, or getCount
		// would restart the activity.
		listMode = Pref.singleList;
		pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
		
		viewPager = (ViewPager)findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Acts only once the selected page's fragment has registered. It refreshes the
				// subtitle, drops the selection, recounts the drawer and rebuilds the menu, whose
				// list submenu depends on the page.
				if (fragments[position] != null) {
					pageIndex = position;
					updateSubtitle();
					clearSelection();
					drawerAdapter.notifyDataSetChanged();

					try {
						supportInvalidateOptionsMenu();
					} catch (Throwable e) { }
                    
					if (Pref.showFab) {
						fab.show();
					}
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				scrollIdle = (state == ViewPager.SCROLL_STATE_IDLE);
			}

		});

		tabLayout = (TabLayout)findViewById(R.id.tablayout);
		// In single-list mode there is one page, so the tabs are hidden.
		tabLayout.setVisibility(Pref.singleList ? View.GONE : View.VISIBLE);
		tabLayout.setupWithViewPager(viewPager);

		// Dialog 7 sets the rate count to 9 as it opens, so this prompt appears only while the
		// count is exactly 8.
		if (Pref.getRateCount() == 8) {
			DialogHelper.showDialog(7);
		}

		// MAIN_EVERY is stamped on the first run only. The analytics event is sent only when the
		// package's first-install and last-update times are equal, that is, when the app has never
		// been updated.
		if (prefs.getLong("MAIN_EVERY", 0) == 0) try {
			prefs.edit().putLong("MAIN_EVERY", System.currentTimeMillis()).commit();

			final PackageInfo info = AppUtils.context.getPackageManager().getPackageInfo(AppUtils.context.getPackageName(), 0);
			if (info.lastUpdateTime == info.firstInstallTime) {
				GoogleAnalytics.getInstance(AppUtils.context).newTracker("UA-00000000-0")
						.send(new HitBuilders.EventBuilder()
								.setCategory("Main").setAction("New")
								.setLabel(info.versionName).build());
				GoogleAnalytics.getInstance(AppUtils.context).dispatchLocalHits();
			}

		} catch (Throwable e) { }
        
        adLayout = (RelativeLayout)findViewById(R.id.adLayout);

        loadAdConfig(3000, activity);
		interstitialShown = false;

		// Captured so that the delayed runnable checks the activity that scheduled it, even if the
		// static activity field later points at a newer instance.
		final AppCompatActivity actRef = activity;
		
		if (handler == null) {
			handler = new Handler();
		}
		
		// At most one interstitial path runs, 500 ms after creation. A loaded interstitial object
		// comes first. Next comes a pending AdToApp one, if the canShowInterstitial gap has
		// passed. Otherwise showAppBrainInterstitial runs when INTER_FAILS has dropped to 0 or
		// below, where a missing key counts as interFailsDefault.
		if (interstitial != null && interstitial.isLoaded()) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					showAdmobInterstitial();
				}
			}, 500);
            
		} else if (interPending && canShowInterstitial()) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!actRef.isFinishing()) {
                        showAdToAppInterstitial();
                    }
                }
            }, 500);
        } else if (AppUtils.prefs().getInt("INTER_FAILS", interFailsDefault) <= 0) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    showAppBrainInterstitial();
                }
            }, 500);
        }
		
		scheduleBannerAd(800);
	}

	/**
	 * Schedules banner work only when more than 30,000 ms have passed since the stored
	 * BANNER_EVERY time and adLayout exists. With no stored time the gap equals the current time,
	 * so the first call passes.
	 */
	public final void scheduleBannerAd(int delay) {
		if (handler == null) {
			handler = new Handler();
		}
		
		if (System.currentTimeMillis() - AppUtils.prefs().getLong("BANNER_EVERY", 0) > 30000 && adLayout != null) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
				}

			}, delay);
		}
	}

	/**
	 * Each keyword found anywhere in networks disables that network for the given group. For
	 * example, "ADMOB,YANDEX" disables two networks and an empty string disables none. The SDK is
	 * then initialized only if group differs from the group last used, and its onResume is sent
	 * once per process.
	 */
	public static void initAdNetworks(Activity activity, int group, String networks) {
        if (networks.length() != 0) {
            if (networks.contains("ADMOB")) {
                AdToApp.disableAdNetwork(group, "Google Admob");
            }
            if (networks.contains("AMAZON")) {
                AdToApp.disableAdNetwork(group, "Amazon Mobile Ads");
            }
            if (networks.contains("INMOBI")) {
                AdToApp.disableAdNetwork(group, "InMobi");
            }
            if (networks.contains("MYTARGET")) {
                AdToApp.disableAdNetwork(group, "MyTarget");
            }
            if (networks.contains("SMAATO")) {
                AdToApp.disableAdNetwork(group, "Smaato");
            }
            if (networks.contains("STARTAPP")) {
                AdToApp.disableAdNetwork(group, "StartApp");
            }
            if (networks.contains("YANDEX")) {
                AdToApp.disableAdNetwork(group, "Yandex");
            }
            if (networks.contains("TAPSENSE")) {
                AdToApp.disableAdNetwork(group, "TapSense");
            }
            if (networks.contains("REVMOB")) {
                AdToApp.disableAdNetwork(group, "RevMob");
            }
            if (networks.contains("FLURRY")) {
                AdToApp.disableAdNetwork(group, "Flurry");
            }
            if (networks.contains("FACEBOOK")) {
                AdToApp.disableAdNetwork(group, "Facebook");
            }
        }

        if (adInitLevel != group) {
            AdToApp.initializeSDK(activity, "YOUR_ADTOAPP_APP_KEY", group);
            adInitLevel = group;
        }

        if (!adtoappStarted) {
            AdToApp.onResume(activity);
            adtoappStarted = true;
        }
	}
	
	/**
	 * Decides which ad networks may show for the user's country. The nine values are read under
	 * their keys with an empty default. Only if at least one is non-empty and a country is known
	 * are the flags recomputed; otherwise they keep their previous values.
	 */
	public static void loadAdConfig(int delay, Activity activity) {
        try {
            d_2.a(activity == null ? AppUtils.context : activity);
            com.appbrain.i config = d_2.b();

			String bannerFacebookValue = config.a("BANNER_FACEBOOK", "");
			
			String bannerAdtoappValue = config.a("BANNER_ADTOAPP", "");
			
			String bannerAppbrainValue = config.a("BANNER_APPBRAIN", "");
			
			String bannerFacebookTwoValue = config.a("BANNER_FACEBOOK_TWO", "");
			
			String bannerAdtoappTwoValue = config.a("BANNER_ADTOAPP_TWO", "");
			
			String bannerAdmobTwoValue = config.a("BANNER_ADMOB_TWO", "");
			
			String interAdtoappValue = config.a("INTER_ADTOAPP", "");
			
			String interAdtoappTwoValue = config.a("INTER_ADTOAPP_TWO", "");
			
			String interAppbrainValue = config.a("INTER_APPBRAIN", "");

			bannerAdtoappNet = config.a("BANNER_ADTOAPP_NET", "");

			interAdtoappNet = config.a("INTER_ADTOAPP_NET", "");
			
			if (bannerFacebookValue.length() != 0 || bannerAdtoappValue.length() != 0 || bannerAppbrainValue.length() != 0
					|| bannerFacebookTwoValue.length() != 0 || bannerAdtoappTwoValue.length() != 0 || bannerAdmobTwoValue.length() != 0
					|| interAdtoappValue.length() != 0 || interAdtoappTwoValue.length() != 0
                    || interAppbrainValue.length() != 0) {
				
				String configCountry = AppUtils.prefs().getString("USER_COUNTRY", "");
				
				// The stored country is read again from the network operator when it is empty or
				// when BANNER_LOADS is a multiple of 24, which includes 0. An empty result is not
				// stored, and the old value is kept for this run.
				if (configCountry.length() == 0 || AppUtils.prefs().getInt("BANNER_LOADS", 0) % 24 == 0) try {
					configCountry = ((TelephonyManager)AppUtils.context.getSystemService(
							Context.TELEPHONY_SERVICE)).getNetworkCountryIso().toUpperCase();
					
					if (configCountry.length() != 0) {
						AppUtils.editor().putString("USER_COUNTRY", configCountry).commit();
					}
				} catch (Throwable e) { }
				
				if (configCountry.length() != 0) {

					// && binds tighter than ||, so a value of exactly ALL turns a flag on whatever
					// the country. For example, the value "US,DE" with country DE turns a flag on,
					// and with country FR leaves it off. The test is a plain substring search.
					bannerFacebookOn = bannerFacebookValue.length() != 0 && bannerFacebookValue.indexOf(configCountry) != -1
							|| bannerFacebookValue.compareTo("ALL") == 0;

					bannerAdtoappOn = bannerAdtoappValue.length() != 0 && bannerAdtoappValue.indexOf(configCountry) != -1
							|| bannerAdtoappValue.compareTo("ALL") == 0;

					bannerAppbrainOn = bannerAppbrainValue.length() != 0 && bannerAppbrainValue.indexOf(configCountry) != -1
							|| bannerAppbrainValue.compareTo("ALL") == 0;

					bannerFacebookTwoOn = bannerFacebookTwoValue.length() != 0 && bannerFacebookTwoValue.indexOf(configCountry) != -1
							|| bannerFacebookTwoValue.compareTo("ALL") == 0;
					
					bannerAdtoappTwoOn = bannerAdtoappTwoValue.length() != 0 && bannerAdtoappTwoValue.indexOf(configCountry) != -1
							|| bannerAdtoappTwoValue.compareTo("ALL") == 0;
					
					bannerAdmobTwoOn = bannerAdmobTwoValue.length() != 0 && bannerAdmobTwoValue.indexOf(configCountry) != -1
							|| bannerAdmobTwoValue.compareTo("ALL") == 0;

					interAdtoappOn = interAdtoappValue.length() != 0 && interAdtoappValue.indexOf(configCountry) != -1
							|| interAdtoappValue.compareTo("ALL") == 0;
					
					interAdtoappTwoOn = interAdtoappTwoValue.length() != 0 && interAdtoappTwoValue.indexOf(configCountry) != -1
							|| interAdtoappTwoValue.compareTo("ALL") == 0;

					interAppbrainOn = interAppbrainValue.length() != 0 && interAppbrainValue.indexOf(configCountry) != -1
                            || interAppbrainValue.compareTo("ALL") == 0;

					// The per-country id replaces facebookBannerId only when its length equals the
					// current id's length; an empty lookup never replaces it.
					String bannerFacebookID = config.a("BANNER_FACEBOOK_" + configCountry, "");

					if (facebookBannerId.length() == bannerFacebookID.length()) {
						facebookBannerId = bannerFacebookID;
					}
				}
			}

			// More than two recorded ad failures switch off all four AdToApp flags, whatever the
			// configuration says.
			if (Pref.getFailAdCount() > 2) {
				bannerAdtoappOn = false;
				bannerAdtoappTwoOn = false;
				interAdtoappOn = false;
				interAdtoappTwoOn = false;
			}
			
			// The AdToApp banners are also switched off on configurations whose edit_maxline
			// resource is 2.
			if ((bannerAdtoappOn || bannerAdtoappTwoOn) && resources.getInteger(R.integer.edit_maxline) == 2) {
				bannerAdtoappOn = false;
				bannerAdtoappTwoOn = false;
			}
			
		} catch (Throwable appError) {
			// Any failure while reading the configuration is passed to the crash reporter, and the
			// flags keep the values set before the throw.
			com.obnotix.report.CrashHandler.report(appError, false, "x");
		}
		
        if (handler == null) {
            handler = new Handler();
        }

        // Interstitial loading is considered only when no interstitial object exists, the rate
        // count is 9 and the canShowInterstitial gap has passed.
        if (interstitial == null && Pref.getRateCount() == 9 && canShowInterstitial()) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                }

            }, delay);
        }
	}

	/**
	 * 10,000,000 ms is about 2.8 hours. When no INTER_EVERY is stored, the difference is the whole
	 * current time, so the check passes.
	 */
	private static boolean canShowInterstitial() {
		return System.currentTimeMillis() - AppUtils.prefs().getLong("INTER_EVERY", 0) > 10000000;
	}

	/**
	 * A background thread sleeps about 9,000 ms and then clears interstitialShown. If the thread
	 * cannot be started, the flag stays set.
	 */
	static void resetInterCooldown() {
		try {

			final Thread cooldownThread = new Thread() {

				@Override
				public void run() {
					AppUtils.sleep(9000);
					interstitialShown = false;
				}
			};
			cooldownThread.start();
		
		} catch (Throwable e) {
			
		}
	}

	/**
	 * Does nothing unless the activity is resumed. If show throws, the method falls back to
	 * showAppBrainInterstitial, which records its own stats. Otherwise it saves the stats, starts
	 * the cooldown and drops the object so that it is shown only once.
	 */
	private static void showAdmobInterstitial() {
		if (resumed) {
			try {
				interstitial.show();
				interstitialShown = true;
			} catch (Throwable e) {
				showAppBrainInterstitial();
				return;
			}

			saveInterstitialStats();
			resetInterCooldown();
			interstitial = null;
		}
	}

	private static void showAdToAppInterstitial() {
		if (resumed) {
			// Shows the SDK's interstitial only when an "image" ad is available. In every other
			// case, including a throw, the method falls back to showAppBrainInterstitial.
			if (AdToApp.isAvailableAd("image")) {
				try {
					AdToApp.showInterstitialAd();
					interstitialShown = true;
				} catch (Throwable e) {
					com.obnotix.report.CrashHandler.report(e, false, "x");
					showAppBrainInterstitial();
					return;
				}

				saveInterstitialStats();
				resetInterCooldown();
				return;
			}

			showAppBrainInterstitial();
		}
	}
	
	/**
	 * Runs only while resumed. The listener's b() callback counts a click through trackAdClick.
	 * The stats and cooldown are recorded even when the show call throws, because those calls come
	 * after the catch.
	 */
	static void showAppBrainInterstitial() {
		if (resumed) {
			b_2 builder = new b_2();
			builder.a(new h_2() {

				@Override
				public void a() {
				}

				@Override
				public void c() {
				}

				@Override
				public void b() {
					trackAdClick("aInter");
				}
			});

			try {
				d_2.a().b(activity, builder);
				interstitialShown = true;
			} catch (Throwable e) {
				com.obnotix.report.CrashHandler.report(e, false, "x");
			}

			saveInterstitialStats();
			resetInterCooldown();
			interstitial = null;
		}
	}

	/**
	 * Increments INTER_LOADS, resets INTER_FAILS to 1 and INTER_COUNT to 3, and stamps
	 * INTER_EVERY. The stamp restarts the canShowInterstitial gap.
	 */
	static void saveInterstitialStats() {
		AppUtils.editor()
				.putInt("INTER_LOADS", AppUtils.prefs()
						.getInt("INTER_LOADS", 0)+1)
				.putInt("INTER_FAILS", interFailsDefault).putInt("INTER_COUNT", interCountDefault)
				.putLong("INTER_EVERY", System.currentTimeMillis()).commit();
	}

	/**
	 * Resets the in-memory click count, increments the stored INTER_CLICKS, and sends a Clicks
	 * event labelled with the app's version name. A failure in the analytics call is ignored.
	 */
	private static void trackAdClick(String action) {
		interClickCount = 0;
		AppUtils.editor().putInt("INTER_CLICKS", AppUtils.prefs().getInt("INTER_CLICKS", 0) + 1).commit();

		try {
			GoogleAnalytics.getInstance(AppUtils.context).newTracker("UA-00000000-0").send(new HitBuilders.EventBuilder()
					.setCategory("Clicks").setAction(action).setLabel(
							AppUtils.context.getPackageManager().getPackageInfo(AppUtils.context.getPackageName(), 0).versionName).build());
			GoogleAnalytics.getInstance(AppUtils.context).dispatchLocalHits();
		} catch (Throwable e) { }
	}

	/**
	 * Each ad object is released in its own try, so one failure does not skip the rest. Clearing
	 * the handler drops any delayed ad runnables still queued; the handler is then set to null and
	 * created again on next use.
	 */
	@Override
	public void onDestroy() {
		if (adView != null) try {
			adView.destroy();
		} catch (Throwable e) { }

		if (facebookBanner != null) try {
			facebookBanner.b();
		} catch (Throwable e) { }
        
        if (bannerAdView != null) try {
            bannerAdView.destroy();
        } catch (Throwable e) { }

		if (adtoappStarted) try {
			AdToApp.onDestroy(Main.this);
		} catch (Throwable e) { }
		
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		
		handler = null;
		adView = null;
		facebookBanner = null;

        try {
            super.onDestroy();
        } catch (Throwable e) { }
	}
	
	/**
	 * Saves the view state under the ACT_ keys that onCreate reads, dismisses any dialog, and
	 * cancels the ticker. Setting resumed to false also ends the ticker loop and makes the
	 * interstitial methods do nothing.
	 */
	@Override
	protected void onPause() {
		if (adView != null) try {
			adView.pause();
		} catch (Throwable e) { }

		if (bannerAdView != null) try {
			bannerAdView.pause();
		} catch (Throwable e) { }

		if (adtoappStarted) try {
			AdToApp.onPause(Main.this);
		} catch (Throwable e) { }
		
		final SharedPreferences.Editor editor = AppUtils.editor();

		editor.putInt("ACT_FULL", pageIndex);
		editor.putInt("ACT_TYPE", selectedType);
		editor.putInt("ACT_CATS", selectedCategory);
		editor.putInt("ACT_SORT", sortMode);
		editor.putInt("ACT_FONE", filterOne);
		editor.putInt("ACT_FTWO", filterTwo);
		editor.commit();

		DialogHelper.dismissDialog();

		if (refreshTask != null) {
			refreshTask.cancel(true);
		}

		resumed = false;

        super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if (!AppUtils.hasSettings(getApplicationContext())) {
			Pref.applySettings();
		}

		// The restart reuses this activity's own intent, with transitions suppressed on both sides
		// of finish, so the new theme or list layout is built from scratch.
		if (savedTheme != Pref.theme || savedListMode != Pref.singleList) {
			// As getCount does for the drawer switch: the saved page and filters may not exist in
			// the other list mode.
			if (savedListMode != Pref.singleList) {
				pageIndex = filterOne = filterTwo = 0;
			}
			Intent intent = getIntent();
			overridePendingTransition(0, 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
			overridePendingTransition(0, 0);
			startActivity(intent);
			return;
		}

		if (fab != null) {
			fab.setVisibility(Pref.showFab ? View.VISIBLE : View.GONE);
			
			if (Pref.showFab) {
				fab.show();
			}
		}
		
		// Progress paints are reloaded from preferences in case colors changed in settings, and
		// the refresh starts out unpaused.
		DownloadViewHolder.applyPaintColors();
		scrollIdle = true;
		// resumed must be true before RefreshTask starts, because its loop exits as soon as it
		// reads false.
		resumed = true;

		updateSortIcon();
		clearSelection();

		try {
			supportInvalidateOptionsMenu();
		} catch (Throwable e) { }

		if (drawerClosed) {
			DownloadList.updateNotification();
		}

		if (drawerAdapter != null) {
			drawerAdapter.notifyDataSetChanged();
		}

		// pageIndex may have been reset by a mode change. Without a pager the screen cannot work,
		// so the activity finishes.
		if (viewPager != null) {
			viewPager.setCurrentItem(pageIndex);
		} else {
			finish();
			return;
		}

		if (adtoappStarted) try {
			AdToApp.onResume(Main.this);
		} catch (Throwable e) { }

        if (bannerAdView != null) try {
            bannerAdView.resume();
        } catch (Throwable e) { }

        if (adLayout != null) {
			adLayout.setBackgroundColor(Pref.listBackground);
		}

		if (adView != null) try {
			adView.resume();
		} catch (Throwable e) { }

		// The thread-pool executor lets the ticker run beside other AsyncTasks instead of queueing
		// behind them on the default serial executor. The loop ignores its arguments. If starting
		// it fails, the activity finishes.
		try {
			refreshTask = new RefreshTask();
			refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{ null, null });
		} catch (Throwable e) {
			refreshTask = null;
			finish();
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Only the first selected item is edited. If its edit() returns false, a message is shown;
		// the selection is cleared in either case.
		case R.id.contex_edit:
			if (selectedItems.size() != 0
					&& !selectedItems.get(0).edit()) {
				AppUtils.showMessage(R.string.new20);
			}
			
			clearSelection();
			break;
		// Moves the whole selection within the current page and type. The selection is kept, so
		// the buttons can be pressed repeatedly.
		case R.id.contex_up:
			DownloadList.moveUp(pageIndex, selectedType, selectedItems, false);
			break;
		case R.id.contex_down:
			DownloadList.moveDown(pageIndex, selectedType, selectedItems, false);
			break;
		case R.id.contex_remove:
			DialogHelper.showDialog(1);
			break;
		case R.id.contex_anew:
			DialogHelper.showDialog(2);
			break;
		// The drawer closes 500 ms after the new screen starts.
		case R.id.footer_web:
			AppUtils.startActivity(new Intent(AppUtils.context,
					Web.class).putExtra("ModeW", 1));
			closeDrawerLater(500);
			break;
		case R.id.footer_pref:
			AppUtils.startActivity(new Intent(AppUtils.context, Pref.class));
			closeDrawerLater(500);
			break;
		case R.id.footer_exit:
			onExitRequested();
			break;
		}
	}
	
	/**
	 * Back clears a selection first, then closes an open drawer, and only after that leaves the
	 * screen.
	 */
	@Override
	public void onBackPressed() {
		if (selectedItems.size() != 0) {
			clearSelection();
			refreshLists();
		} else if (drawerLayout != null
				&& drawerLayout.isDrawerOpen(drawerView)) {
			drawerLayout.closeDrawer(drawerView);
		} else try {
			super.onBackPressed();
		} catch (Throwable e) { }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key toggles the drawer when there is one, and the event is consumed.
		if (drawerLayout != null && keyCode == KeyEvent.KEYCODE_MENU) {
			if (drawerLayout.isDrawerOpen(drawerView)) {
				drawerLayout.closeDrawer(drawerView);
			} else drawerLayout.openDrawer(drawerView);
			
			return true;
		}
		
        return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// A long press on Back quits at once through stopAndExit, skipping the checks that
		// onExitRequested makes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			stopAndExit();
			return true;
		}
		
		return super.onKeyLongPress(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		try {
			getMenuInflater().inflate(R.menu.main, menu);
		} catch (Throwable e) {
			return false;
		}
		
		SubMenu subMenu;
		
		// The list submenu is reused if the menu resource already contains it, and created
		// otherwise.
		if (menu.findItem(R.id.menu_list) == null) {
			subMenu = menu.addSubMenu(0, R.id.menu_list, 0, R.string.s2462);
			subMenu.setIcon(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha);
			MenuItemCompat.setShowAsAction(subMenu.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS);
			
		} else {
			subMenu = menu.findItem(R.id.menu_list).getSubMenu();
		}
		
		// The submenu item ids are handled in onOptionsItemSelected. Single-list mode gets all
		// five items, the first page gets 1 to 3, and the second page gets 3 to 5.
		if (Pref.singleList) {
			subMenu.add(0, 1, 0, R.string.act22);
			subMenu.add(0, 2, 0, R.string.act23);
			subMenu.add(0, 3, 0, R.string.act24);
			subMenu.add(0, 4, 0, R.string.act25);
			subMenu.add(0, 5, 0, R.string.act26);
			
		} else if  (pageIndex == 0) {
			subMenu.add(0, 1, 0, R.string.act22);
			subMenu.add(0, 2, 0, R.string.act23);
			subMenu.add(0, 3, 0, R.string.act24);
			
		} else {
			subMenu.add(0, 3, 0, R.string.act24);
			subMenu.add(0, 4, 0, R.string.act25);
			subMenu.add(0, 5, 0, R.string.act26);
		}
		
		menu.findItem(R.id.menu_add).setVisible(Pref.menuAdd);
		menu.findItem(R.id.menu_list).setVisible(Pref.menuList);
		// Without a context bar, the web, settings and exit items are always visible. With one,
		// their visibility follows the Pref.menu flags.
		menu.findItem(R.id.menu_web).setVisible(contextBar != null ? Pref.menuWeb : true);
		menu.findItem(R.id.menu_pref).setVisible(contextBar != null ? Pref.menuPref : true);
		menu.findItem(R.id.menu_exit).setVisible(contextBar != null ? Pref.menuExit : true);
		
		if (Pref.showFab) {
			menu.findItem(R.id.menu_add).setVisible(false);
		}
		
		searchItem = menu.findItem(R.id.menu_search);

		final SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchItem);
		
		// Search is offered only while at least one download is active, the preference allows it
		// and the action view exists; otherwise the item is hidden.
		if (itemCount != 0 && Pref.menuSearch && searchView != null) {
			searchView.setQueryHint(AppUtils.getString(R.string.edtfile).replace(":", ""));
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				
				@Override
				public boolean onQueryTextSubmit(String query) {
					((InputMethodManager)AppUtils.context.getSystemService(
							Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchView.getWindowToken(), 0);
					onQueryTextChange(query);
					return true;
				}
				
				@Override
				public boolean onQueryTextChange(String newText) {
					// The query changes only while searchQuery is non-null, that is, while the
					// search view is expanded.
					if (searchQuery != null) {
						searchQuery = newText.toLowerCase();
					}
					
					return true;
				}
			});
			
			MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
				
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					// Expanding search sets the query to an empty string and hides the other items
					// and the floating button. Collapsing sets it back to null and restores the
					// visibility rules used above.
					searchQuery = "";
					
					menu.findItem(R.id.menu_add).setVisible(false);
					menu.findItem(R.id.menu_list).setVisible(false);
					menu.findItem(R.id.menu_web).setVisible(false);
					menu.findItem(R.id.menu_pref).setVisible(false);
					menu.findItem(R.id.menu_exit).setVisible(false);
					
					if (Pref.showFab) {
						fab.hide();
					}
					
					return true;
				}
				
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					searchQuery = null;
					
					menu.findItem(R.id.menu_add).setVisible(Pref.menuAdd);
					menu.findItem(R.id.menu_list).setVisible(Pref.menuList);
					menu.findItem(R.id.menu_web).setVisible(contextBar != null ? Pref.menuWeb : true);
					menu.findItem(R.id.menu_pref).setVisible(contextBar != null ? Pref.menuPref : true);
					menu.findItem(R.id.menu_exit).setVisible(contextBar != null ? Pref.menuExit : true);
					
					if (Pref.showFab) {
						menu.findItem(R.id.menu_add).setVisible(false);
						fab.show();
					}
					
					return true;
				}
			});
			
		} else searchItem.setVisible(false);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (drawerLayout != null) {
			// Tapping home while the drawer is closed expands group 0 first, so the drawer opens
			// on the type list. Any other item closes an open drawer before it runs.
			if (item.getItemId() == android.R.id.home && !drawerLayout.isDrawerOpen(drawerView)) {
				drawerList.expandGroup(0);
			}
			
			if (drawerToggle.onOptionsItemSelected(item)) {
				return true;
			} else if (drawerLayout.isDrawerOpen(drawerView)) {
				drawerLayout.closeDrawer(drawerView);
			}
		}
		
		switch (item.getItemId()) {
		case R.id.menu_add:
			AppUtils.startActivity(new Intent(AppUtils.context,
					AEditor.class).putExtra("pos", -1));
			break;
		case R.id.menu_pref:
			AppUtils.startActivity(new Intent(AppUtils.context, Pref.class));
			break;
		case R.id.menu_web:
			AppUtils.startActivity(new Intent(AppUtils.context,
					Web.class).putExtra("ModeW", 1));
			break;
		case R.id.menu_exit:
			onExitRequested();
			break;
		case 1:
			// Item 1 asks the Back service to act with pos -1 and stat set to the current type.
			// Items 4 and 5 clear the current page and type with codes 4 and 2. Item 3 goes
			// through the confirmation dialog.
			Intent serviceIntent = new Intent(AppUtils.context, Back.class);
			serviceIntent.putExtra("pos", -1);
			serviceIntent.putExtra("stat", selectedType);
			AppUtils.context.startService(serviceIntent);
			break;
		case 2:
			DownloadList.stopAll(selectedType);
			break;
		case 3:
			DialogHelper.showDialog(3);
			break;
		case 4:
			DownloadList.clear(pageIndex, selectedType, 4);
			break;
		case 5:
			DownloadList.clear(pageIndex, selectedType, 2);
			break;
		}
		
		// Every menu action, including the toggle's, ends with a list and drawer refresh.
		refreshLists();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Lets the toggle's icon match a drawer state that was restored before this point.
		if (drawerLayout != null && drawerToggle != null) try {
			drawerToggle.syncState();
		} catch (Throwable e) { }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (drawerLayout != null && drawerToggle != null) try {
			drawerToggle.onConfigurationChanged(newConfig);
		} catch (Throwable e) { }
	}

	/**
	 * Leaving while a download is in state 1 asks through dialog 5, and leaving with the schedule
	 * on asks through dialog 8. Otherwise the app quits after 50 ms.
	 */
	private void onExitRequested() {
		if (DownloadList.countByState(1) != 0) {
			DialogHelper.showDialog(5);
			
		} else if (Pref.scheduleFlag) {
			DialogHelper.showDialog(8);
		} else {
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					stopAndExit();
				}
			}, 50);
		}
	}
	
	/**
	 * Finishes the instance held in the static field unless it is already finishing.
	 */
	public static void closeActivity() {
		if (activity != null && !activity.isFinishing()) {
			activity.finish();
		}
	}
	
	/**
	 * Synchronized on the Main class. It reloads only the shown page's list, then tells the drawer
	 * and the pager to redraw.
	 */
	static synchronized void refreshLists() {
		if (fragments[pageIndex] != null) {
			fragments[pageIndex].adapter.reloadItems();
		}
		
		drawerAdapter.notifyDataSetChanged();
		pagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Posted on a new handler, so it does not depend on the shared handler that onDestroy clears.
	 * drawerLayout is checked again when the runnable runs.
	 */
	private static void closeDrawerLater(int delay) {
		if (drawerLayout != null) {
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (drawerLayout != null) {
						drawerLayout.closeDrawer(drawerView);
					}
				}
			}, delay);
		}
	}

	/**
	 * Closes the Web screen, stops the Back service, and finishes.
	 */
	private static void stopAndExit() {
		Web.finishActivity();
		activity.stopService(new Intent(activity, Back.class));
		activity.finish();
	}

	/**
	 * The first item selected starts the action mode, whose creation shows and animates the
	 * context bar. Ending the mode clears the selection. Removing the last selected item clears
	 * everything instead of updating the title.
	 */
	private static void toggleSelection(DownloadItem item) {
		if (!selectedItems.contains(item)) {
			if (selectedItems.size() == 0 && activity != null && !activity.isFinishing()) {
				actionMode = activity.startSupportActionMode(new ActionMode.Callback() {

					@Override
					public boolean onCreateActionMode(ActionMode mode, Menu menu) {
						contextReady = true;
						if (contextBar != null) {
							contextBar.setVisibility(View.VISIBLE);
							contextBar.startAnimation(contextAnimation);
						}
						return true;
					}

					@Override
					public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
						return false;
					}

					@Override
					public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
						return false;
					}

					@Override
					public void onDestroyActionMode(ActionMode mode) {
						actionMode = null;
						clearSelection();
					}
				});
			}

			selectedItems.add(item);
		} else {
			selectedItems.remove(item);

			if (selectedItems.size() == 0) {
				clearSelection();
				return;
			}
		}

		updateSelectionTitle();
	}
	
	/**
	 * Writes "selected/total" for the current page and type; for example, 2 of 15 items gives
	 * "2/15".
	 */
	static void updateSelectionTitle() {

		if (actionMode != null) {
			actionMode.setTitle(new StringBuilder(String.valueOf(selectedItems.size())).append("/")
					.append(DownloadList.getItems(pageIndex, selectedType).size()).toString());
		}
		
	}
	
	/**
	 * Finishing the action mode calls onDestroyActionMode, which sets actionMode to null and calls
	 * this method again. The second pass finds actionMode null and stops. Clearing also ends any
	 * search filter.
	 */
	static void clearSelection() {
		selectedItems.clear();
		
		searchQuery = null;
		
		if (contextBar != null) {
			contextBar.setVisibility(View.GONE);
		}
		
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	/**
	 * mutate() gives this view its own drawable state, so the color filter does not tint other
	 * users of the same resource. Null views and drawables are ignored.
	 */
	public static void tintIcon(ImageView view) {
        if (view != null) try {
            final Drawable drawable = view.getDrawable().mutate();
            drawable.setColorFilter(-516738253, PorterDuff.Mode.SRC_ATOP);
            view.setImageDrawable(drawable);
        } catch (Throwable e) { }
	}

	/**
	 * A selected icon gets black in the light theme and a fixed accent in the dark theme. An
	 * unselected icon gets a fixed semi-transparent color in the light theme and white in the dark
	 * theme.
	 */
	public static void tintIconState(ImageView iconView, boolean state) {
		if (iconView != null) try {
			final Drawable drawable = iconView.getDrawable().mutate();
			drawable.setColorFilter(Pref.theme == 0
					? (state ? Color.BLACK : -1979711488)
					: state ? -48060 : Color.WHITE,
					PorterDuff.Mode.SRC_ATOP);
			iconView.setImageDrawable(drawable);
		} catch (Throwable e) { }
	}

	/**
	 * Uses the same colors as tintIconState. In the light theme a selected label is also made
	 * bold, and the tag under check_switch4 remembers the last weight so the typeface is set only
	 * when it changes.
	 */
	public static void tintTextState(TextView view, boolean state) {
		if (view != null) try {
			setTextColorIfChanged(view, Pref.theme == 0
					? (state ? Color.BLACK : -1979711488)
					: state ? -48060 : Color.WHITE);
			
			if (Pref.theme == 0) {
				cachedFlag = (Boolean)view.getTag(R.id.check_switch4);
				
				if (cachedFlag == null || (cachedFlag != null && cachedFlag != state)) {
					view.setTag(R.id.check_switch4, new Boolean(state));
					view.setTypeface(null, state ? Typeface.BOLD : Typeface.NORMAL);
				}
			}
		} catch (Throwable e) { }
	}

	public static void setButtonText(Button button, int resID) {
		button.setText(AppUtils.getString(resID));
	}

	/**
	 * Sets clickability and picks an enabled or disabled text color for the theme. It returns the
	 * same button for chaining.
	 */
	public static Button enableButton(Button button, boolean enabled) {
		try {
			button.setClickable(enabled);
			
			if (enabled) {
				button.setTextColor(Pref.theme == 0 ? -16738680 : -8336444);
			} else button.setTextColor(Pref.theme == 0 ? -4802890 : -9934744);
		} catch (Throwable e) { }
		
		return button;
	}

    /**
     * Builds a cancelable list dialog and reports a tap through listener.onItemClick, where only
     * the position is meaningful. Any failure returns null. The dialog is shown and then sized at
     * 86 or 90 percent of the activity width.
     */
    public static AlertDialog showListDialog(Activity activity, String[] array, final AdapterView.OnItemClickListener listener) {
        AlertDialog dialog = null;

        try {

            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                    .setCancelable(true).setItems(array, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            listener.onItemClick(null, null, which, 0l);
                        }
                    });

            final AlertDialog newDialog = dialogBuilder.create();

            newDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    final ListView dialogList = ((AlertDialog)dialog).getListView();
                    final ListAdapter dialogAdapter = dialogList.getAdapter();

                    // Once shown, the dialog's own adapter is wrapped. Every call passes through,
                    // except that getView restyles each row.
                    dialogList.setAdapter(new ListAdapter() {

                        @Override
                        public boolean areAllItemsEnabled() {
                            return dialogAdapter.areAllItemsEnabled();
                        }

                        @Override
                        public boolean isEnabled(int position) {
                            return dialogAdapter.isEnabled(position);
                        }

                        @Override
                        public void registerDataSetObserver(DataSetObserver observer) {
                            dialogAdapter.registerDataSetObserver(observer);
                        }

                        @Override
                        public void unregisterDataSetObserver(DataSetObserver observer) {
                            dialogAdapter.unregisterDataSetObserver(observer);
                        }

                        @Override
                        public int getCount() {
                            return dialogAdapter.getCount();
                        }

                        @Override
                        public Object getItem(int position) {
                            return dialogAdapter.getItem(position);
                        }

                        @Override
                        public long getItemId(int position) {
                            return dialogAdapter.getItemId(position);
                        }

                        @Override
                        public boolean hasStableIds() {
                            return dialogAdapter.hasStableIds();
                        }

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View result = dialogAdapter.getView(position, convertView, parent);
                            TextView view = (TextView)result;
                            // The density is truncated to an int before multiplying. For example,
                            // density 2.625 becomes 2, giving 24 px side padding and 8 px top and
                            // bottom padding.
                            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            view.setPadding(12 * (int)DownloadViewHolder.density, 4 * (int)DownloadViewHolder.density, 12 * (int)DownloadViewHolder.density, 4 * (int)DownloadViewHolder.density);

                            return result;
                        }

                        @Override
                        public int getItemViewType(int position) {
                            return dialogAdapter.getItemViewType(position);
                        }

                        @Override
                        public int getViewTypeCount() {
                            return dialogAdapter.getViewTypeCount();
                        }

                        @Override
                        public boolean isEmpty() {
                            return dialogAdapter.isEmpty();
                        }

                    });
                }
            });

            // Before API 21, the list gets a theme-matched selector.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                newDialog.getListView().setSelector(Pref.theme == 0 ? R.drawable.abc_item_background_holo_light : R.drawable.abc_item_background_holo_dark);
            }

            newDialog.getListView().setDividerHeight(0);
            dialog = newDialog;
            dialog.show();

            sizeDialog(dialog, activity, false);
        } catch (Throwable e) {
            dialog = null;
        }

        return dialog;
    }
	
	/**
	 * The content view is set after show(), once the dialog's window exists, so it replaces the
	 * builder's default layout.
	 */
	public static AlertDialog showViewDialog(Activity activity, View view) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				activity).setCancelable(true);
		
		final AlertDialog dialog = builder.create();
		dialog.show();
		dialog.setContentView(view);
		
		return dialog;
	}

	/**
	 * Width is 86 percent of the activity's decor width above API 19 or when keyboard is true, and
	 * 90 percent otherwise. For example, 1080 px gives 928 px or 972 px. Only the 86-percent case
	 * also sets the dialog background.
	 */
	public static void sizeDialog(AlertDialog dialog, Activity activity, boolean keyboard) {
        final boolean v20 = (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT || keyboard);

        if (v20) {
            dialog.getWindow().setBackgroundDrawableResource(AppUtils.dialogBackground());
        }

        dialog.getWindow().setLayout((int)((v20 ? 0.86f : 0.90f) * activity.getWindow()
				.getDecorView().getMeasuredWidth()), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Clearing these flags lets the dialog's text fields take focus and show the input method, and
	 * the keyboard is then asked to appear.
	 */
	public static void fixDialogInput(AlertDialog dialog) {
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Starts a new fingerprint at 0 and paints the whole row from 0 to x, so every bind begins
	 * with a full background bar.
	 */
	public static void drawProgressFirst(ImageView view, Canvas canvas, float x, Paint paint) {
        view.setTag(R.id.sort_text_1, new Long(0));
        drawProgress(view, canvas, 0, x, paint);
	}

	// The tag on sort_text_1 accumulates a fingerprint of what was drawn, so the bitmap is only re-applied when it changed.
	public static void drawProgress(ImageView view, Canvas canvas, float xFrom, float xTo, Paint paint) {
        // Paints a segment of the one-pixel-high progress bitmap. For example, 0 to 270 on a 1080
        // px row covers a quarter. Later segments paint over earlier ones.
        canvas.drawRect(xFrom, 0, xTo, 1, paint);
        long bitmapHash = (long)(((Long)view.getTag(R.id.sort_text_1)).longValue()
                + (paint.hashCode() + xFrom * 0x1000000 + xTo * 0x40000000));
        view.setTag(R.id.sort_text_1, new Long(bitmapHash));
    }

	/**
	 * Compares the fingerprint drawn in this bind (sort_text_1) with the one last applied
	 * (sort_text_2). A missing tag counts as a change.
	 */
	public static void setBitmapIfChanged(ImageView view, Bitmap bitmap) {
		try {
            final Long drawnHash = (Long)view.getTag(R.id.sort_text_1);
            final Long appliedHash = (Long)view.getTag(R.id.sort_text_2);

            if (drawnHash == null || appliedHash == null || (drawnHash != null && appliedHash != null && appliedHash.longValue() != drawnHash.longValue())) {
                view.setTag(R.id.sort_text_2, drawnHash);
                view.setImageBitmap(bitmap);
            }
		} catch (Throwable exc) { }
	}

	/**
	 * The comparison unboxes the cached Integer, so it compares by value. Any failure, such as a
	 * wrong tag type, is ignored.
	 */
	public static void setImageResIfChanged(ImageView imageView, int newResID) {
		try {
			cachedResId = (Integer)imageView.getTag(R.id.check_switch2);
			
			if (cachedResId == null || (cachedResId != null && cachedResId != newResID)) {
				imageView.setTag(R.id.check_switch2, new Integer(newResID));
				imageView.setImageResource(newResID);
			}
		} catch (Throwable e) { }
	}

	/**
	 * Compares hash codes rather than contents. A throw, for example on a null new text after a
	 * non-null one, clears the cached tag so that the next call sets the text again.
	 */
	public static void setTextIfChanged(TextView textView, String newText) {
		try {
			cachedText = (String)textView.getTag(R.id.check_switch3);
			
			if (cachedText == null || (cachedText != null && cachedText.hashCode() != newText.hashCode())) {
				textView.setTag(R.id.check_switch3, newText);
				textView.setText(newText);
			}
		} catch (Throwable e) {
			textView.setTag(R.id.check_switch3, null);
		}
	}

	public static void setTextResIfChanged(TextView textView, int resID) {
		setTextIfChanged(textView, AppUtils.getString(resID));
	}
	
	/**
	 * Sets the color only when it differs from the value cached under check_switch5.
	 */
	public static void setTextColorIfChanged(TextView view, int newTextColor) {
		cachedColor = (Integer)view.getTag(R.id.check_switch5);
		
		if (cachedColor == null || (cachedColor != null && cachedColor != newTextColor)) {
			view.setTag(R.id.check_switch5, new Integer(newTextColor));
			view.setTextColor(newTextColor);
		}
	}

	/**
	 * The subtitle and sort icon depend only on page, filters and sort mode, so they may be
	 * updated before selectedType changes. The title index is 0 for type 7 and type+1 otherwise.
	 */
	private static void selectType(int type) {
		updateSubtitle();
		updateSortIcon();
		selectedType = type;

		try {
			actionBar.setTitle(sortItems.get(type == 7 ? 0 : type + 1).title);
		} catch (Throwable e) { }
	}

	private static void updateSubtitle() {
		// Filters 1 and 2 show only on the first page or in single-list mode. Filters 3 and 4 also
		// show on the second page through filterTwo. For example, page 1 with filterTwo 3 shows
		// s4123, and filter 0 clears the subtitle.
		final boolean visible = Pref.singleList || pageIndex == 0;
		
		if (visible && filterOne == 1) {
			actionBar.setSubtitle(R.string.s4121);
		} else if (visible && filterOne == 2) {
			actionBar.setSubtitle(R.string.s4122);
		} else if ((visible && filterOne == 3) || (pageIndex == 1 && filterTwo == 3)) {
			actionBar.setSubtitle(R.string.s4123);
		} else if ((visible && filterOne == 4) || (pageIndex == 1 && filterTwo == 4)) {
			actionBar.setSubtitle(R.string.s4124);
		} else {
			actionBar.setSubtitle(null);
		}
	}

	private static void updateSortIcon() {
		// Counts the visible toolbar items, but only when a context bar exists. The indicator is
		// hidden for sort mode 4 or when more than four items are shown; for example, search, add,
		// list, web and settings make 5.
		int countMenu = 0;
		
		if (contextBar != null) {
			if (Pref.menuSearch) {
				countMenu = 1;
			}
			
			if (Pref.menuAdd) {
				countMenu += 1;
			}
			
			if (Pref.menuList) {
				countMenu += 1;
			}
			
			if (Pref.menuWeb) {
				countMenu += 1;
			}
			
			if (Pref.menuPref) {
				countMenu += 1;
			}
			
			if (Pref.menuExit) {
				countMenu += 1;
			}
		}

		if (sortMode != 4 && countMenu <= 4) {
			try {
				sortingIcon.setVisibility(View.VISIBLE);
				
				if (sortMode == 5) {
					sortingIcon.setImageResource(R.drawable.sort_time_up);
				} else if (sortMode == 3) {
					sortingIcon.setImageResource(R.drawable.sort_size_up);
				} else if (sortMode == 2) {
					sortingIcon.setImageResource(R.drawable.sort_size_down);
				} else if (sortMode == 1) {
					sortingIcon.setImageResource(R.drawable.sort_name_up);
				} else if (sortMode == 0) {
					sortingIcon.setImageResource(R.drawable.sort_name_down);
				}
			} catch (Throwable e) { }
		} else {
			sortingIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Single adapter for the whole drawer list. Group rows come from getGroupView and the one-row
	 * settings groups from getChildView. The adapter is also the click, touch and seek listener
	 * for every control in those rows.
	 */
	public final class DrawerAdapter extends BaseExpandableListAdapter implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

        private int loopIndex;

        private LayoutInflater inflater;
		
        private int[] groupCounts = new int[8];

        /**
         * Recounts the current page's downloads of all types. Slot 7 gets the total and slot
         * item.type the per-type count, and group 0's rows read these counts by sortId.
         */
        @Override
		public void notifyDataSetChanged() {
			for (loopIndex = 0; loopIndex < 8; loopIndex++) {
				groupCounts[loopIndex] = 0;
			}
			
			for (DownloadItem item : DownloadList.getItems(pageIndex, 7)) {
				groupCounts[7]++;
				drawerAdapter.groupCounts[item.type]++;
			}
			
			try {
				super.notifyDataSetChanged();
			} catch (Throwable e) { }
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (inflater == null) {
				inflater = activity.getLayoutInflater();
			}
			
			View row = null;

			if (groupPosition == 0) try {
				SortItem item = sortItems.get(childPosition);
				DrawerViewHolder holder = null;
				
				if (convertView != null) {
					holder = (DrawerViewHolder)convertView.getTag();
				}
				
				if (holder != null && holder.viewType == 0) {
					row = convertView;
				}
				
				if (row == null) {
					row = inflater.inflate(R.layout.drawer_child, null);
					row.setBackgroundResource(Pref.theme == 0 ? R.color.light_drawer : R.color.black_drawer);
					holder = new DrawerViewHolder();
					holder.viewType = 0;
					holder.countView = (TextView)row.findViewById(R.id.child_count);
					holder.titleView = (TextView)row.findViewById(R.id.child_title);
					holder.iconView = (ImageView)row.findViewById(R.id.child_image);
					row.setTag(holder);
				}
				
				// A type row shows its count only when it is above zero.
				if (groupCounts[item.sortId] > 0) {
					setTextIfChanged(holder.countView, "" + groupCounts[item.sortId]);
					holder.countView.setVisibility(View.VISIBLE);
				} else {
					holder.countView.setVisibility(View.GONE);
				}
				
				tintTextState(holder.titleView, selectedType == item.sortId);
				tintTextState(holder.countView, selectedType == item.sortId);
				setTextIfChanged(holder.titleView, item.title);
				setImageResIfChanged(holder.iconView, item.icon);
				tintIconState(holder.iconView, selectedType == item.sortId);
				
				return row;
			} catch (Throwable e) { }

			if (groupPosition == 1) try {
				DrawerViewHolder holder = null;
				
				if (convertView != null) {
					holder = (DrawerViewHolder)convertView.getTag();
				}
				
				if (holder != null && holder.viewType == 1) {
					row = convertView;
				}
				
				if (row == null) {
					row = inflater.inflate(R.layout.drawer_sort, null);
					row.setBackgroundResource(Pref.theme == 0 ? R.color.light_drawer : R.color.black_drawer);
					((RelativeLayout)row.findViewById(R.id.sort_name_down)).setOnClickListener(this);
					((RelativeLayout)row.findViewById(R.id.sort_name_up)).setOnClickListener(this);
					((RelativeLayout)row.findViewById(R.id.sort_size_down)).setOnClickListener(this);
					((RelativeLayout)row.findViewById(R.id.sort_size_up)).setOnClickListener(this);
					((RelativeLayout)row.findViewById(R.id.sort_time_down)).setOnClickListener(this);
					((RelativeLayout)row.findViewById(R.id.sort_time_up)).setOnClickListener(this);
					holder = new DrawerViewHolder();
					holder.viewType = 1;
					holder.imageOne = (ImageView)row.findViewById(R.id.sort_name_down_image);
					holder.imageTwo = (ImageView)row.findViewById(R.id.sort_name_up_image);
					holder.imageThree = (ImageView)row.findViewById(R.id.sort_size_down_image);
					holder.imageFour = (ImageView)row.findViewById(R.id.sort_size_up_image);
					holder.imageFive = (ImageView)row.findViewById(R.id.sort_time_down_image);
					holder.imageSix = (ImageView)row.findViewById(R.id.sort_time_up_image);
					row.setTag(holder);
				}
				
				// The six sort buttons map to sortMode 0 to 5 in layout order. The active one is
				// tinted.
				tintIconState(holder.imageOne, sortMode == 0);
				tintIconState(holder.imageTwo, sortMode == 1);
				tintIconState(holder.imageThree, sortMode == 2);
				tintIconState(holder.imageFour, sortMode == 3);
				tintIconState(holder.imageFive, sortMode == 4);
				tintIconState(holder.imageSix, sortMode == 5);
				
				return row;
			} catch (Throwable e) { }
			
			if (groupPosition == 2) try {
				DrawerViewHolder holder = null;
				
				if (convertView != null) {
					holder = (DrawerViewHolder)convertView.getTag();
				}
				
				if (holder != null && holder.viewType == 2) {
					row = convertView;
				}
				
				if (row == null) {
					row = inflater.inflate(R.layout.drawer_filtr, null);
					row.setBackgroundResource(Pref.theme == 0 ? R.color.light_drawer : R.color.black_drawer);
					holder = new DrawerViewHolder();
					holder.viewType = 2;
					holder.switchPrimary = (SwitchCompat)row.findViewById(R.id.check_switch20);
					holder.rowSelectPrimary = (RelativeLayout)row.findViewById(R.id.check_select20);
					holder.switchPrimary.setOnClickListener(this);
					holder.rowSelectPrimary.setOnClickListener(this);
					holder.rowSelectPrimary.setTag(holder.switchPrimary);
					holder.titleSix = (TextView)row.findViewById(R.id.child_title6);
					holder.titleOne = (TextView)row.findViewById(R.id.child_title1);
					holder.titleTwo = (TextView)row.findViewById(R.id.child_title2);
					holder.titleThree = (TextView)row.findViewById(R.id.child_title3);
					holder.titleFour = (TextView)row.findViewById(R.id.child_title4);
					holder.countSix = (TextView)row.findViewById(R.id.child_count6);
					holder.countOne = (TextView)row.findViewById(R.id.child_count1);
					holder.countTwo = (TextView)row.findViewById(R.id.child_count2);
					holder.countThree = (TextView)row.findViewById(R.id.child_count3);
					holder.countFour = (TextView)row.findViewById(R.id.child_count4);
					holder.rowClick6 = (RelativeLayout)row.findViewById(R.id.child_click6);
					holder.rowClick1 = (RelativeLayout)row.findViewById(R.id.child_click1);
					holder.rowClick2 = (RelativeLayout)row.findViewById(R.id.child_click2);
					holder.rowClick3 = (RelativeLayout)row.findViewById(R.id.child_click3);
					holder.rowClick4 = (RelativeLayout)row.findViewById(R.id.child_click4);
					holder.rowClick6.setOnClickListener(this);
					holder.rowClick1.setOnClickListener(this);
					holder.rowClick2.setOnClickListener(this);
					holder.rowClick3.setOnClickListener(this);
					holder.rowClick4.setOnClickListener(this);
					holder.imageSix = (ImageView)row.findViewById(R.id.child_image6);
					holder.imageOne = (ImageView)row.findViewById(R.id.child_image1);
					holder.imageTwo = (ImageView)row.findViewById(R.id.child_image2);
					holder.imageThree = (ImageView)row.findViewById(R.id.child_image3);
					holder.imageFour = (ImageView)row.findViewById(R.id.child_image4);
					row.setTag(holder);
				}
				
				// Filters 1 and 2 belong to the first page and 3 and 4 to the second. Single-list
				// mode shows all four.
				holder.rowClick1.setVisibility(Pref.singleList || pageIndex == 0 ? View.VISIBLE : View.GONE);
				holder.rowClick2.setVisibility(Pref.singleList || pageIndex == 0 ? View.VISIBLE : View.GONE);
				holder.rowClick3.setVisibility(Pref.singleList || pageIndex == 1 ? View.VISIBLE : View.GONE);
				holder.rowClick4.setVisibility(Pref.singleList || pageIndex == 1 ? View.VISIBLE : View.GONE);
				
				// The "all" count depends on the page. For example, with stages 0:2, 1:1, 3:1, 4:0
				// and 2:5, it is 4 on page 0, 5 on page 1 and 9 in single-list mode. Each zero
				// count is hidden.
				final int stageZero = DownloadList.countStage(selectedType, 0);
				final int stageOne = DownloadList.countStage(selectedType, 1);
				final int stageOneThree = DownloadList.countStage(selectedType, 3) + stageOne;
				final int stageFour = DownloadList.countStage(selectedType, 4);
				final int stageTwo = DownloadList.countStage(selectedType, 2);
				
				final int countAll;
				if (Pref.singleList) {
					countAll = stageZero + stageOneThree + stageFour + stageTwo;
				} else if (pageIndex == 0) {
					countAll = stageZero + stageOneThree;
				} else {
					countAll = stageFour + stageTwo;
				}

				holder.countSix.setText("" + countAll);
				holder.countOne.setText("" + stageZero);
				holder.countTwo.setText("" + stageOneThree);
				holder.countThree.setText("" + stageFour);
				holder.countFour.setText("" + stageTwo);
				holder.countSix.setVisibility(countAll == 0 ? View.GONE : View.VISIBLE);
				holder.countOne.setVisibility(stageZero == 0 ? View.GONE : View.VISIBLE);
				holder.countTwo.setVisibility(stageOneThree == 0 ? View.GONE : View.VISIBLE);
				holder.countThree.setVisibility(stageFour == 0 ? View.GONE : View.VISIBLE);
				holder.countFour.setVisibility(stageTwo == 0 ? View.GONE : View.VISIBLE);
				
				final boolean visible = Pref.singleList || pageIndex == 0;
				
				// The first page and single-list mode highlight by filterOne, and the second page
				// by filterTwo. filterTwo values 1 and 2 highlight nothing.
				tintTextState(holder.titleSix, (visible && filterOne == 0) || (pageIndex == 1 && filterTwo == 0));
				tintTextState(holder.titleOne, visible && filterOne == 1);
				tintTextState(holder.titleTwo, visible && filterOne == 2);
				tintTextState(holder.titleThree, (visible && filterOne == 3) || (pageIndex == 1 && filterTwo == 3));
				tintTextState(holder.titleFour, (visible && filterOne == 4) || (pageIndex == 1 && filterTwo == 4));
				tintTextState(holder.countSix, (visible && filterOne == 0) || (pageIndex == 1 && filterTwo == 0));
				tintTextState(holder.countOne, visible && filterOne == 1);
				tintTextState(holder.countTwo, visible && filterOne == 2);
				tintTextState(holder.countThree, (visible && filterOne == 3) || (pageIndex == 1 && filterTwo == 3));
				tintTextState(holder.countFour, (visible && filterOne == 4) || (pageIndex == 1 && filterTwo == 4));
				tintIconState(holder.imageSix, (visible && filterOne == 0) || (pageIndex == 1 && filterTwo == 0));
				tintIconState(holder.imageOne, visible && filterOne == 1);
				tintIconState(holder.imageTwo, visible && filterOne == 2);
				tintIconState(holder.imageThree, (visible && filterOne == 3) || (pageIndex == 1 && filterTwo == 3));
				tintIconState(holder.imageFour, (visible && filterOne == 4) || (pageIndex == 1 && filterTwo == 4));

				// With bindingSilenced false, onClick only copies the stored setting into the
				// switch. It is set back to true at once, so real taps toggle the setting.
				DownloadViewHolder.bindingSilenced = false;
				onClick(holder.switchPrimary);
				DownloadViewHolder.bindingSilenced = true;

				return row;
			} catch (Throwable e) { }
			
			if (groupPosition == 3) try {
				DrawerViewHolder holder = null;
				
				if (convertView != null) {
					holder = (DrawerViewHolder)convertView.getTag();
				}
				
				if (holder != null && holder.viewType == 3) {
					row = convertView;
				}
				
				if (row == null) {
					row = inflater.inflate(R.layout.drawer_load, null);
					row.setBackgroundResource(Pref.theme == 0 ? R.color.light_drawer : R.color.black_drawer);
					((RelativeLayout)row.findViewById(R.id.click_folder)).setOnClickListener(this);
					row.findViewById(R.id.title_loads);
					row.findViewById(R.id.title_threads);
					row.findViewById(R.id.title_speed);
					TextView countLoads = (TextView)row.findViewById(R.id.count_loads);
					TextView countThreads = (TextView)row.findViewById(R.id.count_threads);
					TextView countSpeed = (TextView)row.findViewById(R.id.count_speed);
					holder = new DrawerViewHolder();
					holder.viewType = 3;
					holder.titleThree = (TextView)row.findViewById(R.id.path_folder);
					holder.switchPrimary = (SwitchCompat)row.findViewById(R.id.check_switch1);
					holder.switchSecondary = (SwitchCompat)row.findViewById(R.id.check_switch7);
					holder.switchPrimary.setOnClickListener(this);
					holder.switchSecondary.setOnClickListener(this);
					holder.rowSelectPrimary = (RelativeLayout)row.findViewById(R.id.check_select1);
					holder.rowSelectSecondary = (RelativeLayout)row.findViewById(R.id.check_select7);
					holder.rowSelectPrimary.setOnClickListener(this);
					holder.rowSelectSecondary.setOnClickListener(this);
					holder.rowSelectPrimary.setTag(holder.switchPrimary);
					holder.rowSelectSecondary.setTag(holder.switchSecondary);
					holder.seekLoads = (SeekBar)row.findViewById(R.id.seekbar_loads);
					holder.seekThreads = (SeekBar)row.findViewById(R.id.seekbar_threads);
					holder.seekSpeed = (SeekBar)row.findViewById(R.id.seekbar_speed);
					holder.seekLoads.setTag(countLoads);
					holder.seekThreads.setTag(countThreads);
					holder.seekSpeed.setTag(countSpeed);
					holder.seekLoads.setOnTouchListener(this);
					holder.seekThreads.setOnTouchListener(this);
					holder.seekSpeed.setOnTouchListener(this);
					holder.seekLoads.setOnSeekBarChangeListener(this);
					holder.seekThreads.setOnSeekBarChangeListener(this);
					holder.seekSpeed.setOnSeekBarChangeListener(this);
					// The bar ranges map to loads 1–3, threads 1–9 and speed 16–961. The top speed
					// value, 945, is labelled MAX.
					holder.seekLoads.setMax(2);
					holder.seekThreads.setMax(8);
					holder.seekSpeed.setMax(945);
					row.setTag(holder);
				}
				
				holder.seekLoads.setProgress(Pref.getLoadCount() - 1);
				holder.seekThreads.setProgress(Pref.getThreadCount() - 1);
				
				// SeekBar notifies only when progress changes. The bar is first moved to the
				// opposite end so that the second call always fires onProgressChanged and
				// refreshes the label. For example, stored speed 16 gives 0, then 945, then 0.
				final int speed = Pref.getSpeed() - 16;
				holder.seekSpeed.setProgress(speed == 0 ? 945 : 0);
				holder.seekSpeed.setProgress(speed);

				// With no card path the download directory is shown; otherwise only the last
				// segment of the card path's URI is shown.
				final String folderPath = Pref.getCardPath();
				holder.titleThree.setText(folderPath.length() == 0 ? Pref.downloadDir : Uri.parse(folderPath).getLastPathSegment());
				
				DownloadViewHolder.bindingSilenced = false;
				onClick(holder.switchPrimary);
				onClick(holder.switchSecondary);
				DownloadViewHolder.bindingSilenced = true;

				return row;
			} catch (Throwable e) { }
			
			if (groupPosition == 4) try {
				DrawerViewHolder holder = null;
				
				if (convertView != null) {
					holder = (DrawerViewHolder)convertView.getTag();
				}
				
				if (holder != null && holder.viewType == 4) {
					row = convertView;
				}
				
				if (row == null) {
					row = inflater.inflate(R.layout.drawer_check, null);
					row.setBackgroundResource(Pref.theme == 0 ? R.color.light_drawer : R.color.black_drawer);
					holder = new DrawerViewHolder();
					holder.viewType = 4;
					holder.switchSecondary = (SwitchCompat)row.findViewById(R.id.check_switch2);
					holder.switchTertiary = (SwitchCompat)row.findViewById(R.id.check_switch3);
					holder.switchQuaternary = (SwitchCompat)row.findViewById(R.id.check_switch4);
					holder.switchQuinary = (SwitchCompat)row.findViewById(R.id.check_switch5);
					holder.switchPrimary = (SwitchCompat)row.findViewById(R.id.check_switch6);
					holder.switchEight = (SwitchCompat)row.findViewById(R.id.check_switch8);
					holder.switchEleven = (SwitchCompat)row.findViewById(R.id.check_switch11);
					holder.switchTwelve = (SwitchCompat)row.findViewById(R.id.check_switch12);
					holder.switchThirteen = (SwitchCompat)row.findViewById(R.id.check_switch13);
					holder.switchSecondary.setOnClickListener(this);
					holder.switchTertiary.setOnClickListener(this);
					holder.switchQuaternary.setOnClickListener(this);
					holder.switchQuinary.setOnClickListener(this);
					holder.switchPrimary.setOnClickListener(this);
					holder.switchEight.setOnClickListener(this);
					holder.switchEleven.setOnClickListener(this);
					holder.switchTwelve.setOnClickListener(this);
					holder.switchThirteen.setOnClickListener(this);
					holder.rowSelectSecondary = (RelativeLayout)row.findViewById(R.id.check_select2);
					holder.rowSelect3 = (RelativeLayout)row.findViewById(R.id.check_select3);
					holder.rowSelect4 = (RelativeLayout)row.findViewById(R.id.check_select4);
					holder.rowSelect5 = (RelativeLayout)row.findViewById(R.id.check_select5);
					holder.rowSelectPrimary = (RelativeLayout)row.findViewById(R.id.check_select6);
					holder.rowSelect8 = (RelativeLayout)row.findViewById(R.id.check_select8);
					holder.rowSelect11 = (RelativeLayout)row.findViewById(R.id.check_select11);
					holder.rowSelect12 = (RelativeLayout)row.findViewById(R.id.check_select12);
					holder.rowSelect13 = (RelativeLayout)row.findViewById(R.id.check_select13);
					holder.rowSelectSecondary.setOnClickListener(this);
					holder.rowSelect3.setOnClickListener(this);
					holder.rowSelect4.setOnClickListener(this);
					holder.rowSelect5.setOnClickListener(this);
					holder.rowSelectPrimary.setOnClickListener(this);
					holder.rowSelect8.setOnClickListener(this);
					holder.rowSelect11.setOnClickListener(this);
					holder.rowSelect12.setOnClickListener(this);
					holder.rowSelect13.setOnClickListener(this);
					holder.rowSelectSecondary.setTag(holder.switchSecondary);
					holder.rowSelect3.setTag(holder.switchTertiary);
					holder.rowSelect4.setTag(holder.switchQuaternary);
					holder.rowSelect5.setTag(holder.switchQuinary);
					holder.rowSelectPrimary.setTag(holder.switchPrimary);
					holder.rowSelect8.setTag(holder.switchEight);
					holder.rowSelect11.setTag(holder.switchEleven);
					holder.rowSelect12.setTag(holder.switchTwelve);
					holder.rowSelect13.setTag(holder.switchThirteen);
					row.setTag(holder);
				}
                
				// Copies all nine stored settings into their switches without saving anything,
				// then restores click mode.
				DownloadViewHolder.bindingSilenced = false;
				onClick(holder.switchSecondary);
				onClick(holder.switchTertiary);
				onClick(holder.switchQuaternary);
				onClick(holder.switchQuinary);
				onClick(holder.switchPrimary);
				onClick(holder.switchEight);
				onClick(holder.switchEleven);
				onClick(holder.switchTwelve);
				onClick(holder.switchThirteen);
				DownloadViewHolder.bindingSilenced = true;

				return row;
			} catch (Throwable e) { }
			
			// Reached only when the matching branch threw, or for a group with no branch.
			return DownloadViewHolder.placeholderView;
		}

		// While bindingSilenced is false, a switch click only mirrors the stored setting; otherwise it toggles and saves it.
		@Override
		public void onClick(View view) {
			SharedPreferences.Editor editor = null;

			// The editor is opened only for real taps and committed once at the end. In mirror
			// mode it stays null and nothing is written.
			if (DownloadViewHolder.bindingSilenced) {
				editor = AppUtils.editor();
			}

			final int id = view.getId();

			switch (id) {
			case R.id.check_select8:
			case R.id.check_select11:
			case R.id.check_select12:
			case R.id.check_select3:
			case R.id.check_select4:
			case R.id.check_select2:
			case R.id.check_select5:
			case R.id.check_select6:
			case R.id.check_select13:
			case R.id.check_select20:
			case R.id.check_select1:
			case R.id.check_select7: {
				// Each row's tag holds its switch. The row flips the switch by hand and then runs
				// that switch's case. Tapping the switch itself flips it before this method runs.
				final SwitchCompat toggle = (SwitchCompat)view.getTag();
				toggle.setChecked(!toggle.isChecked());
				onClick(toggle);
				break;
			}
			case R.id.check_switch8:
				// Every switch case follows one pattern. A real tap calls resetScrollState,
				// inverts the Pref field and queues it under its key; mirror mode only sets the
				// switch from the field.
				if (DownloadViewHolder.bindingSilenced) {
					resetScrollState();
					Pref.noteMess = !Pref.noteMess;
					editor.putBoolean("NOTE_MESS", Pref.noteMess);
				} else {
					((SwitchCompat)view).setChecked(Pref.noteMess);
				}
				
				break;
			case R.id.check_switch11:
				if (DownloadViewHolder.bindingSilenced) {
					resetScrollState();
					Pref.vibrFlag = !Pref.vibrFlag;
					editor.putBoolean("VIBR_FLAG", Pref.vibrFlag);
				} else {
					((SwitchCompat)view).setChecked(Pref.vibrFlag);
				}
				
				break;
			case R.id.check_switch12:
				if (DownloadViewHolder.bindingSilenced) {
					resetScrollState();
					Pref.sondFlag = !Pref.sondFlag;
					editor.putBoolean("SOND_FLAG", Pref.sondFlag);
				} else {
					((SwitchCompat)view).setChecked(Pref.sondFlag);
				}
				
				break;
			case R.id.check_switch3:
				if (DownloadViewHolder.bindingSilenced) {
					resetScrollState();
					Pref.noteFlag = !Pref.noteFlag;
					editor.putBoolean("NOTE_FLAG", Pref.noteFlag);
					
					// When notifications are turned off, the current notification is refreshed
					// right away.
					if (!Pref.noteFlag) {
						DownloadList.updateNotification();
					}
				} else {
					((SwitchCompat)view).setChecked(Pref.noteFlag);
				}
				
				break;
			case R.id.check_switch4:
				if (DownloadViewHolder.bindingSilenced) {
					resetScrollState();
					// Back.overlayStyled is cleared together with the window preference.
					Back.overlayStyled = false;
					Pref.topWindow = !Pref.topWindow;
					editor.putBoolean("TOPW_FLAG", Pref.topWindow);
				} else {
					((SwitchCompat)view).setChecked(Pref.topWindow);
				}
				
				break;
			case R.id.check_switch2:
				if (DownloadViewHolder.bindingSilenced) {
					resetScrollState();
					Pref.wifiFlag = !Pref.wifiFlag;
					editor.putBoolean("WIFI_FLAG", Pref.wifiFlag);
				} else {
					((SwitchCompat)view).setChecked(Pref.wifiFlag);
				}
				
				break;
			case R.id.check_switch5:
				if (DownloadViewHolder.bindingSilenced) {
					resetScrollState();
					Pref.scheduleFlag = !Pref.scheduleFlag;
					editor.putBoolean("SCHD_FLAG", Pref.scheduleFlag);
					
					// Turning the schedule on starts it at once, and turning it off stops it.
					if (Pref.scheduleFlag) {
						AppUtils.startSchedule();
					} else AppUtils.stopSchedule();
				} else {
					((SwitchCompat)view).setChecked(Pref.scheduleFlag);
				}
				
				break;
			case R.id.check_switch6:
				if (DownloadViewHolder.bindingSilenced) {
					resetScrollState();
					Pref.catsFlag = !Pref.catsFlag;
					editor.putBoolean("CATS_FLAG", Pref.catsFlag);
				} else {
					((SwitchCompat)view).setChecked(Pref.catsFlag);
				}
				
				break;
			case R.id.check_switch13:
				if (DownloadViewHolder.bindingSilenced) {
					resetScrollState();
					Pref.downNext = !Pref.downNext;
					editor.putBoolean("DOWN_NEXT3", Pref.downNext);
				} else {
					((SwitchCompat)view).setChecked(Pref.downNext);
				}
				
				break;
			case R.id.check_switch20:
				if (DownloadViewHolder.bindingSilenced) {
					Pref.singleList = !Pref.singleList;
					editor.putBoolean("LIST_FLAG", Pref.singleList);
					// Flipping single-list mode refreshes the lists. The pager's getCount then
					// sees the change and restarts the activity.
					refreshLists();
				} else {
					((SwitchCompat)view).setChecked(Pref.singleList);
				}
				
				break;
			case R.id.click_folder:
				// APath opens in download and editor mode, starting at the current download
				// directory.
				APath.downloadMode = true;
				APath.editorMode = true;
				APath.currentPath = Pref.downloadDir.substring(0);
				AppUtils.startActivity(new Intent(AppUtils.context, APath.class));
				break;
			case R.id.check_switch1: {
				// Mirror mode checks the switch when the algorithm is 1. A real tap sets the value
				// to 1 when it was 0 and to 0 otherwise. For example, stored 0 makes newValue
				// true, so 1 is saved.
				final boolean newValue = Pref.getAlgorithm() == (DownloadViewHolder.bindingSilenced ? 0 : 1);
				
				if (DownloadViewHolder.bindingSilenced) {
					resetScrollState();
					Pref.setAlgorithm(newValue ? 1 : 0);
				} else {
					((SwitchCompat)view).setChecked(newValue);
				}
				
				break;
			}
			case R.id.check_switch7:
				if (DownloadViewHolder.bindingSilenced) {
					resetScrollState();
					Pref.downRestart = !Pref.downRestart;
					editor.putBoolean("DOWN_RESTART", Pref.downRestart);
				} else {
					((SwitchCompat)view).setChecked(Pref.downRestart);
				}
				
				break;
			default:
				// A filter tap sets filterTwo on page 1 and filterOne otherwise. A sort tap sets
				// sortMode and the toolbar icon. Both reload the lists and close the drawer 150 ms
				// later.
				switch (id) {
				case R.id.child_click6:
					if (pageIndex == 1) {
						filterTwo = 0;
					} else {
						filterOne = 0;
					}
					
					updateSubtitle();
					break;
				case R.id.child_click1:
					if (pageIndex == 1) {
						filterTwo = 1;
					} else {
						filterOne = 1;
					}
					
					updateSubtitle();
					break;
				case R.id.child_click2:
					if (pageIndex == 1) {
						filterTwo = 2;
					} else {
						filterOne = 2;
					}
					
					updateSubtitle();
					break;
				case R.id.child_click3:
					if (pageIndex == 1) {
						filterTwo = 3;
					} else {
						filterOne = 3;
					}
					
					updateSubtitle();
					break;
				case R.id.child_click4:
					if (pageIndex == 1) {
						filterTwo = 4;
					} else {
						filterOne = 4;
					}
					
					updateSubtitle();
					break;
				case R.id.sort_name_down:
					sortMode = 0;
					updateSortIcon();
					break;
				case R.id.sort_size_down:
					sortMode = 2;
					updateSortIcon();
					break;
				case R.id.sort_time_down:
					sortMode = 4;
					updateSortIcon();
					break;
				case R.id.sort_name_up:
					sortMode = 1;
					updateSortIcon();
					break;
				case R.id.sort_size_up:
					sortMode = 3;
					updateSortIcon();
					break;
				case R.id.sort_time_up:
					sortMode = 5;
					updateSortIcon();
					break;
				}

				refreshLists();
				closeDrawerLater(150);
				break;
			}

			if (DownloadViewHolder.bindingSilenced) {
				editor.commit();
			}
		}
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Holding the parent back while the finger is down keeps the drawer list from taking a
			// horizontal drag away from the seek bar. The event is then handled by the bar and
			// consumed.
			if (event.getAction() == MotionEvent.ACTION_DOWN) { 
                view.getParent().requestDisallowInterceptTouchEvent(true); 
            } else if(event.getAction() == MotionEvent.ACTION_UP) { 
                view.getParent().requestDisallowInterceptTouchEvent(false); 
            }
            view.onTouchEvent(event);
            return true;
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only updates the label stored in the bar's tag. Values are saved in
			// onStopTrackingTouch. Loads and threads show progress+1, and speed shows progress+16
			// formatted, or MAX at 945.
			final TextView label = (TextView)seekBar.getTag();
			final String text;

			switch (seekBar.getId()) {
			case R.id.seekbar_loads:
				text = "" + (progress + 1);
				break;
			case R.id.seekbar_threads:
				text = "" + (progress + 1);
				break;
			case R.id.seekbar_speed:
				if (progress == 945) {
					text = "MAX";
					break;
				}

				text = AppUtils.formatLimit(progress + 16);
				break;
			default:
				return;
			}

			label.setText(text);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
			// Values are saved only when the finger lifts. A new load count is also applied to the
			// download list at once.
			switch (seekBar.getId()) {
			case R.id.seekbar_loads:
				Pref.setLoadCount(seekBar.getProgress() + 1);
				DownloadList.applyLoadCount();
				break;
			case R.id.seekbar_threads:
				Pref.setThreadCount(seekBar.getProgress() + 1);
				break;
			case R.id.seekbar_speed:
				Pref.setSpeed(seekBar.getProgress() + 16);
				break;
			}
			
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (inflater == null) {
				inflater = activity.getLayoutInflater();
			}
			
			View row = null;
			
			// Group 5 is the ads row: tapping it disables ads and opens a link, and its close
			// button, shown from level 4 up, removes the group by making getGroupCount return 5.
			if (groupPosition == 5) try {
				DrawerViewHolder holder = null;
				
				if (convertView != null) {
					holder = (DrawerViewHolder)convertView.getTag();
				}
				
				if (holder != null && holder.viewType == 5) {
					row = convertView;
				}
				
				if (row == null) {
					row = inflater.inflate(R.layout.drawer_ads, null);
					row.setBackgroundResource(Pref.theme == 0 ? R.color.light_group : R.color.black_group);
					final int dividerColor = Pref.theme == 0 ? R.color.light_divider : R.color.black_divider;
					row.findViewById(R.id.ads_divider_1).setBackgroundResource(dividerColor);
					row.findViewById(R.id.ads_divider_2).setBackgroundResource(dividerColor);
					row.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							Pref.disableAds();
							Pref.setRateAds(9);
							AppUtils.openLink(R.string.act46);
						}
					});
					
					ImageButton closeAds = (ImageButton)row.findViewById(R.id.ads_close);
					closeAds.setVisibility(adLevel < 4 ? View.GONE : View.VISIBLE);
					if (Pref.theme == 0) tintIcon(closeAds);
					closeAds.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							Pref.disableAds();
							Pref.setRateAds(9);
							footerAdsVisible = false;
							notifyDataSetChanged();
						}
					});
					
					holder = new DrawerViewHolder();
					holder.viewType = 5;
					row.setTag(holder);
				}
				
				return row;
			} catch (Throwable e) { }

			// All other groups share one layout, a title plus an open or closed arrow that follows
			// isExpanded.
			if (groupPosition != 5) try {
				DrawerViewHolder holder = null;
				
				if (convertView != null) {
					holder = (DrawerViewHolder)convertView.getTag();
				}
				
				if (holder != null && holder.viewType == 0) {
					row = convertView;
				}
				
				if (row == null) {
					row = inflater.inflate(R.layout.drawer_group, null);
					row.setBackgroundResource(Pref.theme == 0 ? R.color.light_group : R.color.black_group);
					holder = new DrawerViewHolder();
					holder.viewType = 0;
					holder.titleView = (TextView)row.findViewById(R.id.group_title);
					holder.iconView = (ImageView)row.findViewById(R.id.group_image);
					row.setTag(holder);
				}
				
				setTextIfChanged(holder.titleView, groupTitles.get(groupPosition));
				
				if (isExpanded) {
					setImageResIfChanged(holder.iconView, R.drawable.group_open);
				} else {
					setImageResIfChanged(holder.iconView, R.drawable.group_close);
				}

				if (Pref.theme == 0) tintIcon(holder.iconView);
				
				return row;
			} catch (Throwable e) { }
            
			return DownloadViewHolder.placeholderView;
		}

		@Override
		public int getGroupCount() {
			// Five settings groups, plus the ads group when footerAdsVisible is set.
			return footerAdsVisible ? 6 : 5;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Group 0 has at most 8 children, so group*10+child never collides; for example, group
			// 0 child 7 gives 7 and group 1 child 0 gives 10.
			return groupPosition * 10 + childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Group 0 lists the eight type rows, group 5 has no children, and every other group
			// holds a single settings row.
			return groupPosition == 0 ? 8 : groupPosition == 5 ? 0 : 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return groupPosition == 0;
		}

		/**
		 * Only when there is no context bar, the next refresh is delayed. Setting the counter to
		 * 56 and clearing scrollIdle makes refreshHolders skip five ticks, about 250 ms.
		 */
		private void resetScrollState() {
			if (contextBar == null) {
				DownloadAdapter.scrollCounter = 56;
				scrollIdle = false;
			}
		}
		
	}

    /**
     * List adapter for one page. Its static fields hold refresh state shared by both page
     * adapters, while the instance fields track this page's items and change hash.
     */
    static final class DownloadAdapter extends RecyclerView.Adapter {

		private static View cachedView;
        private static DownloadViewHolder cachedHolder;

		private static int downloadCount = 0;

		private static int storageState = 0;
        private static int newStorageState = 0;
        private static int retryCounter = 0;

		private static int frameCounter = 0;

		private static boolean refreshPending = false;
		
		/**
		 * Counts ticks skipped while not idle. refreshHolders forces a refresh once it passes 60.
		 */
		public static int scrollCounter = 52;

		public ListFragment fragment;

		/**
		 * lastHash starts at -1, so the first reload always redraws fully. refreshCounter forces a
		 * full redraw periodically.
		 */
		private long lastHash = -1;
		private long currentHash = 0;
		private long hashStep = 0;
		private long refreshCounter = 0;

		private ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
			bindItem((DownloadViewHolder)viewHolder, pos);
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
			return new DownloadViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_down, parent, false));
		}

		/**
		 * Called every tick while resumed. When idle, or after about 61 skipped ticks, it
		 * alternates between two kinds of work: reloading both lists and the side counts on one
		 * tick, and rebinding visible rows on the next.
		 */
		public static void refreshHolders() {
			if (fragments[pageIndex] != null) {
				if (scrollIdle || scrollCounter > 60) {
					scrollIdle = true;
					scrollCounter = 0;

                    if (refreshPending) {
						refreshPending = false;
						
						for (int loopIndex = fragments[0].layoutManager.findFirstVisibleItemPosition(),
                                last = fragments[0].layoutManager.findLastVisibleItemPosition(); loopIndex <= last; loopIndex++) {
                            cachedView = fragments[0].layoutManager.findViewByPosition(loopIndex);

							if (cachedView != null) {
								cachedHolder = (DownloadViewHolder)cachedView.getTag();

								// Rebinds only rows in the first page's list whose item is in
								// state 1 or phase 11 or 15, the cases whose bind shows live
								// values or progress.
								if (cachedHolder != null && cachedHolder.boundItem != null 
                                        && (cachedHolder.boundItem.state == 1
										|| cachedHolder.boundItem.phase == 11
										|| cachedHolder.boundItem.phase == 15) ) {
									
									fragments[0].adapter.bindItem(cachedHolder, loopIndex);
								}
							}
						}
						
					} else {
						refreshPending = true;
						
						if (fragments[0] != null) {
							fragments[0].adapter.reloadItems();
						}
						
						if (fragments[1] != null) {
							fragments[1].adapter.reloadItems();
						}
						
						// The drawer is re-notified on every fourth reload pass: frameCounter runs
						// 0, 1, 2, 3, and at 3 it notifies and resets.
						if (topGroupOpen) {
							if (frameCounter > 2) {
								drawerAdapter.notifyDataSetChanged();
								frameCounter = 0;
							} else frameCounter++;
							
						} else if (selectedCategory == 3 && Pref.storageWatch) {
							// The first check records 1 or 2 for storage readiness. After that,
							// every sixth pass checks again and redraws the drawer only if the
							// state changed.
							if (storageState == 0) {
                                storageState = AppUtils.storageReady() ? 1 : 2;
							} else if (++retryCounter > 5) {
								retryCounter = 0;
                                newStorageState = AppUtils.storageReady() ? 1 : 2;
								
								if (newStorageState != storageState) {
									storageState = newStorageState;
									drawerAdapter.notifyDataSetChanged();
								}
							}
						}
						
						downloadCount = DownloadList.getActive().size();
						
						// A change in the active count rebuilds the menu, since search is offered
						// only while downloads are active.
						if (itemCount != downloadCount) try {
							itemCount = downloadCount;
							activity.supportInvalidateOptionsMenu();
						} catch (Throwable e) { }
						
						// Scrolls only when the target is in this page's items and is not among
						// the visible rows. The target is cleared even when it was not found.
						if (fragments[pageIndex] != null
                                && ((pageIndex == 0 && scrollTargetOne != null) || (pageIndex == 1 && scrollTargetTwo != null))) {
                            final DownloadItem target = pageIndex == 0 ? scrollTargetOne : scrollTargetTwo;

                            final int arrayPosition = fragments[pageIndex].adapter.items.indexOf(target);
							if (arrayPosition != -1) {
								
								int first = fragments[pageIndex].layoutManager.findFirstVisibleItemPosition();
								int last = fragments[pageIndex].layoutManager.findLastVisibleItemPosition();
								boolean visible = false;
								
								for (; first <= last; first += 1) {
                                    cachedView = fragments[pageIndex].layoutManager.findViewByPosition(first);
									
									if (cachedView != null) {
										cachedHolder = (DownloadViewHolder)cachedView.getTag();
										
										if (cachedHolder != null && cachedHolder.boundItem != null) {
											if (cachedHolder.boundItem == target) {
												visible = true;
											} else visible = false;
											
											if (visible) {
												break;
											}
										}
									}
								}
									
								if (!visible) {
									fragments[pageIndex].recycler.scrollToPosition(arrayPosition);
								}
							}
							
							if (pageIndex == 0) {
								scrollTargetOne = null;
							} else {
								scrollTargetTwo = null;
							}
						}
						
					}
					
				} else scrollCounter += 1;
			}
		}

		public final void reloadItems() {
		    // The first page's adapter loads page 0 and any other adapter loads page 1, for the
		    // current type and search query.
		    items = DownloadList.getItems(this != fragments[0].adapter
					? 1 : 0, selectedType, searchQuery);

            // Mode 0 sorts by name A to Z ignoring case, and mode 1 sorts Z to A. Mode 2 puts the
            // largest totalSize first and mode 3 the smallest. Mode 5 puts the largest addedTime
            // first. Mode 4 has no case and keeps the order returned.
            switch (sortMode) {
			
			case 0: {
				Collections.sort(items, new Comparator<Object>() {
					
					@Override
					public int compare(Object first, Object second) {
						final DownloadItem itemOne = (DownloadItem)first;
						final DownloadItem itemTwo = (DownloadItem)second;
						
						return itemOne.fileName.compareToIgnoreCase(itemTwo.fileName);
					}
				});
				
				break;
			}
			case 1: {
				Collections.sort(items, new Comparator<Object>() {
					
					@Override
					public int compare(Object first, Object second) {
						final DownloadItem itemOne = (DownloadItem)first;
						final DownloadItem itemTwo = (DownloadItem)second;
						
						return -itemOne.fileName.compareToIgnoreCase(itemTwo.fileName);
					}
				});
				
				break;
			}
			case 2: {
				Collections.sort(items, new Comparator<Object>() {
					
					@Override
					public int compare(Object first, Object second) {
						final DownloadItem itemOne = (DownloadItem)first;
						final DownloadItem itemTwo = (DownloadItem)second;
						
						return itemOne.totalSize < itemTwo.totalSize ? 1 : 
                            itemOne.totalSize > itemTwo.totalSize ? -1 : 0;
					}
				});
				
				break;
			}
			case 3: {
				Collections.sort(items, new Comparator<Object>() {
					
					@Override
					public int compare(Object first, Object second) {
						final DownloadItem itemOne = (DownloadItem)first;
						final DownloadItem itemTwo = (DownloadItem)second;
						
						return itemOne.totalSize < itemTwo.totalSize ? -1 : 
                            itemOne.totalSize > itemTwo.totalSize ? 1 : 0;
					}
				});
				
				break;
			}
			case 5: {
				Collections.sort(items, new Comparator<Object>() {
					
					@Override
					public int compare(Object first, Object second) {
						final DownloadItem itemOne = (DownloadItem)first;
						final DownloadItem itemTwo = (DownloadItem)second;
						
						return itemOne.addedTime < itemTwo.addedTime ? 1 : 
                            itemOne.addedTime > itemTwo.addedTime ? -1 : 0;
					}
				});
				
				break;
			}
			
			}

			// A position-weighted sum of URL hashes, continued over the selection, so a reorder or
			// a selection change alters it. For example, items h1, h2 with h1 selected give 1*h1 +
			// 2*h2 + 3*h1. The long sum may wrap; it is only compared for equality.
			hashStep = 0;
			currentHash = 0;
			
			for (DownloadItem item : items) {
				hashStep += 1;
				currentHash += hashStep * item.url.hashCode();
			}

			for (DownloadItem item : selectedItems) {
				hashStep += 1;
				currentHash += hashStep * item.url.hashCode();
			}

			// The counter runs from 1 to 51, so every 52nd reload sets lastHash to -1 and forces a
			// full redraw.
			if (refreshCounter > 50) {
				refreshCounter = 0;
				lastHash = -1;
			} else {
				refreshCounter += 1;
			}
			
			// A changed hash redraws the whole list. An unchanged hash only rebinds the visible
			// rows in place, which keeps scroll position and row views.
			if (lastHash != currentHash) {
				lastHash = currentHash;

				try {
					super.notifyDataSetChanged();
				} catch (Throwable e) { }
			} else {
				for (int loopIndex = fragment.layoutManager.findFirstVisibleItemPosition(),
                         last = fragment.layoutManager.findLastVisibleItemPosition(); loopIndex <= last; loopIndex += 1) {
                    cachedView = fragment.layoutManager.findViewByPosition(loopIndex);

					if (cachedView != null) {
						cachedHolder = (DownloadViewHolder)cachedView.getTag();

						if (cachedHolder != null && cachedHolder.boundItem != null) {
							fragment.adapter.bindItem(cachedHolder, loopIndex);
						}
					}
				}
			}
			
		}
		
		@Override
		public int getItemCount() {
			return items.size();
		}
		
		private void bindItem(DownloadViewHolder viewHolder, int position) {
			// Positions beyond the current items list are skipped, because a recycled view may
			// still point past its end after a reload.
			if (position < items.size()) try {
				viewHolder.bind(items.get(position));
			} catch (Throwable e) { }
		}

	}

	/**
	 * Shows one confirmation dialog at a time and remembers it so that onPause can dismiss it.
	 */
	static final class DialogHelper {

		private static AlertDialog activeDialog;

		public static void dismissDialog() {
			if (activeDialog != null) try {
				activeDialog.dismiss();
			} catch (Throwable e) {
				
			}

			activeDialog = null;
		}

		/**
		 * Dismisses 50 ms later, after the click that triggered it has finished.
		 */
		public static void dismissLater() {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					dismissDialog();
				}
			}, 50);
		}

		public static void showDialog(int type) {
			// Does nothing without a live activity or if the layout cannot be inflated. Every
			// dialog starts with an enabled Cancel and Okay, and Cancel always just dismisses.
			if (activity == null || activity.isFinishing()) {
				return;
			}

			View dialogView;

			try {
				dialogView = activity.getLayoutInflater().inflate(R.layout.activity_dialog, null);
			} catch (Throwable e) { return; }

			final TextView text = (TextView)dialogView.findViewById(R.id.dialog_text);
			final Button closeButton = (Button)dialogView.findViewById(R.id.dialog_canc);
			final Button okayButton = (Button)dialogView.findViewById(R.id.dialog_okay);
			final Button loadButton = (Button)dialogView.findViewById(R.id.dialog_load);

			Main.enableButton(closeButton, true);
			Main.enableButton(okayButton, true);

			setButtonText(closeButton, R.string.canc);
			setButtonText(okayButton, R.string.okay);
			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					dismissLater();
				}
			});

			switch (type) {
			// Type 2 restarts the selected items, then clears the selection and refreshes.
			case 2:
				text.setText(R.string.new19);
				okayButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						dismissLater();
						DownloadList.restart(selectedItems);
						clearSelection();
						refreshLists();
					}
				});

				break;
			case 3:
				// Type 3 clears the current page and type with code -1. If the list is already
				// empty, no dialog is shown at all.
				if (DownloadList.getItems(pageIndex, selectedType).size() != 0) {
					text.setText(R.string.s3077);
				} else return;

				okayButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						dismissLater();
						DownloadList.clear(pageIndex, selectedType, -1);
					}
				});

				break;
			case 1:
				// Type 1 offers two removals. The okay button removes the selected entries, and
				// the extra load button removes them together with their files.
				text.setText(R.string.s2902);

				okayButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						dismissLater();
						DownloadList.removeItems(selectedItems);
						clearSelection();
						refreshLists();
					}
				});

				setButtonText(okayButton, R.string.s2904);
				setButtonText(loadButton, R.string.s2903);
				Main.enableButton(loadButton, true);
				loadButton.setVisibility(View.VISIBLE);

				loadButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						dismissLater();
						DownloadList.removeWithFiles(selectedItems);
						clearSelection();
						refreshLists();
					}
				});

				break;
			case 4:
				// Type 4 sets the tapped item's state to 0.
				text.setText(R.string.s2512);

				okayButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						dismissLater();
						selectedItem.state = 0;
					}
				});

				break;
			case 5:
				// Type 5 quits through stopAndExit.
				text.setText(R.string.s3581);

				okayButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						dismissLater();
						stopAndExit();
					}
				});

				break;
			case 6:
				// Type 6 shows the message, the default directory and its path. On confirm it
				// resets the download directory to the default, saves it under DOWN_DIRS and
				// restarts the tapped item through the service.
				text.setText(new StringBuilder(String.valueOf(AppUtils.getString(R.string.s3431)))
						.append("\n\n").append(AppUtils.getString(R.string.s3601)).append("\n\n")
						.append(AppUtils.getString(R.string.set02)).append("\n").append(AppUtils.defaultDir).toString());

				okayButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						dismissLater();

						DownloadList.resetDownloadDir();
						Pref.downloadDir = AppUtils.defaultDir.substring(0);
						AppUtils.editor().putString("DOWN_DIRS", Pref.downloadDir).commit();

						AppUtils.context.startService(new Intent(
								AppUtils.context, Back.class).putExtra("pos", DownloadList.indexOf(selectedItem)));
					}
				});

				break;
			case 7:
				// Type 7 is the rating prompt. The rate count is set to 9 as soon as it opens, so
				// onCreate never shows it again. A rating above 3 opens a link, and the dialog
				// cannot be cancelled by Back or by tapping outside.
				Pref.setRateCount(9);
				final RatingBar rateBar = (RatingBar)dialogView.findViewById(R.id.rate_bar);
				rateBar.setVisibility(View.VISIBLE);

				rateBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

					@Override
					public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
						dismissLater();
						Pref.setMainAppTime(rating);

						if (rating > 3.0f) {
							AppUtils.openLink(R.string.act45);
						}
					}
				});

				okayButton.setVisibility(View.GONE);
				setButtonText(closeButton, R.string.s2252);
				text.setText(R.string.s2765);
				break;
			case 8:
				// Type 8 turns the schedule off, saves that, and quits.
				text.setText(R.string.s5090);

				okayButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						AppUtils.editor().putBoolean("SCHD_FLAG", false).commit();
						Pref.scheduleFlag = false;
						AppUtils.stopSchedule();
						dismissLater();
						stopAndExit();
					}
				});

				break;
			}

			// A failure while showing leaves activeDialog null, so a later dismissDialog does
			// nothing.
			try {
                activeDialog = showViewDialog(activity, dialogView);
                activeDialog.getWindow().setBackgroundDrawableResource(AppUtils.dialogBackground());

                if (type == 7) {
                    activeDialog.setCancelable(false);
                }
			} catch (Throwable e) {
				activeDialog = null;
			}

            // Opening the rating prompt also sends an Old event labelled with the version name.
            if (type == 7) try {
				GoogleAnalytics.getInstance(AppUtils.context).newTracker("UA-00000000-0").send(new HitBuilders.EventBuilder()
						.setCategory("Main").setAction("Old").setLabel(
								AppUtils.context.getPackageManager().getPackageInfo(AppUtils.context.getPackageName(), 0).versionName).build());
				GoogleAnalytics.getInstance(AppUtils.context).dispatchLocalHits();

			} catch (Throwable e) { }
		}
	}

    /**
     * One type row in the drawer. The title string is resolved once, when the row is built in
     * onCreate.
     */
    private final class SortItem {
    	public String title;
    	public int icon;
    	public int sortId;

    	public SortItem(int icon, int title, int sortId) {
    		this.title = AppUtils.getString(title);
    		this.icon = icon;
    		this.sortId = sortId;
    	}
    }
	
	/**
	 * viewType records which drawer layout a recycled row holds. Fields are reused across layouts
	 * with different meanings; for example, switchPrimary is check_switch20 in the filter row,
	 * check_switch1 in the load row and check_switch6 in the options row.
	 */
	private final class DrawerViewHolder {
		public SwitchCompat switchThirteen;
		public TextView titleOne;
		public TextView titleTwo;
		public TextView titleThree;
		public TextView titleFour;
		public TextView titleSix;
		public TextView countOne;
		public TextView countTwo;
		public TextView countThree;
		public TextView countFour;
		public TextView countSix;
		public SeekBar seekLoads;
		public SeekBar seekThreads;
		public SeekBar seekSpeed;
		public ImageView imageOne;
		public ImageView imageTwo;
		public ImageView imageThree;
		public ImageView imageFour;
		public ImageView imageFive;
		public ImageView imageSix;
		public TextView titleView;
		public TextView countView;
		public ImageView iconView;
		public int viewType;
		public RelativeLayout rowClick1;
		public RelativeLayout rowClick2;
		public RelativeLayout rowClick3;
		public RelativeLayout rowClick4;
		public RelativeLayout rowClick6;
		public RelativeLayout rowSelectPrimary;
		public RelativeLayout rowSelectSecondary;
		public RelativeLayout rowSelect3;
		public RelativeLayout rowSelect4;
		public RelativeLayout rowSelect5;
		public RelativeLayout rowSelect8;
		public RelativeLayout rowSelect11;
		public RelativeLayout rowSelect12;
		public RelativeLayout rowSelect13;
		public SwitchCompat switchPrimary;
		public SwitchCompat switchSecondary;
		public SwitchCompat switchTertiary;
		public SwitchCompat switchQuaternary;
		public SwitchCompat switchQuinary;
		public SwitchCompat switchEight;
		public SwitchCompat switchEleven;
		public SwitchCompat switchTwelve;
	}

	/**
	 * Holder for one download row. It binds an item's text, icons and a one-pixel progress bitmap,
	 * and it turns taps and long presses into actions or selection changes.
	 */
	public static final class DownloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		
		public static int rowHeight;
		public static int rowWidth;
		public static float density;
		public static View placeholderView;

		/**
		 * Indexed by item.type, 0 to 6.
		 */
		public static int[] extensionIcons = new int[] {
			R.drawable.ext_other,
			R.drawable.ext_archive,
			R.drawable.ext_program,
			R.drawable.ext_video,
			R.drawable.ext_music,
			R.drawable.ext_image,
			R.drawable.ext_text
		};

		/**
		 * True means a tap toggles and saves a setting. DrawerAdapter sets it to false only while
		 * it copies stored settings into switches.
		 */
		public static boolean bindingSilenced = true;

		/**
		 * Shared by all rows: paintIdle draws the background bar, paintRunning the done part, and
		 * paintCard the allocation progress. applyPaintColors reloads them in onResume.
		 */
		public static Paint paintIdle = new Paint();
		public static Paint paintRunning = new Paint();
		public static Paint paintCard = new Paint();
		
		public DownloadItem boundItem;
		public View itemView;
		public TextView nameText;
		public TextView sizeText;
		public TextView statusText;
		public TextView speedText;
		public ImageView progressBar;
		public ImageView iconView;
		public ImageView extensionIcon;
		public RelativeLayout mainRow;
		public RelativeLayout secondaryRow;
		public Bitmap progressBitmap;
		public Canvas progressCanvas;

		public static void applyPaintColors() {
			paintIdle.setColor(Pref.barColor);
			paintRunning.setColor(Pref.doneColor);
			paintCard.setColor(Pref.cardColor);
		}

		public DownloadViewHolder(View itemView) {
			super(itemView);
			this.itemView = itemView;
			// The item view's tag is this holder. refreshHolders and reloadItems find holders from
			// visible views through it.
			itemView.setTag(this);
			((RelativeLayout)itemView.findViewById(R.id.downSelector)).setOnClickListener(this);
			((RelativeLayout)itemView.findViewById(R.id.downSelector)).setOnLongClickListener(this);
			itemView.findViewById(R.id.downDivider).setBackgroundColor(resources.getColor(Pref.theme == 0 ? R.color.light_drawer : R.color.black_group));
			nameText = (TextView)itemView.findViewById(R.id.textView1);
			sizeText = (TextView)itemView.findViewById(R.id.textView2);
			statusText = (TextView)itemView.findViewById(R.id.textView3);
			speedText = (TextView)itemView.findViewById(R.id.textView4);
			progressBar = (ImageView)itemView.findViewById(R.id.progressBar1);
			iconView = (ImageView)itemView.findViewById(R.id.imageView01);
			extensionIcon = (ImageView)itemView.findViewById(R.id.imageView02);
			mainRow = (RelativeLayout)itemView.findViewById(R.id.relativeView01);
			secondaryRow = (RelativeLayout)itemView.findViewById(R.id.relativeView02);
			// One pixel high and rowWidth+1 wide, so x = rowWidth still lands inside. FIT_XY
			// stretches it over the bar view.
			progressBitmap = Bitmap.createBitmap(rowWidth + 1, 1, Bitmap.Config.ARGB_8888);
			progressCanvas = new Canvas(progressBitmap);
            progressBar.setScaleType(ImageView.ScaleType.FIT_XY);

			mainRow.setOnClickListener(this);
			secondaryRow.setOnClickListener(this);
			mainRow.setOnLongClickListener(this);
			secondaryRow.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View view) {
			if (boundItem == null) {
				return;
			}
			
			// The row's item becomes selectedItem before anything else, because the dialogs opened
			// below act on it.
			selectedItem = boundItem;

			// A tap on the selector button acts on the item when nothing is selected and toggles
			// selection otherwise. A tap on either text row always toggles selection.
			if (view.getId() != R.id.relativeView01 && view.getId() != R.id.relativeView02) {
				if (selectedItems.size() == 0) {
					// State 2 opens the file. States 1 and 3 stop the item, asking first when
					// warnedOnce is 1. States 0 and 4 start it through the service, unless the
					// s3431 message and a usable default directory different from the current one
					// lead to dialog 6.
					if (selectedItem.state == 2) {
						selectedItem.open();
					} else if (selectedItem.state != 0 && selectedItem.state != 4) {
						if (selectedItem.state == 1 || selectedItem.state == 3) {
							if (selectedItem.warnedOnce == 1) {
								DialogHelper.showDialog(4);
							} else {
								selectedItem.state = 0;
							}
						}
					} else if (selectedItem.errorMessage.compareTo(AppUtils.getString(R.string.s3431)) == 0 
							&& AppUtils.defaultDirAvailable() &&
							AppUtils.defaultDir.compareTo(Pref.downloadDir) != 0) {
						DialogHelper.showDialog(6);
					} else {
						AppUtils.context.startService(new Intent(AppUtils.context, Back.class).putExtra("pos", DownloadList.indexOf(selectedItem)));
					}
				} else {
					toggleSelection(selectedItem);
				}
			} else {
				toggleSelection(selectedItem);
			}

			refreshLists();
		}

		@Override
		public boolean onLongClick(View view) {
			// A long press always toggles selection and consumes the event.
			if (boundItem != null) {
				toggleSelection(boundItem);
				refreshLists();
			}

			return true;
		}
		
		/**
		 * Redraws the whole row for the item. Colors and texts go through the ...IfChanged
		 * helpers, so unchanged values do not touch the views. Phase is checked before state, so a
		 * special phase wins over the plain state display.
		 */
		public void bind(final DownloadItem item) {
			boundItem = item;
			setTextColorIfChanged(nameText, Pref.titleColor);
			setTextColorIfChanged(sizeText, Pref.infoColor);
			setTextColorIfChanged(statusText, Pref.infoColor);
			setTextColorIfChanged(speedText, Pref.infoColor);

			// Selected rows are drawn in the activated state.
			itemView.setActivated(selectedItems.contains(item));
			setTextIfChanged(nameText, item.fileName);
			setImageResIfChanged(extensionIcon, extensionIcons[item.type]);
			// Every bind resets the bar to the idle paint across the full width before any
			// progress is drawn.
			drawProgressFirst(progressBar, progressCanvas, rowWidth, paintIdle);
			
			if (item.phase == 10) {
				setImageResIfChanged(iconView, R.drawable.stat_start);
				
				setTextResIfChanged(statusText, item.waitingNet ? R.string.s2511 : R.string.s2496);
				setTextIfChanged(sizeText, "");
				setTextIfChanged(speedText, "");
				
			} else if (item.phase == 12 || item.phase == 14) {
				setImageResIfChanged(iconView, R.drawable.stat_card);
				
				setTextResIfChanged(statusText, R.string.down9);
				setTextIfChanged(sizeText, "");
				setTextIfChanged(speedText, "");
				
			} else if (item.phase == 15 || item.phase == 16 || item.phase == 17) {
				setTextIfChanged(sizeText, AppUtils.formatSize(item.allocated));
				setTextIfChanged(speedText, AppUtils.formatSize(item.size));
				
				if (item.phase == 15) {
					setImageResIfChanged(iconView, R.drawable.stat_card);
					
					setTextResIfChanged(statusText, R.string.new06);
					// Phase 15 draws allocated over size. For example, 50 of 200 on a 1080 px row
					// fills to x = 270.
					drawProgress(progressBar, progressCanvas, 0, rowWidth * item.allocated / item.size, paintCard);
				} else if (item.phase == 16) {
					setImageResIfChanged(iconView, R.drawable.stat_card);
					
					setTextResIfChanged(statusText, R.string.new07);
				} else if (item.phase == 17) {
					setImageResIfChanged(iconView, R.drawable.stat_card);
					
					setTextResIfChanged(statusText, R.string.new08);
				}
				
			} else if (item.phase == 11) {
				setImageResIfChanged(iconView, R.drawable.stat_card);
				
				setTextResIfChanged(statusText, R.string.down8);
				setTextIfChanged(sizeText, AppUtils.formatSize(item.allocated));
				setTextIfChanged(speedText, AppUtils.formatSize(item.totalSize));
				// Phase 11 uses totalSize rather than size as the whole.
				drawProgress(progressBar, progressCanvas, 0, rowWidth * item.allocated / item.totalSize, paintCard);
			} else if (item.phase == 13) {
				setImageResIfChanged(iconView, R.drawable.stat_card);
				
				setTextResIfChanged(statusText, R.string.new05);
				setTextIfChanged(sizeText, "");
				setTextIfChanged(speedText, "");
			} else if (item.state == 3) {
				setImageResIfChanged(iconView, R.drawable.stat_pause);
				
				setTextResIfChanged(statusText, R.string.down10);
				setTextIfChanged(sizeText, "");
				setTextIfChanged(speedText, "");
			} else if (item.state == 4) {
				setImageResIfChanged(iconView, R.drawable.stat_error);
				
				if (item.errorMessage.length() == 0) {
					setTextResIfChanged(statusText, R.string.down17);
				} else {
					setTextIfChanged(statusText, item.errorMessage);
				}
				
				setTextIfChanged(sizeText, "");
				setTextIfChanged(speedText, "");
			} else if (item.state == 2) {
				// A state 2 item shows a full bar in the running paint, together with its speed,
				// file size and elapsed time.
				setImageResIfChanged(iconView, R.drawable.stat_full);
				
				setTextIfChanged(statusText, AppUtils.formatSpeed(item.speed));
				setTextIfChanged(sizeText, AppUtils.formatSize(item.fileSize));
				setTextIfChanged(speedText, AppUtils.formatTime(item.elapsed).toString());
				drawProgress(progressBar, progressCanvas, 0, rowWidth, paintRunning);
			} else {
				if (item.state == 0) {
					setImageResIfChanged(iconView, R.drawable.stat_stop);
				} else if (item.state == 1) {
					setImageResIfChanged(iconView, R.drawable.stat_start);
				}
				
				if (item.waitingNet && item.state == 1) {
					setTextResIfChanged(statusText, R.string.s2511);
					setTextIfChanged(sizeText, "");
					setTextIfChanged(speedText, "");
				} else if (item.phase == 18) {
					setTextIfChanged(statusText, new StringBuilder(String.valueOf(AppUtils.getString(R.string.s3433)))
							.append(" ").append(item.countdown).append(" ")
							.append(AppUtils.getString(R.string.setb4)).toString());
					setTextIfChanged(sizeText, "");
					setTextIfChanged(speedText, "");
				} else {
					setTextIfChanged(statusText, AppUtils.formatSpeed(item.speed));
					// When totalSize is 0, only the done amount and the elapsed time are shown,
					// and no progress is drawn past the background.
					if (item.totalSize == 0) {
						setTextIfChanged(sizeText, AppUtils.formatSize(item.queue.getDone()));
						setTextIfChanged(speedText, AppUtils.formatTime(item.elapsed).toString());
					} else try {
						setTextIfChanged(sizeText, new StringBuilder(String.valueOf(AppUtils.formatSize(item.queue.getDone())))
						.append("/").append(AppUtils.formatSize(item.totalSize)).toString());
						setTextIfChanged(speedText, AppUtils.formatTime(item.elapsed) + "/" + AppUtils.formatTime(item.remaining));
						
						// With no active parts a single bar is drawn up to done/totalSize.
						// Otherwise the queue draws its parts through this holder. Any failure
						// leaves the bar as drawn so far.
						if (item.queue.activeCount() == 0) {
							drawProgress(progressBar, progressCanvas, 0, rowWidth * item.queue.getDone() / item.totalSize, paintRunning);
						} else {
							item.queue.drawParts(this);
						}
					} catch (Throwable e) { }
				}
				
			}

			// The bitmap is applied only if the drawing fingerprint differs from the last one
			// applied to this view.
			setBitmapIfChanged(progressBar, progressBitmap);
		}
		
	}

    /**
     * One page of the pager. It owns a RecyclerView with its own DownloadAdapter and registers
     * itself in fragments by position.
     */
    public static final class ListFragment extends Fragment {
        public DownloadAdapter adapter;
        public RecyclerView recycler;
        public LinearLayoutManager layoutManager;

        private int position;

        /**
         * The page position travels in the fragment arguments under the same key that onCreate
         * reads it back with.
         */
        public static ListFragment newInstance(int position) {
			ListFragment f = new ListFragment();
			Bundle args = new Bundle();
			args.putInt("  |  ", position);
			f.setArguments(args);
			return f;
		}

        @Override
        public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			position = getArguments().getInt("  |  ", -1);
		}

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View layout = inflater.inflate(R.layout.item_list, null);
            layout.findViewById(R.id.listshadow).setVisibility(Pref.theme == 0 ? View.VISIBLE : View.GONE);
			// Each new view gets a new adapter. adapter.fragment points back here so that
			// reloadItems can rebind this list's visible rows.
			recycler = (RecyclerView)layout.findViewById(R.id.list);
			recycler.setHasFixedSize(true);

			adapter = new DownloadAdapter();
            adapter.fragment = this;
            layoutManager = new LinearLayoutManager(activity);

            recycler.setLayoutManager(layoutManager);
			recycler.setAdapter(adapter);

            // Scrolling either list pauses the periodic refresh until the list settles.
            recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int state) {
                    scrollIdle = state == RecyclerView.SCROLL_STATE_IDLE;
                }
            });

			// Registering here rather than in onCreate means a fragment counts as present only
			// once its views exist.
			fragments[position] = this;
			return layout;
		}

        @Override
        public void onResume() {
            super.onResume();
            // Picks up a list background color changed in settings.
            recycler.setBackgroundColor(Pref.listBackground);
        }
        
    }

    /**
     * Hides the keyboard on an Enter key-down and consumes it. All other keys pass through.
     */
    public static final class EnterKeyListener implements View.OnKeyListener {
		
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			if ((event.getAction() == KeyEvent.ACTION_DOWN)
					&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
				((InputMethodManager)AppUtils.context.getSystemService(
						Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
				return true;
			}

			return false;
		}
	}

	/**
	 * Supplies one ListFragment per page and the upper-case tab titles resolved when the adapter
	 * is built.
	 */
	private final class MainPagerAdapter extends FragmentPagerAdapter {
		
		public MainPagerAdapter(FragmentManager fm) {
			super(fm);

			tabTitleOne = AppUtils.getString(R.string.s3021).toUpperCase();
			tabTitleTwo = AppUtils.getString(R.string.s3022).toUpperCase();
		}
		
		@Override
		public Fragment getItem(int position) {
			return ListFragment.newInstance(position);
		}
		
		@Override
		public int getCount() {
			// When the single-list setting no longer matches, the page and both filters are reset
			// and the activity restarts itself 200 ms later without animation. Until then, the
			// count already follows the new mode.
			if (listMode != Pref.singleList) {
				listMode = Pref.singleList;
				filterTwo = 0;
				filterOne = 0;
				pageIndex = 0;
				
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						final Intent intent = getIntent();
						overridePendingTransition(0, 0);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						finish();
						overridePendingTransition(0, 0);
						startActivity(intent);
					}
				}, 200);
			}
			
			return listMode ? 1 : 2;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return position == 0 ? tabTitleOne : tabTitleTwo;
		}
		
	}

	static final class MenuEntry {
		public String primaryText;
		public String secondaryText;
		public CharSequence titleText;
		public Drawable icon;
		public int kind;
	}

	/**
	 * Background ticker that drives all periodic redraws while the activity is resumed.
	 */
	private final class RefreshTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... args) {
			// Sleeps 50 ms, then asks for a UI-thread update. The loop stops when the activity is
			// no longer alive or resumed, or when the task is cancelled; cancel(true) in onPause
			// interrupts the sleep.
			while (alive && !isCancelled() && resumed) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					break;
				}

				publishProgress();
			}

			// After the loop, the activity finishes itself only when alive has been cleared.
			if (!alive) {
				Main.this.finish();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... args) {
			super.onProgressUpdate(args);
			// Runs on the UI thread, so refreshHolders can touch views.
			DownloadAdapter.refreshHolders();
		}

	}

}
