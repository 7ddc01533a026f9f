/*
 * Shows the name/value box for one field. It marks the shared result holder and asks the exec
 * activity for dialog 851971, with the field spec as payload. A DialogChoiceListener ties the
 * dialog's answer back to this task and its holder.
 */
package app.ui;

import com.melnovo.NameValueBox;
import com.melnovo.MelnovoApplication;

/**
 * Marks the holder's result and asks the application's activity to show a dialog for the item.
 * 
 */
public final class NameValueBoxTask implements Runnable
{
    private MelnovoApplication app;
    private final ResultHolder holder;
    private final NameValueBox.FieldSpec item;


    public NameValueBoxTask(MelnovoApplication application, ResultHolder holder, NameValueBox.FieldSpec item)
    {
        this.app = application;
        this.holder = holder;
        this.item = item;
    }


    @Override
    public final void run()
    {
        MelnovoApplication.getExecActivity(this.app);
        // The holder is marked before the check, so the dialog is always requested.
        this.holder.result = true;

        if (this.holder.result)
        {
            // The listener gets both this task and the holder, so the dialog's choice can be
            // reported back against the same result.
            DialogChoiceListener listener =
                new DialogChoiceListener(this, this.holder);
            
            BaseActivity activity = MelnovoApplication.getExecActivity(this.app);
            BaseActivity.DialogRequest request = new BaseActivity.DialogRequest((byte) 0);
            // The field spec goes out as the payload of the same request that carries the
            // listener, so the dialog built for the item reports to that listener.
            request.dialogId = 851971;
            request.payload = this.item;
            request.clickListener = listener;
            activity.showDialog(request);
        }
    }
}
