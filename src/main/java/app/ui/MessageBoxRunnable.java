/*
 * Builds a message-box request from the caption, the icon and button flags and the optional string
 * resource. It then has the exec activity show that request as dialog 0xD0001. The result holder
 * travels with the request as its extra data and is marked true once the dialog has been
 * requested.
 */
package app.ui;

import com.melnovo.MelnovoApplication;

/**
 * Asks the exec activity for the message box (dialog 0xD0001); the pressed button reaches the
 * holder.
 */
public final class MessageBoxRunnable implements Runnable {
    private final MelnovoApplication app;
    private final ResultHolder result;
    private final long caption;
    private final int iconFlags;
    private final int buttonFlags;
    /** The message as a string resource, when there is no caption. */
    public int messageResId;

    public MessageBoxRunnable(MelnovoApplication app, ResultHolder result, long caption, int iconFlags, int buttonFlags) {
        this.app = app;
        this.result = result;
        this.caption = caption;
        this.iconFlags = iconFlags;
        this.buttonFlags = buttonFlags;
    }

    @Override
    public final void run() {
        DialogFactory.DialogRequest box = new DialogFactory.DialogRequest();
        box.extraData = result;
        box.localizedMessageId = caption;
        // messageResId is read only when run executes, so it must be set on the public field
        // before the runnable runs; otherwise it stays 0.
        box.messageResId = messageResId;
        // The high nibble picks the title and icon, the low nibble the buttons.
        box.style = (iconFlags & 0xf0) | (buttonFlags & 0xf);
        BaseActivity.DialogRequest request = new BaseActivity.DialogRequest((byte) 0);
        request.dialogId = 0xD0001;
        request.payload = box;
        MelnovoApplication.getExecActivity(app).showDialog(request);
        result.result = true;
    }
}
