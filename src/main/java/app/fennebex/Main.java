/*
 * Shows the main screen, whose button starts the web file selector, and displays the image picked
 * there. WebSource.openEntry hands the downloaded file over through the static instance and
 * setFile. The flag from setFileChanged makes the next onResume decode that file into the image
 * view and clear itself, so a file must be set before the flag is raised.
 */
package app.fennebex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import app.fennebex.fs.WebSelectorActivity;

import java.io.File;

/**
 * The main screen: its button starts the file selector, and it shows the image opened there.
 */
public class Main extends Activity {
    public static Main instance;
    private boolean fileChanged = false;
    private File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds the most recently created Main, and WebSource.openEntry reaches the screen through
        // it.
        instance = this;
        setContentView(R.layout.main);
        findViewById(R.id.open_button).setOnClickListener(
                view -> startActivity(new Intent(this, WebSelectorActivity.class)));
    }

    public void setFileChanged(boolean fileChanged) {
        this.fileChanged = fileChanged;
    }

    public void setFile(File file) {
        this.file = file;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared after decoding, so returning without a new file keeps the current
        // image.
        if (fileChanged) {
            ((ImageView) findViewById(R.id.image)).setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
            fileChanged = false;
        }
    }
}
