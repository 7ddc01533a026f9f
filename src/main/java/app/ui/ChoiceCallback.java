/*
 * Runs the dialog chain that picks, stores and links an adapter. The entry is requestPermissions,
 * then onPermissionsResult, then loadSettings. loadSettings either ends the flow at once or opens
 * the first dialog. The host activity builds each dialog id through createDialog and refreshes it
 * through prepareDialog. Button results come back to onStepComplete, the device-list choice to
 * onResult(int, AdapterSettings), and the link outcome to onResult(int). Each handler removes its
 * dialog and then either shows the next id or ends the flow through callback.onFinished. The
 * shared state is settings, activeTask and pendingLink.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnovo.R;

/**
 * Serves as both the device-list result sink, through the two-argument onResult, and the
 * link-thread result sink, through the one-argument onResult.
 */
public final class ChoiceCallback implements DialogFactory2.ChoiceResultCallback, AxisScale.ResultCallback {
    Activity activity;
    /**
     * Device list task made in onStepComplete for 987703 or 987704. createDialog reads it to build
     * 987705, and onResult(int, AdapterSettings) clears it.
     */
    private DialogFactory2.ChoiceAdapter activeTask;
    /**
     * In the step handlers this is set to null right after onFinished, so a flow reports once.
     * loadSettings and onPermissionsResult leave it set.
     */
    Callback callback;
    private final String tag = "QuickSettings";
    /**
     * Only read together with autoStart. It sends the flow to the search dialog even when a serial
     * and an address are stored.
     */
    boolean forceReset;
    /**
     * Gets onDismissed after every dialog that this class removes.
     */
    BaseActivity host;
    /**
     * The link thread started at the PIN step. It stays set until onResult(int) reports and clears
     * it.
     */
    private AxisScale.DirectGroupThread pendingLink;
    AdapterSettings settings = new AdapterSettings();
    /**
     * When set, loadSettings checks for an active adapter with a missing serial or address and, if
     * so, starts the search.
     */
    boolean autoStart;

    public interface Callback {
        void onFinished(ChoiceCallback choice, int result);
    }

    public interface Listener {
        void onDismissed();
    }

    public static final class Selection {
        int pinCode;
        boolean valid;
    }

