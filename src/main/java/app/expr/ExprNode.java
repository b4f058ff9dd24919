/*
 * A node of the laid-out calculator expression: Literal text, a Sequence, a FunctionCall template
 * or the SpecialMark cursor.
 */
package app.expr;

/** Nodo del árbol de expresión. */
public abstract class ExprNode {
}
