package app.ui;

public final class ResultCallback implements CallbackHolder.FileSelectListener {

    private FileChooserTask task;
    private final ResultHolder resultHolder;

    ResultCallback(FileChooserTask task, ResultHolder resultHolder) {
        this.task = task;
        this.resultHolder = resultHolder;
    }

    public final void onFileSelected(String path) {
        final ResultHolder holder = resultHolder;

        synchronized (holder) {
            // choice is always 0 here; the path, which may be null, is the result.
            holder.choice = 0;
            holder.text = path;
            // ready is set under the lock, so a thread that has not begun waiting still sees the
            // result.
            holder.ready = true;
            holder.notify();
        }
    }
}
