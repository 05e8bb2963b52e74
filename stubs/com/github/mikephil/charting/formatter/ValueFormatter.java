// Stand-in for MPAndroidChart's ValueFormatter: turns an axis or point value into its label.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public abstract class ValueFormatter {

    /** Default label: the value with at most two decimals. */
    public String getFormattedValue(float value) {
        // At most two decimals here. MPAndroidChart returns String.valueOf(value).
        return new DecimalFormat("#.##").format(value);
    }
}
