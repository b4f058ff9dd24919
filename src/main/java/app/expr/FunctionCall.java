/*
 * Call node whose text is the name, then the arguments in square brackets joined by semicolons.
 */
package app.expr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Invocación de función: nombre[arg1;arg2;...]. */
public final class FunctionCall extends ExprNode {
    public final String name;
    public final List args;
    
    public FunctionCall(String name, ArrayList args) {
        this.name = name;
        // Read-only view of the given list.
        this.args = Collections.unmodifiableList(args);
    }
    
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(name).append('[');
        // No arguments give name[]; two arguments a and b give name[a;b].
        for (int i = 0; i < args.size(); i++) {
            b.append(i > 0 ? ";" : ""); // argumento separado por ';'
            b.append(args.get(i));
        }
        return b.append(']').toString();
    }
}
