package app.ui;

import android.app.Activity;

/**
 * The plain activity base under BaseReportActivity.
 */
public class ActivityBase extends Activity {
}
