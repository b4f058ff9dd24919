/*
 * Contract for combining two exact SurdSum values into one, without engine access.
 */
package app.calc.ops;

import app.calc.math.CalcException;
import algebra.SurdSum;

/** A binary operation on exact values. */
public interface IntervalBinaryOp {
    SurdSum combine(SurdSum left, SurdSum right) throws CalcException;
}
