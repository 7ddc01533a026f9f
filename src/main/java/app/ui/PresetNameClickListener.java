/*
 * Opens the preset-name activity with request code 100, passing every existing preset title as a
 * forbidden name, the service handle and a suggested name.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.melnovo.R;

final class PresetNameClickListener implements View.OnClickListener {
	private PresetActivity host;
	private final PresetActivity context;
	
	PresetNameClickListener(PresetActivity host, PresetActivity context) {
		this.host = host;
		this.context = context;
	}
	
	@Override
	public final void onClick(View v) {
	    Intent i = new Intent(context, PresetNameActivity.class);
	    // The number is the preset count minus one; for example, four presets give the serial
	    // label followed by 3.
	    String suggestedName = host.getString(R.string.label_serial) + " " + (host.model.presets.size() - 1);
	    String[] names = new String[host.model.presets.size()];
	    for(int j=0; j<names.length; ++j)
	    	names[j] = host.model.presets.get(j).title;
	    i.putExtra("forbidden_names", names);
	    i.putExtra("serviceInfoPointer", host.model.service.getServiceInfoHandle());
	    i.putExtra("preset_name", suggestedName);
		host.startActivityForResult(i, 100);
	}
}
