/*
 * Runs a timed HTTP download on an AsyncTask and reports it through DownloadTestEvents.
 * onPreExecute stamps the start time on the main thread. doInBackground reads the body in 64 KiB
 * chunks, makes a DownloadProgress after each read, publishes one at most every PROGRESS_INTERVAL
 * ms, and returns the last one. The error field is set on the worker thread and read in
 * onPostExecute to choose onError or onComplete. A cancelled task goes to onCancelled instead.
 * execute must get the URL as its first argument.
 */
package ag.a24h.speedTest;

import ag.a24h.api.Message;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the file at the given URL in the background and times it. The events get the start,
 * the progress (about every 100 ms), the end, a cancel with what had arrived by then, or an error.
 */
public class DownloadTest extends AsyncTask<String, DownloadProgress, DownloadProgress> {
    private static final String TAG = DownloadTest.class.getSimpleName();
    /**
     * Minimum gap in ms between published reports; reads in between only update the snapshot that
     * is returned at the end.
     */
    private static final long PROGRESS_INTERVAL = 100;

    public interface DownloadTestEvents {
        void onStar();

        void onProgress(DownloadProgress progress);

        void onComplete(DownloadProgress progress);

        void onCancel(DownloadProgress progress);

        void onError(Message message);
    }

    protected final DownloadTestEvents events;
    private long startTime;
    private Message error;

    public DownloadTest(DownloadTestEvents events) {
        this.events = events;
    }

    @Override
    protected void onPreExecute() {
        startTime = SystemClock.elapsedRealtime();
        events.onStar();
    }

    @Override
    protected DownloadProgress doInBackground(String... urls) {
        // Returned unchanged when the request fails before the body arrives: nothing received,
        // size unknown (-1), both times zero.
        DownloadProgress last = new DownloadProgress(0, -1, 0, 0);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setUseCaches(false);
            // getResponseCode sends the request; any status other than 200 ends the test with an
            // error such as "HTTP 404".
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error = new Message("HTTP " + code);
                return last;
            }
            // -1 when the server sends no Content-Length.
            long total = connection.getContentLengthLong();
            long first = SystemClock.elapsedRealtime();
            // totalTime here is the time to the response headers; currentTime counts from this
            // moment, so the body rate leaves out connection setup.
            last = new DownloadProgress(0, total, 0, first - startTime);
            byte[] buffer = new byte[64 * 1024];
            long bytes = 0;
            long reported = first;
            try (InputStream in = connection.getInputStream()) {
                int n;
                // isCancelled is checked before each read, so a cancel stops the loop between
                // chunks, and the returned snapshot still counts every byte read.
                while (!isCancelled() && (n = in.read(buffer)) != -1) {
                    bytes += n;
                    long now = SystemClock.elapsedRealtime();
                    last = new DownloadProgress(bytes, total, now - first, now - startTime);
                    // Example: reads 40, 90 and 130 ms after the last report publish only at 130
                    // ms, the first one at least 100 ms later.
                    if (now - reported >= PROGRESS_INTERVAL) {
                        reported = now;
                        publishProgress(last);
                    }
                }
            }
        } catch (IOException e) {
            // cancel(true) interrupts the read; that is a cancel, not an error
            if (!isCancelled()) {
                Log.e(TAG, "download: " + e);
                error = new Message(e.getMessage() == null ? e.toString() : e.getMessage());
            }
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return last;
    }

    @Override
    protected void onProgressUpdate(DownloadProgress... values) {
        events.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(DownloadProgress result) {
        // error was written in doInBackground and is read here on the main thread after that
        // method has returned.
        if (error != null)
            events.onError(error);
        else
            events.onComplete(result);
    }

    @Override
    protected void onCancelled(DownloadProgress result) {
        // null when the test was cancelled before the download began
        if (result == null)
            result = new DownloadProgress(0, -1, 0, SystemClock.elapsedRealtime() - startTime);
        events.onCancel(result);
    }
}
