package app.ui;

/**
 * One row of the K5 lists: cells that TableRowView and ResultListLayout show, or the name/value
 * items of a ResultRowView. Listeners are told when it changes.
 */
interface DataModel
{
	interface ChangeListener
	{
		void onDataChanged();
	}

	int getId();

	/**
	 * Bits: 1 has a check box, 2 checked, 4 header row, 8 a click opens the item.
	 */
	int getFlags();

	void addFlags(int flagMask);

	void removeFlags(int flagMask);

	int getItemCount();

	int getValueColumn();

	String getText(int i);

	String getItemName(int i);

	/**
	 * The widest text of item i, used to size its column.
	 */
	String getItemSummary(int i);

	int getAlignment(int i);

	int getItemFlags(int i);

	void addListener(ChangeListener listener);

	void removeListener(ChangeListener listener);
}
