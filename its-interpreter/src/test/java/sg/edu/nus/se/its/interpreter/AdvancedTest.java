/*
 * Runs small C programs through a C interpreter and checks the execution trace it returns: loops,
 * conditionals, arrays, printf/scanf, switch, recursion, math functions, casts and a
 * non-terminating program. Each test loads a program, and sometimes its first input set, by file
 * name, executes it, and reads variables from the memory of the trace's last entry. Variables are
 * looked up under the name returned by Variable.asPrimedVariableName, and printed output is read
 * from "$out" the same way.
 */
package sg.edu.nus.se.its.interpreter;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import sg.edu.nus.se.its.model.Input;
import sg.edu.nus.se.its.model.Memory;
import sg.edu.nus.se.its.model.Program;
import sg.edu.nus.se.its.model.Variable;
import sg.edu.nus.se.its.util.TestUtils;
import sg.edu.nus.se.its.util.UtilFunctions;

public class AdvancedTest {
  /**
   * Static but reassigned before every test, so no interpreter state carries over between tests.
   */
  private static Interpreter cInterpreter;

  @BeforeEach
  public void initializeInterpreter() {
    cInterpreter = new Interpreter4C(50000, "main");
  }

  @Test
  public void testLoop() {
    Program program = TestUtils.loadProgramByName("loop.c");
    Trace trace = cInterpreter.executeProgram(program);
    TraceEntry lastEntry = trace.getLastEntry();
    String var = Variable.asPrimedVariableName("result");
    // The expected 10 is boxed to Integer and compared with equals, so the stored value must be an
    // Integer; a Long or Double 10 would fail.
    Assertions.assertEquals(lastEntry.getMem().get(var), 10);
  }

  @Test
  public void testCond() {
    Program program = TestUtils.loadProgramByName("cond.c");
    Trace trace = cInterpreter.executeProgram(program);
    TraceEntry lastEntry = trace.getLastEntry();
    String var = Variable.asPrimedVariableName("$out");
    // In Java source "larger\\n" is a backslash followed by n, not a newline, so the output text
    // is expected to hold that escape as two characters.
    Assertions.assertEquals(lastEntry.getMem().get(var), "larger\\n");
  }

  @Test
  public void testArray() {
    Program program = TestUtils.loadProgramByName("array.c");
    Trace trace = cInterpreter.executeProgram(program);
    TraceEntry lastEntry = trace.getLastEntry();
    String var = Variable.asPrimedVariableName("a");
    // Checking the type first makes a wrong value fail as an assertion rather than as a
    // ClassCastException on the next line.
    UtilFunctions.assertType(lastEntry.getMem().get(var), List.class);
    List<?> resultList = (List<?>) lastEntry.getMem().get(var);
    // List equality is element by element, so the array must have exactly five slots, with the
    // unwritten last two holding null.
    Assertions.assertEquals(resultList, Arrays.asList(1, 2, 3, null, null));
    // An earlier entry keeps the array as it was then.
    Assertions.assertEquals(trace.getEntries().get(0).getMem().get(var), Arrays.asList(null, null, null, null, null));
  }

  @Test
  public void testPrintfScanf() {
    Program program = TestUtils.loadProgramByName("printf_scanf.c");
    // get(0) takes the first input set for the program and throws if none are found.
    Input input = TestUtils.loadInputsByProgramName("printf_scanf.c").get(0);
    Trace trace = cInterpreter.executeProgram(program, input);
    TraceEntry lastEntry = trace.getLastEntry();
    String var = Variable.asPrimedVariableName("$out");
    // The expected output "30" has no trailing newline escape, unlike the cond and recur outputs.
    Assertions.assertEquals(lastEntry.getMem().get(var), "30");
  }

  @Test
  public void testSwitch() {
    Program program = TestUtils.loadProgramByName("switch.c");
    Input input = TestUtils.loadInputsByProgramName("switch.c").get(0);
    Trace trace = cInterpreter.executeProgram(program, input);
    TraceEntry lastEntry = trace.getLastEntry();
    String var = Variable.asPrimedVariableName("result");
    Assertions.assertEquals(lastEntry.getMem().get(var), 2);
  }


  @Test
  public void testRecur() {
    Program program = TestUtils.loadProgramByName("recur.c");
    Trace trace = cInterpreter.executeProgram(program);
    TraceEntry lastEntry = trace.getLastEntry();
    String var = Variable.asPrimedVariableName("result");
    Assertions.assertEquals(lastEntry.getMem().get(var), 120);
  }

  @Test
  public void testCallOutput() {
    Program program = TestUtils.loadProgramByName("recur.c");
    Trace trace = cInterpreter.executeProgram(program);
    // Each call of fact prints its n, and main prints the result after the calls return.
    Assertions.assertEquals(trace.getLastEntry().getMem().get(Variable.asPrimedVariableName("$out")), "5 4 3 2 1 120\\n");
  }

  @Test
  public void testMath() {
    Program program = TestUtils.loadProgramByName("math.c");
    Trace trace = cInterpreter.executeProgram(program);
    TraceEntry lastEntry = trace.getLastEntry();
    Memory mem = lastEntry.getMem();
    // Doubles are compared with Double.equals, so these values must match exactly, with no
    // tolerance.
    Assertions.assertEquals(mem.get(Variable.asPrimedVariableName("x_abs")), 2.7);
    Assertions.assertEquals(mem.get(Variable.asPrimedVariableName("y_abs")), 1.3);
    Assertions.assertEquals(mem.get(Variable.asPrimedVariableName("x_floor")), 2.0);
    Assertions.assertEquals(mem.get(Variable.asPrimedVariableName("y_floor")), -2.0);
    Assertions.assertEquals(mem.get(Variable.asPrimedVariableName("x_ceil")), 3.0);
    Assertions.assertEquals(mem.get(Variable.asPrimedVariableName("y_ceil")), -1.0);
  }

  @Test
  public void testCast() {
    Program program = TestUtils.loadProgramByName("math.c");
    Trace trace = cInterpreter.executeProgram(program);
    // printf("%d %d", (int) x, (int) -x) with x = 2.7: a cast to int truncates toward zero.
    Assertions.assertEquals(trace.getLastEntry().getMem().get(Variable.asPrimedVariableName("$out")), "2 -2");
  }

  /**
   * Running in a separate thread lets JUnit abandon the call and fail the test after 10 seconds if
   * the interpreter itself never returns.
   */
  @Test
  @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  public void testTimeout() {
    Program program = TestUtils.loadProgramByName("forever.c");
    // assertThrows returns the caught exception, and any subclass of RuntimeException also passes.
    RuntimeException error = Assertions.assertThrows(RuntimeException.class, () -> cInterpreter.executeProgram(program));
    // The interpreter must stop on its own and report the stop with a message starting with
    // "Timeout".
    Assertions.assertTrue(error.getMessage().startsWith("Timeout"));
  }
}
