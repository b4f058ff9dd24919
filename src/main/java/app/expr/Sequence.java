/*
 * Concatenation node whose text is its children's text appended in order, with no separator.
 */
package app.expr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Secuencia de nodos (concatenación). */
public final class Sequence extends ExprNode {
    public final List<ExprNode> parts;
    
    public Sequence(ArrayList<ExprNode> parts) {
        // A read-only view, so later changes to the passed ArrayList still show through.
        this.parts = Collections.unmodifiableList(parts);
    }
    
    public @Override String toString() {
        StringBuilder b = new StringBuilder();
        for (ExprNode n : (List<ExprNode>) parts) b.append(n);
        return b.toString();
    }
}
