package sg.edu.nus.se.its.alignment;

import sg.edu.nus.se.its.exception.AlignmentException;
import sg.edu.nus.se.its.model.Program;

/**
 * Aligns the locations of a reference program with those of a submission.
 */
public interface StructuralAlignment {

    StructuralMapping generateStructuralAlignment(Program reference, Program submission) throws AlignmentException;
}
