package sg.edu.nus.se.its.model;

/**
 * An expression of a program model: a Variable, a Constant or an Operation.
 */
public abstract class Expression {
}
