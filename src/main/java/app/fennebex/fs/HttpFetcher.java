/*
 * Fetches HTTP resources for file sources through URLConnection, sending a fixed User-Agent
 * header. fetchText reads a whole response into memory and decodes it with the given charset.
 * downloadFile streams a response into a temporary file and renames it onto the destination. Both
 * methods check the listener for cancellation after each read, and they report progress only when
 * the server gives a content length.
 */
package app.fennebex.fs;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

abstract class HttpFetcher extends FileSource {
    /**
     * Returns null on any exception, including a bad URL or an unknown charset, and "" when
     * cancelled.
     */
    protected String fetchText(String path, String charset, ProgressListener listener) {
        InputStream stream = null;
        try {
            URL url = new URL(path);
            URLConnection connection = url.openConnection();
            connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/80.0.3987.132 Safari/537.36");
            stream = connection.getInputStream();
            int length = connection.getContentLength();
            byte[] buffer = new byte[16384];
            ByteBuffer total = ByteBuffer.allocate(0);
            while (true) {
                int n = stream.read(buffer);
                if (n == -1) {
                    break;
                }
                // Each read copies everything so far into a buffer exactly n bytes larger, so
                // capacity always equals the byte count used for progress.
                ByteBuffer newTotal = ByteBuffer.allocate(total.capacity() + n);
                newTotal.put(total);
                newTotal.put(buffer, 0, n);
                ((Buffer) newTotal).rewind();
                total = newTotal;
                if (listener.isCancelled()) {
                    return "";
                }
                if (length > 0) {
                    listener.onProgress(total.capacity(), length);
                }
            }
            stream.close();
            // Malformed bytes for the charset make decode throw, which the catch turns into null.
            return Charset.forName(charset).newDecoder().decode(total).toString();
        } catch (Exception ex) {
            return null;
        } finally {
            close(stream);
        }
    }

    protected boolean downloadFile(String url, File dst, ProgressListener listener) {
        File tmp = null;
        FileOutputStream stream = null;
        InputStream in = null;
        try {
            dst = dst.getCanonicalFile();
            dst.getParentFile().mkdirs();
            // Data goes to the destination path plus ".tmp", so "/x/a.png" is written as
            // "/x/a.png.tmp" and the real name appears only through the rename.
            tmp = new File(dst.getPath() + ".tmp");
            stream = new FileOutputStream(tmp);
            URL u = new URL(url);
            URLConnection connection = u.openConnection();
            connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/80.0.3987.132 Safari/537.36");
            in = connection.getInputStream();
            int length = connection.getContentLength();
            byte[] buffer = new byte[262144];
            int total = 0;
            while (true) {
                int n = in.read(buffer);
                if (n == -1) {
                    break;
                }
                stream.write(buffer, 0, n);
                total += n;
                if (listener.isCancelled()) {
                    break;
                }
                if (length > 0) {
                    listener.onProgress(total, length);
                }
            }
            in.close();
            stream.close();
            // On cancellation the partial file is deleted and true is returned, leaving dst as it
            // was.
            if (listener.isCancelled()) {
                tmp.delete();
                return true;
            }
            // The result is whether the rename succeeded.
            return tmp.renameTo(dst);
        } catch (Exception ex) {
            // A failed download closes both streams and deletes its partial file.
            close(in);
            close(stream);
            if (tmp != null) {
                tmp.delete();
            }
            return false;
        }
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ex) {
            // Nothing is left to read or write, so a failed close changes no result.
        }
    }
}
