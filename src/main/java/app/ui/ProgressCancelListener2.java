/*
 * Finishes the progress dialog passed to the constructor each time the attached view is clicked.
 */
package app.ui;

import android.view.View;

import com.melnovo.MyProgressDialog;

public final class ProgressCancelListener2 implements View.OnClickListener {
	private MyProgressDialog dialog;
	
	public ProgressCancelListener2(MyProgressDialog dialog) {this.dialog = dialog;}

	@Override
	public final void onClick(View v) {
		this.dialog.finish();
	}

}
