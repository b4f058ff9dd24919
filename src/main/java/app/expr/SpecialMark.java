/*
 * Marker node in the expression tree; its text form is the single character ‸.
 */
package app.expr;

/** Nodo marcador; en texto se muestra como '‸'. */
public final class SpecialMark extends ExprNode {
    public @Override String toString() { return "\u2038"; }
}
