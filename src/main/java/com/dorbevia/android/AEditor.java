/*
 * Collects a download link and file name from an incoming intent, then either handles it without
 * UI or shows an editor before adding, updating or starting an entry in DownloadList. onCreate
 * chooses the path: the start-all and stop-all actions, a bulk list passed as an extra, editing
 * the entry at index "pos", or a new link read from the intent data or EXTRA_TEXT. While the
 * editor is open, two TextWatchers keep the buttons, duplicate panels and a background probe
 * DownloadThread in step, and refreshDownloadView folds the probe's results back into the fields.
 * All of this state sits in static fields shared by the listeners, DropdownDialog and
 * refreshDownloadView, so onCreate must bind the views before any of them run. saveEdit commits
 * the final values.
 */
package com.dorbevia.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorbevia.android.store.Credential;
import com.dorbevia.android.store.CredentialStore;
import com.dorbevia.android.store.DownloadItem;
import com.dorbevia.android.store.DownloadQueue;
import com.dorbevia.android.store.DownloadList;
import com.dorbevia.android.store.DownloadThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * Serves as the click and long-click listener for the icon buttons and for the six
 * duplicate-resolution buttons, which onClick tells apart by view id.
 */
public class AEditor extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * onCreate compares the intent action against these two values; a match finishes the activity
	 * without showing any UI.
	 */
	private final String actionStartAll = "com.dv.get.ACTION_START_ALL";
	private final String actionStopAll = "com.dv.get.ACTION_STOP_ALL";
	/**
	 * Used as intent extra keys: the link list text, an optional target folder, and a flag that
	 * opens Main once the list has been queued.
	 */
	private final String actionListAdd = "com.dv.get.ACTION_LIST_ADD";
	private final String actionListPath = "com.dv.get.ACTION_LIST_PATH";
	private final String actionListOpen = "com.dv.get.ACTION_LIST_OPEN";

	/**
	 * Held statically so DropdownDialog and the delayed handlers can build dialogs and adapters
	 * without an instance reference.
	 */
	private static AppCompatActivity currentActivity;
	private static AutoCompleteTextView nameField;
	private static Button loadButton;
	private static Button cancelButton;
	private static Button addButton;
	private static EditText addressField;
	private static ProgressBar progressBar;
	private static TextView sizeLabel;
	private static LinearLayout loadDupLayout;
	private static LinearLayout fileDupLayout;
	private static ImageButton listLinkButton;
	private static TextView hostLabel;
	private static ImageButton listNameButton;

	/**
	 * currentItem is the entry being edited or the one saveEdit last created; existingItem is the
	 * list entry whose name matches the typed name; pendingItem is the probe item, which every
	 * button press cancels and clears.
	 */
	public static DownloadItem currentItem;
	public static DownloadItem existingItem;
	public static DownloadItem pendingItem;
	/**
	 * The on-disk target for the typed name, checked for an existing non-empty file and renamed or
	 * deleted by the file duplicate buttons.
	 */
	private static File currentFile;
	/**
	 * Holds the clipboard text only when its first line passes AppUtils.isUrl, otherwise "", and
	 * listLinkButton is shown only while it is non-empty and differs from the address.
	 */
	private static String clipboardText;

	/**
	 * noteShown starts true and takes the result of each tryStartNote call, so once a call returns
	 * false neither note request is tried again in this process.
	 */
	private static ANote.NoteRequest noteAfterDownload = new ANote.NoteRequest(3);
	private static ANote.NoteRequest noteAfterStart = new ANote.NoteRequest(4);
	private static boolean noteShown = true;

	public static boolean resumed;
	/**
	 * Set in onResume and cleared in onPause; refreshDownloadView returns at once while it is
	 * null.
	 */
	private static AppCompatActivity resumedActivity;
	/**
	 * Name reported by the probe, or derived from the URL when the server gives none; the address
	 * watcher resets it to "".
	 */
	private static String suggestedName;
	/**
	 * Holds the full target path including the file name, e.g. folder + "/" + name, which is why
	 * onResume cuts it at the last slash before asking for free space.
	 */
	public static String saveDir = "";
	public static boolean webMode = false;
	public static String url, fileName;
	public static String referrer = "", origin = "";
	public static String cookies = "", backupUrl = "";
	/**
	 * Probe results copied out of pendingItem by refreshDownloadView and written into a newly
	 * created item by saveEdit.
	 */
	public static int progressPercent, chunkCount;
	public static long downloadedBytes = 0;

	/**
	 * Despite its name, true here means the editor UI is shown instead of adding the link in the
	 * background; it starts as !Pref.quickAdd.
	 */
	private boolean finishOnExit;
	private static ImageButton siteButton, fineButton, webButton, pathButton;
	/**
	 * position is the DownloadList index being edited, or -1 for a new link; mode comes from the
	 * "ModeE" extra, survives recreation, and 2 forces the editor while 1 makes a background add
	 * start the download.
	 */
	private int position, mode = 0;
	public static int segments = 0, connectionCount = 0, retryCount = 0;
	/**
	 * originalName and originalPath snapshot the edited entry so saveEdit can tell whether a move
	 * or rename is needed; newName and newPath feed the move thread.
	 */
	private String originalName, originalPath, newName, newPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// AppUtils must be initialised before setTheme and before anything below reads
		// AppUtils.context.
		AppUtils.init(getApplicationContext());
		setTheme(AppUtils.getThemeId());
		super.onCreate(savedInstanceState);

		currentActivity = this;

		// The user agent is fetched once per process from a throwaway WebView, falling back to the
		// first built-in entry if creating the WebView throws.
		if (AppUtils.userAgent == null) {
			try {
				WebView webView = new WebView(currentActivity);
				AppUtils.userAgent = webView.getSettings().getUserAgentString();
				webView.destroy();
			} catch (Throwable e) {
				AppUtils.userAgent = AppUtils.userAgents[0];
			}
		}

		Intent i = getIntent();
		String action = i.getAction();

		if (action != null) {
			// The service is started on a separate thread after a 2 s delay, with pos -2, while
			// the activity finishes at once.
			if (action.compareTo(actionStartAll) == 0) {
				new Thread() {
					public final void run() {
						AppUtils.sleep(2000);
						Intent i = new Intent(AppUtils.context, Back.class);
						i.putExtra("pos", -2);
						AppUtils.context.startService(i);
					}
				}.start();
				finish();
				return;
			} else if (action.compareTo(actionStopAll) == 0) {
				Main.alive = false;
				finish();
				return;
			}
		}

		String listText = null;
		String listPath = null;

		// Bulk add: entries are split on "<line>", each optionally followed by "<info>" and a
		// name, and the whole text must be longer than 7 characters.
		try {
			listText = i.getStringExtra(actionListAdd);
		} catch (Throwable e) {
		}

		if (listText != null && listText.length() > 7) {
			try {
				listPath = i.getStringExtra(actionListPath);
			} catch (Throwable e) {
			}

			final ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();

			// Line breaks are removed before splitting, so only the "<line>" marker separates
			// entries.
			for (String entry : listText.replace("\r", "").replace("\n", "")
					.split("<line>")) {
				final String[] parts = entry.split("<info>");
				// Entries of 7 characters or fewer, or failing isUrl, are skipped.
				if (parts[0].length() <= 7 || !AppUtils.isUrl(parts[0].trim())) {
					continue;
				}
				final DownloadItem item = new DownloadItem();
				item.set(parts[0],
						parts.length <= 1 || parts[1].length() <= 7 ? AppUtils
								.getNameFromUrl(parts[0].trim())
								: AppUtils.sanitizeName(parts[1].trim()));
				// A folder is applied only when it is longer than 3 characters, giving path =
				// folder + "/" + fileName.
				if (listPath != null && listPath.length() > 3) {
					item.path = listPath + "/" + item.fileName;
				}
				items.add(item);
			}

			final boolean openAfter = i.getBooleanExtra(actionListOpen, false);

			// After a 2 s delay the items are added to the list, queued and started on a
			// background thread; the activity itself finishes immediately either way.
			if (items.size() > 0) {
				new Thread() {
					public final void run() {
						AppUtils.sleep(2000);
						DownloadList.addAll(items);
						DownloadQueue.enqueue(items);
						for (final DownloadItem entry : items) {
							entry.start();
						}
						if (openAfter) {
							AppUtils.startActivity(new Intent(AppUtils.context, Main.class));
						} else {
							AppUtils.showToast(R.string.new09);
						}
					}
				}.start();
			}

			finish();
			return;
		}

		// Single-link flow: clear the values left in the shared statics by an earlier editor
		// before reading this intent.
		position = -1;
		url = fileName = null;
		existingItem = pendingItem = null;
		finishOnExit = !Pref.quickAdd;

		try {
			position = i.getIntExtra("pos", -1);
		} catch (Throwable e) {
		}

		// A recreated activity takes mode from its saved state so a forced editor (mode 2) stays
		// forced.
		if (savedInstanceState != null) {
			mode = savedInstanceState.getInt("ModeE");
		} else {
			mode = 0;
			try {
				mode = i.getIntExtra("ModeE", 0);
			} catch (Throwable e) {
			}
		}

		// Editing an existing entry fills the editor fields from it; any exception while reading
		// them falls back to treating the intent as a new link.
		if (position != -1 && position < DownloadList.count()) {
			try {
				finishOnExit = true;
				currentItem = DownloadList.get(position);
				referrer = currentItem.referrer.substring(0);
				origin = currentItem.origin.substring(0);
				saveDir = currentItem.path.substring(0);
				segments = currentItem.segments;
				connectionCount = currentItem.connections;
				retryCount = currentItem.retries;
				originalName = currentItem.fileName.substring(0);
				originalPath = currentItem.path.substring(0);
				url = currentItem.url.substring(0);
				fileName = currentItem.fileName.substring(0);
			} catch (Throwable e) {
				position = -1;
			}
		} else {
			position = -1;
		}

		if (position == -1) {
			// Missing or unreadable cookie and backup URL extras both end up as "", which later
			// code relies on when it calls length() and substring().
			try {
				cookies = i.getStringExtra("Cookies");
			} catch (Throwable e) {
				cookies = "";
			}
			if (cookies == null) {
				cookies = "";
			}

			try {
				backupUrl = i.getStringExtra("BackUP");
			} catch (Throwable e) {
				backupUrl = "";
			}
			if (backupUrl == null) {
				backupUrl = "";
			} else if (backupUrl.length() != 0) {
				new Handler().postDelayed(new Runnable() {
					public final void run() {
						if (noteShown) {
							noteShown = ANote.tryStartNote(noteAfterStart);
						}
					}
				}, 500);
			}

			try {
				// The link comes from the data URI first, then from EXTRA_TEXT; the name is tried
				// from three extras in a fixed order.
				url = i.getDataString();
				if (url == null) {
					url = i.getStringExtra(Intent.EXTRA_TEXT);
				}
			} catch (Throwable e) {
			}
			try {
				fileName = i.getStringExtra("com.android.extra.filename");
			} catch (Throwable e) {
			}
			if (fileName == null) {
				try {
					fileName = i.getStringExtra("song");
				} catch (Throwable e) {
				}
			}
			if (fileName == null) {
				try {
					fileName = i.getStringExtra("title");
				} catch (Throwable e) {
				}
			}

			// Without a link the editor opens empty.
			if (url == null) {
				url = "";
				fileName = "";
				finishOnExit = true;
			} else {
				url = AppUtils.cleanUrl(url.trim());

				if (fileName == null) {
					fileName = AppUtils.getNameFromUrl(url);
				} else {
					fileName = AppUtils.sanitizeName(fileName.trim());
				}

				// On a name clash in quick-add mode a timestamp goes before the last dot, e.g.
				// "song.mp3" becomes "song" + stamp + ".mp3", and the clash is dropped; a name
				// whose only dot is at index 0 gets the stamp appended. Without quick add the
				// editor is forced so the user can resolve it.
				if (((existingItem = DownloadList.findByName(fileName)) != null)) {
					if (Pref.quickAdd) {
						int dot = fileName.lastIndexOf(".");
						if (dot > 0) {
							fileName = fileName.substring(0, dot)
									+ AppUtils.stampFormat.format(new Date())
									+ fileName.substring(dot, fileName.length());
						} else {
							fileName = fileName + AppUtils.stampFormat.format(new Date());
						}
						existingItem = null;
					} else {
						finishOnExit = true;
					}
				}

				// When no card path is set, a non-empty file already on disk at the target also
				// forces the editor.
				if (Pref.getCardPath().length() == 0) {
					currentFile = new File(CredentialStore.folderFor(new DownloadItem()
							.set(url, fileName)), fileName);
					if (currentFile.isFile() && currentFile.length() > 0) {
						finishOnExit = true;
					}
				}

				AppUtils.vibrate(Pref.vibrAdd);
				AppUtils.playSound(Pref.sondAdd);
			}

			// New links always start with blank referrer, origin, folder and segment settings;
			// those values are only carried over when an existing entry is edited.
			currentItem = null;
			referrer = origin = saveDir = "";
			segments = connectionCount = retryCount = 0;
		}

		// The editor is shown when finishOnExit is true or mode is 2; every other case takes the
		// background add in the else branch.
		if (finishOnExit || position != -1 || url.length() == 0
				|| !Pref.quickAdd || mode == 2) {
			if (!finishOnExit && mode != 2) {
				finish();
				return;
			}

			// If the layout or its views cannot be loaded the activity simply finishes.
			try {
				setContentView(R.layout.activity_editor);
				nameField = (AutoCompleteTextView) findViewById(R.id.edit_name);
				addressField = (EditText) findViewById(R.id.edit_addr);
				sizeLabel = (TextView) findViewById(R.id.edit_size);
				hostLabel = (TextView) findViewById(R.id.edit_host);
			} catch (Throwable e) {
				finish();
				return;
			}

			nameField.setOnKeyListener(new Main.EnterKeyListener());
			addressField.setOnKeyListener(new Main.EnterKeyListener());

			cancelButton = (Button) findViewById(R.id.edit_canc);
			addButton = (Button) findViewById(R.id.edit_adds);
			loadButton = (Button) findViewById(R.id.edit_load);

			Main.setButtonText(loadButton, R.string.edtload);
			Main.setButtonText(cancelButton, R.string.edtadds);
			Main.setButtonText(addButton, R.string.canc);
			Main.enableButton(addButton, true);
			setButtonsEnabled(true);

			// This button saves without starting (saveEdit(false)) and closes only when saveEdit
			// returns true, so an empty address or name leaves the editor open. Clearing
			// pendingItem first makes refreshDownloadView stop updating from the cancelled probe.
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View view) {
					url = getUrlText();
					fileName = getFileNameText();
					if (pendingItem != null) {
						pendingItem.state = 0;
						pendingItem.worker.cancel();
						pendingItem = null;
					}
					if (saveEdit(false)) {
						new Handler().postDelayed(new Runnable() {
							public final void run() {
								finish();
							}
						}, 50);
					}
				}
			});
			// Discards the edit: cancels any probe and closes without saving.
			addButton.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View view) {
					if (pendingItem != null) {
						pendingItem.state = 0;
						pendingItem.worker.cancel();
						pendingItem = null;
					}
					new Handler().postDelayed(new Runnable() {
						public final void run() {
							finish();
						}
					}, 50);
				}
			});
			// When the probe has reported webMode the link opens in the Web activity with mode 2
			// instead of being saved; otherwise saveEdit(true) saves and starts.
			loadButton.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View view) {
					url = getUrlText();
					fileName = getFileNameText();
					if (pendingItem != null) {
						pendingItem.state = 0;
						pendingItem.worker.cancel();
						pendingItem = null;
					}
					if (webMode) {
						AppUtils.startActivity(new Intent(AppUtils.context, Web.class).putExtra(Intent.EXTRA_TEXT, url)
								.putExtra("ModeE", 2));
						webMode = false;
						finish();
					} else {
						if (saveEdit(true)) {
							new Handler().postDelayed(new Runnable() {
								public final void run() {
									try {
										finish();
									} catch (Throwable e) {
									}
								}
							}, 50);
						}
					}
				}
			});

			webButton = (ImageButton) findViewById(R.id.edit_webv);
			siteButton = (ImageButton) findViewById(R.id.edit_site);
			fineButton = (ImageButton) findViewById(R.id.edit_fine);
			pathButton = (ImageButton) findViewById(R.id.edit_path);
			progressBar = (ProgressBar) findViewById(R.id.edit_prog);
			listLinkButton = (ImageButton) findViewById(R.id.list_link);
			listNameButton = (ImageButton) findViewById(R.id.list_name);

			webButton.setOnLongClickListener(this);
			webButton.setOnClickListener(this);
			listLinkButton.setOnClickListener(this);
			listNameButton.setOnClickListener(this);
			siteButton.setOnClickListener(this);
			fineButton.setOnClickListener(this);
			pathButton.setOnClickListener(this);

			webButton.setImageResource(R.drawable.menu_web);
			siteButton.setImageResource(R.drawable.menu_pref);
			fineButton.setImageResource(R.drawable.menu_pref);

			if (Pref.theme == 0) {
				Main.tintIcon(webButton);
				Main.tintIcon(siteButton);
				Main.tintIcon(fineButton);
			}

			listLinkButton.setImageResource(R.drawable.edit_list);
			listNameButton.setImageResource(R.drawable.edit_list);
			pathButton.setImageResource(R.drawable.edit_folder_black);

			if (Pref.theme == 0) {
				Main.tintIcon(listLinkButton);
				Main.tintIcon(listNameButton);
				Main.tintIcon(pathButton);
			}

			// With a card path set the folder picker is hidden, and the on-disk duplicate checks
			// are skipped elsewhere.
			if (Pref.getCardPath().length() != 0) {
				pathButton.setVisibility(View.GONE);
			}

			loadDupLayout = (LinearLayout) findViewById(R.id.dupl_load);
			fileDupLayout = (LinearLayout) findViewById(R.id.dupl_file);

			Main.setButtonText((Button) findViewById(R.id.load_rename_new),
					R.string.s2793);
			Main.setButtonText((Button) findViewById(R.id.load_rename_old),
					R.string.s2794);
			Main.setButtonText((Button) findViewById(R.id.load_remove_old),
					R.string.s2795);

			Main.setButtonText((Button) findViewById(R.id.file_rename_new),
					R.string.s2793);
			Main.setButtonText((Button) findViewById(R.id.file_rename_old),
					R.string.s2796);
			Main.setButtonText((Button) findViewById(R.id.file_remove_old),
					R.string.s2797);

			Main.enableButton((Button) findViewById(R.id.load_rename_new), true)
					.setOnClickListener(this);
			Main.enableButton((Button) findViewById(R.id.load_rename_old), true)
					.setOnClickListener(this);
			Main.enableButton((Button) findViewById(R.id.load_remove_old), true)
					.setOnClickListener(this);
			Main.enableButton((Button) findViewById(R.id.file_rename_new), true)
					.setOnClickListener(this);
			Main.enableButton((Button) findViewById(R.id.file_rename_old), true)
					.setOnClickListener(this);
			Main.enableButton((Button) findViewById(R.id.file_remove_old), true)
					.setOnClickListener(this);

			// The clipboard is read once, at creation; text shorter than 7 characters, or whose
			// first line is not a URL, leaves clipboardText empty.
			clipboardText = "";
			if (Back.clipboard != null) {
				try {
					if (Back.clipboard.hasText()) {
						final CharSequence text = Back.clipboard.getText();
						if (text != null && text.length() >= 7) {
							final String ctext = text.toString().trim();
							if (AppUtils.isUrl(ctext.replace("\r", "").split("\n")[0]
									.trim())) {
								clipboardText = ctext;
							}
						}
					}
				} catch (Throwable e) {
				}
			}

			// Every address edit recomputes the credential label, button state and default name,
			// drops earlier probe results and may start a new probe.
			addressField.addTextChangedListener(new TextWatcher() {
				public final void afterTextChanged(Editable s) {
					final String text = AEditor.this.getUrlText();

					// A stored credential for the link's domain shows its user agent next to the
					// address.
					Credential cred = CredentialStore.find(AppUtils
							.getDomain(text));
					if (cred != null) {
						hostLabel.setText(" (" + cred.userAgent + ")");
						hostLabel.setVisibility(View.VISIBLE);
					} else {
						hostLabel.setVisibility(View.GONE);
					}

					setButtonsEnabled(AEditor.this.getUrlText().length() != 0
							&& AEditor.this.getFileNameText().length() != 0);
					listLinkButton.setVisibility(clipboardText.length() != 0
							&& text.compareTo(clipboardText) != 0 ? View.VISIBLE
							: View.GONE);

					// The name is derived from the URL only while the name field is empty, so a
					// typed name is never overwritten here.
					if (text.length() != 0
							&& AEditor.this.getFileNameText().length() == 0) {
						setNameText(AppUtils.getNameFromUrl(text));
					}

					// Any change makes the earlier probe results stale, so the load label,
					// webMode, suggestion and sizes are reset.
					Main.setButtonText(loadButton, R.string.edtload);
					webMode = false;
					suggestedName = "";
					downloadedBytes = 0;

					progressPercent = chunkCount = 0;

					if (text.length() >= 7 && AppUtils.isUrl(text)) {
						webButton.setVisibility(View.VISIBLE);

						// A probe runs only when auto-info is on, no entry is being edited, no
						// probe is already pending and the device is online.
						if (Pref.autoInfo && currentItem == null
								&& pendingItem == null
								&& AppUtils.isOnline()) {
							AppUtils.context.startService(new Intent(AppUtils.context, Back.class));
							new Handler().postDelayed(new Runnable() {
								public final void run() {
									// Skip if the editor views were never bound.
									if (progressBar == null) {
										return;
									}

									if (sizeLabel == null) {
										return;
									}

									if (listNameButton == null) {
										return;
									}

									try {
										progressBar
												.setVisibility(View.VISIBLE);
										sizeLabel.setVisibility(View.GONE);
										listNameButton
												.setVisibility(View.GONE);
										pendingItem = new DownloadItem();
										pendingItem.url = text;
										pendingItem.fileName = getFileNameText();
										// Probe name fallbacks in order: typed name, name from the
										// URL, then a timestamp, so the probe never gets an empty
										// name.
										if (pendingItem.fileName.length() == 0) {
											pendingItem.fileName = AppUtils.getNameFromUrl(text);
										}
										if (pendingItem.fileName.length() == 0) {
											pendingItem.fileName = AppUtils.stampFormat
													.format(new Date());
										}
										pendingItem.cookies = cookies.substring(0);
										pendingItem.backupUrl = backupUrl.substring(0);
										// probeOnly and state 5 are set on this item before its
										// DownloadThread is started.
										pendingItem.probeOnly = true;
										pendingItem.state = 5;
										new DownloadThread(pendingItem)
												.start();
									} catch (Throwable e) {
									}
								}
							}, 100);
						}
					} else {
						webButton.setVisibility(View.GONE);
					}
				}

				public final void beforeTextChanged(CharSequence s, int start,
				                                    int count, int after) {
				}

				public final void onTextChanged(CharSequence s, int start,
				                                int before, int count) {
				}
			});

			// Every name edit re-evaluates the button state, the suggestion button and the
			// duplicate panels.
			nameField.addTextChangedListener(new TextWatcher() {
				public final void afterTextChanged(Editable s) {
					final String name = AEditor.this.getFileNameText();
					setButtonsEnabled(AEditor.this.getUrlText().length() != 0
							&& AEditor.this.getFileNameText().length() != 0);

					// && binds tighter than ||: visible when a URL exists and the name differs
					// from the URL-derived name, or when a non-empty suggestion differs from the
					// name.
					listNameButton
							.setVisibility(AEditor.this.getUrlText().length() != 0
							&& name.compareTo(AppUtils
							.getNameFromUrl(AEditor.this.getUrlText())) != 0
							|| suggestedName != null
							&& suggestedName.length() != 0
							&& name.compareTo(suggestedName) != 0 ? View.VISIBLE
							: View.GONE);

					// While editing an existing entry, or with either field empty, the button only
					// gets the edit label and no duplicate checks run.
					if (currentItem != null || name.length() == 0
							|| AEditor.this.getUrlText().length() == 0) {
						Main.setButtonText(cancelButton, R.string.edtedit);
						return;
					}

					final DownloadItem item = new DownloadItem().set(
							AEditor.this.getUrlText(), name);
					// saveDir becomes the full target path for the typed name, and both duplicate
					// checks below use it.
					saveDir = CredentialStore.folderFor(item) + "/" + name;
					referrer = item.referrer;
					existingItem = DownloadList.findByName(name);
					Main.setButtonText(cancelButton,
							existingItem == null ? R.string.edtadds
									: R.string.s2495);
					currentFile = new File(saveDir);

					// A list duplicate takes precedence over a file duplicate. The toast fires
					// only when the panel first appears, so further keystrokes stay silent, and
					// its text depends on whether the URL is also already listed.
					if (existingItem != null) {
						addressField.setMaxLines(1);
						nameField.dismissDropDown();
						if (loadDupLayout.getVisibility() == View.GONE) {
							AppUtils.showToast(DownloadList.findByUrl(AEditor.this
									.getUrlText()) != null ? R.string.down19
									: R.string.s2791);
						}
						loadDupLayout.setVisibility(View.VISIBLE);
						fileDupLayout.setVisibility(View.GONE);
					} else if (Pref.getCardPath().length() == 0
							&& currentFile.isFile() && currentFile.length() > 0) {
						addressField.setMaxLines(1);
						nameField.dismissDropDown();
						loadDupLayout.setVisibility(View.GONE);
						if (fileDupLayout.getVisibility() == View.GONE) {
							AppUtils.showToast(R.string.s2792);
						}
						fileDupLayout.setVisibility(View.VISIBLE);
					} else {
						// With no duplicate, both panels are hidden and the address field gets
						// back its normal line limit.
						addressField
								.setMaxLines(AppUtils.context.getResources().getInteger(
										R.integer.edit_maxline));
						loadDupLayout.setVisibility(View.GONE);
						fileDupLayout.setVisibility(View.GONE);
					}
				}

				public final void beforeTextChanged(CharSequence s, int start,
				                                    int count, int after) {
				}

				public final void onTextChanged(CharSequence s, int start,
				                                int before, int count) {
				}
			});

			nameField.setAdapter(new ArrayAdapter<String>(this,
					android.R.layout.simple_dropdown_item_1line, DownloadList
					.names()));
			// On focus, a name with an extension has its base part selected (up to the last dot)
			// so typing replaces the name but keeps the extension.
			nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public final void onFocusChange(View view, boolean focused) {
					if (!focused) {
						return;
					}
					final String name = getFileNameText();
					if (AppUtils.findExtension(name) != 0) {
						try {
							nameField.setSelection(0, name.lastIndexOf("."));
							((InputMethodManager) AppUtils.context
									.getSystemService(Context.INPUT_METHOD_SERVICE))
									.showSoftInput(nameField, 0);
						} catch (Throwable e) {
						}
					}
				}
			});

			// The address is set first so its watcher can fill a default name; setting the name
			// next runs the duplicate checks with the address already present.
			setAddressText(url);
			setNameText(fileName);
		} else {
			try {
				// Background add: after 1 s saveEdit runs, starting the download when
				// Pref.editAuto is set or mode is 1, and the message text depends on whether an
				// existing entry was reused. The activity finishes right away, so the thread works
				// only from the static fields.
				new Thread() {
					public final void run() {
						AppUtils.sleep(1000);
						if (saveEdit(Pref.editAuto || mode == 1)) {
							try {
								AppUtils.showMessage(AppUtils
										.getString(existingItem == null ? R.string.s2245
												: R.string.s2497)
										+ " " + fileName);
							} catch (Throwable e) {
							}
						}
					}
				}.start();
			} catch (Throwable e) {
			}
			finish();
		}
	}

	public void onClick(View view) {
		// The current field text is copied into url and fileName first so every branch, and a
		// later saveEdit, sees what was typed.
		url = getUrlText();
		fileName = getFileNameText();
		switch (view.getId()) {
			case R.id.list_link:
				DropdownDialog.show(1);
				break;
			case R.id.list_name:
				DropdownDialog.show(2);
				break;
			case R.id.edit_site:
				AppUtils.startActivity(new Intent(AppUtils.context, ASite.class));
				break;
			case R.id.edit_fine:
				AppUtils.startActivity(new Intent(AppUtils.context, AFine.class));
				break;
			case R.id.edit_path:
				// The folder picker is configured through its static fields before it starts.
				APath.downloadMode = false;
				APath.editorMode = true;
				APath.currentPath = "";
				AppUtils.startActivity(new Intent(AppUtils.context, APath.class));
				break;
			case R.id.edit_webv:
				// Opens the item's backup URL when it has one of at least 7 characters, otherwise
				// the typed link, and closes the editor.
				AppUtils.startActivity(new Intent(AppUtils.context, Web.class).putExtra(
						Intent.EXTRA_TEXT,
						currentItem != null && currentItem.backupUrl.length() >= 7 ? currentItem.backupUrl
								: url).putExtra("ModeE", 2));
				finish();
				break;
			case R.id.load_remove_old:
			case R.id.file_remove_old:
				// File duplicate: the disk file is deleted on a background thread, and the panel
				// is hidden only if the delete succeeded.
				if (view.getId() == R.id.file_remove_old) {
					final Handler afterDelete = new Handler() {
						public final void handleMessage(Message msg) {
							hideLayout(fileDupLayout);
						}
					};
					new Thread() {
						public final void run() {
							if (currentFile != null && currentFile.delete()) {
								AppUtils.sleep(100);
								afterDelete.sendEmptyMessage(1);
							}
						}
					}.start();
				} else if (existingItem == null || existingItem.state == 1
						|| existingItem.state == 3 || existingItem.phase != -1) {
					AppUtils.showToast(R.string.new20);
				} else {
					// The clashing entry is removed; after 500 ms the adapter is rebuilt and the
					// name is set again so the name watcher re-runs the duplicate checks.
					setButtonsEnabled(false);
					hideLayout(loadDupLayout);
					final ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
					items.add(existingItem);
					DownloadList.removeItems(items);
					new Handler().postDelayed(new Runnable() {
						public final void run() {
							setButtonsEnabled(true);
							nameField.setAdapter(new ArrayAdapter<String>(
									currentActivity,
									android.R.layout.simple_dropdown_item_1line,
									DownloadList.names()));
							nameField.setText(fileName.substring(0));
							nameField.setSelection(nameField.length());
						}
					}, 500);
				}
				break;
			case R.id.load_rename_new:
			case R.id.file_rename_new:
				// Stamps the typed name, e.g. "a.zip" becomes "a" + stamp + ".zip", which clears
				// the clash on the next duplicate check.
				final String currentName = fileName.substring(0);
				int currentDot = currentName.lastIndexOf(".");
				if (currentDot > 0) {
					setNameText(currentName.substring(0, currentDot)
							+ AppUtils.stampFormat.format(new Date())
							+ currentName.substring(currentDot, currentName.length()));
				} else {
					setNameText(currentName + AppUtils.stampFormat.format(new Date()));
				}
				hideLayout(loadDupLayout);
				hideLayout(fileDupLayout);
				break;
			// Renames the existing entry instead of the new one, freeing the typed name; the same
			// busy-state rule as removal applies.
			case R.id.load_rename_old:
				if (existingItem == null || existingItem.state == 1
						|| existingItem.state == 3 || existingItem.phase != -1) {
					AppUtils.showToast(R.string.new20);
					break;
				}
				final String newName = fileName.substring(0);
				String name = "";
				int dot = newName.lastIndexOf(".");
				if (dot > 0) {
					name = newName.substring(0, dot)
							+ AppUtils.stampFormat.format(new Date())
							+ newName.substring(dot, newName.length());
				} else {
					name = newName + AppUtils.stampFormat.format(new Date());
				}
				hideLayout(loadDupLayout);
				final DownloadItem item = existingItem;
				final String oldName = item.fileName;
				final Handler renameHandler = new Handler() {
					public final void handleMessage(Message msg) {
						nameField.setAdapter(new ArrayAdapter<String>(
								currentActivity,
								android.R.layout.simple_dropdown_item_1line,
								DownloadList.names()));
						nameField.setText(nameField.getText());
						nameField.setSelection(nameField.length());
					}
				};
				// The entry's name changes at once; the disk rename follows on a thread and
				// reverts the name if renameTo fails.
				item.set(item.url, name);
				final String finalName = name;
				new Thread() {
					public final void run() {
						// An entry with an empty path has no file to move. A source of length 0
						// (missing or empty) only has its path recorded under the old name.
						if (item.path.length() != 0) {
							final String dir = item.path.substring(0, item.path.lastIndexOf("/"));
							final String oldPath = dir + "/" + oldName;
							final String newPath = dir + "/" + finalName;
							final File from = new File(oldPath);
							final File to = new File(newPath);
							if (from.length() == 0) {
								item.path = oldPath.substring(0);
							} else {
								if (from.renameTo(to)) {
									// For state 2 scanFile is called with the old path and false,
									// then with the new path and true.
									if (item.state == 2) {
										item.path = oldPath.substring(0);
										AppUtils.scanFile(item, false);
										item.path = newPath.substring(0);
										AppUtils.scanFile(item, true);
									} else {
										item.path = newPath.substring(0);
									}
								} else {
									item.path = oldPath.substring(0);
									item.set(item.url, oldName);
								}
							}
						}
						AppUtils.sleep(100);
						// Re-setting the unchanged text on the UI thread re-runs the name watcher
						// against the updated list.
						renameHandler.sendEmptyMessage(1);
					}
				}.start();
				break;
			case R.id.file_rename_old:
				// Renames the file already on disk to a stamped name in the same folder, leaving
				// the typed name free for the new download.
				final String typedName = fileName.substring(0);
				String stampedName = "";
				int typedDot = typedName.lastIndexOf(".");
				if (typedDot > 0) {
					stampedName = typedName.substring(0, typedDot)
							+ AppUtils.stampFormat.format(new Date())
							+ typedName.substring(typedDot, typedName.length());
				} else {
					stampedName = typedName + AppUtils.stampFormat.format(new Date());
				}
				final String oldFilePath = currentFile.getAbsolutePath();
				final String newFilePath = oldFilePath.substring(0,
						oldFilePath.lastIndexOf("/")) + "/" + stampedName;
				final Handler afterRename = new Handler() {
					public final void handleMessage(Message msg) {
						hideLayout(fileDupLayout);
					}
				};
				new Thread() {
					public final void run() {
						if (currentFile != null
								&& currentFile.renameTo(new File(newFilePath))) {
							AppUtils.sleep(100);
							afterRename.sendEmptyMessage(1);
						}
					}
				}.start();
				break;
		}
	}

	/**
	 * Long-press on the web button shows the backup URL, and the event is always consumed.
	 */
	public boolean onLongClick(View view) {
		switch (view.getId()) {
			case R.id.edit_webv:
				if (currentItem != null && currentItem.backupUrl.length() >= 7) {
					AppUtils.showMessage(currentItem.backupUrl);
				}
				break;
		}
		return true;
	}

	/**
	 * The load button stays disabled for an edited entry in state 2, whatever enable says.
	 */
	private static void setButtonsEnabled(boolean enable) {
		Main.enableButton(cancelButton, enable);
		Main.enableButton(
				loadButton,
				currentItem != null && currentItem.state == 2 ? false
						: enable);
	}

	private static String getUrlText() {
		return addressField.getText().toString().trim();
	}

	/**
	 * Names are always sanitized here, so every comparison and save uses the sanitized form.
	 */
	private static String getFileNameText() {
		return AppUtils.sanitizeName(nameField.getText().toString().trim());
	}

	private static void setAddressText(String text) {
		try {
			addressField.setText(text);
			addressField.setSelection(addressField.length());
		} catch (Throwable e) {
		}
	}

	private static void setNameText(String name) {
		try {
			nameField.setText(name);
			nameField.dismissDropDown();
			nameField.setSelection(nameField.length());
		} catch (Throwable e) {
		}
	}

	/**
	 * Hiding a duplicate panel also restores the address line limit that was set to 1 while the
	 * panel was visible.
	 */
	private static void hideLayout(LinearLayout layout) {
		layout.setVisibility(View.GONE);
		addressField.setMaxLines(AppUtils.context.getResources().getInteger(
				R.integer.edit_maxline));
	}

	protected void onResume() {
		super.onResume();
		resumedActivity = this;
		resumed = true;
		// Re-shows the probe size after a return, e.g. from the folder picker. Free space is
		// measured only without a card path; Long.MAX_VALUE means unknown, so only the size is
		// shown.
		if (downloadedBytes != 0 && saveDir.length() != 0) {
			long size = Long.MAX_VALUE;
			if (Pref.getCardPath().length() == 0) {
				size = AppUtils.freeSpace(saveDir.substring(0, saveDir
						.lastIndexOf("/")));
			}
			sizeLabel.setText(" (" + AppUtils.formatSize(downloadedBytes)
					+ (size == Long.MAX_VALUE ? "" : "/" + AppUtils.formatSize(size)) + ")");
			sizeLabel.setVisibility(View.VISIBLE);
			if (downloadedBytes > size) {
				AppUtils.showToast(R.string.s3171);
			}
		}
	}

	protected void onPause() {
		// The keyboard and any open dropdown are dismissed; clearing resumedActivity stops
		// refreshDownloadView while paused.
		if (nameField != null) {
			((InputMethodManager) AppUtils.context
					.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
		}
		DropdownDialog.dismiss();
		resumedActivity = null;
		resumed = false;
		super.onPause();
	}

	/**
	 * Applies the probe item's results on the UI thread. If the probe or the views are gone,
	 * pendingItem is dropped instead.
	 */
	public static void refreshDownloadView() {
		if (resumedActivity == null) {
			return;
		}
		resumedActivity.runOnUiThread(new Runnable() {
			public final void run() {
				if (pendingItem == null || loadButton == null
						|| progressBar == null || listNameButton == null
						|| sizeLabel == null) {
					pendingItem = null;
					return;
				}

				Main.loadAdConfig(500, currentActivity);

				downloadedBytes = pendingItem.totalSize;
				progressPercent = pendingItem.percent;
				chunkCount = pendingItem.chunks;
				webMode = pendingItem.webMode;

				fileName = fileName.length() == 0 ? getFileNameText()
						: fileName;
				// The suggestion is the server-reported name, or the URL-derived name when the
				// server gives none.
				suggestedName = pendingItem.serverName.length() == 0 ? AppUtils
						.getNameFromUrl(getUrlText()) : pendingItem.serverName;
				listNameButton.setVisibility(fileName
						.compareTo(suggestedName) != 0
						|| fileName.compareTo(AppUtils
						.getNameFromUrl(getUrlText())) != 0 ? View.VISIBLE
						: View.GONE);

				// Only an extension-less typed name is replaced, e.g. typed "file" with suggestion
				// "file.pdf" becomes "file.pdf"; a typed "file.zip" is kept.
				if (AppUtils.findExtension(getFileNameText()) == 0
						&& AppUtils.findExtension(suggestedName) != 0) {
					setNameText(suggestedName);
				}

				progressBar.setVisibility(View.GONE);

				// Shows the reported size against free space in the target folder and warns when
				// it does not fit.
				if (downloadedBytes != 0) {
					long size = Long.MAX_VALUE;
					if (Pref.getCardPath().length() == 0) {
						size = AppUtils
								.freeSpace(CredentialStore.folderFor(pendingItem));
					}
					sizeLabel.setText(" (" + AppUtils.formatSize(downloadedBytes)
							+ (size == Long.MAX_VALUE ? ""
							: "/" + AppUtils.formatSize(size)) + ")");
					sizeLabel.setVisibility(View.VISIBLE);
					if (downloadedBytes > size) {
						AppUtils.showToast(R.string.s3171);
					}
				}

				// For state 4 the probe's error text is shown.
				if (pendingItem.state == 4) {
					AppUtils.showMessage(pendingItem.errorMessage);
				}

				// In webMode the load button is relabelled, and pressing it then opens the Web
				// activity instead of saving.
				if (pendingItem.webMode) {
					Main.setButtonText(loadButton, R.string.s2463);
					if (noteShown) {
						noteShown = ANote.tryStartNote(noteAfterDownload);
					}
				}
			}
		});
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate so a recreated editor keeps its mode.
		outState.putInt("ModeE", mode);
	}

	/**
	 * Returns false only for an empty address or name, or an edit whose entry is missing; true
	 * lets the caller close. It has three branches: edit by position, reuse a same-named entry, or
	 * create a new one. closeAfter also starts the download.
	 */
	private boolean saveEdit(boolean closeAfter) {
		if (url == null || fileName == null || url.length() == 0
				|| fileName.length() == 0) {
			return false;
		}
		if (position != -1) {
			if (currentItem == null) {
				return false;
			}
			currentItem.set(url, fileName);
			currentItem.path = saveDir.substring(0);
			currentItem.referrer = referrer.substring(0);
			currentItem.origin = origin.substring(0);
			currentItem.segments = segments;
			currentItem.connections = connectionCount;
			currentItem.retries = retryCount;
			// Entries stored through a tree URI (empty path) are renamed via DocumentFile; any
			// failure restores the original name. The comparison ignores case, so a case-only
			// change is not renamed.
			if (currentItem.path.length() == 0
					&& currentItem.treeUri.length() != 0
					&& fileName.compareToIgnoreCase(originalName) != 0) {
				try {
					final DocumentFile dir = DocumentFile
							.fromTreeUri(AppUtils.context, Uri
									.parse(currentItem.treeUri));
					if (!dir.findFile(originalName)
							.renameTo(fileName)) {
						throw new Throwable();
					}
					currentItem.treeUri = dir.findFile(fileName).getUri()
							.toString();
				} catch (Throwable e) {
					currentItem.set(url, originalName);
				}
			}
			// The edited fields are saved before the move thread runs, and saved again when it
			// ends.
			DownloadList.save();
			if (currentItem.path.length() != 0) {
				newName = fileName;
				newPath = saveDir.substring(0);
				// With name and path unchanged (ignoring case) nothing needs moving.
				if (newName.compareToIgnoreCase(originalName) == 0
						&& newPath.compareToIgnoreCase(originalPath) == 0) {
					if (closeAfter && currentItem.state != 2) {
						currentItem.start();
					}
					return true;
				}
				final DownloadItem item = currentItem;
				// Moves the file to the new folder (copying when a rename fails), then applies a name change
				new Thread() {
					public final void run() {
						// The labelled block lets a failed copy break out and skip straight to the
						// rename step below.
						move:
						if (newPath.compareToIgnoreCase(originalPath) != 0) {
							new File(newPath.substring(0, newPath
									.lastIndexOf("/"))).mkdirs();
							final File from = new File(originalPath);
							final File to = new File(newPath);
							if (from.renameTo(to)) {
								if (item.state == 2) {
									item.path = originalPath.substring(0);
									AppUtils.scanFile(item, false);
									item.path = newPath.substring(0);
									AppUtils.scanFile(item, true);
								}
								AppUtils.showMessage(AppUtils
										.getString(R.string.new10)
										+ " " + item.fileName);
							} else {
								// If renameTo fails, the file is copied instead. A source of
								// length 0 is not copied at all.
								item.size = from.length();
								if (item.size != 0) {
									// Not enough free space keeps the file where it is and points
									// the entry back at the original path.
									if (AppUtils.freeSpace(to.getPath()) < item.size) {
										AppUtils.showMessage(
												AppUtils
														.getString(R.string.s3171)
														+ " " + item.fileName);
										item.path = originalPath.substring(0);
									} else {
										InputStream in = null;
										OutputStream out;
										try {
											in = new FileInputStream(from);
											out = new FileOutputStream(to);
										} catch (Throwable e) {
											if (in != null) {
												try {
													in.close();
												} catch (Throwable ignored) {
												}
											}
											AppUtils.showMessage(
													AppUtils
															.getString(R.string.new13)
															+ " " + item.fileName);
											item.path = originalPath.substring(0);
											break move;
										}
										// The copy runs in 64 KiB chunks with a 12 ms pause each,
										// adding to allocated as it goes; phase is 15 while
										// copying and 16 once the source is deleted.
										item.phase = 15;
										byte[] buf = new byte[65536];
										int len;
										item.allocated = 0;
										try {
											while (true) {
												len = in.read(buf);
												if (len == -1) {
													break;
												}
												out.write(buf, 0, len);
												item.allocated += len;
												AppUtils.sleep(12);
												// Another thread setting phase to 17 aborts the
												// copy; the handler below then deletes the partial
												// target and skips the error message.
												if (item.phase == 17) {
													throw new Throwable();
												}
											}
											try {
												in.close();
											} catch (Throwable e) {
											}
											try {
												out.flush();
												out.close();
											} catch (Throwable e) {
											}
											if (item.state == 2) {
												item.path = originalPath
														.substring(0);
												AppUtils.scanFile(item,
														false);
												item.path = newPath
														.substring(0);
												AppUtils.scanFile(item,
														true);
											}
											item.phase = 16;
											from.delete();
										} catch (Throwable e) {
											try {
												in.close();
											} catch (Throwable ignored) {
											}
											try {
												out.close();
											} catch (Throwable ignored) {
											}
											if (item.phase != 17) {
												AppUtils.showMessage(
														AppUtils
																.getString(R.string.new13)
																+ " " + item.fileName);
											}
											item.path = originalPath.substring(0);
											item.phase = 17;
											to.delete();
										}
									}
								}
							}
						}
						// The name change uses the folder of item.path, which may have been reset
						// to the original folder, so the rename happens wherever the file ended
						// up.
						if (newName.compareToIgnoreCase(originalName) != 0) {
							item.phase = 13;
							final String basePath = item.path.substring(0, item.path.lastIndexOf("/"));
							originalPath = basePath + "/" + originalName;
							newPath = basePath + "/" + newName;
							final File from = new File(originalPath);
							final File to = new File(newPath);
							if (from.length() == 0) {
								item.path = originalPath.substring(0);
							} else {
								if (from.renameTo(to)) {
									if (item.state == 2) {
										item.path = originalPath.substring(0);
										AppUtils.scanFile(item, false);
										item.path = newPath.substring(0);
										AppUtils.scanFile(item, true);
									} else {
										item.path = newPath.substring(0);
									}
								} else {
									AppUtils.showMessage(
											AppUtils
													.getString(R.string.new14)
													+ " " + item.fileName);
									item.path = originalPath.substring(0);
									item.set(item.url, originalName);
								}
							}
						}
						// Phase -1 marks the entry as idle again, which the busy checks elsewhere
						// require.
						item.phase = -1;
						DownloadList.save();
						if (closeAfter && item.state != 2) {
							item.start();
						}
					}
				}.start();
				return true;
			}
			if (closeAfter && currentItem.state != 2) {
				currentItem.start();
			}
			return true;
		}
		// The same-named entry is reused instead of adding a new one. If it is busy the edit is
		// refused, yet true is returned so the editor still closes.
		if (existingItem != null) {
			currentItem = existingItem;
			if (this.currentItem.phase != -1
					|| this.currentItem.state == 1
					|| this.currentItem.state == 3) {
				AppUtils.showToast(R.string.new20);
				return true;
			}
			currentItem.set(url, fileName);
			// Cookies are replaced only when non-empty and different from the stored ones
			// (compared by hashCode).
			if (cookies.length() != 0
					&& cookies.hashCode() != currentItem.cookies
					.hashCode()) {
				currentItem.cookies = cookies.substring(0);
			}
			// An entry in state 4 is reset to state 0 when it is re-added.
			if (currentItem.state == 4) {
				currentItem.state = 0;
			}
			DownloadList.save();
			if (closeAfter && currentItem.state != 2) {
				currentItem.start();
			}
			return true;
		}
		// A new entry takes the editor's settings and any probe results, so a later start can
		// reuse the probed size and chunks.
		currentItem = new DownloadItem(url, fileName);
		currentItem.referrer = referrer.substring(0);
		currentItem.origin = origin.substring(0);
		currentItem.path = saveDir.substring(0);
		currentItem.segments = segments;
		currentItem.connections = connectionCount;
		currentItem.retries = retryCount;
		currentItem.totalSize = downloadedBytes;
		currentItem.percent = progressPercent;
		currentItem.chunks = chunkCount;
		currentItem.backupUrl = backupUrl.substring(0);
		currentItem.cookies = cookies.substring(0);
		if (closeAfter) {
			currentItem.start();
		}
		Main.scrollTargetOne = currentItem;
		return true;
	}

	/**
	 * Keeps at most one picker dialog, in a static field; dismiss ignores failures and always
	 * clears the field.
	 */
	private static final class DropdownDialog {
		private static AlertDialog dialog;

		public static void dismiss() {
			if (dialog != null) {
				try {
					dialog.dismiss();
				} catch (Throwable e) {
				}
			}
			dialog = null;
		}

		/**
		 * Does nothing without a live, non-finishing activity. Mode 1 lists the clipboard lines
		 * and sets the chosen line as the address, which fires the address watcher.
		 */
		public static void show(final int mode) {
			if (currentActivity == null) {
				return;
			}
			if (currentActivity.isFinishing()) {
				return;
			}
			if (mode == 1) {
				final String[] items = clipboardText.replace("\r", "").split("\n");
				if (items.length == 0) {
					return;
				}
				dialog = Main.showListDialog(currentActivity, items,
						new AdapterView.OnItemClickListener() {
							public final void onItemClick(
									AdapterView<?> adapterView,
									View view, int position, long id) {
								dismiss();
								setAddressText(items[position]
										.trim());
							}
						});
			} else if (mode == 2) {
				// Mode 2 offers the suggested name, plus the URL-derived name when it differs;
				// with an empty suggestion only the URL-derived name is listed.
				final String urlName = AppUtils
						.getNameFromUrl(getUrlText());
				String nameList = (AEditor.suggestedName.length() == 0 ? urlName
						: AEditor.suggestedName);
				if (nameList.compareTo(urlName) != 0) {
					nameList += "\n" + urlName;
				}
				final String[] items = nameList.split("\n");
				dialog = Main.showListDialog(currentActivity, items,
						new AdapterView.OnItemClickListener() {
							public final void onItemClick(
									AdapterView<?> adapterView,
									View view, int position, long id) {
								dismiss();
								setNameText(items[position]);
							}
						});
			}
		}
	}

}
