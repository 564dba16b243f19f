/*
 * Overrides three hooks of MeasurementConverter that rescale a MeasuredValue in place according to
 * its integer unit code. setAreaValue and setVolumeValue rewrite the original value and, for some
 * codes, the unit code. setValueAccordingToUnit scales the converted value and fills the display
 * string, the string without unit and the unit label. Each String.format call uses Locale.ENGLISH,
 * so the decimal separator is always a point whatever the device locale.
 */
package ch.leica.sdk.commands;

import java.util.Locale;

public class MeasurementConverterYeti extends MeasurementConverter {

    /**
     * Rescales an area in place and returns the same object. The first matching branch returns, so
     * a value is scaled at most once per call.
     */
    @Override
    protected MeasuredValue setAreaValue(MeasuredValue aValue) {
        // Imperial and fractional units => feet
        if( (aValue.getUnit() == 9) ||
                (aValue.getUnit() == 13) ||
                (aValue.getUnit() == 12) ||
                (aValue.getUnit() == 11) ||
                (aValue.getUnit() == 10) ||
                (aValue.getUnit() == 4) ||
                (aValue.getUnit() == 8) ||
                (aValue.getUnit() == 7) ||
                (aValue.getUnit() == 6) ||
                (aValue.getUnit() == 5) ||
                (aValue.getUnit() == 20) ||
                (aValue.getUnit() == 21) ||
                (aValue.getUnit() == 22) )
        {
            // Every listed code collapses to code 4, which setValueAccordingToUnit formats in
            // feet, using the standard feet-per-meter factor; for example 10.0 becomes
            // 32.8083989501312.
            aValue.setUnit(4);
            aValue.setOriginalValue( aValue.getOriginalValue() * 3.28083989501312 );
            return aValue;
        }

        // Millimeters => meters, value unchanged
        if( aValue.getUnit() == 3 )
        {
            // Code 0 is formatted in meters with three decimals, so millimeter areas are shown in
            // meters instead.
            aValue.setUnit(0);
            return aValue;
        }

        // Meters to yards
        if( aValue.getUnit() == 14 )
        {
            // The unit stays 14; feet per meter divided by three feet per yard turns 3.0 into
            // 3.28083989501312.
            aValue.setOriginalValue( aValue.getOriginalValue() * 3.28083989501312 / 3.0 );
            return aValue;
        }

        // Meters to feet
        if( (aValue.getUnit() == 17) || (aValue.getUnit() == 18) )
        {
            // Codes 17 and 18 keep their code, so their coarser feet formatting in
            // setValueAccordingToUnit still applies.
            aValue.setOriginalValue( aValue.getOriginalValue() * 3.28083989501312 );
            return aValue;
        }

        // Remaining codes, including -1, 0, 1, 2, 15, 16 and 19, leave both value and code
        // unchanged.
        return aValue;
    }

