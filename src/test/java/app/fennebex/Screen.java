package app.fennebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the device for the app in Robolectric: starts the launcher activity as Android's launcher
 * does, starts what it asks for, brings Main back when the selector finishes, and waits for the
 * selector's tasks, which run on a real thread.
 */
public class Screen {
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final AtomicInteger running = new AtomicInteger();
    public final ActivityController<? extends Activity> main;
    public ActivityController<? extends Activity> selector;

    public Screen() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0).activityInfo;
        main = start(launch.setClassName(info.packageName, info.name));
    }

    private ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    public Main getMain() {
        return (Main) main.get();
    }

    public ListActivity getSelector() {
        return selector == null ? null : (ListActivity) selector.get();
    }

    /** Taps Main's button and starts the activity that it asks for. */
    public void tapButton() throws Exception {
        main.get().findViewById(R.id.open_button).performClick();
        main.pause();
        selector = start(shadowOf(main.get()).getNextStartedActivity());
        settle();
    }

    /** Taps a row of the selector's list; settle() waits for what it started. */
    public void tapRow(int position) {
        ListView list = getSelector().getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    /** Waits for the tasks, and brings Main back once the selector has finished. */
    public void settle() throws InterruptedException {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        } while (running.get() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        if (selector != null && selector.get().isFinishing()) {
            selector.pause().stop().destroy();
            selector = null;
            main.resume();
        }
    }

    public Bitmap shownImage() {
        ImageView image = main.get().findViewById(R.id.image);
        return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** The selector's rows as they show: the name, and " | " and the detail where there is one. */
    public List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = getSelector().getListAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, getSelector().getListView());
            TextView detail = row.findViewById(R.id.textLine2);
            rows.add(((TextView) row.findViewById(R.id.textLine)).getText()
                    + (detail.getVisibility() == View.VISIBLE ? " | " + detail.getText() : ""));
        }
        return rows;
    }
}
