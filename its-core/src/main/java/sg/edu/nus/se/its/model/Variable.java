package sg.edu.nus.se.its.model;

/**
 * A variable read by an expression. A primed name (x') stands for the value after the
 * assignments of the current location so far, the plain name for the value on entering it.
 */
public class Variable extends Expression {

    private final String name;
    private final int line;

    public Variable(String name, int line) {
        this.name = name;
        this.line = line;
    }

    public String getName() {
        return name;
    }

    public boolean isPrimed() {
        return name.endsWith("'");
    }

    public static Variable createUnprimedClone(Variable variable) {
        return new Variable(variable.name.substring(0, variable.name.length() - 1), variable.line);
    }

    public static String asPrimedVariableName(String name) {
        return name + "'";
    }

    @Override
    public String toString() {
        return name;
    }
}
