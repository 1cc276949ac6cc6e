package sg.edu.nus.se.its.model;

import java.util.List;

/**
 * An operator, a built-in operation or a call, applied to its arguments.
 */
public class Operation extends Expression {

    private final String name;
    private final List<Expression> args;

    public Operation(String name, List<Expression> args) {
        this.name = name;
        this.args = args;
    }

    public String getName() {
        return name;
    }

    public List<Expression> getArgs() {
        return args;
    }
}
