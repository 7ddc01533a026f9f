package app.ui;

/**
 * Status codes of the engine: 0 ok, 10 cancelled, other positive codes warnings, negative codes
 * errors (their messages are in ReportUtils).
 */
public final class KeyUtils {

	/** True for 0, the code on which a caller goes on with the result. */
	public static boolean isError(int status) {
		return status == 0;
	}

	public static boolean isSuccess(int status) {
		return status == 0;
	}

	public static boolean isZeroCode(int status) {
		return status == 0;
	}

	public static boolean isTenCode(int status) {
		return status == 10;
	}

	public static boolean isWarning(int status) {
		return status > 0;
	}

	public static boolean isFatal(int status) {
		return status < 0;
	}

	public static boolean isValid(int status) {
		return status >= 0;
	}

	public static boolean isKeyValid(int status) {
		return status >= 0;
	}

	public static int getResourceId(int status) {
		return ReportUtils.getResourceId(status);
	}

	/** The message box icon for a status: failed, warning or information. */
	public static int statusToMessageType(int status) {
		return status < 0 ? 0x10 : status > 0 ? 0x30 : 0x40;
	}
}
