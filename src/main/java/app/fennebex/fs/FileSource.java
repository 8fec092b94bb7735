package app.fennebex.fs;

import java.io.File;
import java.util.List;

/**
 * A source of entries for the selector. Directory entries start with "/".
 */
public abstract class FileSource {
    public static class Entry {
        String name;
        // null gives a one-line row.
        String detail;

        Entry(String name) {
            this.name = name;
        }
    }

    public enum ListResult { OK, INVALID_INFO, FAIL, UNABLE_CONNECT, CANCELED }

    public enum OpenResult {
        OK, FAIL, UNABLE_CONNECT1, UNABLE_CONNECT2, INVALID_INFO, NOT_AVAILABLE, UNSUPPORTED_FORMAT,
        TRY_OTHER_SOURCE, CANCELED
    }

    public abstract ListResult listEntries(File dir, List<Entry> entries, ProgressListener listener);

    abstract OpenResult openEntry(Entry entry, ProgressListener listener);
}
