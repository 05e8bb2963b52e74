// Stand-in for MPAndroidChart's Description: callers only switch it off, and the chart draws no description text.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
