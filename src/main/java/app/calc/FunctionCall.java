/*
 * Holds a function name and its argument expressions, keeping the given list without copying it.
 */
package app.calc;

import app.calc.ops.Expr;

import java.util.ArrayList;

public final class FunctionCall {
    public final ArrayList<Expr> args;
    public final String name;

    public FunctionCall(String name, ArrayList<Expr> args) {
        this.args = args;
        this.name = name;
    }
}
