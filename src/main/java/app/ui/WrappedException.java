/*
 * Unchecked exception that carries any exception as its cause, for rethrowing.
 */
package app.ui;

public final class WrappedException extends RuntimeException {

    public WrappedException(Exception ex)
    {
        super(ex);
    }
}
