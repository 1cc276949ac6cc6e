/*
 * Checks that executing a simple arithmetic C program yields a non-null trace with entries and a
 * non-empty final memory, then checks each computed variable. The first three tests cover the
 * trace structure and the last checks values. Integer and floating-point results are kept apart:
 * assertEquals uses equals on boxed values, so an Integer 7 and a Double 7.0 are not equal.
 */
package sg.edu.nus.se.its.interpreter;

import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sg.edu.nus.se.its.model.Memory;
import sg.edu.nus.se.its.model.Program;
import sg.edu.nus.se.its.model.Variable;
import sg.edu.nus.se.its.util.TestUtils;

public class BasicTest {
  private static Interpreter cInterpreter;

  @BeforeEach
  public void initializeInterpreter() {
    cInterpreter = new Interpreter4C(50000, "main");
  }

  @Test
  public void testNonNullTrace() {
    Program program = TestUtils.loadProgramByName("arith.c");
    Trace trace = cInterpreter.executeProgram(program);
    Assertions.assertNotNull(trace);
  }

  @Test
  public void testNonEmptyTrace() {
    Program program = TestUtils.loadProgramByName("arith.c");
    Trace trace = cInterpreter.executeProgram(program);
    List<TraceEntry> entries = trace.getEntries();
    Assertions.assertNotNull(entries);
    // An empty list would make getLastEntry in the later tests meaningless, so the entries must
    // both exist and be non-empty.
    Assertions.assertFalse(entries.isEmpty());
  }

  @Test
  public void testNonEmptyMemory() {
    Program program = TestUtils.loadProgramByName("arith.c");
    Trace trace = cInterpreter.executeProgram(program);
    TraceEntry lastEntry = trace.getLastEntry();
    Memory mem = lastEntry.getMem();
    Assertions.assertNotNull(mem);
    // entrySet is used only to check that the final memory holds at least one variable.
    Assertions.assertFalse(mem.entrySet().isEmpty());
  }

  @Test
  public void testArith() {
    Program program = TestUtils.loadProgramByName("arith.c");
    Trace trace = cInterpreter.executeProgram(program);
    TraceEntry lastEntry = trace.getLastEntry();
    Memory mem = lastEntry.getMem();
    // The i values must be stored as Integer; the same numbers stored as doubles would fail these
    // checks.
    Assertions.assertEquals(mem.get(Variable.asPrimedVariableName("i1")), 7);
    Assertions.assertEquals(mem.get(Variable.asPrimedVariableName("i2")), -1);
    Assertions.assertEquals(mem.get(Variable.asPrimedVariableName("i3")), 12);
    Assertions.assertEquals(mem.get(Variable.asPrimedVariableName("i4")), 0);
    Assertions.assertEquals(mem.get(Variable.asPrimedVariableName("i5")), 3);
    // The d values are Doubles, and d4 keeps the fraction 0.75 where i4 holds 0.
    Assertions.assertEquals(mem.get(Variable.asPrimedVariableName("d1")), 7.0);
    Assertions.assertEquals(mem.get(Variable.asPrimedVariableName("d2")), -1.0);
    Assertions.assertEquals(mem.get(Variable.asPrimedVariableName("d3")), 12.0);
    Assertions.assertEquals(mem.get(Variable.asPrimedVariableName("d4")), 0.75);
    // The id values are expected as Doubles, the same as d1 to d4, including 0.75 for id4.
    Assertions.assertEquals(mem.get(Variable.asPrimedVariableName("id1")), 7.0);
    Assertions.assertEquals(mem.get(Variable.asPrimedVariableName("id2")), -1.0);
    Assertions.assertEquals(mem.get(Variable.asPrimedVariableName("id3")), 12.0);
    Assertions.assertEquals(mem.get(Variable.asPrimedVariableName("id4")), 0.75);
  }
}
