/*
 * Static helpers: a true/false test on integer coordinates chosen by a condition number, and the
 * mapping from CalcException codes to display text.
 */
package app.calc.math;

/** Condiciones de patrón por código y mensajes de error. */
public abstract class CalcUtil {
    /* Condición n (1..7, otro valor = patrón por defecto) en la posición (x, y). */
    public static boolean checkCondition(int n, int x, int y) {
        // Integer division and remainder truncate; e.g. n = 5, x = 3, y = 4 gives 3/2 + 4/3 = 1 +
        // 1 = 2, which is even, so true.
        switch (n) {
            case 2: return x % 2 == 0;
            case 3: return y % 3 == 0;
            case 1: return (x + y) % 2 == 0;
            case 4: return (x + y) % 3 == 0;
            case 5: return (x / 2 + y / 3) % 2 == 0;
            case 6: return x * y % 6 == 0;
            case 7: return x * y % 6 < 3;
            default: return (x + y + x * y % 3) % 2 == 0;
        }
    }
    
    public static String errorMessage(int code) {
        switch (code) {
            case CalcException.MATH_ERROR:       return "Math ERROR";
            case CalcException.STACK_ERROR:      return "Stack ERROR";
            case CalcException.SYNTAX_ERROR:     return "Syntax ERROR";
            case CalcException.ARGUMENT_ERROR:   return "Argument ERROR";
            case CalcException.DIMENSION_ERROR:  return "Dimension ERROR";
            case CalcException.VARIABLE_ERROR:   return "Variable ERROR";
            case CalcException.CANNOT_SOLVE:     return "Can't Solve";
            case CalcException.INSUFFICIENT_MEM: return "Insufficient MEM";
            case CalcException.TIME_OUT:         return "Time Out";
            // Any code outside 1..9 throws here, so CalcException's constructor cannot build an
            // exception with such a code.
            default:                             throw new NullPointerException();
        }
    }
}
