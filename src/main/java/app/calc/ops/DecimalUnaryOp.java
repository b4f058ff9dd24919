/*
 * Contract for a unary BigDecimal operation that may read engine state and may fail with a
 * CalcException.
 */
package app.calc.ops;

import app.calc.CalcEngine;
import app.calc.math.CalcException;
import java.math.BigDecimal;

/** A unary operation on decimal values. */
public interface DecimalUnaryOp {
    BigDecimal apply(BigDecimal value, CalcEngine context) throws CalcException;
}
