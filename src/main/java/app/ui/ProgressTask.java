package app.ui;

import com.melnovo.LcString;
import com.melnovo.MyProgressDialog;
import com.melnovo.MelnovoApplication;

/**
 * Builds a progress dialog state from localized keys and posts it to the executing activity as a
 * request.
 */
public final class ProgressTask
        implements Runnable
{
    private MelnovoApplication application;
    private final int            dialogId;
    private final long titleKey;
    private final long messageKey;
    private final int type;
    private final int buttons;
    private final long timeout;
    /* - */
    public ProgressTask( MelnovoApplication application, int dialogId, long titleKey, long messageKey, int type, int buttons, long timeout )
    {
        this.application = application;
        this.dialogId = dialogId;
        this.titleKey = titleKey;
        this.messageKey = messageKey;
        this.type = type;
        this.buttons = buttons;
        this.timeout = timeout;
    }
    /* - */
    @Override
    public final void run()
    {
        final MyProgressDialog.DialogState state = new MyProgressDialog.DialogState();
        /* - */
        state.flags = dialogId;
        state.title = LcString.getLocalized( titleKey );
        state.message = LcString.getLocalized( messageKey );
        state.progress = type;
        state.max = buttons;
        state.nativeHandle = dialogId;
        /* - */
        final BaseActivity activity = MelnovoApplication.getExecActivity( application );
        final BaseActivity.DialogRequest dlg = new BaseActivity.DialogRequest( (byte)0 );
        dlg.dialogId = 0xD0002;
        dlg.payload = state;
        activity.showDialog( dlg );
    }
}
