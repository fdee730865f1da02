/*
 * Shows one-time notices chosen by a numeric type. Callers pass a NoteRequest to tryStartNote,
 * which stores it as the pending request and checks the Pref flag for its type; when the flag is
 * set it opens this screen from a background thread and returns false, otherwise it returns true.
 * A request is marked inactive after its first pass, so later calls with it return true without
 * opening anything. On start the screen reads the pending request to pick its message, and its
 * button clears the matching Pref flag and saves it so that notice is not opened again.
 */
package com.dorbevia.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ANote extends AppCompatActivity {

    /**
     * Last request passed to tryStartNote; onCreate reads it to decide what to show.
     */
    private static NoteRequest pendingRequest = null;

    public static final class NoteRequest {
        private int type;
        /**
         * True from construction until the first tryStartNote call with this request.
         */
        private boolean active;

        public NoteRequest(int type) {
            this.type = type;
            active = true;
        }
    }

    /**
     * Returns false when a notice is being opened and true when nothing is opened, either because
     * the request was already used or because its type's Pref flag is off.
     */
    public static boolean tryStartNote(NoteRequest request) {
        if (request.active) {
            pendingRequest = request;
            // Types 1 to 7 take their Pref flag; any other type leaves active true, so the screen
            // is still opened.
            switch (pendingRequest.type) {
                case 1:
                    pendingRequest.active = Pref.showNote2253;
                    break;
                case 2:
                    pendingRequest.active = Pref.showNote2256;
                    break;
                case 3:
                    pendingRequest.active = Pref.showNote2691;
                    break;
                case 4:
                    pendingRequest.active = Pref.showNote2783;
                    break;
                case 5:
                    pendingRequest.active = Pref.showNote4130;
                    break;
                case 6:
                    pendingRequest.active = Pref.showNote3601;
                    break;
                case 7:
                    pendingRequest.active = Pref.showNote5122;
                    break;
            }
            if (pendingRequest.active) {
                try {
                    // The screen is started from a new thread after 200 ms, so the caller is not
                    // held up; a failure to start the thread is ignored.
                    new Thread() {
                        final public void run() {
                            AppUtils.sleep(200);
                            AppUtils.startActivity(new Intent(AppUtils.context, ANote.class));
                        }
                    }.start();
                } catch (Throwable e) {
                }
                // The request is marked used whether or not the screen opened.
                pendingRequest.active = false;
                return false;
            } else {
                pendingRequest.active = false;
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        AppUtils.init(getApplicationContext());

        // SET THEME
        setTheme(AppUtils.getThemeId());

        super.onCreate(savedInstanceState);


        try {

            setContentView(R.layout.activity_note);

        } catch (Throwable e) {
            finish();
            return;
        }

        // Opened without a pending request, or with type 0, the screen closes straight away.
        if ((pendingRequest == null) || (pendingRequest.type == 0)) {

            finish();

        } else {

            // Types outside 1 to 7 keep this empty message.
            String msgText = "";
            switch (pendingRequest.type) {
                case 1:
                    msgText = AppUtils.getString(R.string.s2253);
                    break;
                case 2:
                    msgText = AppUtils.getString(R.string.s2256);
                    break;
                case 3:
                    msgText = AppUtils.getString(R.string.s2691);
                    break;
                case 4:
                    msgText = AppUtils.getString(R.string.s2783);
                    break;
                case 5:
                    msgText = AppUtils.getString(R.string.s4130);
                    break;
                case 6:
                    msgText = AppUtils.getString(R.string.s3601);
                    break;
                case 7:
                    msgText = AppUtils.getString(R.string.s5122);
                    break;
            }

            ((TextView) findViewById(R.id.note_text)).setText(msgText);

            Button cancelButton = (Button) findViewById(R.id.note_canc);
            Main.setButtonText(cancelButton, R.string.s2252);
            Main.enableButton(cancelButton, true);
            // The click handler takes the type from the request stored on the button.
            cancelButton.setTag(pendingRequest);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                final public void onClick(View button) {
                    switch (((NoteRequest) button.getTag()).type) {
                        case 1:
                            Pref.showNote2253 = false;
                            break;
                        case 2:
                            Pref.showNote2256 = false;
                            break;
                        case 3:
                            Pref.showNote2691 = false;
                            break;
                        case 4:
                            Pref.showNote2783 = false;
                            break;
                        case 5:
                            Pref.showNote4130 = false;
                            break;
                        case 6:
                            Pref.showNote3601 = false;
                            break;
                        case 7:
                            Pref.showNote5122 = false;
                            break;
                    }
                    // The cleared flag is saved so it persists, then the screen closes after 50
                    // ms.
                    Pref.save();
                    new Handler().postDelayed(new Runnable() {
                        final public void run() {
                            finish();
                        }
                    }, 50);
                }
            });
        }
    }

}
