/*
 * Loads a reference and a submission model from the first two arguments, aligns their locations
 * and then their variables, and prints both mappings. If either alignment throws, its message is
 * printed and the run still goes ahead. The remaining arguments become the submission's input
 * tokens, and it runs from main.
 */
package sg.edu.nus.se.its.example;

import java.util.Arrays;

import sg.edu.nus.se.its.alignment.CfgBasedStructuralAlignment;
import sg.edu.nus.se.its.alignment.StructuralMapping;
import sg.edu.nus.se.its.alignment.VariableMapping;
import sg.edu.nus.se.its.alignment.VariableMappingByDefUseAnalysis;
import sg.edu.nus.se.its.exception.AlignmentException;
import sg.edu.nus.se.its.interpreter.Interpreter4C;
import sg.edu.nus.se.its.interpreter.Trace;
import sg.edu.nus.se.its.model.Input;
import sg.edu.nus.se.its.model.Program;
import sg.edu.nus.se.its.model.Variable;
import sg.edu.nus.se.its.util.TestUtils;

/**
 * Shows a caller the library: aligns a reference model with a submission, then runs the
 * submission on the input tokens.
 * Arguments: REFERENCE.json SUBMISSION.json [TOKEN ...]
 */
public class Example {

    public static void main(String[] args) {
        Program reference = TestUtils.loadProgramByFilePath(args[0]);
        Program submission = TestUtils.loadProgramByFilePath(args[1]);
        try {
            StructuralMapping structuralMapping = new CfgBasedStructuralAlignment().generateStructuralAlignment(reference, submission);
            System.out.println("Structural mapping: " + structuralMapping.getAllMappings());
            // The variable alignment takes the structural mapping from the step above, so when the
            // structural alignment throws, this step is skipped as well.
            VariableMapping variableMapping = new VariableMappingByDefUseAnalysis().generateVariableAlignment(reference, submission, structuralMapping);
            System.out.println("Variable mapping: " + variableMapping.getAllMappings());
        } catch (AlignmentException e) {
            System.out.println("No alignment: " + e.getMessage());
        }
        // With exactly two arguments the token list is empty.
        Input input = new Input(Arrays.asList(args).subList(2, args.length));
        // A run that executes more than 50000 locations throws a RuntimeException, which is not
        // caught here.
        Trace trace = new Interpreter4C(50000, "main").executeProgram(submission, input);
        // The last entry holds memory after the final executed location, and its primed $out
        // equals the plain one at that point.
        System.out.println("Output of the submission: " + trace.getLastEntry().getMem().get(Variable.asPrimedVariableName("$out")));
    }
}
