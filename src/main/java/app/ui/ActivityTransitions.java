/*
 * Static helper that ends an activity through finishAfterTransition, so its transition runs before
 * it closes.
 */
package app.ui;

import android.app.Activity;

class ActivityTransitions
{
  public static void finish(Activity activity)
  {
    activity.finishAfterTransition();
  }

}
