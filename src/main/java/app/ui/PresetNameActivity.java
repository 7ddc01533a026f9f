package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.melnovo.R;

public class PresetNameActivity extends BaseReportActivity {
	EditText nameInput;

	/**
	 * Returns the entered name as result, unless it matches one of the
	 * forbidden names passed in, in which case a warning dialog is shown.
	 */
	static void savePresetName(PresetNameActivity activity) {
		Intent intent = activity.getIntent();
		String name = activity.nameInput.getText().toString();
		// getExtras() must not be null here; the forbidden list itself may be absent.
		String[] forbiddenNames = intent.getExtras().getStringArray("forbidden_names");
		boolean forbidden = false;
		if (forbiddenNames != null) {
			for (int i = 0; i < forbiddenNames.length; i++) {
				// Names are compared ignoring case, so "Foo" blocks "foo".
				if (forbiddenNames[i].compareToIgnoreCase(name) == 0) {
					forbidden = true;
					break;
				}
			}
		}
		if (!forbidden && name.length() > 0) {
			Intent result = new Intent();
			result.putExtra("preset_name", name);
			activity.setResult(RESULT_OK, result);
			activity.finish();
			return;
		}
		// Ids 100 (name taken) and 101 (empty name) must match the cases in onCreateDialog. The
		// activity stays open so the name can be edited.
		activity.showDialog(forbidden ? 100 : 101);
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 100:
            case 101:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The dialog cannot be cancelled and has only an OK button with no action.
                builder.setMessage(id == 100 ? R.string.text_preset_name_exists_warning : R.string.text_preset_name_empty_warning)
                       .setCancelable(false)
                       .setPositiveButton(R.string.btn_preset_name_empty_ok, null);
                dialog = builder.create();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preset_name);
		
		findViewById(R.id.btn_save_foggie_preset).setOnClickListener(new ButtonClickListener2(this));
		findViewById(R.id.btn_cancel_foggie_preset).setOnClickListener(new CancelClickListener(this));		
		
		nameInput = (EditText)findViewById(R.id.text_preset_name);
		nameInput.setOnEditorActionListener(new EditorActionListener(this));
		nameInput.setText(getIntent().getStringExtra("preset_name"));
		// Selects the whole text so that typing replaces the preset name.
		nameInput.selectAll();
	}
}
