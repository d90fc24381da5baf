/*
 * Checks where MainActivity sends the user. With no saved install it shows the install-key form;
 * with an install it goes to the initial download while nothing is under the answer keys dir, and
 * to the browser once something is. Also checks the messages the key form shows for an empty key,
 * a refused key, an unreachable server and no network.
 */
package com.norrolin.bcview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class MainActivityTest extends AppTestBase {

    @Test
    public void withoutInstallShowsTheKeyForm() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.txtInstallKey).isShown());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withInstallGoesToTheDownloadOrTheBrowser() throws Exception {
        // Enabled settings are saved, then read back as on a new start.
        enable();
        restart();

        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(InitialDownloadActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("test-id", next.getStringExtra("Id"));
        // MainActivity finishes after forwarding, so Back doesn't return to it.
        assertTrue(first.isFinishing());

        // Once a folder exists under the answer keys, the initial download is skipped.
        new File(Config.getAnswerKeysDir(), "Level 1").mkdirs();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(FileBrowserActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void installKeyAnswers() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText key = activity.findViewById(R.id.txtInstallKey);

        // An empty key is refused before any request is sent.
        activity.onOKButtonClicked(null);
        assertEquals("Please enter a valid install key.", dialogMessage());

        startServer(new File(activity.getFilesDir(), "server"));
        key.setText("ABCD-1234");
        // Pressing Enter in the key field submits like the OK button.
        key.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The empty-key dialog stays the latest until the answer's dialog replaces it, so
        // dialogMessage() isn't null while waiting.
        waitFor("the server's answer", () -> dialogMessage().startsWith("Invalid install key."));
        assertEquals(State.Invalid, Settings.getState());

        server.stop(0);
        // Cleared so that dialogMessage() returns null until the next dialog; for that reason, the
        // wait below calls equals on the string rather than on the message.
        ShadowAlertDialog.reset();
        activity.onOKButtonClicked(null);
        waitFor("the connection error", () -> "Please make sure you have a stable internet connection.".equals(dialogMessage()));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.onOKButtonClicked(null);
        // With no active network, the message comes at once without a request, and the activity
        // stays open.
        assertEquals("Please make sure this device is connected to the internet.", dialogMessage());
        assertFalse(activity.isFinishing());
    }
}
