package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Legend (Maven Central doesn't serve the library): only the
 * ComponentBase settings; BarChart draws no legend.
 */
public class Legend extends ComponentBase {
}
