/*
 * Finds a starting directory for the file chooser and launches the chooser for a result, which
 * reaches the shared ResultHolder through a ResultCallback. The directory comes from a saved
 * preference picked by directoryKind, or else from the external storage root. If a saved directory
 * cannot be created, a Toast reports it and the task ends by passing a null path to the callback.
 * Before the chooser starts, the activity receives the CallbackHolder as its result listener, so
 * the callback can be reached when the result returns.
 */
package app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.melnovo.MelnovoApplication;

import java.io.File;

/**
 * Starts the file chooser activity; the chosen path is delivered
 * to the result holder through ResultCallback
 */

public final class FileChooserTask implements Runnable {

    private MelnovoApplication application;
    private final boolean saveMode;
    private final int directoryKind;
    private final String extensionFilter;
    private final String defaultExtension;
    private final String initialFilename;

    private final ResultHolder resultHolder;

    public FileChooserTask(MelnovoApplication application,
        boolean saveMode,
        int directoryKind,
        String extensionFilter, String defaultExtension, String initialFilename,
        ResultHolder resultHolder) {

        this.application = application;
        this.saveMode = saveMode;
        this.directoryKind = directoryKind;
        this.extensionFilter = extensionFilter;
        this.defaultExtension = defaultExtension;
        this.initialFilename = initialFilename;
        this.resultHolder = resultHolder;
    }

    public final void run() {

        // The holder carries the callback to the activity, which keeps it as its result listener.
        final CallbackHolder callbackHolder = new CallbackHolder();
        ResultCallback resultCallback = new ResultCallback(this, resultHolder);
        final BaseActivity activity = MelnovoApplication.getExecActivity(application);

        callbackHolder.callback = resultCallback;

        String initialDirectory = null;
        String directory = null;
        String storagePath;

        // getExternalStorageDirectory can return null, so a fixed path is used in its place.
        File file = Environment.getExternalStorageDirectory();
        if (file != null) {
            storagePath = file.getAbsolutePath();
        }
        else {
            // fallback path when no external storage directory is reported
            storagePath = "/mnt/sdcard";
        }

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        String preferenceKey = null;

        // 1: report directory, 2: ROMZ directory
        switch (directoryKind) {
          case 1:
            preferenceKey = "PREFERENCE_KEY_REPORT_DIRECTORY";
            break;
          case 2:
            preferenceKey = "PREFERENCE_KEY_ROMZ_DIRECTORY";
            break;

          default:
            break;
        }

        if (preferenceKey != null) {
            directory = preferences.getString(preferenceKey, null);
        }

        // The storage root is used without a mkdirs check when directoryKind is neither 1 nor 2,
        // or when nothing is saved under the key.
        if (directory == null) {
            directory = storagePath;
        }
        else {
            file = new File(directory);

            // mkdirs returns false for a directory that already exists, so isDirectory accepts
            // that case.
            boolean directoryExists = file.mkdirs() || file.isDirectory();

            if (!directoryExists) {
                Toast.makeText(activity,
                        "Could not create specified application folder! Check application folders settings and persmissions.",
                        Toast.LENGTH_LONG).show();

                directory = null;
            }
        }

        // Calling back with null, rather than returning silently, sets the holder's ready flag so
        // a waiting thread is released with no path.
        if (directory == null) {
            if (callbackHolder.callback != null) {
                callbackHolder.callback.onFileSelected(directory);
            }

            return;
        }

        initialDirectory = directory;

        // 2: save mode, 1: open mode
        int optionFlags = saveMode ? 2 : 1;

        Intent intent = new Intent(activity, FileChooserActivity.class);

        intent.putExtra("EXTRA_INITIAL_DIRECTORY", initialDirectory);
        intent.putExtra("EXTRA_INITIAL_FILENAME", initialFilename);
        intent.putExtra("EXTRA_EXTENSION_FILTER", extensionFilter);
        intent.putExtra("EXTRA_OPTION_FLAGS", optionFlags);
        intent.putExtra("EXTRA_DEFAULT_EXTENSION", defaultExtension);

        // The listener is set before startActivityForResult so the result for request 1 has
        // somewhere to go.
        activity.mActivityResultListener = callbackHolder;
        activity.startActivityForResult(intent, 1); // request id
    }
}
