package app.fennebex.fs;

import android.content.Context;
import android.preference.PreferenceManager;

import app.fennebex.Main;
import app.fennebex.R;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * The web source: each folder below the root path is a page of the site whose base address is
 * the "site_url" setting.
 */
class WebSource extends ScrapingSource {
    // The formats that Android's BitmapFactory decodes.
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("png", "jpg", "jpeg", "gif", "bmp", "webp");

    /**
     * An entry listed by this source, with the file's address.
     */
    static class WebEntry extends Entry {
        final String url;

        WebEntry(String name, String detail, String url) {
            super(name);
            this.detail = detail;
            this.url = url;
        }
    }

    private final Context context;

    WebSource(Context context) {
        this.context = context;
    }

    String getRootPath() {
        return "/web";
    }

    String toUrl(String path) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("site_url", context.getString(R.string.default_site_url)) + path;
    }

    String getCharset() {
        return "UTF-8";
    }

    String[] getNames() {
        return new String[]{"/colors", "/shapes"};
    }

    String[] getUrls() {
        return new String[]{"colors.html", "shapes.html"};
    }

    String[] getPatterns() {
        // A link whose text is the file name, then the detail row in <i>.
        return new String[]{"<a href=\"([^\"]+)\">([^/<][^<]*)</a>\\s*<i>([^<]*)</i>"};
    }

    void addMatches(List<Entry> entries, Matcher matcher, String root, String path) {
        String url = URI.create(toUrl(root)).resolve(matcher.group(1)).toString();
        entries.add(new WebEntry(matcher.group(2), matcher.group(3), url));
    }

    OpenResult openEntry(Entry entry, ProgressListener listener) {
        if (!(entry instanceof WebEntry)) {
            return OpenResult.TRY_OTHER_SOURCE;
        }
        String url = ((WebEntry) entry).url;
        String extension = PathUtils.getExtension(url).toLowerCase(Locale.ROOT);
        if (!IMAGE_EXTENSIONS.contains(extension)) {
            return OpenResult.UNSUPPORTED_FORMAT;
        }
        File file = new File(context.getFilesDir(), "image." + extension);
        if (!downloadFile(url, file, listener)) {
            return OpenResult.UNABLE_CONNECT2;
        }
        // downloadFile returns true on cancel too.
        if (listener.isCancelled()) {
            return OpenResult.CANCELED;
        }
        Main.instance.setFile(file);
        return OpenResult.OK;
    }
}
