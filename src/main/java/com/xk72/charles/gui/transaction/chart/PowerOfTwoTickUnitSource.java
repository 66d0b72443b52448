/*
 * Supplies power-of-two tick sizes for a chart axis: the ceiling lookup doubles from 1 until it
 * reaches the requested size, and the larger-unit step doubles the given unit, both labelled with
 * the shared number format.
 */
package com.xk72.charles.gui.transaction.chart;

import java.text.NumberFormat;

import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnit;
import org.jfree.chart.axis.TickUnitSource;

/**
 * A tick unit source whose tick units are powers of two.
 */
class PowerOfTwoTickUnitSource implements TickUnitSource {

    final NumberFormat format;

    PowerOfTwoTickUnitSource(NumberFormat format) {
        this.format = format;
    }

    public TickUnit getLargerTickUnit(TickUnit tickUnit) {
        return new NumberTickUnit(tickUnit.getSize() * 2, format);
    }

    public TickUnit getCeilingTickUnit(TickUnit tickUnit) {
        return getCeilingTickUnit(tickUnit.getSize());
    }

    public TickUnit getCeilingTickUnit(double v) {
        // Sizes of 1 or less give 1; for 100 the loop goes 1, 2, 4, ... 64, 128 and returns 128.
        double t = 1;
        while (t < v) {
            t *= 2;
        }
        return new NumberTickUnit(t, format);
    }
}
