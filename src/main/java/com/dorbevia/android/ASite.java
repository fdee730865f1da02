/*
 * Edits the per-host download settings (user agent, save folder, load count, thread count and
 * speed limit) for the host of the URL held by AEditor, and adds, updates or removes the stored
 * Credential for that host. onCreate seeds working values either from the matching stored
 * Credential or from preferences, then attaches watchers and seek-bar listeners. Each listener
 * copies its widget's value into a public static working field and calls markModified when it
 * differs from the saved copy. onResume pushes the working values back into the widgets. One
 * button then creates, updates or deletes the entry, chosen from current and modified.
 */
package com.dorbevia.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.dorbevia.android.store.Credential;
import com.dorbevia.android.store.SiteWriter;
import com.dorbevia.android.store.CredentialStore;

import java.util.ArrayList;
import java.util.Iterator;

/*
 ============================================================================
 Name        : ASite.java
 Description : the site editor activity for adding/modifying credential
 ============================================================================
 */
public class ASite extends AppCompatActivity implements OnClickListener {
	private ImageButton addButton;
	private TextView    loadText;
	private TextView    threadText;
	private TextView    speedText;
	private EditText    pathField;
	private SeekBar     loadSeek;
	private SeekBar     threadSeek;
	private SeekBar     speedSeek;
	/**
	 * Path shown when the screen last resumed; the path watcher puts it back when the field is
	 * emptied.
	 */
	private static String lastPath;
	/**
	 * Static so that the nested static SiteDialogs pickers can write into these fields.
	 */
	private static EditText userField;
	private static EditText hostField;
	private static AppCompatActivity activity;
	/**
	 * Stored entry matching host, or null when none matches; its presence selects which action the
	 * add button performs.
	 */
	private static Credential current;
	private static String editorKey;
	private static String editorName;
	/**
	 * True once a working value differs from what was loaded for current; it is only raised while
	 * current is non-null or by the host watcher.
	 */
	private static boolean modified;
	/**
	 * Last value seen for each setting; each listener compares against its copy and then
	 * overwrites it, so only real changes call markModified.
	 */
	private static String savedUser;
	private static String savedPath;
	private static int savedLoad;
	private static int savedThreads;
	private static int savedSpeed;
	/**
	 * Working values the add button copies into the Credential when it saves.
	 */
	public static String host;
	public static String user;
	public static String path;
	public static int loadCount;
	public static int threadCount;
	public static int speed;
	@Override
	public void onCreate(Bundle savedInstanceState){
		// init
        AppUtils.init(this.getApplicationContext());
        // The theme must be set before super.onCreate and layout inflation so the inflated views
        // pick it up.
        setTheme(AppUtils.getThemeId());
		super.onCreate(savedInstanceState);
		applyTheme();
		// If the layout cannot be inflated, the screen closes instead of failing later on missing
		// views.
		try{
			setContentView(R.layout.activity_site);
		}catch(Throwable e){
			finish();
			return;
		}
		// Without the editor's file name and URL there is no host to derive, so the screen closes.
		if(AEditor.fileName==null || AEditor.url==null){
			finish();
			return;
		}
		activity = this;
		// The WebView default user agent is detected once and reused by picker entry 0; if
		// detection throws, the first built-in agent is used.
		if(AppUtils.userAgent==null){
	        try{
	        	WebView webView = new WebView(activity);
	        	WebSettings ws = webView.getSettings();
	        	AppUtils.userAgent = ws.getUserAgentString();
	        	webView.destroy();
	        }catch(Throwable e){
	        	AppUtils.userAgent = AppUtils.userAgents[0];
	        }
    	}
		((TextView)findViewById(R.id.site_user_name)).setText(AppUtils.getString(R.string.s3100)+":");
		((TextView)findViewById(R.id.site_path_name)).setText(AppUtils.getString(R.string.set02)+":");
		hostField  = (EditText)findViewById(R.id.site_host_name);
		userField  = (EditText)findViewById(R.id.site_user_edit);
		pathField  = (EditText)findViewById(R.id.site_path_edit);
		loadText   = (TextView)findViewById(R.id.site_load_text);
		threadText = (TextView)findViewById(R.id.site_thrd_text);
		speedText  = (TextView)findViewById(R.id.site_sped_text);
		loadSeek   = (SeekBar)findViewById(R.id.site_load_seek);
		threadSeek = (SeekBar)findViewById(R.id.site_thrd_seek);
		speedSeek  = (SeekBar)findViewById(R.id.site_sped_seek);
		hostField.setOnKeyListener(new Main.EnterKeyListener());
		userField.setOnKeyListener(new Main.EnterKeyListener());
		pathField.setOnKeyListener(new Main.EnterKeyListener());
		// The listeners add one to the progress, so load runs 1..3 and threads run 1..9.
		loadSeek.setMax(2);
		threadSeek.setMax(8);
		// speed runs from 16 to 961; the top value stands for "MAX"
		speedSeek.setMax(945);
		Button cancelButton = (Button)findViewById(R.id.site_canc);
		Main.setButtonText(cancelButton, R.string.s2591);
		Main.enableButton(cancelButton, true);
		cancelButton.setOnClickListener(new OnClickListener(){
			@Override
			public final void onClick(View view){
				// finish is posted to run 50 ms later rather than called directly.
				new Handler().postDelayed(new Runnable(){
					@Override
					public final void run(){
						finish();
						return;
					}                      
				}, 50);
				return;
			}
		});
		addButton = (ImageButton)findViewById(R.id.site_host_add);
		addButton.setOnClickListener(this);
		ImageButton pathPicker = (ImageButton)findViewById(R.id.site_path_list);
		ImageButton userPicker = (ImageButton)findViewById(R.id.site_user_list);
		ImageButton hostPicker = (ImageButton)findViewById(R.id.site_host_list);
		pathPicker.setImageResource(R.drawable.edit_folder_black);
		userPicker.setImageResource(R.drawable.edit_list);
		hostPicker.setImageResource(R.drawable.edit_list);
        if(Pref.theme==0){
        	Main.tintIcon(pathPicker);
			Main.tintIcon(userPicker);
			Main.tintIcon(hostPicker);
        }
		pathPicker.setOnClickListener(this);
		userPicker.setOnClickListener(this);
		hostPicker.setOnClickListener(this);
		String cardPath = Pref.getCardPath();
		// A non-empty card path hides the whole path row.
		if(cardPath.length()!=0){
			((TextView)findViewById(R.id.site_path_name)).setVisibility(TextView.GONE);
        	((RelativeLayout)findViewById(R.id.site_path_rela)).setVisibility(RelativeLayout.GONE);
		}
		try{
			editorName = AEditor.fileName.substring(0);
			editorKey = AEditor.url.substring(0);
			// The host comes from the editor URL; find may return an entry whose stored host
			// differs in case, and then the stored spelling is used.
			host = AppUtils.getDomain(editorKey);
			current = CredentialStore.find(host);
			// No entry exists: defaults come from preferences and the button shows the add icon.
			if(current==null){
				setMenuIcon(R.drawable.menu_add);
				savedUser = AppUtils.getUserAgent();
				savedPath = Pref.downloadDir.substring(0);
				savedLoad = Pref.getLoadCount();
				savedThreads = Pref.getThreadCount();
				savedSpeed = Pref.getSpeed();
			}else{
				if(current.host.compareToIgnoreCase(host)!=0){
					host = current.host.substring(0);
				}
				setMenuIcon(R.drawable.menu_stop);
				savedUser = current.userAgent.substring(0);
				savedPath = current.path.substring(0);
				savedLoad = current.loadCount;
				savedThreads = current.threadCount;
				savedSpeed = current.speed;
				// A stored speed of 0 falls back to the preference speed.
				if(savedSpeed==0){
					savedSpeed = Pref.getSpeed();
				}
			}
			// This runs before any watcher is attached, so seeding the fields marks nothing
			// modified.
			hostField.setText(host);
			user = savedUser.substring(0);
			path = savedPath.substring(0);
			loadCount = savedLoad;
			threadCount = savedThreads;
			speed = savedSpeed;
		}catch(Throwable e){
			finish();
			return;
		}
		modified = false;
		hostField.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s){
				// Every host edit repeats the lookup; with no match, the working values are kept
				// and only the icon changes.
				host = s.toString().trim();
				current = CredentialStore.find(host);
				if(current==null){
					setMenuIcon(R.drawable.menu_add);
				} else{
					// A case-insensitive exact match counts as unchanged; any other entry returned
					// by find is marked modified, so the button saves it under the new host.
					if(current.host.compareToIgnoreCase(host)==0){
						setMenuIcon(R.drawable.menu_stop);
						modified = false;
					}else{
						setMenuIcon(R.drawable.menu_add);
						modified = true;
					}
					savedUser = current.userAgent.substring(0);
					savedPath = current.path.substring(0);
					savedLoad = current.loadCount;
					savedThreads = current.threadCount;
					savedSpeed = current.speed;
					if(savedSpeed==0){
						savedSpeed = Pref.getSpeed();
					}
					user = savedUser.substring(0);
					path = savedPath.substring(0);
					loadCount = savedLoad;
					threadCount = savedThreads;
					speed = savedSpeed;
					// Calls onResume to push the newly loaded values into the widgets.
					onResume();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
				return; 
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){
				return; 
			}
		});
		userField.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s){
				user = s.toString().trim();
				// The comparison ignores case, so a change of case alone does not mark the entry
				// modified.
				if(user.compareToIgnoreCase(savedUser)!=0){
					markModified();
				}
				savedUser = user.substring(0);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
				return; 
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){
				return; 
			}
		});
		pathField.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s){
				path = s.toString().trim();
				// Emptying the field restores lastPath, and setText fires this watcher again with
				// that text.
				if(path.length()==0 && lastPath.length()!=0){
					pathField.setText(lastPath);
					return;
				}
				if(path.compareToIgnoreCase(savedPath)!=0){
					markModified();
				}
				savedPath = path.substring(0);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
				return; 
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){
				return; 
			}
		});
		loadSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
				// Progress 0..2 maps to load 1..3; for example, progress 1 gives 2.
				loadCount = progress+1;
				loadText.setText(": "+loadCount);
				if(loadCount!=savedLoad){
					markModified();
				}
				savedLoad = loadCount;
				return;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar){
				return;
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar){
				return;
			}
		});
		threadSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
				threadCount = progress+1;
				threadText.setText(": "+threadCount);
				if(threadCount!=savedThreads){
					markModified();
				}
				savedThreads = threadCount;
				return;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar){
				return;
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar){
				return;
			}
		});
		speedSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
				// Progress 0 gives speed 16 and progress 945 gives 961.
				speed = progress+16;
				speedText.setText(": "+(speed==961? "MAX" : AppUtils.formatLimit(speed)));
				if(speed!=savedSpeed){
					markModified();
				}
				savedSpeed = speed;
				return;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar){
				return;
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar){
				return;
			}
		});
		return;
	}// end onCreate()
	@Override
	public final void onClick(View v){
		switch(v.getId()){
			case R.id.site_host_add: {
				// An empty host field makes the button do nothing.
				if(host.length()==0){
					return;
				}
				// Relinking the editor's save folder is possible only when the editor has both a
				// file name and a URL.
				boolean relink = editorName.length()!=0 && editorKey.length()!=0;
				// No entry yet: one is built from the working values, saved to the store and
				// written out.
				if(current==null){
					current = new Credential();
					current.host = host.substring(0);
					current.path = path.substring(0);
					current.userAgent = user.substring(0);
					current.loadCount = loadCount;
					current.threadCount = threadCount;
					current.speed = speed;
					AppUtils.showToast(AppUtils.getString(R.string.new09)+" "+current.host);
					CredentialStore.save(current);
					SiteWriter.write(current);
					modified = false;
					setMenuIcon(R.drawable.menu_stop);
					if(relink){
						String key = AppUtils.getDomain(editorKey);
						// The save folder changes only when the editor URL's host resolves to this
						// same object, compared by identity.
						if(current==CredentialStore.find(key)){
							AEditor.saveDir = path+"/"+editorName;
						}
					}
					break;
				}
				// The fields of the existing object are changed in place; the relink check runs
				// first, while current still holds its old values.
				if(modified){
					if(relink){
						String key = AppUtils.getDomain(editorKey);
						if(current==CredentialStore.find(key)){
							AEditor.saveDir = path+"/"+editorName;
						}
					}
					current.host = host.substring(0);
					current.path = path.substring(0);
					current.userAgent = user.substring(0);
					current.loadCount = loadCount;
					current.threadCount = threadCount;
					current.speed = speed;
					modified = false;
					setMenuIcon(R.drawable.menu_stop);
					AppUtils.showToast(AppUtils.getString(R.string.new10)+" "+current.host);
					break;
				}
				// unchanged entry: the button removes it
				boolean targetRelink = relink;
				if(targetRelink){
					String key = AppUtils.getDomain(editorKey);
					if(current!=CredentialStore.find(key)){
						targetRelink = false;
					}
				}
				AppUtils.showToast(AppUtils.getString(R.string.new11)+" "+current.host);
				CredentialStore.remove(current);
				SiteWriter.delete(current);
				current = null;
				modified = false;
				setMenuIcon(R.drawable.menu_add);
				if(targetRelink){
					// After removal, the editor's save folder goes back to the remembered path, or
					// to the category folder under the download directory for the file's
					// extension.
					if(Pref.rememberPath){
						AEditor.saveDir = Pref.rememberedPath.substring(0)+"/"+editorName;
					}else{
						String targetPath = AppUtils.joinCategory(Pref.catsFlag, Pref.downloadDir, AppUtils.findExtension(editorName), "/");
						AEditor.saveDir = targetPath+"/"+editorName;
						AEditor.referrer = Pref.catsFlag? "true" : "false";
					}
				}
				break;
			}// end case
			case R.id.site_host_list: {
				SiteDialogs.showPicker(1);
				break;
			}// end case
			case R.id.site_user_list: {
				SiteDialogs.showPicker(2);
				break;
			}// end case
			case R.id.site_path_list: {
				APath.downloadMode = false;
				APath.editorMode = false;
				APath.currentPath = "";
				Intent it = new Intent(AppUtils.context, APath.class);
				AppUtils.startActivity(it);
				break;
			}// end case
		}// end switch
		return;
	}// end onClick()
	@Override
	protected void onResume(){
		super.onResume();
		// Snapshot used by the path watcher when the field is cleared.
		lastPath = path.substring(0);
		pathField.setText(path);
		userField.setText(user);
		// setProgress fires the listener only when the value changes, so a bar already at 0 (load
		// 1) gets no callback; the block below updates the label and the saved value directly.
		loadSeek.setProgress(loadCount-1);
		if(loadSeek.getProgress()==0){
			loadText.setText(": "+loadCount);
			if(loadCount!=savedLoad){
				markModified();
			}
			savedLoad = loadCount;
		}
		// Same as for load: thread count 1 means progress 0 with no callback.
		threadSeek.setProgress(threadCount-1);
		if(threadSeek.getProgress()==0){
			threadText.setText(": "+threadCount);
			if(threadCount!=savedThreads){
				markModified();
			}
			savedThreads = threadCount;
		}
		// Speed 16 means progress 0, which is handled here for the same reason.
		speedSeek.setProgress(speed-16);
		if(speedSeek.getProgress()==0){
			speedText.setText(": "+(speed==961? "MAX" : AppUtils.formatLimit(speed)));
			if(speed!=savedSpeed){
				markModified();
			}
			savedSpeed = speed;
		}
		return;
	}// end onResume()
	/**
	 * Only raises the flag when an entry exists; the add icon then signals that the next press
	 * saves instead of removing.
	 */
	private final void markModified(){
		if(current!=null && !modified){
			modified = true;
			setMenuIcon(R.drawable.menu_add);
		}
		return;
	}// end markModified()
	/**
	 * Sets the icon on the add button and tints it under theme 0.
	 */
	private void setMenuIcon(int id){
		addButton.setImageResource(id);
        if(Pref.theme==0){
        	Main.tintIcon(addButton);
        }
		return;
	}// end setMenuIcon()
	/**
	 * Holds at most one open picker dialog so that onPause can dismiss it.
	 */
	private final static class SiteDialogs{
		private static AlertDialog dialog;
		/**
		 * Errors from dismissing are swallowed, and the reference is cleared either way.
		 */
		public static final void dismiss(){
			if(dialog!=null){
				try{
					dialog.dismiss();
				}catch(Throwable e){
					// ignore
				}
			}
			dialog = null;
			return;
		}// end dismiss()
		/**
		 * Type 1 lists the stored hosts from CredentialStore.list(0), and type 2 lists user-agent
		 * titles; other types show nothing.
		 */
		public static void showPicker(final int type){
			if(activity==null || activity.isFinishing()){
				return;
			}
			if(type==1){
				ArrayList<String> hosts = new ArrayList<>();
				Iterator<Credential> it = CredentialStore.list(0).iterator();
				while(it.hasNext()){
					hosts.add(it.next().host);
				}
				final String[] items = hosts.toArray(new String[hosts.size()]);
				// With no stored hosts, no dialog is shown.
				if(items.length==0){
					return;
				}
				dialog = Main.showListDialog(activity, items, new AdapterView.OnItemClickListener(){
					@Override
					public final void onItemClick(AdapterView<?> adapterView, View view, int pos, long id){
						dismiss();
						if(pos>=0 || pos<items.length){
							// Setting the host text triggers the host watcher, which loads that
							// entry's values.
							hostField.setText(items[pos]);
						}
						return;
					}
				});
				return;
			}
			if(type==2){
				dialog = Main.showListDialog(activity, AppUtils.userAgentTitles, new AdapterView.OnItemClickListener(){
					@Override
					public final void onItemClick(AdapterView<?> adapterView, View view, int pos, long id){
						dismiss();
						// Entry 0 uses the detected WebView agent, entry 6 the custom agent from
						// preferences, and any other entry the built-in agent at the same index.
						if(pos==0){
							userField.setText(AppUtils.userAgent);
						}else if(pos==6){
							userField.setText(Pref.customUserAgent);
						}else{
							userField.setText(AppUtils.userAgents[pos]);
						}
						return;
					}// end onItemClick()
				});
			}// end type==2
			return;
		}// end showPicker()
	}// end class SiteDialogs
	@Override
	protected void onPause(){
		// Dismisses the picker before the window pauses and flushes pending site writes.
		SiteDialogs.dismiss();
		SiteWriter.flush();
		super.onPause();
	}// end onPause()
	@Override
	protected void onDestroy(){
		// The static fields let go of this screen and its edit fields.
		if(activity==this){
			activity = null;
			userField = null;
			hostField = null;
		}
		super.onDestroy();
	}// end onDestroy()
	private void applyTheme(){
		return;
	}// end applyTheme()
}// end class ASite