    /**
     * Reads getConvertedValue, scales it for the target unit where needed, and stores the result
     * plus three strings on the same object. Branches that write a scaled value back would scale
     * it again if this ran twice on one object.
     */
    @Override
    protected MeasuredValue setValueAccordingToUnit(MeasuredValue aValue)
    {
        // Every branch, default included, assigns all three of these before the setters below.
        String valueString = null;
        String unitString = null;
        String valueStringNoUnit = null;

        switch (aValue.getUnit())
        {
            // No factor is applied for codes -1 and 0; for example 1.23456 gives "1.235 m".
            case -1:	case 0:
                unitString = "m";
                valueString = String.format(Locale.ENGLISH, "%.3f m", aValue.getConvertedValue());
                valueStringNoUnit = String.format(Locale.ENGLISH, "%.3f", aValue.getConvertedValue());
                break;
            // Codes 1 and 2 differ from code 0 only in decimal places: four and two.
            case 1:
                unitString = "m";
                valueString = String.format(Locale.ENGLISH, "%.4f m", aValue.getConvertedValue());
                valueStringNoUnit = String.format(Locale.ENGLISH, "%.4f", aValue.getConvertedValue());
                break;
            case 2:
                unitString = "m";
                valueString = String.format(Locale.ENGLISH, "%.2f m", aValue.getConvertedValue());
                valueStringNoUnit = String.format(Locale.ENGLISH, "%.2f", aValue.getConvertedValue());
                break;
            case 3:
                // The value is multiplied by 1000 and stored, so 1.2345 prints as "1234.5 mm".
                aValue.setConvertedValue( aValue.getConvertedValue() * 1000.0 );
                unitString = "mm";
                valueString = String.format(Locale.ENGLISH, "%.1f mm", aValue.getConvertedValue());
                valueStringNoUnit = String.format(Locale.ENGLISH, "%.1f", aValue.getConvertedValue());
                break;
            case 19:
                // Same millimeter scaling as code 3, but rounded to whole millimeters.
                aValue.setConvertedValue( aValue.getConvertedValue() * 1000.0 );
                unitString = "mm";
                valueString = String.format(Locale.ENGLISH, "%.0f mm", aValue.getConvertedValue());
                valueStringNoUnit = String.format(Locale.ENGLISH, "%.0f", aValue.getConvertedValue());
                break;
            case 4:
                // Example: 2.5 becomes 8.2020997375328 and prints as "8.20 ft".
                aValue.setConvertedValue( aValue.getConvertedValue() * 3.28083989501312 );
                unitString = "ft";
                valueString = String.format(Locale.ENGLISH, "%.2f ft", aValue.getConvertedValue());
                valueStringNoUnit = String.format(Locale.ENGLISH, "%.2f", aValue.getConvertedValue());
                break;
            case 14:
            {
                // Feet per meter divided by 3 gives yards; 3.0 becomes 3.28083989501312 and prints
                // as "3.281 yd".
                aValue.setConvertedValue( aValue.getConvertedValue() * 3.28083989501312 / 3.0 );
                unitString = "yd";
                valueString = String.format(Locale.ENGLISH, "%.3f yd", aValue.getConvertedValue());
                valueStringNoUnit = String.format(Locale.ENGLISH, "%.3f", aValue.getConvertedValue());
                break;
            }
            case 9:
                // Inches per meter; 0.1 becomes about 3.937 and prints as "3.937 in".
                aValue.setConvertedValue( aValue.getConvertedValue() * 39.370079040527344 );
                unitString = "in";
                valueString = String.format(Locale.ENGLISH, "%.3f in", aValue.getConvertedValue());
                valueStringNoUnit = String.format(Locale.ENGLISH, "%.3f", aValue.getConvertedValue());
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                aValue.setConvertedValue( aValue.getConvertedValue() * 1000.0 );
                // The scaled figure is stored on the object before getFractioned builds the string
                // from it and the unit code.
                valueString = getFractioned(aValue.getConvertedValue(), aValue.getUnit());
                // Every " in" occurrence is removed from the fractioned string; nothing else is
                // stripped.
                valueStringNoUnit = valueString.replace(" in", "");
                unitString = "ft";
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            {
                // converted value itself stays unscaled here
                valueString = getFractioned(aValue.getConvertedValue() * 1000.0, aValue.getUnit());
                valueStringNoUnit = valueString.replace(" in", "");
                unitString = "in";
                break;
            }
            // Codes 15 and 16 print meters unscaled with one and zero decimals.
            case 15:
                unitString = "m";
                valueString = String.format(Locale.ENGLISH, "%.1f m", aValue.getConvertedValue());
                valueStringNoUnit = String.format(Locale.ENGLISH, "%.1f", aValue.getConvertedValue());
                break;
            case 16:
                unitString = "m";
                valueString = String.format(Locale.ENGLISH, "%.0f m", aValue.getConvertedValue());
                valueStringNoUnit = String.format(Locale.ENGLISH, "%.0f", aValue.getConvertedValue());
                break;
            case 17:
                // Same feet factor as code 4, but codes 17 and 18 use one and zero decimals, so
                // 2.5 gives "8.2 ft" and "8 ft".
                aValue.setConvertedValue( aValue.getConvertedValue() * 3.28083989501312 );
                unitString = "ft";
                valueString = String.format(Locale.ENGLISH, "%.1f ft", aValue.getConvertedValue());
                valueStringNoUnit = String.format(Locale.ENGLISH, "%.1f", aValue.getConvertedValue());
                break;
            case 18:
            {
                aValue.setConvertedValue( aValue.getConvertedValue() * 3.28083989501312 );
                unitString = "ft";
                valueString = String.format(Locale.ENGLISH, "%.0f ft", aValue.getConvertedValue());
                valueStringNoUnit = String.format(Locale.ENGLISH, "%.0f", aValue.getConvertedValue());
                break;
            }
            case 20:
                // Codes 20 to 22 use the inch factor of code 9 with two, one and zero decimals, so
                // 0.1 gives "3.94 in", "3.9 in" and "4 in".
                aValue.setConvertedValue( aValue.getConvertedValue() * 39.370079040527344 );
                unitString = "in";
                valueString = String.format(Locale.ENGLISH, "%.2f in", aValue.getConvertedValue());
                valueStringNoUnit = String.format(Locale.ENGLISH, "%.2f", aValue.getConvertedValue());
                break;
            case 21:
                aValue.setConvertedValue( aValue.getConvertedValue() * 39.370079040527344 );
                unitString = "in";
                valueString = String.format(Locale.ENGLISH, "%.1f in", aValue.getConvertedValue());
                valueStringNoUnit = String.format(Locale.ENGLISH, "%.1f", aValue.getConvertedValue());
                break;
            case 22:
            {
                aValue.setConvertedValue( aValue.getConvertedValue() * 39.370079040527344 );
                unitString = "in";
                valueString = String.format(Locale.ENGLISH, "%.0f in", aValue.getConvertedValue());
                valueStringNoUnit = String.format(Locale.ENGLISH, "%.0f", aValue.getConvertedValue());
                break;
            }
                default:
                {
                    // Unrecognized codes keep the value unscaled and label it "unknown" rather
                    // than throwing.
                    valueString = String.format(Locale.ENGLISH, "%.3f unknown", aValue.getConvertedValue());
                    valueStringNoUnit = String.format(Locale.ENGLISH, "%.3f", aValue.getConvertedValue());
                    unitString = "unknown";
                }
        }

        // The object is mutated and also returned, so callers may use either reference.
        aValue.setConvertedValueStr(valueString);
        aValue.setConvertedValueStrNoUnit(valueStringNoUnit);
        aValue.setUnitStr(unitString);

        return aValue;

    }

