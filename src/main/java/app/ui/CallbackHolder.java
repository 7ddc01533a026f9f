package app.ui;

import android.app.Activity;
import android.content.Intent;

public final class CallbackHolder implements BaseActivity.ActivityResultListener {

	public static interface FileSelectListener {
		public void onFileSelected(String fileName);
	}

	public FileSelectListener callback = null;

	@Override
	public final void onActivityResult(BaseActivity baseActivity, int requestCode, int resultCode, Intent intent) {
		if ((requestCode == 1) && (this.callback != null)) {
			String result = null;
			// Only RESULT_OK reads the selected path; a cancelled or failed pick still calls
			// back, with null.
			if (resultCode == Activity.RESULT_OK) {
				result = intent.getStringExtra("EXTRA_SELECTED_FILE_PATH");
			}
			this.callback.onFileSelected(result);
		}
	}
}
