package app.ui;

/**
 * A time limit in nanoseconds from startNanos (System.nanoTime) for the polling loops of the Wi-Fi
 * links.
 */
final class Deadline
{
    long startNanos;
    long timeoutNanos;

    /** Sleeps for ms milliseconds; false once the limit has passed. */
    final boolean pause(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            return false;
        }
        return System.nanoTime() - startNanos < timeoutNanos;
    }
}
