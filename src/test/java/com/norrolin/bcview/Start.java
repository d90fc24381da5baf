/*
 * Runs the launcher once under Robolectric and prints its screen as text. It then optionally
 * submits an install key and prints the dialog the app answers with.
 */
package com.norrolin.bcview;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts BC View's launcher, MainActivity, in its host here (Robolectric) against the server at
 * -Dbcview.server, and prints what its screen shows; with -Dkey=KEY it types that key, presses
 * Enter and prints the answer. Not part of the test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Walks the view tree depth first, printing each TextView, including EditTexts and Buttons,
     * with its text and any hint; other leaf views print nothing.
     */
    static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(view.getClass().getSimpleName() + ": \"" + text.getText() + "\"" + (text.getHint() == null ? "" : " (" + text.getHint() + ")"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("BC View started against " + Config.serverUrl + ": " + activity.getLocalClassName()
                + (activity.isFinishing() ? " went on to " + shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName() : ""));
        print(activity.findViewById(android.R.id.content));

        String key = System.getProperty("key");
        // Without -Dkey, only the start screen is printed.
        if (key == null)
            return;
        EditText txtInstallKey = activity.findViewById(R.id.txtInstallKey);
        txtInstallKey.setText(key);
        txtInstallKey.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AlertDialog dialog;
        // A ProgressDialog is also an AlertDialog, so it is skipped while waiting for the answer's
        // dialog; this loop has no time limit.
        while ((dialog = ShadowAlertDialog.getLatestAlertDialog()) == null || dialog instanceof ProgressDialog) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
    }
}
