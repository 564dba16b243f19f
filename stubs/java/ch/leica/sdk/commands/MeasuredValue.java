// Stand-in for the Leica DISTO SDK's MeasuredValue: one measurement, its unit code and its
// display form.
package ch.leica.sdk.commands;

/**
 * The converted value starts equal to the original one; a MeasurementConverter rewrites it and
 * the display strings for the unit.
 */
public class MeasuredValue {
    private double mOriginalValue;
    private double mConvertedValue;
    private int mUnit;
    private String mConvertedValueStr;
    private String mConvertedValueStrNoUnit;
    private String mUnitStr;

    public MeasuredValue(double value, int unit) {
        mOriginalValue = value;
        mConvertedValue = value;
        mUnit = unit;
    }

    public double getOriginalValue() {
        return mOriginalValue;
    }

    public void setOriginalValue(double value) {
        mOriginalValue = value;
    }

    public double getConvertedValue() {
        return mConvertedValue;
    }

    public void setConvertedValue(double value) {
        mConvertedValue = value;
    }

    public int getUnit() {
        return mUnit;
    }

    public void setUnit(int unit) {
        mUnit = unit;
    }

    public void setConvertedValueStr(String text) {
        mConvertedValueStr = text;
    }

    public void setConvertedValueStrNoUnit(String text) {
        mConvertedValueStrNoUnit = text;
    }

    public void setUnitStr(String text) {
        mUnitStr = text;
    }
}
