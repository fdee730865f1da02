/*
 * A settings screen that edits three values for the item open in AEditor: a user-agent string, a
 * thread count and a speed limit. On start it requires AEditor.saveDir and AEditor.url to be set,
 * takes the URL and path from AEditor.currentItem when present, and fills any empty or zero value
 * from a credential saved for the URL's domain or, failing that, from Pref. An edit field, two
 * seek bars and a list dialog keep the static working values current. The button held in
 * cancelButton writes them back into AEditor and closes; the one in okayButton closes without
 * writing. The static activity and edit-field references let the nested dialog class reach the
 * live screen, and onDestroy clears them.
 */
package com.dorbevia.android;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorbevia.android.store.Credential;
import com.dorbevia.android.store.CredentialStore;

public class AFine extends AppCompatActivity {

    private SeekBar threadSeek;
    private SeekBar speedSeek;
    private Button okayButton;
    private Button cancelButton;
    private TextView threadText;
    private TextView speedText;

    /**
     * Read by the nested dialog class to find a live, non-finishing screen to attach its list to.
     */
    private static AppCompatActivity activity = null;
    private static String savedUrl;
    private static String savedPath;
    private static Credential savedEntry;
    // EDIT TEXT
    private static EditText userNameEdit;
    /**
     * Working values shown on screen; every listener below writes to these, and the write-back
     * button copies them into AEditor.
     */
    public static String userName;
    public static int threadCount;
    public static int speedLimit;
    /**
     * Fallbacks used when the matching working value is empty or zero; they come from the saved
     * credential for the domain, else from Pref.
     */
    public static String defaultName;
    public static int defaultThreads;
    public static int defaultSpeed;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // AppUtils is initialised before the theme and string lookups below that go through it.
        AppUtils.init(getApplicationContext());

        // SET THEME
        setTheme(AppUtils.getThemeId());

        // The theme is set before super.onCreate so views created afterwards use it.
        super.onCreate(savedInstanceState);


        // If the layout cannot be inflated the screen closes instead of crashing.
        try {

            setContentView(R.layout.activity_fine);

        } catch (Throwable e) {
            finish();
            return;
        }

        // CHECK EDITOR ENTRIES FIRST
        if (AEditor.saveDir != null &&
                AEditor.url != null) {
        } else {
            finish();
            return;
        }

        // INIT
        activity = this;

        // The WebView's default user agent is looked up once and cached in AppUtils; if a WebView
        // cannot be created, the first entry of AppUtils.userAgents is used instead.
        if (AppUtils.userAgent == null) {
            try {
                WebView webView = new WebView(activity);
                AppUtils.userAgent = webView.getSettings().getUserAgentString();
                webView.destroy();
            } catch (Throwable e) {
                AppUtils.userAgent = AppUtils.userAgents[0];
            }
        }

        // HEADER
        ((TextView) findViewById(R.id.fine_user_name)).setText(AppUtils.getString(R.string.s3100) + ":");

