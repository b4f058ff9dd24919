/*
 * Contract for a two-operand BigDecimal operation that receives the engine and may fail with a
 * CalcException.
 */
package app.calc.ops;

import app.calc.CalcEngine;
import app.calc.math.CalcException;
import java.math.BigDecimal;

/** A binary operation on decimal values. */
public interface DecimalBinaryOp {
    BigDecimal apply(BigDecimal left, BigDecimal right, CalcEngine context)
            throws CalcException;
}
