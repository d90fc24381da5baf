package com.norrolin.bcview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.BCServer;

public class SyncTest extends AppTestBase {
    /**
     * The served folder sits beside the app's files directory, not inside the data directory the
     * app syncs into.
     */
    File folder = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "server");

    void serveFiveFiles() throws Exception {
        // Five answer keys across two levels; "Level 2/Intro" sits straight under a level rather
        // than in a book.
        for (String name : new String[] {"Level 1/Book A/Unit 1", "Level 1/Book A/Unit 2", "Level 1/Book B/Unit 1", "Level 2/Book C/Unit 1", "Level 2/Intro"}) {
            pdf(new File(folder, "AnswerKeys/" + name + ".pdf"), 1);
        }
        // BCServer.files leaves the level-order file out, so the served list still has exactly
        // five entries.
        Files.write(new File(folder, BCServer.LEVEL_ORDER).toPath(), "Level 2\nLevel 1\n".getBytes());
        startServer(folder);
        enable();
    }

    void downloadedAsServed() throws Exception {
        // Mirrors every served file under the same relative name and writes the hash file from the
        // same map, so the app starts in step without downloading.
        for (String name : BCServer.files(folder).keySet()) {
            File file = new File(Config.getDataDir(), name);
            file.getParentFile().mkdirs();
            Files.copy(new File(folder, name).toPath(), file.toPath());
        }
        Api.writeHashFile(BCServer.files(folder));
    }

    /**
     * Passes only if the hash file equals the served list, the data directory holds no extra files
     * (for example a key deleted on the server), and every file matches byte for byte.
     */
    void assertInStep() throws Exception {
        Map<String, String> served = BCServer.files(folder);
        assertEquals(served, Api.readHashFile(Config.getHashFile()));
        assertEquals(served.size(), Util.getFiles(Config.getDataDir()).size());
        for (String name : served.keySet()) {
            assertArrayEquals(name, Files.readAllBytes(new File(folder, name).toPath()), Files.readAllBytes(new File(Config.getDataDir(), name).toPath()));
        }
    }

    /**
     * The list grows on every text change, so messages that are overwritten quickly can still be
     * asserted; call this before the action that changes the text.
     */
    static List<String> record(TextView view) {
        List<String> texts = new ArrayList<>();
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                texts.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        return texts;
    }

    /**
     * Needs a dialog to be showing already; it accepts the most recent one.
     */
    static void answerYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    FileBrowserActivity openBrowserBehindTheCheck() throws Exception {
        FileBrowserActivity browser = openBrowser();
        waitFor("the installation check", () -> text(browser, R.id.txtApiMessage).equals("Status: Invalid"));
        enable();
        return browser;
    }

    @Test
    public void firstDownload() throws Exception {
        serveFiveFiles();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        InitialDownloadActivity download = open(InitialDownloadActivity.class, shadowOf(main).getNextStartedActivity());
        waitFor("the file list", () -> text(download, R.id.textView_NumberToDownload).equals("5 files need to be downloaded."));

        List<String> texts = record(download.txtNumberView);
        download.findViewById(R.id.button_Download).performClick();
        waitFor("the download", () -> shadowOf(download).peekNextStartedActivity() != null);
        assertEquals(FileBrowserActivity.class.getName(), shadowOf(download).getNextStartedActivity().getComponent().getClassName());
        // A count from 0 to 4 proves that at least one progress message appeared before all five
        // finished.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("[0-4] of 5 files downloaded \\(\\d+%\\)")));
        assertEquals("5 files downloaded", text(download, R.id.textView_NumberToDownload));
        assertInStep();

        // Stops at once; reopening with the same intent must then report no connection and keep
        // Download disabled.
        server.stop(0);
        InitialDownloadActivity offline = open(InitialDownloadActivity.class, download.getIntent());
        waitFor("the file list", () -> text(offline, R.id.textView_NumberToDownload).equals("Cannot connect to server."));
        assertFalse(offline.findViewById(R.id.button_Download).isEnabled());
    }

    @Test
    public void checkForUpdates() throws Exception {
        serveFiveFiles();
        downloadedAsServed();
        // Unit 1 is rewritten so its hash changes, Unit 2 is removed, Intro moves into Book C
        // unchanged, and a Level 3 key is added.
        pdf(new File(folder, "AnswerKeys/Level 1/Book A/Unit 1.pdf"), 2);
        new File(folder, "AnswerKeys/Level 1/Book A/Unit 2.pdf").delete();
        new File(folder, "AnswerKeys/Level 2/Intro.pdf").renameTo(new File(folder, "AnswerKeys/Level 2/Book C/Intro.pdf"));
        pdf(new File(folder, "AnswerKeys/Level 3/Unit 1.pdf"), 1);

        FileBrowserActivity browser = openBrowserBehindTheCheck();
        // Only the changed Unit 1 and the new Level 3 key count as updates; the deletion and the
        // move are handled locally before the user answers.
        waitFor("the update check 3 s after opening", () -> text(browser, R.id.txtStatus).equals("2 files need to be updated"));
        File keys = Config.getAnswerKeysDir();
        assertFalse(new File(keys, "Level 1/Book A/Unit 2.pdf").exists());
        assertFalse(new File(keys, "Level 2/Intro.pdf").exists());
        assertTrue(new File(keys, "Level 2/Book C/Intro.pdf").exists());

        List<String> texts = record(browser.txtStatus);
        answerYes();
        waitFor("the download", () -> text(browser, R.id.txtStatus).equals("2 files updated"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Updating ")));
        assertInStep();

        // A second check right after updating must find nothing left to do.
        shadowOf(browser).clickMenuItem(R.id.checkForUpdates);
        waitFor("the second check", () -> text(browser, R.id.txtStatus).equals("All files are up to date"));
    }

    @Test
    public void checkForCorruptedFiles() throws Exception {
        serveFiveFiles();
        downloadedAsServed();
        FileBrowserActivity browser = openBrowserBehindTheCheck();
        waitFor("the update check 3 s after opening", () -> text(browser, R.id.txtStatus).equals("All files are up to date"));

        // Only the file's bytes change and the hash file is left as it was, so only the corruption
        // check can find the damage.
        Files.write(new File(Config.getAnswerKeysDir(), "Level 2/Intro.pdf").toPath(), "damaged".getBytes());
        List<String> texts = record(browser.txtStatus);
        shadowOf(browser).clickMenuItem(R.id.checkForCorruptedFiles);
        // The first answer starts the check of all five files; the second, below, accepts
        // downloading the damaged one.
        answerYes();
        waitFor("the update check", () -> text(browser, R.id.txtStatus).equals("1 file needs to be updated"));
        assertTrue(texts.toString(), texts.contains("5 files checked"));

        answerYes();
        waitFor("the download", () -> text(browser, R.id.txtStatus).equals("1 file updated"));
        assertInStep();
    }
}