        ImageButton webListButton = (ImageButton) findViewById(R.id.fine_user_list);
        webListButton.setImageResource(R.drawable.edit_list);
        // The list icon is tinted only under theme 0.
        if (Pref.theme == 0) {
            Main.tintIcon(webListButton);
        }
        webListButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View button) {
                UserAgentDialog.showDialog();
            }
        });

        // INIT
        userNameEdit = (EditText) findViewById(R.id.fine_user_edit);
        cancelButton = (Button) findViewById(R.id.fine_canc);
        okayButton = (Button) findViewById(R.id.fine_okay);
        threadSeek = (SeekBar) findViewById(R.id.fine_thrd_seek);
        speedSeek = (SeekBar) findViewById(R.id.fine_sped_seek);
        threadText = (TextView) findViewById(R.id.fine_thrd_text);
        speedText = (TextView) findViewById(R.id.fine_sped_text);

        // SEEK
        threadSeek.setMax(8);
        // PROGRESS IS OFFSET BY 16, 961 MEANS MAX
        speedSeek.setMax(945);

        // ENABLE BUTTONS
        Main.setButtonText(cancelButton, R.string.edtedit);
        Main.setButtonText(okayButton, R.string.canc);
        Main.enableButton(cancelButton, true);
        Main.enableButton(okayButton, true);

        // Copies the working values into AEditor.origin, connectionCount and retryCount, then
        // closes after 50 ms through a Handler on the main thread.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View button) {
                AEditor.origin = userName.substring(0);
                AEditor.connectionCount = threadCount;
                AEditor.retryCount = speedLimit;
                new Handler().postDelayed(new Runnable() {
                    public final void run() {
                        finish();
                    }
                }, 50);
            }
        });

        // Closes without touching AEditor, so edits made on this screen are dropped.
        okayButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View button) {
                new Handler().postDelayed(new Runnable() {
                    public final void run() {
                        finish();
                    }
                }, 50);
            }
        });

        try {

            // Editing an existing item uses that item's URL and path; otherwise the editor's new
            // URL and save directory are used.
            if (AEditor.currentItem == null) {
                savedUrl = AEditor.url.substring(0);
                savedPath = AEditor.saveDir.substring(0);
            } else {
                savedUrl = AEditor.currentItem.url.substring(0);
                savedPath = AEditor.currentItem.path.substring(0);
            }

            // Writing back is allowed only when both the path and the URL are non-empty.
            Main.enableButton(cancelButton, savedPath.length() != 0 && savedUrl.length() != 0);

            userName = AEditor.origin.substring(0);
            threadCount = AEditor.connectionCount;
            speedLimit = AEditor.retryCount;
            // Per-domain settings are looked up by the domain of the URL.
            savedEntry = CredentialStore.find(AppUtils.getDomain(savedUrl));

            if (savedEntry == null) {
                defaultName = AppUtils.getUserAgent();
                defaultThreads = Pref.getThreadCount();
                defaultSpeed = Pref.getSpeed();
            } else {
                defaultName = savedEntry.userAgent.substring(0);
                defaultThreads = savedEntry.threadCount;
                defaultSpeed = savedEntry.speed;
                // A saved speed of 0 counts as unset and falls back to the Pref speed.
                if (defaultSpeed == 0) {
                    defaultSpeed = Pref.getSpeed();
                }
            }

            // Empty text or zero means unset; example: threadCount 0 with a saved entry holding 4
            // becomes 4.
            if (userName.length() == 0) {
                userName = defaultName.substring(0);
            }
            if (threadCount == 0) {
                threadCount = defaultThreads;
            }
            if (speedLimit == 0) {
                speedLimit = defaultSpeed;
            }

        } catch (Throwable e) {
            // Any exception while reading these values closes the screen.
            finish();
            return;
        }

        // The text is set before the watcher is attached, so this first value is kept as given
        // rather than trimmed.
        userNameEdit.setText(userName);
        userNameEdit.setOnKeyListener(new Main.EnterKeyListener());
        userNameEdit.addTextChangedListener(new TextWatcher() {
            public final void afterTextChanged(Editable s) {
                // userName follows the trimmed field text on every change, including text set from
                // the dialog.
                userName = s.toString().trim();
            }

            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        threadSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            final public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                // Example: progress 3 gives 4 threads.
                threadCount = progress + 1;
                threadText.setText(": " + threadCount);
            }

            final public void onStartTrackingTouch(SeekBar seek) {
            }

            final public void onStopTrackingTouch(SeekBar seek) {
            }
        });

        speedSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            final public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                // Example: progress 84 gives a speed limit of 100.
                speedLimit = progress + 16;
                speedText.setText(": " + ((speedLimit == 961) ? "MAX" : AppUtils.formatLimit(speedLimit)));
            }

            final public void onStartTrackingTouch(SeekBar seek) {
            }

            final public void onStopTrackingTouch(SeekBar seek) {
            }
        });

        // SeekBar calls the listener only when progress changes, and a new bar starts at 0; for a
        // count of 1 the target progress is 0, so no callback fires and the label is set here by
        // hand.
        threadSeek.setProgress(threadCount - 1);
        if (threadSeek.getProgress() == 0) {
            threadText.setText(": " + threadCount);
        }

        // Same case for speed: a limit of 16 maps to progress 0, which fires no callback, so the
        // label is filled here.
        speedSeek.setProgress(speedLimit - 16);
        if (speedSeek.getProgress() == 0) {
            speedText.setText(": " + ((speedLimit == 961) ? "MAX" : AppUtils.formatLimit(speedLimit)));
        }

    }

    @Override
    protected void onPause() {
        // The list dialog is dismissed when the screen pauses so it does not outlive it.
        UserAgentDialog.dismissDialog();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The static fields let go of this screen and its edit field.
        if (activity == this) {
            // The check above leaves the references alone when a newer instance has already
            // replaced this one.
            activity = null;
            userNameEdit = null;
        }
        super.onDestroy();
    }

    /**
     * Holds at most one list dialog at a time in a static field shared with the screen.
     */
    private static final class UserAgentDialog {
        private static AlertDialog dialog = null;

        /**
         * Dismissal errors are ignored, and the reference is cleared either way.
         */
        public static void dismissDialog() {
            if (dialog != null) {
                try {
                    dialog.dismiss();
                } catch (Throwable e) {
                }
            }
            dialog = null;
        }

        public static void showDialog() {
            if (AFine.activity != null && !AFine.activity.isFinishing()) {
                dialog = Main.showListDialog(AFine.activity,
                        AppUtils.userAgentTitles,
                        new AdapterView.OnItemClickListener() {
                            final public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                dismissDialog();
                                // Row 0 gives the cached WebView agent, row 6 the custom agent
                                // from Pref, and any other row the entry of AppUtils.userAgents at
                                // the same index; setting the text fires the watcher, which
                                // updates userName.
                                if (position == 0) {
                                    userNameEdit.setText(AppUtils.userAgent);
                                } else if (position == 6) {
                                    userNameEdit.setText(Pref.customUserAgent);
                                } else {
                                    userNameEdit.setText(AppUtils.userAgents[position]);
                                }
                            }
                        });
            }
        }
    }

}
