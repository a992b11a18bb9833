package app.music;

/** Hands one download progress step (bytes done, bytes in all) to its callback on the main thread. */
public final class ProgressUpdate implements Runnable {
    public final DownloadCallback onProgress;
    public final long done;
    public final long total;

    public ProgressUpdate(DownloadCallback onProgress, long done, long total) {
        this.onProgress = onProgress;
        this.done = done;
        this.total = total;
    }

    @Override
    public final void run() {
        this.onProgress.invoke(Long.valueOf(this.done), Long.valueOf(this.total));
    }
}
