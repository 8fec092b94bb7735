/*
 * Lets the user browse a virtual directory tree built by the FileSource objects in sources and
 * open one entry from it. A click on "/.." lists the parent, a name starting with "/" lists that
 * subdirectory, and any other name is opened. ListTask and OpenTask run the source calls on a
 * background thread and apply results on the UI thread. Each task shows a ProgressHandler dialog.
 * The subclass's BrowserState holds the current directory, entries and selected name across calls.
 * The loading flag stays true while a task runs so clicks are ignored, and a successful open marks
 * the file changed on Main and closes the activity.
 */
package app.fennebex.fs;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.fennebex.Main;
import app.fennebex.R;
import app.fennebex.fs.FileSource.ListResult;
import app.fennebex.fs.FileSource.OpenResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class FileSelectorActivity extends ListActivity {
    /**
     * Starts at "/" with an empty entry list, so the first onResume runs a listing instead of
     * reusing items; selectedName holds the name to highlight again after a relisting or resume.
     */
    public static class BrowserState {
        File directory = new File("/");
        String selectedName = "";
        List<FileSource.Entry> items = new ArrayList<>();
    }

    /**
     * Builds each row from an entry's name and optional detail line, with padding sized in pixels
     * from density-independent values.
     */
    private static class FileAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private List<FileSource.Entry> items;
        private int largePadding;
        private int smallPadding;

        FileAdapter(Context context, List<FileSource.Entry> items) {
            this.context = context;
            this.items = items;
            this.inflater = LayoutInflater.from(this.context);
            // Rounds to the nearest pixel: at density 2.0, 5 * 2.0 + 0.5 = 10.5 gives 10 px small
            // padding and 10 * 2.0 + 0.5 = 20.5 gives 20 px large padding.
            float density = this.context.getResources().getDisplayMetrics().density;
            this.smallPadding = (int) ((5.0f * density) + 0.5f);
            this.largePadding = (int) ((10.0f * density) + 0.5f);
        }

        public int getCount() {
            return this.items.size();
        }

        public Object getItem(int position) {
            return this.items.get(position);
        }

        /**
         * Every row reports id 0; click handling here goes by position, not id.
         */
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View view, ViewGroup parent) {
            // Only inflates when the list gives no recycled row; a recycled row has all its fields
            // and padding set again below.
            if (view == null) {
                view = this.inflater.inflate(R.layout.file_selector_item, null);
            }
            TextView textLine = view.findViewById(R.id.textLine);
            TextView textLine2 = view.findViewById(R.id.textLine2);
            FileSource.Entry item = items.get(position);
            textLine.setText(item.name);
            textLine2.setText(item.detail);
            // A row without detail hides the second line and takes the large vertical padding, so
            // one-line rows are not shorter than two-line rows.
            textLine2.setVisibility(item.detail == null ? View.GONE : View.VISIBLE);
            int vPadding = item.detail == null ? largePadding : smallPadding;
            view.setPadding(largePadding, vPadding, largePadding, vPadding);
            return view;
        }
    }

    /**
     * Lists one directory in the background and, on success, makes it the current directory; the
     * raw AsyncTask types mean params, progress and result pass as Object and are cast back in
     * each callback.
     */
    private class ListTask extends AsyncTask {
        private FileSelectorActivity activity;
        private List<FileSource.Entry> entries = new ArrayList<>();
        private final File directory;
        private ProgressHandler progress;
        private String selectName;

        ListTask(final FileSelectorActivity activity, File directory, String selectName, int title) {
            this.activity = activity;
            this.directory = directory;
            this.selectName = selectName;

            // Sources report progress on the worker thread; routing it through publishProgress
            // delivers it to onProgressUpdate on the UI thread, where the dialog may be touched.
            this.progress = new ProgressHandler(this.activity,
                    title,
                    R.string.gathering_list) {
                @Override
                public void onProgress(Integer val, Integer max) {
                    publishProgress(new Integer[]{val, max});
                }
            };
        }

        /**
         * Every source appends into the same entries list in order, and the first result other
         * than OK stops the loop and is returned; with no sources the result is OK with an empty
         * list.
         */
        protected ListResult scanFiles(Void... params) {
            ListResult res = ListResult.OK;
            for (FileSource source : sources) {
                res = source.listEntries(this.directory, this.entries, this.progress);
                if (res != ListResult.OK) {
                    break;
                }
            }
            return res;
        }

        /**
         * Only an OK result replaces the stored directory and items, so after any error the
         * previous listing stays on screen. Results outside the switch, such as CANCELED, show no
         * message.
         */
        protected void showResult(ListResult result) {
            String errorMessage = null;
            progress.dismissDialog();
            switch (result) {
                case OK:
                    getState().directory = directory;
                    getState().items = entries;
                    refreshList();
                    // When moving up, selectName is "/" plus the directory just left, so that
                    // directory's entry is highlighted in the parent listing.
                    if (selectName.length() > 0) {
                        selectByName(selectName);
                    }
                    break;
                case INVALID_INFO:
                    errorMessage = getString(R.string.file_select_invalid_info);
                    break;
                case FAIL:
                    errorMessage = getString(R.string.file_select_failed);
                    break;
                case UNABLE_CONNECT:
                    errorMessage = getString(R.string.file_select_unable_connect1);
                    break;
            }
            if (errorMessage != null) {
                // The specific reason is inserted into the general update-error format string
                // before it is shown.
                errorMessage = String.format(getString(R.string.file_select_update_error), errorMessage);
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
            }
            // Cleared only after the new list is in place, so no click can use a half-updated
            // state.
            loading = false;
        }

        protected void updateProgress(Integer... values) {
            progress.updateProgress(values[0], values[1]);
        }

        /**
         * Runs on the worker thread; the other AsyncTask callbacks in this class run on the UI
         * thread.
         */
        protected Object doInBackground(Object[] params) {
            return scanFiles((Void[]) params);
        }

        protected void onPostExecute(Object result) {
            showResult((ListResult) result);
        }

        /**
         * loading is set before the background work starts. The dialog is only shown when canList
         * accepts the directory; otherwise updateProgress returns early because the dialog is
         * null.
         */
        protected void onPreExecute() {
            loading = true;
            if (canList(directory)) {
                progress.showDialog();
            }
        }

        protected void onProgressUpdate(Object[] values) {
            updateProgress((Integer[]) values);
        }
    }

    /**
     * Hands one selected entry to the sources in the background and, on success, closes the
     * selector.
     */
    private class OpenTask extends AsyncTask {
        private FileSelectorActivity activity;
        FileSource.Entry entry;
        private ProgressHandler progress;

        OpenTask(final FileSelectorActivity activity, FileSource.Entry entry) {
            this.activity = activity;
            this.entry = entry;

            this.progress = new ProgressHandler(this.activity,
                    R.string.accessing_web,
                    R.string.downloading_image) {
                @Override
                public void onProgress(Integer val, Integer max) {
                    publishProgress(new Integer[]{val, max});
                }
            };
        }

        /**
         * The first source that answers anything but TRY_OTHER_SOURCE decides the result; if every
         * source defers, or there are none, the result is FAIL.
         */
        protected OpenResult resolveEntry(Void... params) {
            for (FileSource source : sources) {
                OpenResult res = source.openEntry(entry, progress);
                if (res == OpenResult.TRY_OTHER_SOURCE) {
                    continue;
                }
                return res;
            }
            return OpenResult.FAIL;
        }

        protected void showOpenResult(OpenResult result) {
            String errorMessage = null;
            progress.dismissDialog();
            switch (result) {
                case OK:
                    break;
                case FAIL:
                    errorMessage = getString(R.string.file_select_failed);
                    break;
                case UNABLE_CONNECT1:
                    errorMessage = getString(R.string.file_select_unable_connect1);
                    break;
                case UNABLE_CONNECT2:
                    errorMessage = getString(R.string.file_select_unable_connect2);
                    break;
                case INVALID_INFO:
                    errorMessage = getString(R.string.file_select_invalid_info);
                    break;
                case NOT_AVAILABLE:
                    errorMessage = getString(R.string.file_select_not_available);
                    break;
                case UNSUPPORTED_FORMAT:
                    errorMessage = getString(R.string.file_select_unsupported_format);
                    break;
            }
            if (errorMessage != null) {
                errorMessage = String.format(getString(R.string.file_select_open_error), errorMessage);
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
            }
            loading = false;
            // Checked after loading is cleared and the dialog dismissed; only success flags the
            // file as changed on Main and closes this activity.
            if (result == OpenResult.OK) {
                Main.instance.setFileChanged(true);
                FileSelectorActivity.this.finish();
            }
        }

        protected void updateProgress(Integer... values) {
            progress.updateProgress(values[0], values[1]);
        }

        protected Object doInBackground(Object[] params) {
            return resolveEntry((Void[]) params);
        }

        protected void onPostExecute(Object result) {
            showOpenResult((OpenResult) result);
        }

        protected void onPreExecute() {
            loading = true;
            // Uses the stored current directory, since the entry being opened was listed from it.
            if (canList(getState().directory)) {
                progress.showDialog();
            }
        }

        protected void onProgressUpdate(Object[] values) {
            updateProgress((Integer[]) values);
        }
    }

    /**
     * Owns the progress dialog for one task. It is the ProgressListener polled by source code and
     * the cancel listener of the dialog it shows.
     */
    abstract static class ProgressHandler implements DialogInterface.OnCancelListener, ProgressListener {
        private Context context;
        private final int titleRes;
        private final int messageRes;
        /**
         * Stays null until showDialog runs, and updateProgress ignores every call until then.
         */
        private ProgressDialog dialog = null;
        private long updateTime = 0;
        int lastProgress = 0;
        /**
         * Written on the UI thread by onCancel and read on the worker thread through isCancelled,
         * which is why it is volatile.
         */
        volatile boolean cancelled = false;

        ProgressHandler(Context context, int titleRes, int messageRes) {
            this.context = context;
            this.titleRes = titleRes;
            this.messageRes = messageRes;
        }

        private ProgressDialog createDialog() {
            ProgressDialog dialog = new ProgressDialog(context);
            dialog.setTitle(context.getString(titleRes));
            dialog.setMessage(context.getString(messageRes));
            dialog.setOnCancelListener(this);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        void showDialog() {
            dialog = createDialog();
            dialog.show();
            // Records the time so the first progress update is held back for 500 ms after the
            // dialog appears.
            updateTime = System.nanoTime();
        }

        void updateProgress(int val, int max) {
            if (dialog == null) {
                return;
            }
            if (isCancelled()) {
                return;
            }
            long time = System.nanoTime();
            // Throttles updates to at most one per 500 ms (500,000,000 ns); skipped values are not
            // queued.
            if (time - updateTime < 500000000) {
                return;
            }
            updateTime = time;
            // Swaps an indeterminate dialog for a horizontal bar only when progress since the last
            // update is under a third of max. With max 900 and lastProgress 0, val 200 gives 600 <
            // 900 and switches, but val 400 gives 1200 and keeps the spinner.
            if (dialog.isIndeterminate() && ((val - lastProgress) * 3 < max)) {
                dialog.dismiss();
                // A new dialog is built because the progress style is set before a dialog is
                // shown.
                dialog = createDialog();
                dialog.setIndeterminate(false);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.show();
            }
            if (!dialog.isIndeterminate()) {
                dialog.setMax(max);
                dialog.setProgress(val);
            }
            // Updated on every call that passes the throttle, so the next jump is measured from
            // here.
            lastProgress = val;
        }

        void dismissDialog() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * After the flag is set, the cancelable dialog is replaced by a non-cancelable "canceling"
         * dialog that stays until the task's result handler calls dismissDialog.
         */
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            cancelled = true;
            dialog.dismiss();
            dialog = new ProgressDialog(context);
            dialog.setTitle(context.getString(titleRes));
            dialog.setMessage(context.getString(R.string.canceling));
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    abstract BrowserState getState();

    abstract boolean canList(File directory);

    /**
     * Counts parent steps up to the root: "/a/b" has parents "/a" and "/", giving depth 2.
     */
    int getDepth(File file) {
        int depth = 0;
        while ((file = file.getParentFile()) != null) {
            depth++;
        }
        return depth;
    }

    List<FileSource.Entry> getItems() {
        return getState().items;
    }

    /**
     * Subclasses fill this list; its order is the order used for listing and opening.
     */
    protected List<FileSource> sources = new ArrayList<>();
    private boolean loading = false;

    abstract int getTitleRes();

    /**
     * Highlights the first entry whose name matches exactly; if none matches, the selection is
     * left as it was.
     */
    private void selectByName(String name) {
        if (name.length() > 0) {
            int index = 0;
            for (FileSource.Entry item : getItems()) {
                if (item.name.equals(name)) {
                    getListView().setSelection(index);
                    return;
                }
                index++;
            }
        }
    }

    private void refreshList() {
        // The adapter gets a copy, so later changes to the state's list do not reach a list that
        // is already on screen.
        setListAdapter(new FileAdapter(this, new ArrayList<>(getItems())));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Ignored while a task runs, so only one list or open task is in flight from clicks.
        if (loading) {
            return;
        }
        String name = getItems().get(position).name;
        if (name.equals("/..")) {
            File parent = getState().directory.getParentFile();
            if (parent != null) {
                // The child name passed is "/" plus the current directory's name, matching how
                // directory entries are named, so the parent listing highlights where the user
                // came from.
                new ListTask(this, parent, "/" + getState().directory.getName(), getTitleRes()).execute(new Void[0]);
            }
        } else if (name.startsWith("/")) {
            // Directory names already begin with "/", so "/books" plus "/new" gives "/books/new".
            new ListTask(this, new File(getState().directory.getPath() + name), "", getTitleRes()).execute(new Void[0]);
        } else {
            // Stored before opening so a later onResume highlights the same entry again.
            getState().selectedName = name;
            new OpenTask(this, getItems().get(position)).execute(new Void[0]);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reuses stored items when there are any; otherwise it lists the stored directory and asks
        // for the stored name to be selected.
        if (getItems().size() > 0) {
            refreshList();
            // Posted, so it selects after the list's first layout, which drops an earlier selection.
            getListView().post(() -> selectByName(getState().selectedName));
        } else {
            new ListTask(this, getState().directory, getState().selectedName, getTitleRes()).execute(new Void[0]);
        }
    }
}
