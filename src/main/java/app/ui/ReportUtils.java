package app.ui;

public final class ReportUtils
{
	// error code -> message string resource
	private static int table[][] =
	{
		{ 0, 2131165437 },
		{ -1, 2131165438 },
		{ -2, 2131165439 },
		{ -3, 2131165440 },
		{ -4, 2131165441 },
		{ -5, 2131165442 },
		{ -6, 2131165443 },
		{ -7, 2131165444 },
		{ -8, 2131165445 },
		{ -9, 2131165446 },
		{ -10, 2131165447 },
		{ -11, 2131165448 }
	};

	/**
	 * Negative ids are error codes. 0 also counts as valid even though it has a table entry.
	 */
	public static boolean isValidId(int observationId)
	{
		return observationId >= 0;
	}

	public static String getStringForId(BaseReportActivity context, int observationId)
	{
		// Codes missing from the table, positive ones included, get the shared fallback message,
		// just as in getResourceId.
		int resID = 2131165401;
		for (int i = 0; i < table.length; ++i) {
			if (table[i][0] == observationId) {
				resID = table[i][1];
				break;
			}
		}
		return context.getString(resID);
	}

	public static int getResourceId(int observationId)
	{
		for (int i = 0; i < table.length; ++i) {
			if (table[i][0] == observationId)
				return table[i][1];
		}
		return 2131165401;
	}
}
