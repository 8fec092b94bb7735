/*
 * Tests the parts beneath the jobs one at a time: WebSource's list results and fetches, the
 * progress handler's throttling and style, the order in which the selector asks its sources, and
 * PathUtils.getExtension. Each test gets a fresh BrowserState, a SiteServer whose address is in
 * site_url, and a WebSource on the application context. Only tasksStopAtTheFirstSourceThatDecides
 * starts the activities, through a Screen. listener builds a ProgressListener with a fixed answer,
 * so cancellation can be forced without a dialog.
 */
package app.fennebex.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;

import app.fennebex.R;
import app.fennebex.Screen;
import app.fennebex.SiteServer;
import app.fennebex.fs.FileSource.ListResult;
import app.fennebex.fs.FileSource.OpenResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules that the jobs rest on, a test a part.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private SiteServer site;
    private WebSource source;

    @Before
    public void setUp() throws Exception {
        WebSelectorActivity.state = new FileSelectorActivity.BrowserState();
        site = new SiteServer();
        source = new WebSource(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        site.close();
    }

    private static ProgressListener listener(boolean cancelled) {
        return new ProgressListener() {
            public boolean isCancelled() {
                return cancelled;
            }

            public void onProgress(Integer val, Integer max) {
            }
        };
    }

    private static ProgressDialog dialog() {
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void listEntriesKeepsToItsTreeAndTellsWhatWentWrong() {
        List<FileSource.Entry> entries = new ArrayList<>();
        // A directory outside /web is not this source's, so the result is OK and nothing is added.
        assertEquals(ListResult.OK, source.listEntries(new File("/other/colors"), entries, listener(false)));
        assertTrue(entries.isEmpty());
        // "/sizes" is not among getNames, and the result is FAIL.
        assertEquals(ListResult.FAIL, source.listEntries(new File("/web/sizes"), entries, listener(false)));
        site.answers.put("/colors.html", exchange -> SiteServer.send(exchange, 200, "<p>No files</p>".getBytes()));
        // A page that the pattern does not match at all gives INVALID_INFO.
        assertEquals(ListResult.INVALID_INFO, source.listEntries(new File("/web/colors"), entries, listener(false)));
        site.answers.clear();
        // A listener that is already cancelled gives CANCELED even when the page is served
        // normally.
        assertEquals(ListResult.CANCELED, source.listEntries(new File("/web/colors"), entries, listener(true)));
    }

    @Test
    public void fetchGivesNullForUndecodableTextAndACancelledDownloadLeavesNoFile() {
        site.answers.put("/bad.html", exchange -> SiteServer.send(exchange, 200, new byte[]{(byte) 0xff, (byte) 0xfe}));
        // The bytes 0xff and 0xfe cannot appear in valid UTF-8, so decoding fails and fetchText
        // gives null.
        assertNull(source.fetchText(source.toUrl("bad.html"), "UTF-8", listener(false)));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "red.png");
        // A cancelled download still returns true, which openEntry relies on, and leaves neither
        // the target nor its .tmp file.
        assertTrue(source.downloadFile(source.toUrl("red.png"), file, listener(true)));
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".tmp").exists());
    }

    @Test
    public void progressDropsQuickUpdatesTurnsHorizontalOnSmallStepsAndStopsOnCancel() throws Exception {
        FileSelectorActivity.ProgressHandler progress = new FileSelectorActivity.ProgressHandler(
                RuntimeEnvironment.getApplication(), R.string.accessing_web, R.string.downloading_image) {
            public void onProgress(Integer val, Integer max) {
            }
        };
        progress.showDialog();
        // An update right after showDialog is dropped, and each 510 ms sleep lets the next update
        // through.
        progress.updateProgress(100, 900);
        assertEquals(0, progress.lastProgress);
        Thread.sleep(510);
        progress.updateProgress(400, 900);
        // After the first update gets through, 400 of 900 is recorded but the dialog stays
        // indeterminate.
        assertTrue(dialog().isIndeterminate());
        assertEquals(400, progress.lastProgress);
        Thread.sleep(510);
        progress.updateProgress(600, 900);
        // The step from 400 to 600 switches the dialog to a bar that shows 600.
        assertFalse(dialog().isIndeterminate());
        assertEquals(600, dialog().getProgress());
        dialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(510);
        progress.updateProgress(700, 900);
        // After the cancel, later updates are ignored, so lastProgress stays at 600.
        assertEquals(600, progress.lastProgress);
    }

    /**
     * Builds a fake source that adds its label to asked on every call and returns fixed results.
     */
    private static FileSource source(String label, ListResult list, OpenResult open, List<String> asked) {
        return new FileSource() {
            public ListResult listEntries(File dir, List<Entry> entries, ProgressListener listener) {
                asked.add(label);
                return list;
            }

            OpenResult openEntry(Entry entry, ProgressListener listener) {
                asked.add(label);
                return open;
            }
        };
    }

    @Test
    public void tasksStopAtTheFirstSourceThatDecides() throws Exception {
        // Presetting the state opens the selector at /web/colors with an up row and red.png,
        // without fetching anything.
        WebSelectorActivity.state.directory = new File("/web/colors");
        WebSelectorActivity.state.items = Arrays.asList(new FileSource.Entry("/.."), new FileSource.Entry("red.png"));
        Screen screen = new Screen();
        screen.tapButton();
        List<FileSource> sources = ((FileSelectorActivity) screen.getSelector()).sources;
        List<String> asked = new ArrayList<>();
        sources.clear();
        sources.add(source("a", ListResult.OK, OpenResult.TRY_OTHER_SOURCE, asked));
        sources.add(source("b", ListResult.FAIL, OpenResult.UNSUPPORTED_FORMAT, asked));
        sources.add(source("c", ListResult.OK, OpenResult.NOT_AVAILABLE, asked));
        // Opening red.png asks a, which answers TRY_OTHER_SOURCE, and then b, whose
        // UNSUPPORTED_FORMAT ends the open before c.
        screen.tapRow(1);
        screen.settle();
        assertEquals("Could not open the file: unsupported format", ShadowToast.getTextOfLatestToast());
        // Listing goes on past a's OK to b, and b's FAIL ends it before c, which gives the two
        // pairs in asked.
        screen.tapRow(0);
        screen.settle();
        assertEquals("Could not update the list: failed", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("a", "b", "a", "b"), asked);
        // With only a left, every source says TRY_OTHER_SOURCE, and the open ends as failed.
        sources.subList(1, 3).clear();
        screen.tapRow(1);
        screen.settle();
        assertEquals("Could not open the file: failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void extensionsComeFromTheBaseName() {
        // The extension comes only from the last part of the path, with "/" or "\\" as the
        // separator. A trailing dot gives an empty extension, and null gives null.
        assertEquals("", PathUtils.getExtension("/foo.bar/baz"));
        assertEquals("png", PathUtils.getExtension("C:\\web\\red.png"));
        assertEquals("", PathUtils.getExtension("C:\\foo.bar\\baz"));
        assertEquals("", PathUtils.getExtension("/web/red."));
        assertNull(PathUtils.getExtension(null));
    }
}
