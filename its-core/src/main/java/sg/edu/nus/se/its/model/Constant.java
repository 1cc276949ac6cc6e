package sg.edu.nus.se.its.model;

/**
 * A constant, kept as its text in C: 3, 2.7, "%d", 'a', ? (undefined) or EOF.
 */
public class Constant extends Expression {

    private final String value;

    public Constant(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
