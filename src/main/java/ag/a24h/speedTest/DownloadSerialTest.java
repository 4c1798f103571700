package ag.a24h.speedTest;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The speed test download that also measures the rate over each progress interval, so the result
 * is the median of that series rather than the average of the whole run.
 */
public class DownloadSerialTest extends DownloadTest {
    // Mbit/s of each interval between two progress reports
    private final ArrayList<Float> results = new ArrayList<>();
    private DownloadProgress previous;

    public DownloadSerialTest(DownloadTestEvents events) {
        super(events);
    }

    private void addResult(DownloadProgress progress) {
        long bytes = progress.getProgress() - (previous == null ? 0 : previous.getProgress());
        long time = progress.getCurrentTime() - (previous == null ? 0 : previous.getCurrentTime());
        if (time > 0)
            results.add(8.0f * bytes / 1000.0f / 1000.0f / time * 1000.0f);
        previous = progress;
    }

    @Override
    protected void onProgressUpdate(DownloadProgress... values) {
        addResult(values[0]);
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(DownloadProgress result) {
        // the rest of the download after the last progress report
        if (result != null)
            addResult(result);
        super.onPostExecute(result);
    }

    /**
     * Median rate in Mbit/s; 0 when nothing was measured.
     */
    public float getMedianResults() {
        if (results.isEmpty())
            return 0;
        ArrayList<Float> sorted = new ArrayList<>(results);
        Collections.sort(sorted);
        int middle = sorted.size() / 2;
        if (sorted.size() % 2 == 1)
            return sorted.get(middle);
        return (sorted.get(middle - 1) + sorted.get(middle)) / 2.0f;
    }
}
