// Stand-in for the Leica DISTO SDK's MeasurementConverter: the base of the per-device unit
// converters, with the fractional inch formatting they share.
package ch.leica.sdk.commands;

import java.util.Locale;

public abstract class MeasurementConverter {
    protected abstract MeasuredValue setAreaValue(MeasuredValue value);

    protected abstract MeasuredValue setValueAccordingToUnit(MeasuredValue value);

    protected abstract void setVolumeValue(MeasuredValue value);

    /**
     * Formats a length in millimetres in fractional inches, rounded to 1/32, 1/16, 1/8 or 1/4 inch
     * for unit codes 5 to 8 (feet and inches) and 10 to 13 (inches only). The text always ends in
     * " in": 1000 mm gives "3 ft 3 3/8 in" under code 7 and "39 3/8 in" under code 12.
     */
    protected String getFractioned(double millimetres, int unit) {
        boolean feet = unit >= 5 && unit <= 8;
        int denominator = 32 >> ((feet ? unit - 5 : unit - 10) & 3);
        long steps = Math.round(Math.abs(millimetres) / 25.4 * denominator);
        long inches = steps / denominator;
        long numerator = steps % denominator;
        StringBuilder text = new StringBuilder(millimetres < 0 && steps > 0 ? "-" : "");
        if (feet) {
            text.append(inches / 12).append(" ft ");
            inches %= 12;
        }
        if (inches > 0 || numerator == 0)
            text.append(inches);
        if (numerator > 0) {
            long divisor = Long.lowestOneBit(numerator);
            if (inches > 0)
                text.append(' ');
            text.append(String.format(Locale.ENGLISH, "%d/%d", numerator / divisor, denominator / divisor));
        }
        return text.append(" in").toString();
    }
}
