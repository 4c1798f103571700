package ag.a24h.speedTest;

/**
 * State of a speed-test download at one moment: bytes received, the size the server announced
 * (-1 when unknown), milliseconds since the body started to arrive and since the test started.
 */
public class DownloadProgress {
    private final long progress;
    private final long total;
    private final long currentTime;
    private final long totalTime;

    public DownloadProgress(long progress, long total, long currentTime, long totalTime) {
        this.progress = progress;
        this.total = total;
        this.currentTime = currentTime;
        this.totalTime = totalTime;
    }

    public long getProgress() {
        return progress;
    }

    public long getTotal() {
        return total;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public long getTotalTime() {
        return totalTime;
    }
}
