/*
 * Leaf node holding literal text, returned unchanged as its string form.
 */
package app.expr;

/** Nodo de texto literal. */
public final class Literal extends ExprNode {
    public final String text;
    
    public Literal(String text) { this.text = text; }
    
    @Override
    public String toString() { return text; }
}
