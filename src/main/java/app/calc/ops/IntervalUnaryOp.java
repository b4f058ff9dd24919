/*
 * Contract for a unary operation on exact SurdSum values that also receives the engine.
 */
package app.calc.ops;

import app.calc.CalcEngine;
import app.calc.math.CalcException;
import algebra.SurdSum;

/** A unary operation on exact values. */
public interface IntervalUnaryOp {
    SurdSum apply(SurdSum value, CalcEngine context) throws CalcException;
}
