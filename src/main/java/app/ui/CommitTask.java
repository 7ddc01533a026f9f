package app.ui;

import java.util.TimerTask;

/**
 * Commits the picker's typed text on its UI thread once the typing pause has passed.
 */
final class CommitTask extends TimerTask
{
    private final NumberPicker picker;

    CommitTask(NumberPicker picker)
    {
        this.picker = picker;
    }

    @Override
    public final void run()
    {
        picker.post(new Runnable()
        {
            @Override
            public void run()
            {
                picker.commitTextInRange();
            }
        });
    }
}
