/*
 * Abstract base whose isCancelable answers false unless a subclass overrides it, plus a generic
 * button-click callback interface.
 */
package app.ui;

import android.content.DialogInterface;

public abstract class AbstractDialogHost {
	public boolean isCancelable() { return false; }
	public static interface ButtonClickListener<D> {
		public abstract void onButtonClick(DialogInterface dialog, Object context, int which, int flags);
	}
}
