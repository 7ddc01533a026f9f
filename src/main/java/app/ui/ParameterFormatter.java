/*
 * Turns values of one service item, addressed by channel, into display text. The constructor reads
 * the item's localized name, unit, precision, flags, id, range and multiplier through a
 * ServiceInfo built on the handle. It then probes the item with 25 fixed values to collect any
 * that render as non-numeric text. format() prints a looked-up label when flag 0x20 is set, a
 * probed label on an exact match, or fixed-point digits otherwise, and caches the last result;
 * formatScaled() adds K or M scaling.
 */
package app.ui;

import com.melnovo.ServiceInfo;

final class ParameterFormatter {
    /**
     * Shared by every instance: formatScaled clears and returns it, so its text is only valid
     * until the next formatScaled call on any formatter.
     */
    private static final StringBuffer scratchBuffer = new StringBuffer();

    final ServiceInfo info;
    final int channel;
    final int id;
    final double step;
    double minRange;
    double maxRange;
    String name;
    String unit;
    int precision;
    int flags;
    /**
     * Sample store read by getLatestValue under the times lock; head is one past the newest sample
     * and wraps to 2047 when zero, so the arrays are taken to hold 2048 slots.
     */
    double[] values;
    int head;
    int count;
    int[] times;

    private final double[] presetValues = new double[] {
        65535.0, 65533.0, 65534.0, 6553.5, 6553.3, 6553.400000000001,
        32767.5, 32766.5, 32767.0, 3276.75, 3276.65, 3276.7000000000003,
        255.5865, 255.5787, 255.58259999999999, 8191.875, 8191.625,
        8191.75, -32768.0, 32767.0, 4095.875, 460.79296875, 102.0,
        63.9990234375, 335.53920000000005
    };
    /**
     * 10^0 through 10^18, indexed by decimal count; 10^18 is the largest that fits in a long,
     * which is why appendFormatted caps decimals at 18.
     */
    private static final long[] powersOfTen = new long[] {
        1L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L, 10000000L,
        100000000L, 1000000000L, 10000000000L, 100000000000L,
        1000000000000L, 10000000000000L, 100000000000000L,
        1000000000000000L, 10000000000000000L, 100000000000000000L,
        1000000000000000000L
    };

    private StringBuffer outputBuffer;
    private double lastValue;
    /**
     * Label cache for enumerated items, indexed by value minus rangeMin; null unless the span is 1
     * to 64 values.
     */
    private String[] cachedLabels;
    private NamedValue[] labels = null;
    private int lastPrecision;
    private int rangeMin;
    private int rangeMax;

    final class NamedValue {
        private ParameterFormatter owner;
        double value;
        String label;

        NamedValue(double value, String label) {
            this.owner = ParameterFormatter.this;
            this.value = value;
            this.label = label;
        }
    }

    ParameterFormatter(long handle, int channel) {
        this.info = new ServiceInfo(handle);
        this.channel = channel;
        this.head = 0;
        this.name = this.info.getItemNameLocalized(channel);
        this.unit = this.info.getItemUnitsLocalized(channel);
        this.precision = this.info.getItemPrecision(channel);
        this.flags = this.info.getItemFlags(channel);
        this.id = this.info.getItemId(channel);
        this.minRange = this.info.getItemMin(channel);
        this.maxRange = this.info.getItemMax(channel);
        this.step = this.info.getItemMul(channel);
        this.outputBuffer = new StringBuffer();
        this.lastValue = Double.NaN;
        this.lastPrecision = 0;

        // Flag 0x20 marks an enumerated item. For a range of 0 to 3 the span is 4 and a 4-slot
        // cache is made; a span above 64, or zero or below, leaves the cache null so every lookup
        // goes to the service.
        if ((this.flags & 0x20) != 0) {
            this.rangeMin = (int) this.minRange;
            this.rangeMax = (int) this.maxRange;
            int span = this.rangeMax - this.rangeMin + 1;
            if (span > 0 && span <= 64) {
                this.cachedLabels = new String[span];
            }
        }

        this.loadLabels();
        this.format(0.0, this.precision);
    }

    /**
     * Writes each probe value into the item, reads back its localized string and keeps it as a
     * label if any character is not a digit, '.', ',' or a leading sign; "-12.5" counts as
     * numeric, "N/A" as a label. The item's prior value is read first and written back at the end.
     */
    private void loadLabels() {
        this.labels = null;
        int index = 0;
        double original = this.info.getItemValueFloat(this.channel);

        for (int i = 0; i < 25; i++) {
            this.info.setItemValueFloat(this.channel, this.presetValues[i]);
            String text = this.info.getItemValueStringLocalized(this.channel);
            if (text == null) {
                continue;
            }

            boolean hasText = false;
            for (int j = 0; j < text.length(); j++) {
                char ch = text.charAt(j);
                boolean isNumeric = (ch >= '0' && ch <= '9') || ch == '.' || ch == ',' ||
                        (j <= 0 && ch == '+') || (j <= 0 && ch == '-');

                if (!isNumeric) {
                    hasText = true;
                    break;
                }
            }

            if (hasText) {
                if (this.labels == null) {
                    this.labels = new NamedValue[25];
                }
                this.labels[index] = new NamedValue(this.presetValues[i], text);
                index++;
            }
        }

        this.info.setItemValueFloat(this.channel, original);
    }

