package app.ui;

/**
 * Waits for the activity's worker if needed, then hands the result code back to the UI thread.
 * 
 */
final class ProgressRunnable implements Runnable
{
    final ActivityHelper activity;
    private final int index;


    ProgressRunnable(ActivityHelper activity, int index)
    {
        this.activity = activity;
        this.index = index;
    }
    
    
    @Override
    public final void run()
    {
        int code = this.activity.runOperation(this.index);

        // Only a valid code for a service without a commit procedure re-reads the table. If
        // the wait is interrupted, the check below is still posted.
        if (KeyUtils.isValid(code) && !this.activity.serviceInfo.hasCommitChangesProc())
        {
            this.activity.runOnUiThread(new BeginProgressTask(this));

            // Wait for worker to fall idle.
            try
            {
                this.activity.worker.waitUntilIdle();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        // Posted in every case, so the UI thread always receives the resolved code.
        this.activity.runOnUiThread(new DelayedCheckTask(this, code, this.index));
    }
}
