package app.fennebex.fs;

import android.os.Bundle;

import app.fennebex.R;

import java.io.File;

/**
 * The selector over the web source. The state is static, so the listing outlives the activity.
 */
public class WebSelectorActivity extends FileSelectorActivity {
    static BrowserState state = new BrowserState();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getTitleRes());
        sources.add(new WebSource(this));
    }

    BrowserState getState() {
        return state;
    }

    int getTitleRes() {
        return R.string.file_select_title;
    }

    boolean canList(File directory) {
        // Only the folders below the root path fetch a page.
        return getDepth(directory) > 1;
    }
}