    public final void reset() {
        this.name = this.info.getItemNameLocalized(this.channel);
        this.unit = this.info.getItemUnitsLocalized(this.channel);
        if (this.cachedLabels != null) {
            for (int i = 0; i < this.cachedLabels.length; i++) {
                this.cachedLabels[i] = null;
            }
        }
        this.lastValue = Double.NaN;
        this.lastPrecision = 0;
        this.loadLabels();
    }

    /**
     * Appends value as fixed-point digits with no locale, rounding half up on the magnitude. For
     * 7.0625 with 2 decimals: scale 100, rounded (long)(706.25 + 0.5) = 706, integer part 7,
     * fraction 6, giving "7.06".
     */
    private static void appendFormatted(StringBuffer sb, double value, int decimals) {
        if (Double.isNaN(value)) {
            sb.append("NaN");
            return;
        }
        if (Double.isInfinite(value)) {
            sb.append("Inf");
            return;
        }

        if (value < 0.0) {
            sb.append('-');
            value = -value;
        }

        if (decimals >= 19) {
            decimals = 18;
        } else if (decimals < 0) {
            decimals = 0;
        }

        long scale = powersOfTen[decimals];
        long rounded = (long) (value * scale + 0.5);
        sb.append(rounded / scale);

        if (decimals > 0) {
            sb.append('.');
            long fraction = rounded % scale;
            // Adds one '0' for each power of ten above the fraction, so a small fraction such as 6
            // lands in the right decimal place.
            for (int i = decimals - 1; i > 0; i--) {
                if (fraction >= powersOfTen[i] || i >= 19) {
                    break;
                }
                sb.append('0');
            }
            sb.append(fraction);
        }
    }

    /**
     * Values inside the cached span are looked up once and reused; values outside it, or any value
     * when there is no cache, ask the service each time.
     */
    private void appendLabel(StringBuffer sb, int value) {
        int index = value - this.rangeMin;
        if (this.cachedLabels != null && index >= 0 && index < this.cachedLabels.length) {
            if (this.cachedLabels[index] == null) {
                this.cachedLabels[index] = this.info.quantItemStringLookupLocalized(this.channel, value);
            }
            sb.append(this.cachedLabels[index]);
        } else {
            sb.append(this.info.quantItemStringLookupLocalized(this.channel, value));
        }
    }

    /**
     * Returns the instance's own buffer, rewritten only when value or decimals differ from the
     * last call, so callers must copy the text before the next call. NaN never equals itself, so
     * NaN values and the first call after reset always rebuild.
     */
    public final StringBuffer format(double value, int decimals) {
        if (this.lastValue != value || this.lastPrecision != decimals) {
            this.outputBuffer.delete(0, this.outputBuffer.length());
            boolean enumerated = (this.flags & 0x20) != 0;

            if (enumerated) {
                this.appendLabel(this.outputBuffer, (int)value);
            } else {
                boolean served = false;
                if (this.labels != null) {
                    for (int i = 0; i < this.labels.length; i++) {
                        NamedValue entry = this.labels[i];
                        if (entry != null && entry.label != null && entry.value == value) {
                            this.outputBuffer.append(entry.label);
                            served = true;
                            break;
                        }
                    }
                }
                if (!served) {
                    appendFormatted(this.outputBuffer, value, decimals);
                }
            }

            this.lastValue = value;
            this.lastPrecision = decimals;
        }
        return this.outputBuffer;
    }

    /**
     * Scaling depends on the range bounds, not the value. With max 25000, value 12345.6 and 2
     * decimals: 25000 >= 10000 picks K, decimals 2 - 3 = -1 is raised to 0, value becomes 12.3456,
     * and the text is "12K".
     */
    public final StringBuffer formatScaled(double min, double max, double value, int decimals) {
        scratchBuffer.delete(0, scratchBuffer.length());

        if ((this.flags & 0x20) != 0) {
            this.appendLabel(scratchBuffer, (int) value);
        } else {
            char magnitude = 0;
            if (value < 1.0E-7 && value > -1.0E-7) {
                value = 0.0;
                decimals = 0;
            } else if (max >= 1.0E7 || min <= -1.0E7) {
                decimals -= 6;
                value /= 1.0E6;
                magnitude = 'M';
            } else if (max >= 10000.0 || min <= -10000.0) {
                decimals -= 3;
                value /= 1000.0;
                magnitude = 'K';
            }

            if (decimals < 0) {
                decimals = 0;
            }

            appendFormatted(scratchBuffer, value, decimals);
            if (magnitude != 0) {
                scratchBuffer.append(magnitude);
            }
        }

        return scratchBuffer;
    }

    public final double getLatestValue() {
        synchronized (this.times) {
            if (this.count <= 0) {
                throw new RuntimeException("no data points");
            }
            int lastIndex = (this.head > 0) ? (this.head - 1) : 2047;
            return this.values[lastIndex];
        }
    }
}
