/*
 * The calculator's SETUP choices, set by CalcEngine's setup menus and read when values are parsed
 * and shown: input/output (1 MathIO, 2 LineIO), angle unit (0 Deg, 1 Rad, 2 Gra), display format
 * (1 Norm, 2 Fix, 3 Sci) with its digits, mixed fractions, polar complex output, the statistics
 * frequency column and the decimal comma.
 */
package app.calc;

public final class CalcSettings {
    public int ioMode;
    public int angleUnit;
    public int displayFormat;
    public int displayDigits;
    public boolean mixedFraction;
    public boolean polarComplex;
    public boolean statFrequency;
    public boolean commaSeparator;

    public final boolean isMathIo() {
        return ioMode == 1;
    }
}
