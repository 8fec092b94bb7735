/*
 * Runs the app as a text console. main runs the run test through JUnit, prints each failure's
 * trace and exits with 0 only on success. Each pass of the loop prints any new toast, then either
 * Main's button label and image size or the selector's title and numbered rows, and reads one
 * command from standard input. "b" taps the button, "back" presses back, a row number taps that
 * row, and "q" or end of input stops. Any other input just redraws the screen.
 */
package app.fennebex;

import android.graphics.Bitmap;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

/**
 * The start, a stand-in for the device's screen: runs the app in Robolectric, its host, prints
 * what the screen shows and reads taps from standard input.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Screen screen = new Screen();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Counts the toasts already printed, so each toast shows once; if several appear in one
        // step, only the latest text is printed.
        int toasts = 0;
        while (true) {
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (screen.selector == null) {
                Bitmap image = screen.shownImage();
                System.out.println("Main: [" + ((TextView) screen.getMain().findViewById(R.id.open_button)).getText()
                        + "]  image: " + (image == null ? "none" : image.getWidth() + " x " + image.getHeight()));
                System.out.println("(b taps the button, q quits)");
            } else {
                System.out.println(screen.getSelector().getTitle());
                List<String> rows = screen.rows();
                // The selected row is marked with " > ", for example the folder that going up has
                // returned to.
                int selected = screen.getSelector().getListView().getSelectedItemPosition();
                for (int i = 0; i < rows.size(); i++) {
                    System.out.println((i == selected ? " > " : "   ") + (i + 1) + ". " + rows.get(i));
                }
                System.out.println("(a row's number taps it, back leaves, q quits)");
            }
            String line = in.readLine();
            String tap = line == null ? "q" : line.trim();
            // Allowing at most nine digits keeps parseInt from overflowing. "3" gives row 2, while
            // "0" or any non-number gives -1 and is ignored.
            int row = tap.matches("\\d{1,9}") ? Integer.parseInt(tap) - 1 : -1;
            if (tap.equals("q")) {
                return;
            } else if (tap.equals("b") && screen.selector == null) {
                screen.tapButton();
            } else if (tap.equals("back") && screen.selector != null) {
                screen.getSelector().onBackPressed();
                // settle waits for the selector's tasks and brings Main back if the back press
                // finished the selector.
                screen.settle();
            } else if (row >= 0 && screen.selector != null && row < screen.rows().size()) {
                screen.tapRow(row);
                screen.settle();
            }
        }
    }
}
