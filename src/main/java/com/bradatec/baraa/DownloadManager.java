/*
 * enqueue blocks until the copy ends. getResponseCode sends the request, and the status and
 * content type are checked before any file is opened. The body is then copied chunk by chunk, with
 * the running byte count reported after each chunk. The connection is disconnected in the outer
 * finally on every path.
 */
package com.bradatec.baraa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URI over HTTP into a file, on the caller's thread.
 */
public class DownloadManager {

    /**
     * Callback for one download: the size of its copy buffer, and its progress.
     */
    public interface DownloadCallback {

        int getBufferSize();

        /**
         * @return true once the download is cancelled, which stops it.
         */
        boolean reportProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Fetches fromUri into toFile. An answer that is not a success, or whose content type is one
     * of unacceptableMimeTypes, fails with an IOException that says why. A failed or cancelled
     * download leaves no file behind.
     */
    public static void enqueue(String fromUri, File toFile, String acceptHeader,
                               Collection<String> unacceptableMimeTypes, DownloadCallback callback)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            // A header of audio/mpeg; charset=UTF-8 is compared as audio/mpeg. It is lowercased,
            // so case does not matter.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            // getContentLengthLong gives -1 when the server sends no length, and that -1 is passed
            // on unchanged.
            callback.setTotalBytes(connection.getContentLengthLong());
            boolean complete = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[callback.getBufferSize()];
                long progressBytes = 0;
                int count;
                boolean cancelled = false;
                // Cancellation is checked only after the chunk just read has been written.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    cancelled = callback.reportProgress(progressBytes);
                }
                // Stays false when read or write throws, or when the callback cancels, so the
                // finally deletes the partial file. The streams are already closed by then,
                // because try-with-resources closes them before its finally runs.
                complete = !cancelled;
            } finally {
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
