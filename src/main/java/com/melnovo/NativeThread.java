/*
 * Runs the native main procedure on its own thread and lets other Java threads hand work to a
 * pumping loop. post appends a task to the queue and wakes one waiter; pumpUntilDone runs queued
 * tasks on the calling thread until a ResultHolder is signalled or cancelled. activeCount counts
 * pumps in progress. When the native procedure returns, the application receives
 * onNativeThreadExit.
 */
package com.melnovo;

import java.util.ArrayList;

import app.ui.ResultHolder;

public class NativeThread extends Thread {

    private MelnovoApplication application;
    /**
     * FIFO list guarded by its own monitor in both post and pumpUntilDone.
     */
    private ArrayList<QueuedTask> queue = new ArrayList();

    private int activeCount;

    interface Callback {
        void onNativeThreadExit();
    }

    final class QueuedTask {
        private NativeThread owner = NativeThread.this;
        Runnable task;
    }

    public NativeThread(MelnovoApplication application) {
        this.application = application;
    }

    @Override
    public void run() {
        setName("NativeThread");
        nativeThreadProc();
        if (this.application != null) {
            this.application.onNativeThreadExit();
        }
    }

    private native void nativeThreadProc();

    // Runs queued tasks on the calling thread until the holder is signalled or aborted
    public final void pumpUntilDone(ResultHolder holder) {
        synchronized (this) {
            activeCount++;
        }

        while (true) {
            if (holder.signalCount != 0) break;
            if (holder.cancelled) break;
            QueuedTask task = null;
            synchronized (queue) {
                if (!queue.isEmpty()) {
                    task = queue.remove(0);
                } else {
                    try {
                        // The timed wait makes signalCount and cancelled get rechecked within
                        // about 50 ms even when nothing is posted.
                        queue.wait(50);
                    } catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                }
            }

            if (task != null) {
                // The task runs outside the queue lock, so it can post further tasks.
                task.task.run();
            }
        }

        // Consumes one signal, if one arrived. Any extra signals remain for later waits.
        if (holder.signalCount > 0)
            holder.signalCount--;
        synchronized (this) {
            activeCount--;
        }
    }

    public final void post(Runnable item) {
        QueuedTask task = this.new QueuedTask();
        task.task = item;
        synchronized (queue) {
            queue.add(task);
            queue.notify();
        }
    }
}
