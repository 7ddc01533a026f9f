package app.ui;

import android.view.View;

final class ToggleClickListener implements View.OnClickListener {
    private FileNameDialog owner;

    ToggleClickListener(FileNameDialog owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
    	// Every click calls acceptOrCancel with true (accept); the clicked view is ignored.
    	FileNameDialog.acceptOrCancel(owner, true);
    }
}
