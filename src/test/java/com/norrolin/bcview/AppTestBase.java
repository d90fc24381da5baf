/*
 * Shared set-up for the Robolectric tests. Before each test, the app's files dir is pointed at the
 * test application's, and the Settings and RecentFiles statics are loaded again. Helpers then
 * write settings, start a server over a folder, open activities, and read or click their views and
 * dialogs. waitFor idles the main looper between polls, so results that background work posts are
 * delivered. stopApp waits out the browser's delayed check and the serial AsyncTask queue before
 * it stops the server.
 */
package com.norrolin.bcview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;
import android.util.JsonReader;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.BCServer;

/**
 * What the tests share: each starts the app afresh in its own files dir, may run the server
 * stand-in over a folder, and waits for the app's background work as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    HttpServer server;
    /**
     * The time openBrowser ran; it stays 0 when no browser opened, and then stopApp doesn't wait.
     */
    long browserOpened;

    @Before
    public void startApp() throws Exception {
        Config.setFilesDir(RuntimeEnvironment.getApplication().getFilesDir().getPath());
        restart();
    }

    /** Reads the settings and recent files again, as a new start of the app does. */
    static void restart() throws Exception {
        for (Class<?> c : new Class<?>[] {Settings.class, RecentFiles.class}) {
            // Robolectric's instrumentation gives each class this method, which runs its static
            // initializer again, so the class reads its file afresh.
            Method staticInitializer = c.getDeclaredMethod("__staticInitializer__");
            staticInitializer.setAccessible(true);
            staticInitializer.invoke(null);
        }
    }

    /** Tests begin behind the licence check: Enabled settings, whose PDF password is "secret". */
    static void enable() throws Exception {
        enable("secret");
    }

    static void enable(String password) throws Exception {
        // A 16-byte IV, the block size that CBC needs, Base64-encoded without line breaks, as
        // AES(String, String) decodes it.
        String iv = Base64.encodeToString(new byte[16], Base64.NO_WRAP);
        // The password is stored encrypted with a BiC_ prefix; SettingsTest expects decodePassword
        // to give back the bare password.
        String pw = new AES(Config.KEY, iv).encrypt("BiC_" + password);
        Settings.load(new JsonReader(new StringReader(
                "{\"id\":\"test-id\",\"iv\":\"" + iv + "\",\"pw\":\"" + pw + "\",\"status\":\"Enabled\"}")));
        // Saved so that restart() reads these settings back from the file.
        Settings.save();
    }

    void startServer(File folder) throws IOException {
        // Port 0 lets the server pick a free port, which is read back for serverUrl.
        server = BCServer.start(folder, 0);
        Config.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    FileBrowserActivity openBrowser() {
        browserOpened = System.currentTimeMillis();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileBrowserActivity.class).putExtra("Id", Settings.getId());
        return open(FileBrowserActivity.class, intent);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views are laid out.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < deadline);
            // Idling runs what background work posted to the main thread; polls come 20 ms apart,
            // and the test fails after 20 s.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String items(Activity activity, int id) {
        ListView list = activity.findViewById(id);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items appear by their toString, so BCFile entries show names without their
            // extension, and recent entries show their folders too.
            items.append(i == 0 ? "" : ", ").append(list.getAdapter().getItem(i));
        }
        return items.toString();
    }

    static void click(Activity activity, int id, String item) {
        ListView list = activity.findViewById(id);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(item)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(item + " not in " + items(activity, id));
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    static void pdf(File file, int pages) throws IOException {
        file.getParentFile().mkdirs();
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage());
            }
            // The user password is "secret", matching enable()'s default, so a viewer with other
            // settings can't open the file.
            document.protect(new StandardProtectionPolicy("owner", "secret", new AccessPermission()));
            document.save(file);
        }
    }

    @After
    public void stopApp() throws Exception {
        // A browser's update check 3 s after it opened finds no install, rather than reaching into
        // the next test; the app's background tasks end here too.
        Settings.setState(State.Unknown);
        // This returns at once when no browser opened in the test, since browserOpened is then 0.
        waitFor("the browser's update check", () -> System.currentTimeMillis() > browserOpened + 3500);
        CountDownLatch tasksDone = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown runs only after
        // every task queued before it; a timeout after 20 s doesn't fail the test.
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        tasksDone.await(20, TimeUnit.SECONDS);
        if (server != null)
            server.stop(0);
        Config.serverUrl = System.getProperty("bcview.server");
    }
}
