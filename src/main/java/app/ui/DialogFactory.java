/*
 * Builds an AlertDialog from a DialogRequest whose style packs two choices. The low four bits pick
 * a button set and whether back cancels, and the high four bits pick a title and icon. The message
 * comes from the literal string, else a localized id, else a resource id. All buttons share one
 * ButtonClickListener made from the chosen ButtonSpecs, the caller activity and the request.
 * Cancels go to a CancelListener, and a key listener is attached as well.
 */
package app.ui;

import android.app.AlertDialog;

import com.melnovo.LcString;
import com.melnovo.R;

public final class DialogFactory {
	/**
	 * Each spec pairs a label string resource with a type code; the eight specs use codes 1 to 7
	 * and 11.
	 */
	private static final ButtonSpec okButton = new ButtonSpec(R.string.button_ok, 1);
	private static final ButtonSpec yesButton = new ButtonSpec(R.string.button_yes, 6);
	private static final ButtonSpec noButton = new ButtonSpec(R.string.button_no, 7);
	private static final ButtonSpec ignoreButton = new ButtonSpec(R.string.btn_ignore, 5);
	private static final ButtonSpec cancelButton = new ButtonSpec(R.string.button_cancel, 2);
	private static final ButtonSpec retryButton = new ButtonSpec(R.string.btn_retry, 4);
	private static final ButtonSpec abortButton = new ButtonSpec(R.string.btn_abort, 3);
	private static final ButtonSpec continueButton = new ButtonSpec(R.string.btn_continue, 11);

	static final class ButtonSpec {
		public int labelResId;
		public int buttonType;

		ButtonSpec(int labelResId, int buttonType) {
			this.labelResId = labelResId;
			this.buttonType = buttonType;
		}
	}

	/**
	 * Only style, message, localizedMessageId and messageResId are read while building; the whole
	 * request is handed on to both listeners.
	 */
	public static final class DialogRequest {
		int extraFlags;
		ResultHolder extraData;
		public int messageResId;
		public String message;
		public int style;
		long localizedMessageId;
	}

	public static AlertDialog createDialog(BaseActivity activity, DialogRequest request, BaseActivity callerActivity) {
		int defaultIconId;
		String titleString;
		ButtonSpec neutralButton;
		ButtonSpec negativeButton;
		boolean cancelable;
		ButtonSpec positiveButton;

		// low nibble of the style selects the buttons
		switch (request.style & 0xf) {
			case 0: {
				positiveButton = okButton;
				negativeButton = null;
				neutralButton = null;
				cancelable = true;
				break;
			}
			case 1: {
				positiveButton = okButton;
				negativeButton = cancelButton;
				neutralButton = null;
				cancelable = true;
				break;
			}
			case 2: {
				positiveButton = ignoreButton;
				negativeButton = abortButton;
				neutralButton = retryButton;
				cancelable = false;
				break;
			}
			case 3: {
				positiveButton = yesButton;
				negativeButton = cancelButton;
				neutralButton = noButton;
				cancelable = true;
				break;
			}
			case 4: {
				positiveButton = yesButton;
				negativeButton = noButton;
				neutralButton = null;
				cancelable = false;
				break;
			}
			case 5: {
				positiveButton = retryButton;
				negativeButton = cancelButton;
				neutralButton = null;
				cancelable = true;
				break;
			}
			case 6: {
				positiveButton = continueButton;
				negativeButton = cancelButton;
				neutralButton = retryButton;
				cancelable = true;
				break;
			}
			// Low nibble values 7 to 15 give a dialog with no buttons that back can still cancel.
			default: {
				positiveButton = null;
				negativeButton = null;
				neutralButton = null;
				cancelable = true;
				break;
			}
		}
		// high nibble of the style selects the title and icon
		switch (request.style & 0xf0) {
			// For example, style 0x13 gives the Yes, Cancel and No buttons with the title Failed.
			case 16: {
				defaultIconId = android.R.drawable.ic_dialog_alert;
				titleString = "Failed";
				break;
			}
			case 32: {
				defaultIconId = 0;
				titleString = "Question";
				break;
			}
			case 48: {
				defaultIconId = android.R.drawable.ic_dialog_alert;
				titleString = "Warning";
				break;
			}
			case 64: {
				defaultIconId = android.R.drawable.ic_dialog_info;
				titleString = "Information";
				break;
			}
			// High nibble 0, or 0x50 and above, leaves the dialog without title or icon.
			default: {
				titleString = null;
				defaultIconId = 0;
			}
		}
		// One listener serves all three buttons and is given every chosen spec, null ones
		// included.
		ButtonClickListener listener = new ButtonClickListener(positiveButton, neutralButton, negativeButton, callerActivity, request);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (titleString != null) {
			builder.setTitle(titleString);
		}
		if (defaultIconId != 0) {
			builder.setIcon(defaultIconId);
		}
		// Example: with message null and localizedMessageId 0, the text comes from messageResId.
		if (request.message != null) {
			builder.setMessage(request.message);
		} else if (request.localizedMessageId != 0) {
			builder.setMessage(LcString.getLocalized(request.localizedMessageId));
		} else {
			builder.setMessage(request.messageResId);
		}
		// Back does not dismiss for styles 2 and 4, which is Ignore/Abort/Retry and Yes/No.
		builder.setCancelable(cancelable);
		if (positiveButton != null) {
			builder.setPositiveButton(positiveButton.labelResId, listener);
		}
		if (neutralButton != null) {
			builder.setNeutralButton(neutralButton.labelResId, listener);
		}
		if (negativeButton != null) {
			builder.setNegativeButton(negativeButton.labelResId, listener);
		}
		// The cancel listener is attached even when cancelable is false; it only fires if a cancel
		// happens.
		builder.setOnCancelListener(new CancelListener(callerActivity, request));
		builder.setOnKeyListener(new BlockSearchKeyListener());
		AlertDialog dialog = builder.create();
		// Touching outside never dismisses, even for styles that back can cancel.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
