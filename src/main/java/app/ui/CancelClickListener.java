package app.ui;

import android.view.View;

final class CancelClickListener implements android.view.View.OnClickListener
{
	private PresetNameActivity activity;

	@Override
	public final void onClick(View v)
	{
		// 0 equals Activity.RESULT_CANCELED, so the caller sees a cancel.
		activity.setResult(0);
		activity.finish();
	}

	CancelClickListener(PresetNameActivity context)
	{
		activity = context;
	}
}
