package sg.edu.nus.se.its.alignment;

import sg.edu.nus.se.its.exception.AlignmentException;
import sg.edu.nus.se.its.model.Program;

/**
 * Aligns the variables of a reference program with those of a submission, given their
 * structural alignment.
 */
public interface VariableAlignment {

    VariableMapping generateVariableAlignment(Program reference, Program submission,
            StructuralMapping structuralAlignment) throws AlignmentException;
}
