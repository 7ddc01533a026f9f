package app.ui;

import android.view.View;

final class ToggleClickListener implements View.OnClickListener {
    private DirectoryPickerActivity owner;

    ToggleClickListener(DirectoryPickerActivity owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
    	// Every click calls refreshVolumes with true; the clicked view is ignored.
    	DirectoryPickerActivity.refreshVolumes(owner, true);
    }
}
