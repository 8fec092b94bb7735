/*
 * Lets long-running fetches report progress and poll for cancellation.
 */
package app.fennebex.fs;

interface ProgressListener {
    boolean isCancelled();

    void onProgress(Integer val, Integer max);
}
