/*
 * Drives the whole app through Screen against a SiteServer, with one scenario per test: opening
 * the selector, browsing into a scraped page, going up, opening an image, errors and cancellation.
 * Each test starts with a fresh static BrowserState and a new server whose address is stored in
 * site_url before Screen starts Main, so no listing carries over between tests. Rows are compared
 * as Screen.rows renders them, with directories beginning with "/" and details after " | ".
 */
package app.fennebex.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;

import app.fennebex.Screen;
import app.fennebex.SiteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * One test a job, through Main, the web selector and the web source against stubs/site.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The root listing is the up entry followed by the two folders from WebSource.getNames.
     */
    private static final List<String> ROOT = Arrays.asList("/..", "/colors", "/shapes");
    /**
     * These are the entries scraped from colors.html in stubs/site; colors.txt is listed even
     * though its extension is not an image one.
     */
    private static final List<String> COLORS = Arrays.asList("/..", "red.png | Red, 64 x 48",
            "green.png | Green, 48 x 64", "colors.txt | Notes on the colours");
    private SiteServer site;
    private Screen screen;

    @Before
    public void setUp() throws Exception {
        // state is static and outlives the activities, so it is replaced before each test.
        WebSelectorActivity.state = new FileSelectorActivity.BrowserState();
        site = new SiteServer();
        screen = new Screen();
    }

    @After
    public void tearDown() {
        site.close();
    }

    /**
     * tapRow only starts the work, and settle then waits for the background tasks and the main
     * looper.
     */
    private void tap(int position) throws InterruptedException {
        screen.tapRow(position);
        screen.settle();
    }

    private ProgressDialog latestDialog() {
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void startOpensTheSelectorAtTheRoot() throws Exception {
        assertNull(screen.shownImage());
        screen.tapButton();
        assertEquals("Select a file", screen.getSelector().getTitle().toString());
        assertEquals(Arrays.asList("/web"), screen.rows());
    }

    @Test
    public void browseListsTheFoldersThenTheScrapedPage() throws Exception {
        screen.tapButton();
        // Row 0 is /web, and listing it shows no progress dialog because canList admits only the
        // folders below the root path.
        tap(0);
        assertEquals(ROOT, screen.rows());
        assertNull(ShadowDialog.getLatestDialog());
        tap(1);
        assertEquals(COLORS, screen.rows());
        // The dialog for the page fetch was shown with this message and is closed once the listing
        // is in.
        assertEquals("Gathering the list…", shadowOf(latestDialog()).getMessage().toString());
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void upListsTheParentAndSelectsTheFolderLeft() throws Exception {
        screen.tapButton();
        tap(0);
        // Row 2 enters /shapes, and the next tap on row 0, "/..", goes back up to /web.
        tap(2);
        tap(0);
        assertEquals(ROOT, screen.rows());
        // Position 2 is /shapes, the folder just left.
        assertEquals(2, screen.getSelector().getListView().getSelectedItemPosition());
    }

    @Test
    public void openShowsTheImageAndTheSelectorKeepsItsListing() throws Exception {
        screen.tapButton();
        tap(0);
        tap(1);
        // Row 2 is green.png, which is 48 x 64, so the assertions below tell it apart from
        // red.png.
        tap(2);
        // A successful open finishes the selector, and settle brings Main back, which shows the
        // file.
        assertNull(screen.getSelector());
        assertEquals(48, screen.shownImage().getWidth());
        assertEquals(64, screen.shownImage().getHeight());
        // Reopening must show the kept listing and selection without sending any new request to
        // the server.
        int requests = site.requests.get();
        screen.tapButton();
        assertEquals(COLORS, screen.rows());
        assertEquals(2, screen.getSelector().getListView().getSelectedItemPosition());
        assertEquals(requests, site.requests.get());
    }

    @Test
    public void errorsShowAToastAndChangeNothing() throws Exception {
        screen.tapButton();
        tap(0);
        // A 404 for the page becomes the "unable to connect" message, and the shown list stays at
        // the root.
        site.answers.put("/colors.html", exchange -> SiteServer.send(exchange, 404, new byte[0]));
        tap(1);
        assertEquals("Could not update the list: unable to connect to the site", ShadowToast.getTextOfLatestToast());
        assertEquals(ROOT, screen.rows());
        site.answers.clear();
        tap(1);
        // Row 3 is colors.txt; "txt" is not in IMAGE_EXTENSIONS, so openEntry returns
        // UNSUPPORTED_FORMAT without downloading.
        tap(3);
        assertEquals("Could not open the file: unsupported format", ShadowToast.getTextOfLatestToast());
        assertEquals(COLORS, screen.rows());
        site.answers.put("/red.png", exchange -> SiteServer.send(exchange, 404, new byte[0]));
        // Row 1 is red.png, whose download now gets a 404, so openEntry returns UNABLE_CONNECT2.
        tap(1);
        assertEquals("Could not open the file: unable to download the file", ShadowToast.getTextOfLatestToast());
        // The failed download leaves no temporary file behind.
        assertFalse(new File(screen.getSelector().getFilesDir(), "image.png.tmp").exists());
        assertNull(screen.shownImage());
    }

    /**
     * Holds the server's answer for path until the dialog has been cancelled, so the cancel
     * arrives while the task is still waiting on the fetch. It then releases the answer, checks
     * that the dialog closes and removes the handler.
     */
    private void cancelWhileFetching(String path, int position) throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        site.answers.put(path, exchange -> {
            try {
                release.await();
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
            SiteServer.serve(exchange);
        });
        screen.tapRow(position);
        latestDialog().cancel();
        // Running the main looper delivers the cancel to the dialog's listener, which changes the
        // message.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Canceling…", shadowOf(latestDialog()).getMessage().toString());
        release.countDown();
        screen.settle();
        assertFalse(latestDialog().isShowing());
        site.answers.remove(path);
    }

    @Test
    public void cancelEndsTheListingAndTheOpenWithNoChange() throws Exception {
        screen.tapButton();
        tap(0);
        // A cancelled listing leaves the root rows in place.
        cancelWhileFetching("/colors.html", 1);
        assertEquals(ROOT, screen.rows());
        tap(1);
        // A cancelled open leaves the listing, shows no image and raises no toast.
        cancelWhileFetching("/red.png", 1);
        assertEquals(COLORS, screen.rows());
        assertNull(screen.shownImage());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