    /**
     * Volume counterpart of setAreaValue with the same branches and early returns, but each length
     * factor is applied twice; nothing is returned because the argument changes in place.
     */
    @Override
    protected void setVolumeValue(MeasuredValue aValue) {
        // Imperial and fractional units => feet
        if( (aValue.getUnit() == 9) ||
                (aValue.getUnit() == 13) ||
                (aValue.getUnit() == 12) ||
                (aValue.getUnit() == 11) ||
                (aValue.getUnit() == 10) ||
                (aValue.getUnit() == 4) ||
                (aValue.getUnit() == 8) ||
                (aValue.getUnit() == 7) ||
                (aValue.getUnit() == 6) ||
                (aValue.getUnit() == 5) ||
                (aValue.getUnit() == 20) ||
                (aValue.getUnit() == 21) ||
                (aValue.getUnit() == 22) )
        {
            aValue.setUnit(4);
            // Example: 2.0 times 10.76391041670972 gives about 21.528.
            aValue.setOriginalValue( aValue.getOriginalValue() * 3.28083989501312 * 3.28083989501312 );
            return;
        }

        // Millimeters => meters, value unchanged
        if( aValue.getUnit() == 3 )
        {
            // As with areas, the value is kept and only the code moves to 0.
            aValue.setUnit(0);
            return;
        }

        // Meters to yards
        if( aValue.getUnit() == 14 )
        {
            // The yard factor appears twice, so 9.0 becomes about 9 × 1.19599 = 10.7639.
            aValue.setOriginalValue( aValue.getOriginalValue() * 3.28083989501312 / 3.0 * 3.28083989501312 / 3.0 );
            return;
        }

        // Meters to feet
        if( (aValue.getUnit() == 17) || (aValue.getUnit() == 18) )
        {
            // Codes 17 and 18 keep their code, and any code not matched above leaves the volume
            // untouched.
            aValue.setOriginalValue( aValue.getOriginalValue() * 3.28083989501312 * 3.28083989501312 );
            return;
        }
    }
}
