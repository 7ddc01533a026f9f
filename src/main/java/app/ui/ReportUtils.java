/*
 * Maps report result codes to string resources through a fixed table of codes 0 to -11.
 */
package app.ui;

import com.melnovo.R;

public final class ReportUtils
{
	// error code -> message string resource
	private static int table[][] =
	{
		{ 0, R.string.rep_ok },
		{ -1, R.string.rep_err1 },
		{ -2, R.string.rep_err2 },
		{ -3, R.string.rep_err3 },
		{ -4, R.string.rep_err4 },
		{ -5, R.string.rep_err5 },
		{ -6, R.string.rep_err6 },
		{ -7, R.string.rep_err7 },
		{ -8, R.string.rep_err8 },
		{ -9, R.string.rep_err9 },
		{ -10, R.string.rep_err10 },
		{ -11, R.string.rep_err11 }
	};

	/**
	 * Zero and positive codes count as valid, and any negative code does not.
	 */
	public static boolean isValidId(int code)
	{
		return code >= 0;
	}

	/**
	 * Searches the table linearly. An unlisted code, such as -12 or 3, falls back to the generic
	 * rep_err message.
	 */
	public static String getStringForId(BaseReportActivity context, int code)
	{
		int resID = R.string.rep_err;
		for (int i = 0; i < table.length; ++i) {
			if (table[i][0] == code) {
				resID = table[i][1];
				break;
			}
		}
		return context.getString(resID);
	}

	/**
	 * Performs the same lookup as getStringForId, but returns the resource id without resolving it
	 * to text.
	 */
	public static int getResourceId(int code)
	{
		for (int i = 0; i < table.length; ++i) {
			if (table[i][0] == code)
				return table[i][1];
		}
		return R.string.rep_err;
	}
}
