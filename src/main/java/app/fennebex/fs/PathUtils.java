package app.fennebex.fs;

/**
 * Utility methods for path related tasks.
 */
class PathUtils {

    /**
     * Get the last index of '.' in the basename of a path.  This may return -1 in the
     * case of '/foo.bar/baz'.
     * @param  path         Path to get last '.' from.
     * @return                 Last index of '.' of basename, or -1 if not present.
     */
    public static int lastDotIndex(String path) {
        // Null yields -1.
        if (path == null) return -1;
        int dotPos = path.lastIndexOf('.');
        final int sepPos = lastSeparatorIndex(path);
        // A separator after the dot means the dot sits in a directory name. When both are -1 the
        // result is -1.
        if (sepPos > dotPos) return -1;
        return dotPos;
    }


    /**
     * Get the last index of '/' or '\\' in a path.
     * @param  path         Path to get last '/' or  '\\' from.
     * @return                 Last index of '/' or '\\', or -1 if not present.
     */
    public static int lastSeparatorIndex(String path) {
        if (path == null) return -1;
        // Both separators count, so mixed-style paths work.
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    }


    /**
     * Return the extension, which is after the last '.' in the basename.
     * If not present, returns "".
     * @param path Full path
     * @return String after the last '.'
     */
    public static String getExtension(String path) {
        // Null gives null, while a missing extension gives "".
        if (path == null) return null;
        final int dotPos = lastDotIndex(path);
        if (dotPos == -1) return "";
        // A trailing dot yields "".
        return path.substring(dotPos + 1);
    }
}