    /**
     * Derives the stored mode from kind. A kind in 0..2 gives 1 if the adapter is active and 0 if
     * not. Any other kind, such as the 0xffff set by loadSettings, gives -1. commit writes the
     * values before returning.
     */
    private void saveSettings(AdapterSettings settings) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
        boolean valid;
        if (settings.kind >= 0 && settings.kind <= 2) valid = true;
        else valid = false;
        int mode;
        if(valid) {
            if(settings.isActive())
                mode = 1;
            else
                mode = 0;
        } else {
            mode = -1;
        }
        SettingsActivity.writeWiredOrWirelessMode(editor, mode);
        editor.putLong("PREFERENCE_KEY_ADAPTER_SELECT_ADDRESS", settings.address);
        editor.putInt("PREFERENCE_KEY_ADAPTER_SELECT_SERIAL", settings.serial);
        editor.putInt("PREFERENCE_KEY_ADAPTER_SELECT_PINCODE", settings.pinCode);
        editor.putLong("PREFERENCE_KEY_ADAPTER_SELECT_DEVCAPS", settings.devCaps);
        editor.commit();
    }

    /**
     * Handles a button result for dialog id. The dialog is removed, not just dismissed, so a later
     * showDialog of the same id builds it again through createDialog. Without a next id, code
     * stays 1 for invalid input: for example, cancelling 987702 ends with onFinished(this, 1).
     */
    public final void onStepComplete(int id, Selection input) {
        int code = 1;
        int nextId = -1;
        activity.removeDialog(id);
        if (host != null) {
            host.onDismissed();
        }
        switch (id) {
        	case 987702: // Выбор способа подключения адаптера
                // A valid choice is saved at once. An inactive choice ends the flow with 0, and an
                // active one goes on to the search prompt 987704.
                if (input.valid) {
                    saveSettings(settings);
                    if (settings.isActive()) {
                        nextId = 987704;
                    } else {
                        code = 0;
                    }
                }
                break;
        	case 987703: // Выбор способа подключения адаптера без USB
                // Builds the list task only for a kind in 0..2 that is active. Kind 2 gets a
                // DeviceListAdapter and kinds 0 and 1 get a BluetoothDeviceAdapter, and the list
                // dialog 987705 follows.
                if (input.valid && settings.kind >= 0 && settings.kind <= 2 && settings.isActive()) {
                    Context appContext = this.activity.getApplicationContext();
                    activeTask = settings.kind == 2 ? new DeviceListAdapter(appContext) : new BluetoothDeviceAdapter(appContext);
                    if (activeTask != null) {
                        activeTask.hasSelection();
                        nextId = 987705;
                    }
                }
                break;
        	case 987704:
                if (input.valid) {
                    // A kind outside 0..2, such as the 0xffff that loadSettings sets to force a
                    // search, is rerouted to the wireless-only choice 987703. An in-range active
                    // kind goes straight to the list.
                    if (settings.kind >= 0 && settings.kind <= 2) {
                        if (settings.isActive()) {
                            Context appContext = this.activity.getApplicationContext();
                            activeTask = settings.kind == 2 ? new DeviceListAdapter(appContext) : new BluetoothDeviceAdapter(appContext);
                            if (activeTask != null) {
                                activeTask.hasSelection();
                                nextId = 987705;
                            }
                        }
                    } else {
                        nextId = 987703;
                    }
                }
                break;
            // Saves and finishes with 0 whatever input.valid holds.
            case 987708:
                saveSettings(this.settings);
                code = 0;
                break;
            case 987709: // Запрос PIN-кода
                if (input.valid) {
                    // The entered PIN replaces pinCode before the link thread gets address, serial
                    // and PIN. 987710 then waits for its result.
                    this.settings.pinCode = input.pinCode;
                    this.pendingLink = new AxisScale.DirectGroupThread(this.settings.address, this.settings.serial, this.settings.pinCode, this);
                    nextId = 987710;
                }
                break;
        }
        // Common tail: the flow either continues with a dialog or reports code once and drops the
        // callback.
        if (nextId != -1) {
            this.activity.showDialog(nextId);
        } else if (this.callback != null) {
            this.callback.onFinished(this, code);
            this.callback = null;
        }
    }

    @Override
    public final void onResult(int result, AdapterSettings input) {
        int code = 1;
        int nextId = -1;
        if (this.activeTask != null) {
            // onSelectionChanged runs before the task reference is dropped below.
            this.activeTask.onSelectionChanged();
        }
        this.activity.removeDialog(987705);
        if (this.host != null) {
            this.host.onDismissed();
        }
        this.activeTask = null;
        switch (result) {
            case 0:
                if (input != null) {
                    this.settings = input;
                    if (this.settings.kind == 2) {
                        nextId = 987709;
                    } else {
                        nextId = 987708;
                    }
                }
                break;
            case 1:
            	nextId = 987706;
                break;
            case 2:
            	nextId = 987707;
                break;
        }
        if (nextId != -1) {
            this.activity.showDialog(nextId);
        } else if (this.callback != null) {
            this.callback.onFinished(this, code);
            this.callback = null;
        }
    }
    
    @Override
    public final void onResult(int code) {
    	int nextId = -1;
        this.activity.dismissDialog(987710);
        this.activity.removeDialog(987710);
        if (this.host != null) {
            this.host.onDismissed();
        }
        this.pendingLink = null;
        if (code == 0) {
            saveSettings(this.settings);
            Toast.makeText(this.activity, R.string.adapter_saved, Toast.LENGTH_LONG).show();
        } else {
        	nextId = 987711;
        }
        if(nextId != -1) {
        	this.activity.showDialog(nextId);
        } else if (this.callback != null) {
            this.callback.onFinished(this, code);
            this.callback = null;
        }
    }

    /**
     * Both buttons go to ModeDialogClickListener, which gets withoutUsb and id so it can map the
     * chosen position to a mode. Cancelling goes to CancelRejectListener.
     */
    private AlertDialog buildInterfaceDialog(int id, boolean withoutUsb) {
        String[] fullList = {"USB", "Bluetooth", "Wi-Fi"};
        String[] wirelessList = {"Bluetooth", "Wi-Fi"};
        // withoutUsb lists Bluetooth and Wi-Fi, otherwise USB, Bluetooth and Wi-Fi, so a given
        // position means different modes. The first item is preselected.
        String[] items = withoutUsb ? wirelessList : fullList;
        ModeDialogClickListener listener = new ModeDialogClickListener(this, withoutUsb, id);
        CancelRejectListener cancelListener = new CancelRejectListener(this, id);
        ListDialogClickListener itemClickListener = new ListDialogClickListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(R.string.adapter_interface).setSingleChoiceItems(items, 0, itemClickListener).setCancelable(true).setOnCancelListener(cancelListener).setPositiveButton(withoutUsb ? R.string.btn_next : R.string.button_ok, listener).setNegativeButton(R.string.button_cancel, listener);
        return builder.create();
    }

    /**
     * Search prompt 987704. Next and Cancel share one UsbPromptListener, and cancelling goes to
     * CancelRejectListener.
     */
    private AlertDialog buildConfirmDialog(int id) {
        UsbPromptListener listener = new UsbPromptListener(this, id);
        CancelRejectListener cancelListener = new CancelRejectListener(this, id);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(R.string.adapter_search).setCancelable(true).setOnCancelListener(cancelListener).setPositiveButton(R.string.btn_next, listener).setNegativeButton(R.string.button_cancel, listener).setMessage(R.string.adapter_search_msg);
        return builder.create();
    }

    /**
     * Has no buttons: the user can only cancel it, and that is reported through
     * CancelRejectListener with id.
     */
    private AlertDialog buildWarningDialog(int id) {
        CancelRejectListener cancelListener = new CancelRejectListener(this, id);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(R.string.caption_error).setMessage(R.string.adapter_bt_off).setCancelable(true).setOnCancelListener(cancelListener).setIcon(android.R.drawable.ic_dialog_alert);
        return builder.create();
    }

    /**
     * Like the warning dialog, it has no buttons, so cancellation is the only way out.
     */
    private AlertDialog buildRetryDialog(int id) {
        CancelRejectListener cancelListener = new CancelRejectListener(this, id);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(R.string.caption_error).setMessage(R.string.adapter_none_found).setCancelable(true).setOnCancelListener(cancelListener).setIcon(android.R.drawable.ic_dialog_alert);
        return builder.create();
    }

    /**
     * OK goes to ConfirmClickListener3, and cancelling goes to RequestCancelListener with id.
     */
    private AlertDialog buildConfirmActionDialog(int id) {
        RequestCancelListener cancelListener = new RequestCancelListener(this, id);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(R.string.adapter_found).setMessage(R.string.adapter_use).setCancelable(true).setOnCancelListener(cancelListener).setPositiveButton(R.string.button_ok, new ConfirmClickListener3(this, id)).setIcon(android.R.drawable.ic_dialog_alert);
        return builder.create();
    }

    /**
     * Returns a dialog that is already on screen. Both buttons share a NumericInputListener, which
     * is given pinEdit so it can read the digits.
     */
    private AlertDialog buildPinDialog(int id) {
        AlertDialog dialog;
        EditText pinEdit = new EditText(this.activity);
        TextView textView = new TextView(this.activity);
        textView.setText("Enter device PIN code (8 digits):");
        LinearLayout layout = new LinearLayout(this.activity);
        // Converts 24 dp to pixels: at density 2.0 this is (int) 48.0, so 48 px on each side.
        int padding = (int) (this.activity.getResources().getDisplayMetrics().density * 24.0f);
        layout.setPadding(padding, padding, padding, padding);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(pinEdit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        pinEdit.setGravity(Gravity.CENTER_HORIZONTAL);
        // Prefilled with 12345678. Input is numeric and capped at 8 characters.
        pinEdit.setText(Integer.toString(12345678));
        pinEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        NumericInputListener listener = new NumericInputListener(this, pinEdit, id);
        DialogCancelListener2 cancelListener = new DialogCancelListener2(this, id);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(R.string.adapter_pin).setCancelable(true).setView(layout).setOnCancelListener(cancelListener).setNegativeButton(R.string.button_cancel, listener).setNeutralButton(R.string.btn_next, listener);
        // show() is used instead of create() so getButton returns the neutral button. It is
        // enabled only at exactly 8 digits, and the watcher keeps it in step.
        dialog = builder.show();
        Button button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (button != null) {
            Editable text = pinEdit.getText();
            button.setEnabled(text.length() == 8);
        }
        pinEdit.requestFocus();
        // Requests the soft keyboard to be visible when the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        pinEdit.addTextChangedListener(new EightDigitWatcher(this, dialog));
        return dialog;
    }

    private AlertDialog buildFailureDialog(int id) {
        CancelAcceptListener cancelListener = new CancelAcceptListener(this, id);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(R.string.caption_error).setMessage(R.string.adapter_link_failed).setCancelable(true).setOnCancelListener(cancelListener).setIcon(android.R.drawable.ic_dialog_alert);
    	return builder.create();
	}

	/**
	 * 987705 refreshes the list state each time it is shown. 987710 falls through to the default
	 * case and is left unchanged.
	 */
	public static void prepareDialog(int id, Dialog dialog) {
        switch (id) {
        	case 987705:
                DialogFactory2.updateDialogState((AlertDialog) dialog);
                return;
            case 987709:
            	AlertDialog alert = (AlertDialog) dialog;
                Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setEnabled(false);
            	break;
            case 987710:
                // Ничего не делается
            default:
            	break;
        }
    }
    
    /**
     * Maps each id to its builder and throws IllegalArgumentException for an unknown id. 987710
     * has no buttons and cannot be cancelled, so only onResult(int) closes it.
     */
    public final AlertDialog createDialog(int id) {
        AlertDialog dialog;
    	switch(id) {
        	case 987702:
        		dialog = this.buildInterfaceDialog(id, false);
        		break;
        	case 987703:
        		dialog = this.buildInterfaceDialog(id, true);
        		break;
	    	case 987704:
	    		dialog = this.buildConfirmDialog(id);
	    		break;
	    	case 987705:
		    	dialog = DialogFactory2.createSingleChoiceDialog(this.activity, this.activeTask, this);
		    	break;
    		case 987706:
    			dialog = this.buildRetryDialog(id);
    			break;
    		case 987707:
    			dialog = this.buildWarningDialog(id);
    			break;
	    	case 987708:
	    		dialog = this.buildConfirmActionDialog(id);
	    		break;
	    	case 987709:
	    		dialog = this.buildPinDialog(id);
	    		break;
	    	case 987710:
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
	    		builder.setTitle(R.string.adapter_connecting).setMessage(R.string.adapter_connecting_msg).setCancelable(false);
	    		dialog = builder.create();
	    		break;
	    	case 987711:
	    		dialog = this.buildFailureDialog(id);
	    		break;
        	default:
        		throw new IllegalArgumentException();
        }
        return dialog;
    }

    /**
     * All entries must be granted, and the loop stops at the first denial. An empty array counts
     * as granted. On denial, onFinished gets 1 but the callback is kept.
     */
    public final void onPermissionsResult(int[] result) {
        boolean granted = true;
        for(int index = 0; index < result.length && granted; index++) {
        	granted = result[index] == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) {
            Toast.makeText(this.activity, R.string.adapter_no_permission, Toast.LENGTH_LONG).show();
            if (this.callback != null) {
                this.callback.onFinished(this, 1);
            }
        } else {
            loadSettings();
        }
    }

    /**
     * From API 23 the request is made with request code 0, and loadSettings waits for
     * onPermissionsResult to report all granted. On older versions it runs at once.
     */
    final void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_WIFI_STATE", "android.permission.CHANGE_WIFI_STATE", "android.permission.ACCESS_NETWORK_STATE", "android.permission.CHANGE_NETWORK_STATE", "android.permission.INTERNET"};
            this.activity.requestPermissions(permissions, 0);
        } else {
            loadSettings();
        }
    }

    /**
     * Rebuilds settings from preferences. A kind outside 0..2 opens the interface choice 987702.
     * Otherwise a stored PIN of 0 or above 99999999, for example 123456789, falls back to
     * 12345678. With no dialog to show, the flow ends with 0.
     */
    private void loadSettings() {
        int nextId = -1;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
        this.settings = new AdapterSettings();
        // devcaps is read first, since kind is resolved from it.
        this.settings.devCaps = prefs.getLong("PREFERENCE_KEY_ADAPTER_SELECT_DEVCAPS", 0);
        this.settings.kind = AdapterSettings.resolveKind(SettingsActivity.readWiredOrWirelessMode(prefs), this.settings.devCaps);
        if (!(this.settings.kind >= 0 && this.settings.kind <= 2)) {
            nextId = 987702;
        } else {
            this.settings.serial = prefs.getInt("PREFERENCE_KEY_ADAPTER_SELECT_SERIAL", 0);
            this.settings.address = prefs.getLong("PREFERENCE_KEY_ADAPTER_SELECT_ADDRESS", 0);
            this.settings.pinCode = prefs.getInt("PREFERENCE_KEY_ADAPTER_SELECT_PINCODE", 0);
            this.settings.wifiConnMode = SettingsActivity.readWifiConnMode(prefs);
            if (this.settings.pinCode == 0 || this.settings.pinCode > 99999999) {
                this.settings.pinCode = 12345678;
            }
            // With autoStart and an active adapter, forceReset or a zero serial or address sets
            // kind to 0xffff and opens 987704. onStepComplete then sends that out-of-range kind on
            // to 987703.
            if (this.autoStart && this.settings.isActive()) {
                if (this.forceReset || this.settings.serial == 0 || this.settings.address == 0) {
	            	this.settings.kind = 0xffff;
                	nextId = 987704;
                }
            }
        }
        if (nextId != -1) {
            this.activity.showDialog(nextId);
        } else if (this.callback != null) {
            this.callback.onFinished(this, 0);
        }
    }
}
