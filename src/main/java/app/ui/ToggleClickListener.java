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
    	// Every click calls access$100 with true (accept); the clicked view is ignored.
    	FileNameDialog.access$100(owner, true);
    }
}
