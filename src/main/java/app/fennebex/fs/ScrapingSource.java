/*
 * Lists a fixed tree served by scraping web pages. The file system root shows one entry,
 * getRootPath, and that directory shows the fixed getNames entries. A directory one level below it
 * fetches the URL paired with its name, and every regular-expression match is passed to addMatches
 * to build entries.
 */
package app.fennebex.fs;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class ScrapingSource extends HttpFetcher {
    abstract String getRootPath();
    abstract String toUrl(String path);
    abstract String getCharset();
    abstract String[] getNames();
    abstract String[] getUrls();
    abstract String[] getPatterns();
    abstract void addMatches(List<Entry> entries, Matcher matcher, String root, String path);

    /**
     * With root "/web": dir "/" adds "/web"; dir "/web" adds "/.." and the names; dir "/web/news"
     * fetches the URL at the index of "/news" in getNames. A tree under another top-level
     * directory returns OK with nothing added, and an unknown name returns FAIL.
     */
    public ListResult listEntries(File dir, List<Entry> entries, ProgressListener listener) {
        File parent = dir.getParentFile();
        if (parent == null) {
            entries.add(new Entry(getRootPath()));
            return ListResult.OK;
        }

        // Walk up to the top-level directory right below the file system root.
        File current = dir;
        // Cannot meet a null parent, since dir is not the root here, and stops at the directory
        // just below the root.
        while (current.getParentFile().getParentFile() != null) {
            current = current.getParentFile();
        }

        boolean valid = current.toString().equals(getRootPath());
        if (!valid) {
            return ListResult.OK;
        }

        entries.add(new Entry("/.."));

        String grandParent = parent.getParent();
        if (grandParent == null) {
            for (String name : getNames()) {
                entries.add(new Entry(name));
            }
            return ListResult.OK;
        }

        // Compared with a leading "/", the same form used for directory entry names.
        String path = "/" + dir.getName();
        int i = 0;
        for (String name : getNames()) {
            if (name.equals(path)) {
                return scanPage(getUrls()[i], entries, path, listener);
            }
            i++;
        }

        return ListResult.FAIL;
    }

    protected ListResult scanPage(String root, List<Entry> entries, String path, ProgressListener listener) {
        String url = toUrl(root);
        String charset = getCharset();

        String source = fetchText(url, charset, listener);
        if (source == null) {
            return ListResult.UNABLE_CONNECT;
        }

        // Checked after the fetch because a cancelled fetchText returns "" rather than null.
        if (listener.isCancelled()) {
            return ListResult.CANCELED;
        }

        boolean found = false;
        // Every pattern is run over the whole page. Any single match counts as success, and a page
        // with no match gives INVALID_INFO.
        for (String p : getPatterns()) {
            Pattern pattern = Pattern.compile(p);
            Matcher matcher = pattern.matcher(source);
            while (matcher.find()) {
                addMatches(entries, matcher, root, path);
                found = true;
            }
        }
        if (!found) {
            return ListResult.INVALID_INFO;
        }

        return ListResult.OK;
    }
}
