/*
 * Runnable that refreshes the owning file browser's list when run.
 */
package app.ui;

final class RefreshTask implements Runnable {

    private FileBrowserActivity owner;

    RefreshTask(FileBrowserActivity owner) {
        this.owner = owner;
    }

    public final void run() { this.owner.refreshList(); }
}
