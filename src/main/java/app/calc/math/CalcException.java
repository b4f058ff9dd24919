/*
 * Checked calculator error holding one of nine numeric codes, whose display message is looked up
 * in CalcUtil.errorMessage, plus a position; the static factories pass -1 when they have no
 * position.
 */
package app.calc.math;

/** Error de cálculo. El código determina el mensaje (Math ERROR, etc.). */
public final class CalcException extends Exception {
    public static final int MATH_ERROR = 1;
    public static final int STACK_ERROR = 2;
    public static final int SYNTAX_ERROR = 3;
    public static final int ARGUMENT_ERROR = 4;
    public static final int DIMENSION_ERROR = 5;
    public static final int VARIABLE_ERROR = 6;
    public static final int CANNOT_SOLVE = 7;
    /** Memoria insuficiente. */
    public static final int INSUFFICIENT_MEM = 8;
    /** Tiempo agotado. */
    public static final int TIME_OUT = 9;
    
    public final int code;
    /**
     * Unlike code, the position can be changed after construction.
     */
    public int position;
    
    public CalcException(int code, int position) {
        // The message lookup runs first, so an unknown code throws before any field is set.
        super(CalcUtil.errorMessage(code));
        this.code = code;
        this.position = position;
    }
    
    public static CalcException mathError() { return new CalcException(MATH_ERROR, -1); }
    
    public static CalcException syntaxError(int pos) {
        return new CalcException(SYNTAX_ERROR, pos);
    }
}
