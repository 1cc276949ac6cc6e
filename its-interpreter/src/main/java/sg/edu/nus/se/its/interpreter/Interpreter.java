package sg.edu.nus.se.its.interpreter;

import sg.edu.nus.se.its.model.Input;
import sg.edu.nus.se.its.model.Program;

/**
 * Runs a program model and records the trace of its memory states.
 */
public interface Interpreter {

  Trace executeProgram(Program program);

  Trace executeProgram(Program program, Input input);
}
