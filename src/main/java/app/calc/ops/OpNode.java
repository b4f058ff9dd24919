/*
 * Expression node for a one-argument function. compute evaluates the operand in decimal and passes
 * it to op, while exact takes the operand's exact form and passes it to tail. The exact
 * result is null when tail is null or the operand has no exact form.
 */
package app.calc.ops;

import algebra.SurdSum;
import app.calc.CalcEngine;
import app.calc.math.CalcException;

import java.math.BigDecimal;

/**
 * An {@link Expr} applying a unary operation to one operand: {@link #op} gives the decimal value,
 * the optional {@link #tail} the exact one.
 */
public final class OpNode extends Expr {

    public final DecimalUnaryOp op;        // unary function on the decimal evaluation
    public final Expr operand;             // operation argument
    public final IntervalUnaryOp tail;     // exact form of the operation, may be null

    public OpNode(int pos, DecimalUnaryOp op, Expr operand, IntervalUnaryOp tail) {
        super(pos);
        this.op = op;
        this.operand = operand;
        this.tail = tail;
    }

    @Override
    public final BigDecimal compute(CalcEngine e) throws CalcException {
        BigDecimal arg = operand.evaluate(e);
        return op.apply(arg, e);
    }

    @Override
    public final SurdSum exact(CalcEngine e) throws CalcException {
        if (tail == null) return null;
        SurdSum inner = operand.exactOrNull(e);
        if (inner == null) return null;
        return tail.apply(inner, e);
    }
}
