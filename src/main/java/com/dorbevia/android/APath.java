/*
 * Lets the user pick a folder on the device, either as the save location for one download or as
 * the general download directory, and records the choice in preferences and in static fields of
 * other screens. onCreate fills the fields from the editor's current item, the site screen or
 * stored preferences. onResume then creates the current folder, and refreshList lists its
 * subfolders below a parent row. Tapping a row, a checkbox or a dialog entry changes the static
 * currentPath and lists again. The confirm button writes the result according to downloadMode and
 * editorMode, records the folder in a recent-folders list and closes the screen shortly after.
 */
package com.dorbevia.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorbevia.android.store.Book;
import com.dorbevia.android.store.BookPersister;
import com.dorbevia.android.store.BookStore;
import com.dorbevia.android.store.Credential;
import com.dorbevia.android.store.CredentialStore;
import com.dorbevia.android.store.DownloadList;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Serves as its own click listener for the checkboxes and image buttons, as its own list item
 * listener, and as the Comparator that refreshList uses to sort folder entries.
 */
public class APath
  extends AppCompatActivity
  implements View.OnClickListener, AdapterView.OnItemClickListener, Comparator
{
  /**
   * Set in onCreate and read by showPathDialog and the tree-permission button, which need an
   * activity to inflate views and show dialogs on.
   */
  private static AppCompatActivity currentActivity;
  /**
   * Credential found for the host of the URL being saved; a non-null value makes onCreate start
   * from that credential's path instead of the editor's save location.
   */
  private static Credential currentFolder;
  /**
   * downloadMode picks the general download directory as the target; otherwise editorMode chooses
   * between the editor and the site screen as the receiver of the result.
   */
  public static boolean downloadMode = false;
  public static boolean editorMode = true;
  /**
   * Static, so the folder being browsed survives between openings; onCreate only fills it from
   * defaults while it is still empty.
   */
  public static String currentPath = "";
  private static ANote.NoteRequest dirCacheToken = new ANote.NoteRequest(6);
  private static ANote.NoteRequest pathCacheToken = new ANote.NoteRequest(7);
  /**
   * Stays true until ANote.tryStartNote returns false once; after that, neither the confirm button
   * nor onActivityResult calls it again for the life of the process.
   */
  private static boolean refreshPending = true;
  private int category;
  private String fileName;
  private String url;
  private String host;
  private String fullPath;
  /**
   * Holds "true", "false" or "" and is tested by length: 4 means categories are on, 5 means off,
   * and 0 means the category choice does not apply.
   */
  private String catsFlag;
  private Button cancelButton;
  private Button okayButton;
  private Button tempButton;
  private CheckBox catsCheck;
  private CheckBox remeCheck;
  private ListView dirList;

  /**
   * Orders folders by name ignoring case, so "music" and "Movies" sort as "Movies", then "music".
   */
  public int compare(Object fileA, Object fileB) {
    File fileObjA = (File)fileA;
    File fileObjB = (File)fileB;
    
    String nameA = fileObjA.getName();
    String nameB = fileObjB.getName();
    
    return nameA.compareToIgnoreCase(nameB);
  }

  protected void onCreate(Bundle savedState) {
    // The theme is set before super.onCreate and setContentView so that the inflated views use it;
    // AppUtils.init runs first so later AppUtils calls have a context.
    AppUtils.init(this.getApplicationContext());
    setTheme(AppUtils.getThemeId());
    
    super.onCreate(savedState);
    
    currentActivity = this;
    // If the layout cannot be inflated, the screen closes at once rather than run with missing
    // views.
    try {
      setContentView(R.layout.activity_path);
    } catch (Throwable e) {
      finish();
      return;
    }
    
    // Outside download mode the screen needs a file name and a URL from the editor; without them
    // there is nothing to choose a folder for.
    if (!downloadMode) {
      if ((AEditor.fileName == null) || (AEditor.url == null)) {
        finish();
        return;
      }
    }
    
    remeCheck = ((CheckBox)findViewById(R.id.path_reme));
    remeCheck.setOnClickListener(this);
    catsCheck = ((CheckBox)findViewById(R.id.path_cats));
    catsCheck.setOnClickListener(this);
    cancelButton = ((Button)findViewById(R.id.path_canc));
    okayButton = ((Button)findViewById(R.id.path_okay));
    // The button held in cancelButton is the confirm action, since its listener below saves the
    // choice, while okayButton only closes the screen.
    Main.setButtonText(cancelButton, R.string.edtedit);
    Main.setButtonText(okayButton, R.string.canc);
    Main.enableButton(cancelButton, true);
    Main.enableButton(okayButton, true);
    
    cancelButton.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View view) {
        // In download mode the chosen folder becomes the stored download directory, and any stored
        // card path is reset to empty.
        if (APath.downloadMode) {
          if (Pref.getCardPath().length() != 0) {
            Pref.setCardPath("");
          }
          Pref.downloadDir = APath.currentPath.substring(0);
          AppUtils.editor().putString("DOWN_DIRS", Pref.downloadDir).commit();
        } else {
          // Remembers the folder only when the category choice applies (catsFlag not empty), which
          // happens only when onCreate took the editor-defaults branch.
          if (Pref.rememberPath) {
            if (catsFlag.length() != 0) {
              Pref.rememberedPath = APath.currentPath.substring(0);
              AppUtils.editor().putString("REME_PATH", Pref.rememberedPath).commit();
            }
          }
          if (APath.editorMode) {
            fullPath = buildPath(APath.currentPath);
            AEditor.saveDir = fullPath.substring(0);
            AEditor.referrer = catsFlag.substring(0);
          } else {
            ASite.path = APath.currentPath.substring(0);
          }
        }
        // Adds the folder to the recent list (kind 2) unless it is empty or equals the download
        // directory ignoring case. An existing entry for the same path is removed first. When the
        // path is new and the list holds more than 32 entries, the entry at index 32 is dropped
        // instead; with 33 entries, the 33rd goes.
        if ((APath.currentPath.length() != 0) && (APath.currentPath.compareToIgnoreCase(Pref.downloadDir) != 0)) {
          Book existingItem = BookStore.find(2, APath.currentPath);
          if (existingItem == null) {
            ArrayList<Book> foldersList = BookStore.getList(2);
            if (foldersList.size() > 32) {
              existingItem = foldersList.get(32);
            }
          }
          if (existingItem != null) {
            BookStore.remove(existingItem);
            BookPersister.delete(existingItem);
          }
          new Book(2, APath.currentPath, "");
        }
        // The close is posted 50 ms later rather than done inside the click handler.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          public final void run() {
            APath.this.finish();
          }
      }, 50L);
        
        // ANote is attempted 250 ms later, and only when the download directory is the app's own
        // folder.
        if (AppUtils.hasAppDir()) {
          if (AppUtils.appDir.compareTo(Pref.downloadDir) == 0) {
            new Handler().postDelayed(new Runnable() {
              public final void run() {
                if (refreshPending) {
                  refreshPending = ANote.tryStartNote(dirCacheToken);
                }
              }
            }, 250L);
          }
        }
      }
    });
    
    // Closes without writing any result.
    okayButton.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View view) {
        new Handler().postDelayed(new Runnable() {
          public final void run() {
            APath.this.finish();
          }
        }, 50L);
      }
    });
    
    // Setup for download mode
    if (downloadMode) {
      // While tree permission is still needed, the extra button requests it, and the answer
      // arrives in onActivityResult. Otherwise, when an app folder exists, the same button jumps
      // to that folder and refreshes the download list.
      if (AppUtils.needsTreePermission()) {
        Button tempBtn = (Button)findViewById(R.id.path_temp);
        tempBtn.setVisibility(View.VISIBLE);
        tempBtn.setOnClickListener(new View.OnClickListener() {
          public final void onClick(View view) {
            AppUtils.requestTreePermission(currentActivity);
          }
        });
        Main.setButtonText(tempBtn, R.string.s5120);
        Main.enableButton(tempBtn, true);
      } else if (AppUtils.hasAppDir()) {
        tempButton = (Button)findViewById(R.id.path_temp);
        tempButton.setOnClickListener(new View.OnClickListener() {
          public final void onClick(View view) {
            currentPath = AppUtils.appDir.substring(0);
            new File(currentPath).mkdirs();
            APath.this.refreshList();
            DownloadList.refresh();
          }
        });
        Main.setButtonText(tempButton, R.string.s3602);
        Main.enableButton(tempButton, true);
      }
    }
    
    ImageButton addBtn = (ImageButton)findViewById(R.id.path_adds);
    ImageButton listBtn = (ImageButton)findViewById(R.id.path_list);
    addBtn.setImageResource(R.drawable.menu_add);
    listBtn.setImageResource(R.drawable.edit_list);
    if (Pref.theme == 0) {
      Main.tintIcon(addBtn);
      Main.tintIcon(listBtn);
    }
    addBtn.setOnClickListener(this);
    listBtn.setOnClickListener(this);
    
    dirList = (ListView)findViewById(R.id.path_dirs);
    dirList.setOnItemClickListener(this);
    dirList.setDividerHeight(0);
    
    // Download mode hides the per-file controls and sets catsFlag to "false", so buildPath and
    // refreshList run without categories.
    if (downloadMode) {
      remeCheck.setVisibility(View.GONE);
      catsCheck.setVisibility(View.GONE);
      addBtn.setVisibility(View.GONE);
      listBtn.setVisibility(View.GONE);
      catsFlag = "false";
    } else {
      try {
        // The editor's current item takes precedence over the bare fileName and url fields;
        // without an item, the category comes from the file extension.
        if (AEditor.currentItem == null) {
          url = AEditor.url.substring(0);
          fileName = AEditor.fileName.substring(0);
          category = AppUtils.findExtension(fileName);
        } else {
          url = AEditor.currentItem.url.substring(0);
          fileName = AEditor.currentItem.fileName.substring(0);
          category = AEditor.currentItem.type;
        }
        host = AppUtils.getDomain(url);
        currentFolder = CredentialStore.find(host);
        
        // Only a new download in editor mode with no stored credential for its host starts from
        // the editor's saved folder and category setting, falling back to preferences where those
        // are empty.
        if (editorMode && currentFolder == null && AEditor.currentItem == null) {
          catsFlag = AEditor.referrer;
          fullPath = AEditor.saveDir;
          if (catsFlag.length() == 0) {
            catsFlag = Pref.catsFlag ? "true" : "false";
          }
          if (fullPath.length() == 0) {
            fullPath = buildPath(Pref.downloadDir);
          }
          // currentPath is only derived when empty, so a folder browsed in an earlier opening is
          // kept.
          if (currentPath.length() == 0) {
            currentPath = AppUtils.applyCategory(catsFlag.length() == 4, fullPath);
          }
          
          // While remember-path is on, the category checkbox is locked.
          catsCheck.setEnabled(!Pref.rememberPath);
          remeCheck.setEnabled(true);
          catsCheck.setChecked(catsFlag.length() == 4);
          remeCheck.setChecked(Pref.rememberPath);
          
          // With neither a file name nor a URL, both checkboxes are cleared and disabled.
          if ((fileName.length() == 0) && (url.length() == 0)) {
            catsCheck.setEnabled(false);
            remeCheck.setEnabled(false);
            catsCheck.setChecked(false);
            remeCheck.setChecked(false);
          }
        } else {
          // Here the category choice does not apply, so catsFlag is empty. The start folder is the
          // existing item's path without its last segment ("/sdcard/Download/a.mp3" gives
          // "/sdcard/Download"), else the site screen's path, else the credential's path, each
          // falling back to the download directory when empty.
          catsFlag = "";
          if (AEditor.currentItem != null) {
            currentPath = (AEditor.currentItem.path.length() == 0) ? Pref.downloadDir : AEditor.currentItem.path.substring(0, AEditor.currentItem.path.lastIndexOf("/"));
          } else if (!editorMode) {
            currentPath = (ASite.path.length() == 0) ? Pref.downloadDir : ASite.path.substring(0);
          } else if (currentFolder != null) {
            currentPath = (currentFolder.path.length() == 0) ? Pref.downloadDir : currentFolder.path.substring(0);
          }
          
          catsCheck.setEnabled(false);
          remeCheck.setEnabled(false);
          catsCheck.setChecked(false);
          remeCheck.setChecked(false);
        }
      } catch (Throwable e) {
        // Any failure while reading the editor data closes the screen.
        finish();
      }
    }
  }

  public void onResume() {
    super.onResume();
    // Creates the folder if absent before listing it; showPathDialog also calls this method after
    // a new subfolder name is entered.
    new File(currentPath).mkdirs();
    refreshList();
  }

  protected void onPause() {
    // Dismissing here keeps a dialog from outliving the activity window.
    AlertDialogHolder.dismissDialog();
    super.onPause();
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only handles a successful tree-access request, code 21.
    if (requestCode != 21) return;
    if (resultCode != RESULT_OK) return;
    Uri treeUri = data.getData();
    if (treeUri == null) return;
    
    // Stores the granted tree URI as the card path.
    Pref.setCardPath(treeUri.toString());
    
    // Keeps just the read and write grant bits. Those are the only flags
    // takePersistableUriPermission accepts.
    int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    getContentResolver().takePersistableUriPermission(treeUri, flags);
    
    // Closes first; ANote is then attempted 250 ms later under the same refreshPending rule as the
    // confirm button.
    finish();
    
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      public final void run() {
        if (refreshPending) {
          refreshPending = ANote.tryStartNote(pathCacheToken);
        }
      }
    }, 250L);
  }

  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.path_cats:
        // Toggling categories rebuilds the path from the current folder, reapplies the category,
        // lists again, then saves the flag.
        Pref.catsFlag = catsCheck.isChecked();
        catsFlag = Pref.catsFlag ? "true" : "false";
        fullPath = buildPath(currentPath);
        currentPath = AppUtils.applyCategory(catsFlag.length() == 4, fullPath);
        new File(currentPath).mkdirs();
        refreshList();
        AppUtils.editor().putBoolean("CATS_FLAG", Pref.catsFlag).commit();
        return;
      case R.id.path_list:
        showPathDialog(1);
        return;
      case R.id.path_reme:
        // Turning remember on stores the current folder; turning it off clears it and rebuilds
        // from the download directory. Both values are then saved.
        Pref.rememberPath = remeCheck.isChecked();
        Pref.rememberedPath = Pref.rememberPath ? currentPath.substring(0) : "";
        catsCheck.setEnabled(!Pref.rememberPath);
        fullPath = buildPath(Pref.rememberPath ? Pref.rememberedPath : Pref.downloadDir);
        currentPath = AppUtils.applyCategory(catsFlag.length() == 4, fullPath);
        new File(currentPath).mkdirs();
        refreshList();
        AppUtils.editor().putBoolean("REME_FLAG", Pref.rememberPath).commit();
        AppUtils.editor().putString("REME_PATH", Pref.rememberedPath).commit();
        return;
      case R.id.path_adds:
        showPathDialog(3);
        return;
    }
  }

  public void onItemClick(AdapterView<?> list, View listItemView, int position, long id) {
    // The second text view is bound to "Name", which holds the folder's absolute path, or the
    // parent path for the ".." row.
    currentPath = ((TextView)listItemView.findViewById(R.id.folder_item2)).getText().toString();
    refreshList();
  }

  private String buildPath(String path) {
    // Joins the category to the folder when catsFlag is "true", then appends "/" and the file
    // name.
    String pathPrefix = AppUtils.joinCategory(catsFlag.length() == 4, path, category, "/");
    return pathPrefix + "/" + fileName;
  }

  private void refreshList() {
    TextView tv = (TextView)findViewById(R.id.path_path);
    // The header shows currentPath joined with the category using " + /" as the separator; the two
    // length tests together amount to catsFlag being "true".
    tv.setText(AppUtils.joinCategory((catsFlag.length() != 0) && (catsFlag.length() == 4), currentPath, category, " + /"));
    List<Map<String, String>> list = new Vector<Map<String, String>>();
    HashMap<String, String> hash = new HashMap<String, String>();
    // The first row leads to the parent folder: "/sdcard/Download" gives "/sdcard", while
    // "/sdcard" or a path with no slash gives "/".
    String parent = currentPath;
    int slashPos = parent.lastIndexOf("/");
    if (slashPos > 0) {
      parent = parent.substring(0, slashPos);
    } else {
      parent = "/";
    }
    hash.put("Path", "..");
    hash.put("Name", parent);
    list.add(hash);
    
    // listFiles returns null for a missing or unreadable folder, which leaves only the parent row;
    // plain files are skipped.
    File[] files = new File(currentPath).listFiles();
    if (files != null) {
      Arrays.sort(files, this);
      for (int i = 0; i < files.length; i++) {
        File file = files[i];
        if (file.isDirectory()) {
          HashMap<String, String> map = new HashMap<String, String>();
          map.put("Path", file.getName());
          map.put("Name", file.getAbsolutePath());
          list.add(map);
        }
      }
    }
    
    if (tempButton != null) {
      // The app-folder button is hidden while that folder is already shown.
      tempButton.setVisibility((currentPath.compareTo(AppUtils.appDir) == 0) ? View.GONE : View.VISIBLE);
    }
    
    // Probe whether the folder is writable before allowing confirmation
    try {
      // Any exception while opening the probe file read-write disables confirm. On success,
      // confirm also needs download mode, a file name, a URL, or site mode.
      File testFile = new File(currentPath, "123456.789");
      new RandomAccessFile(testFile, "rw").close();
      testFile.delete();
      Main.enableButton(cancelButton, downloadMode || fileName.length() != 0 || url.length() != 0 || !editorMode);
    } catch (Throwable ignored) {
      Main.enableButton(cancelButton, false);
    }
    
    // Each row shows the folder name in folder_item1 and the full path in folder_item2; the row
    // layout is chosen by theme.
    int layout = (Pref.theme == 0) ? R.layout.item_path : R.layout.item_path_black;
    int[] ids = {R.id.folder_item1, R.id.folder_item2};
    SimpleAdapter adapter = new SimpleAdapter(this, list, layout, 
      new String[]{"Path", "Name"}, ids);
    dirList.setAdapter(adapter);
  }

  /**
   * Dialog types: 1 lists known folders, 2 asks whether to clear the recent list, and 3 asks for a
   * new subfolder name. Nothing is shown once the activity is gone or finishing.
   */
  public final void showPathDialog(int dialogType) {
    if (currentActivity == null) return;
    if (currentActivity.isFinishing()) return;
    
    LayoutInflater inflater = currentActivity.getLayoutInflater();
    View dialogView = inflater.inflate(R.layout.activity_dialog, null);
    TextView dialogText = (TextView)dialogView.findViewById(R.id.dialog_text);
    Button cancelBtn = (Button)dialogView.findViewById(R.id.dialog_canc);
    Button okayBtn = (Button)dialogView.findViewById(R.id.dialog_okay);
    
    Main.setButtonText(cancelBtn, R.string.canc);
    Main.setButtonText(okayBtn, R.string.okay);
    Main.enableButton(cancelBtn, true);
    Main.enableButton(okayBtn, true);
    
    cancelBtn.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View v) {
        AlertDialogHolder.dismissDialog();
      }
    });
    
    if (dialogType == 1) {
      // The list starts with the download directory, then the app folder if it differs, then each
      // recent folder, one per line.
      final StringBuilder pathList = new StringBuilder(Pref.downloadDir);
      if (AppUtils.hasAppDir() && AppUtils.appDir.compareTo(Pref.downloadDir) != 0) {
        pathList.append("\n" + AppUtils.appDir);
      }
      for (Book book : BookStore.getList(2)) {
        pathList.append("\n" + book.url);
      }
      // Once the joined text passes 128 characters, a clear-history entry is put first; picking it
      // opens type 2.
      if (pathList.length() > 128) {
        pathList.insert(0, AppUtils.getString(R.string.act24) + "\n");
      }
      final String[] paths = pathList.toString().split("\n");
      AlertDialogHolder.dialog = Main.showListDialog(currentActivity, paths, new AdapterView.OnItemClickListener() {
        public final void onItemClick(AdapterView<?> list, View listItemView, int position, long id) {
          AlertDialogHolder.dismissDialog();
          if (paths[position].compareToIgnoreCase(AppUtils.getString(R.string.act24)) == 0) {
            showPathDialog(2);
          } else {
            fullPath = buildPath(paths[position]);
            currentPath = AppUtils.applyCategory((catsFlag.length() != 0) && (catsFlag.length() == 4), fullPath);
            new File(currentPath).mkdirs();
            refreshList();
          }
        }
      });
      return;
    }
    
    if (dialogType == 2) {
      // With no recent folders there is nothing to clear, so no dialog is shown.
      if (BookStore.getList(2).size() == 0) return;
      dialogText.setText(R.string.s3077);
      okayBtn.setOnClickListener(new View.OnClickListener() {
        public final void onClick(View v) {
          AlertDialogHolder.dismissDialog();
          BookStore.clearList(2);
        }
      });
      try {
        AlertDialogHolder.dialog = Main.showViewDialog(currentActivity, dialogView);
        Main.sizeDialog(AlertDialogHolder.dialog, currentActivity, true);
      } catch (Throwable e) {
        AlertDialogHolder.dialog = null;
      }
      return;
    }
    
    if (dialogType == 3) {
      final EditText input = (EditText)dialogView.findViewById(R.id.edit_text1);
      input.setOnKeyListener(new Main.EnterKeyListener());
      input.setVisibility(View.VISIBLE);
      input.addTextChangedListener(new TextWatcher() {
        public final void afterTextChanged(Editable text) {
          // The confirm button stays enabled only while the trimmed name is non-empty.
          Main.enableButton(okayBtn, text.toString().trim().length() != 0);
        }
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public final void onTextChanged(CharSequence s, int start, int before, int count) {}
      });
      input.setText("");
      dialogText.setText(R.string.new15);
      okayBtn.setOnClickListener(new View.OnClickListener() {
        public final void onClick(View v) {
          AlertDialogHolder.dismissDialog();
          if (input.getText().toString().trim().length() > 0) {
            // The trimmed name is appended as a child of currentPath, and onResume creates the
            // folder and lists it.
            currentPath += "/" + input.getText().toString().trim();
            APath.this.onResume();
          }
        }
      });
      try {
        AlertDialogHolder.dialog = Main.showViewDialog(currentActivity, dialogView);
        Main.sizeDialog(AlertDialogHolder.dialog, currentActivity, true);
        Main.fixDialogInput(AlertDialogHolder.dialog);
      } catch (Throwable e) {
        AlertDialogHolder.dialog = null;
      }
    }
  }

  /**
   * Holds the one open dialog so that onPause and the dialog buttons can dismiss it; dismissDialog
   * always clears the field, even when dismiss throws.
   */
  private static final class AlertDialogHolder
  {
    private static AlertDialog dialog;
    
    public static void dismissDialog() {
      if (dialog != null) {
        try {
          dialog.dismiss();
        } catch (Throwable ignored) {}
      }
      dialog = null;
    }
  }
}
