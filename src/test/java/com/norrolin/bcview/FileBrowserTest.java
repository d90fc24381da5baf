/*
 * Drives the file browser and the PDF viewer as a user would. The tests cover folder columns
 * ordered by the level-order file, paging through a password-protected PDF, the recent list across
 * restarts, the installation overlay, the about dialog and the install-key menu item. Each test
 * starts from enabled settings, with PDFs written into the answer keys dir.
 */
package com.norrolin.bcview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class FileBrowserTest extends AppTestBase {

    PDFViewerActivity openFromBrowser(FileBrowserActivity browser) throws Exception {
        Intent intent = shadowOf(browser).getNextStartedActivity();
        PDFViewerActivity viewer = open(PDFViewerActivity.class, intent);
        // Page labels end in "/ 0" until a document is open.
        waitFor("the document", () -> !text(viewer, R.id.textView_PageNumber).endsWith("/ 0"));
        return viewer;
    }

    void closeViewer(FileBrowserActivity browser, PDFViewerActivity viewer) {
        viewer.onBackPressed();
        // Delivers the viewer's result to the browser as returning to it would; the recent-list
        // asserts that follow depend on this.
        shadowOf(browser).receiveResult(new Intent(browser, PDFViewerActivity.class), 0, null);
    }

    @Test
    public void browseColumnsInLevelOrder() throws Exception {
        enable();
        File root = Config.getAnswerKeysDir();
        for (String path : new String[] {"Level 10/Book", "Level 2/Book B/Unit 9", "Level 2/Book B/Unit 10", "Level 2/Book A", "Level 2/Extra"}) {
            new File(root, path).mkdirs();
        }
        pdf(new File(root, "Level 2/Book B/Unit 9/Key.pdf"), 1);
        // Book B, Unit 9, Book A and Unit 10 rank 0 to 3; names the file doesn't list, such as
        // Extra, come after them, ordered by name.
        Files.write(Config.getLevelOrderFile().toPath(), "Book B\nUnit 9\nBook A\nUnit 10\n".getBytes());

        FileBrowserActivity browser = openBrowser();
        assertTrue(items(browser, R.id.list1).matches("Level 10, Level 2|Level 2, Level 10"));

        click(browser, R.id.list1, "Level 2");
        assertEquals("Book B, Book A, Extra", items(browser, R.id.list2));
        click(browser, R.id.list2, "Book B");
        // By name, Unit 10 sorts before Unit 9, so this order comes from the level-order file.
        assertEquals("Unit 9, Unit 10", items(browser, R.id.list3));
        click(browser, R.id.list3, "Unit 9");
        assertEquals("Key", items(browser, R.id.list4));

        click(browser, R.id.list4, "Key");
        Intent viewer = shadowOf(browser).getNextStartedActivity();
        assertEquals(PDFViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(new File(root, "Level 2/Book B/Unit 9/Key.pdf").getPath(), viewer.getStringExtra("filePath"));
        // A file that was never opened starts at page 0, which the viewer shows as page 1.
        assertEquals(0, viewer.getIntExtra("pageNumber", -1));

        // a shorter folder, then a longer one, after a third-column folder was opened
        click(browser, R.id.list2, "Book A");
        click(browser, R.id.list2, "Book B");
        assertEquals("Unit 9, Unit 10", items(browser, R.id.list3));
    }

    @Test
    public void readAPdfPageByPage() throws Exception {
        enable();
        pdf(new File(Config.getAnswerKeysDir(), "Answers.pdf"), 12);

        FileBrowserActivity browser = openBrowser();
        click(browser, R.id.list1, "Answers");
        PDFViewerActivity viewer = openFromBrowser(browser);
        assertEquals("1 / 12", text(viewer, R.id.textView_PageNumber));
        // Steps from page 1 of 12: Next gives 2, +5 gives 7, +5 gives 12, Next stays at 12 because
        // it is the last page, and -5 gives 7.
        String[][] steps = {{"Next", "2 / 12"}, {"+5", "7 / 12"}, {"+5", "12 / 12"}, {"Next", "12 / 12"}, {"-5", "7 / 12"}};
        for (String[] step : steps) {
            int button = step[0].equals("Next") ? R.id.btnNext : step[0].equals("+5") ? R.id.btnNext5 : R.id.btnPrev5;
            viewer.findViewById(button).performClick();
            assertEquals(step[0], step[1], text(viewer, R.id.textView_PageNumber));
        }

        closeViewer(browser, viewer);
        // A file at the top of the answer keys shows no folder part in the recent list.
        assertEquals("Answers", items(browser, R.id.listRecent));
        click(browser, R.id.listRecent, "Answers");
        // Reopened from the recent list at the page it was left on.
        assertEquals("7 / 12", text(openFromBrowser(browser), R.id.textView_PageNumber));

        // With settings holding another password, the protected PDF opens with no pages, and the
        // label reads 1 / 0.
        enable("wrong");
        click(browser, R.id.list1, "Answers");
        PDFViewerActivity locked = open(PDFViewerActivity.class, shadowOf(browser).getNextStartedActivity());
        // There is no waitFor here, because this label never leaves "/ 0".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, locked.pdfView.getPageCount());
        assertEquals("1 / 0", text(locked, R.id.textView_PageNumber));
    }

    @Test
    public void recentFilesNewestFirstKeptAcrossStarts() throws Exception {
        enable();
        pdf(new File(Config.getAnswerKeysDir(), "Level 1/Alpha.pdf"), 3);
        pdf(new File(Config.getAnswerKeysDir(), "Level 2/Beta.pdf"), 3);

        FileBrowserActivity browser = openBrowser();
        click(browser, R.id.list1, "Level 1");
        click(browser, R.id.list2, "Alpha");
        PDFViewerActivity viewer = openFromBrowser(browser);
        viewer.findViewById(R.id.btnNext).performClick();
        closeViewer(browser, viewer);
        click(browser, R.id.list1, "Level 2");
        click(browser, R.id.list2, "Beta");
        closeViewer(browser, openFromBrowser(browser));
        // Newest first, each entry shown with its folder under the answer keys.
        assertEquals("Level 2/Beta, Level 1/Alpha", items(browser, R.id.listRecent));

        restart();
        FileBrowserActivity again = openBrowser();
        assertEquals("Level 2/Beta, Level 1/Alpha", items(again, R.id.listRecent));
        new File(Config.getAnswerKeysDir(), "Level 2/Beta.pdf").delete();
        // Clicking an entry whose file is gone drops it from the list.
        click(again, R.id.listRecent, "Level 2/Beta");
        assertEquals("Level 1/Alpha", items(again, R.id.listRecent));
        click(again, R.id.listRecent, "Level 1/Alpha");
        // Alpha was left after one Next, so it reopens at page index 1.
        assertEquals(1, shadowOf(again).getNextStartedActivity().getIntExtra("pageNumber", -1));
    }

    @Test
    public void installationCheckShowsTheOverlay() throws Exception {
        enable();
        // A check date far in the past makes the restarted settings due for a check.
        SettingsTest.edit("lastCheckedDate:.*", "lastCheckedDate:2000-01-01 00:00:00");
        restart();

        FileBrowserActivity browser = openBrowser();
        // With no server reachable, the check ends as ConnectionError, while the overlay reports
        // the installation as expired.
        waitFor("the check", () -> text(browser, R.id.txtApiMessage).equals("Status: ConnectionError"));
        assertEquals(View.VISIBLE, browser.findViewById(R.id.layoutOverlay).getVisibility());
        assertEquals(View.INVISIBLE, browser.findViewById(R.id.mainLayout).getVisibility());
        assertTrue(text(browser, R.id.txtOverlayMessage).startsWith("This installation is expired."));

        // With a server answering from the files dir's server folder, the check now ends as
        // Invalid.
        startServer(new File(browser.getFilesDir(), "server"));
        browser.onCheckInstallation(null);
        waitFor("the check", () -> text(browser, R.id.txtApiMessage).equals("Status: Invalid"));
        assertEquals("Invalid installation.", text(browser, R.id.txtOverlayMessage));
    }

    @Test
    public void about() throws Exception {
        enable();
        shadowOf(openBrowser()).clickMenuItem(R.id.openAboutDialog);
        // The last-checked time is shown as M/d/yyyy h:mm AM or PM.
        assertTrue(dialogMessage(), dialogMessage().matches("BC View v1.4.2\nId: test-id\nLast Checked: \\d+/\\d+/\\d{4} \\d+:\\d\\d [AP]M\n.*"));
    }

    @Test
    public void changeInstallKey() throws Exception {
        enable();
        FileBrowserActivity browser = openBrowser();
        shadowOf(browser).clickMenuItem(R.id.enterInstallKey);
        // Choosing the item drops the state to Unknown before MainActivity opens.
        assertEquals(State.Unknown, Settings.getState());
        MainActivity main = open(MainActivity.class, shadowOf(browser).getNextStartedActivity());
        assertTrue(main.findViewById(R.id.txtInstallKey).isShown());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
