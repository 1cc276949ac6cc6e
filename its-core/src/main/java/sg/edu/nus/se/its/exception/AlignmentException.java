/*
 * Reports why two program models cannot be aligned, by shared constant or by its own message.
 */
package sg.edu.nus.se.its.exception;

/**
 * Thrown when two programs cannot be aligned.
 */
public class AlignmentException extends Exception {

    /**
     * The constants are single shared instances, so their stack traces come from class
     * initialization, not the throw site.
     */
    public static final AlignmentException FUNC_SIZES_NOT_EQUAL =
            new AlignmentException("The programs have different numbers of functions");
    public static final AlignmentException SAME_FUNC_NOT_FOUND =
            new AlignmentException("A function of the reference is not found in the submission");
    public static final AlignmentException FAILED = new AlignmentException("Alignment failed");

    public AlignmentException(String message) {
        super(message);
    }
}
