/*
 * Click handler for the host's select-all button: the button's Boolean tag chooses between
 * clearing and selecting every item.
 */
package app.ui;

import android.view.View;

final class ExpandClickListener implements View.OnClickListener {
	private PresetActivity host;
	
	ExpandClickListener(PresetActivity host) {
		this.host = host;
	}
	
	@Override
	public final void onClick(View v) {
		// this is select all button
		if(((Boolean)host.selectAllButton.getTag()).booleanValue())
			PresetActivity.clearAllItems(host);
		else
			PresetActivity.selectAllItems(host);			
	}
}
