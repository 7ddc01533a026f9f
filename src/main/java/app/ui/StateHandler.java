/*
 * Handler for an ActivityBase that acts on codes 1 and 2 and passes other codes to Handler. Code 1
 * runs only while the owner is active and not yet finishing: it marks it finishing, clears its
 * flag, drops queued code 1 messages and sends dispatcher message 2. Code 2 clears pendingReset,
 * sends message 5 and flushes.
 */
package app.ui;

import android.os.Handler;
import android.os.Message;

final class StateHandler extends Handler {
    final ActivityBase owner;

	StateHandler(ActivityBase activity) {
		this.owner = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
			case 1: {
				if (!this.owner.active || this.owner.finishing) break;
				this.owner.finishing = true;
				this.owner.flag = false;
				this.owner.handler.removeMessages(1);
				this.owner.controller.delegate.setFlag(this.owner.flag);
				this.owner.controller.delegate.dispatcher.sendMessage(2, 0, 0, false);
				break;
			}
			case 2: {
				this.owner.controller.delegate.dispatcher.pendingReset = false;
				this.owner.controller.delegate.dispatcher.sendMessage(5, 0, 0, false);
				this.owner.controller.delegate.dispatcher.flush();
				break;
			}
			default: {
				super.handleMessage(msg);
			}
		}
	}
}
