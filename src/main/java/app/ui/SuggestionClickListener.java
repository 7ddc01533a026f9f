/*
 * Fills the file name dialog's path field from a clicked suggestion, joining the entry with the
 * fixed suffix, then selects all of it.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * Puts the clicked list entry, joined with the suffix, into the file name field
 */

final class SuggestionClickListener implements AdapterView.OnItemClickListener {

    private FileNameDialog owner;
    private final ArrayList items;
    private final String suffix;

    SuggestionClickListener(FileNameDialog owner, ArrayList items, String suffix) {
        this.owner = owner;
        this.items = items;
        this.suffix = suffix;
    }

    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every item must be a String, or this cast throws.
        String path = UiUtils.joinPath((String)items.get(position), suffix);

        owner.pathInput.setText(path);
        // Selecting the whole text means that typing next replaces the suggestion.
        owner.pathInput.selectAll();
    }
}
