package app.ui;

import android.content.DialogInterface;

import com.melnovo.NameValueBox;

public final class ApplyClickListener implements android.content.DialogInterface.OnClickListener
{
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// Passes the field's result holder with the fixed arguments 10 and 0. The pressed button
		// is not passed on.
		target.onButtonClick(dialog, fieldSpec.resultHolder, 10, 0);
	}

	private final NameValueBox.FieldSpec fieldSpec;
	private final BaseActivity target;

	public ApplyClickListener(BaseActivity baseActivity, NameValueBox.FieldSpec fieldSpec)
	{
		target = baseActivity;
		this.fieldSpec = fieldSpec;
	}
}
