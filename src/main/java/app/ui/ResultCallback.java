/*
 * Hands a chosen path to the waiting side: under the holder's lock it sets choice 0, the path
 * (which can be null) and ready, then wakes one waiting thread.
 */
package app.ui;

public final class ResultCallback implements CallbackHolder.FileSelectListener {

    private FileChooserTask task;
    private final ResultHolder resultHolder;

    ResultCallback(FileChooserTask task, ResultHolder resultHolder) {
        this.task = task;
        this.resultHolder = resultHolder;
    }

    public final void onFileSelected(String path) {
        synchronized (resultHolder) {
            resultHolder.choice = 0;
            resultHolder.text = path;
            resultHolder.ready = true;
            resultHolder.notify();
        }
    }
}
