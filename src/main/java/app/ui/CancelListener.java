/*
 * Turns the cancelling of a dialog into the presenter's onButtonClick call, passing the extraData
 * and extraFlags stored in the request it was built with.
 */
package app.ui;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {
  private final DialogFactory.DialogRequest request;
  private final BaseActivity presenter;
  
  CancelListener(BaseActivity presenter, DialogFactory.DialogRequest request) {
    this.presenter = presenter;
    this.request = request;
  }

  /**
   * Reports the cancelled dialog to the presenter with result code 2.
   */
  @Override
  public final void onCancel(DialogInterface dialog) {
    presenter.onButtonClick(dialog, request.extraData, 2, request.extraFlags);
  }

}
