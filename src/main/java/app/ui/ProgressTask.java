/*
 * Runnable that fills a MyProgressDialog.DialogState with a localized title and message and a
 * progress range. When it runs, it looks up the application's exec activity and asks it to show
 * dialog request 0xD0002, carrying that state.
 */
package app.ui;

import com.melnovo.LcString;
import com.melnovo.MyProgressDialog;
import com.melnovo.MelnovoApplication;

public final class ProgressTask
        implements Runnable
{
    private MelnovoApplication application;
    private final int            dialogId;
    private final long titleKey;
    private final long messageKey;
    private final int minimumValue;
    private final int maximumValue;
    private final long timeCaptionKey;
    /* - */
    public ProgressTask( MelnovoApplication application, int dialogId, long titleKey, long messageKey, int minimumValue, int maximumValue, long timeCaptionKey )
    {
        this.application = application;
        this.dialogId = dialogId;
        this.titleKey = titleKey;
        this.messageKey = messageKey;
        this.minimumValue = minimumValue;
        this.maximumValue = maximumValue;
        this.timeCaptionKey = timeCaptionKey;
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
        // Progress starts at minimumValue, with maximumValue as the maximum.
        state.progress = minimumValue;
        state.max = maximumValue;
        state.nativeHandle = dialogId;
        /* - */
        final BaseActivity activity = MelnovoApplication.getExecActivity( application );
        final BaseActivity.DialogRequest dlg = new BaseActivity.DialogRequest( (byte)0 );
        dlg.dialogId = 0xD0002;
        dlg.payload = state;
        activity.showDialog( dlg );
    }
}
