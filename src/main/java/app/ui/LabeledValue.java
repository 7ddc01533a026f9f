/*
 * Holds an LcString label together with an int mask and an int colour, all public and mutable.
 */
package app.ui;

import com.melnovo.LcString;

public final class LabeledValue {
    public LcString label;
    public int mask;
    public int color;
}
