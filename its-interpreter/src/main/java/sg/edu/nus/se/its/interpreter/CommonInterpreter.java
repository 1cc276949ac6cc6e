/*
 * Executes a program model location by location, recording one trace entry per location across all
 * functions run. Assignments write primed names, are copied to plain names at the end of the
 * location, and then memory is snapshotted. Calls to the model's own functions run in a fresh
 * memory that passes $in and $out in and back. The fields program, trace and steps belong to the
 * current run and are reset by executeProgram, so runs on one instance cannot overlap.
 */
package sg.edu.nus.se.its.interpreter;

import java.util.ArrayList;
import java.util.List;

import org.javatuples.Pair;

import sg.edu.nus.se.its.model.Constant;
import sg.edu.nus.se.its.model.Expression;
import sg.edu.nus.se.its.model.Function;
import sg.edu.nus.se.its.model.Input;
import sg.edu.nus.se.its.model.Memory;
import sg.edu.nus.se.its.model.Operation;
import sg.edu.nus.se.its.model.Program;
import sg.edu.nus.se.its.model.Variable;

/**
 * The language-independent part of an interpreter: runs the locations of a program model and
 * calls its functions, leaving constants, operators and built-in functions to the language.
 */
public abstract class CommonInterpreter implements Interpreter {

  private final int timeout;
  private final String entryfnc;
  private Program program;
  private Trace trace;
  /**
   * Counts locations over the whole run, callees included, since each call goes through
   * executeFunction.
   */
  private int steps;

  /**
   * @param timeout the most locations a run may execute
   * @param entryfnc the name of the function that a run starts with
   */
  public CommonInterpreter(int timeout, String entryfnc) {
    this.timeout = timeout;
    this.entryfnc = entryfnc;
  }

  public abstract List<String> getUnaryOps();

  public abstract List<String> getBinaryOps();

  public abstract List<String> getSpecialOps();

  public abstract List<String> getSpecialFunctions();

  public abstract Object executeSpecialOp(Operation op, Memory mem);

  public abstract Object executeSpecialFunction(String fncname, List<Object> args, Memory mem);

  public abstract Object executeUnaryOp(String opname, Expression arg, Memory mem);

  public abstract Object executeBinaryOp(String opname, Expression arg1, Expression arg2, Memory mem);

  public abstract Object executeConstant(Constant cst, Memory mem);

  public abstract Object convert(Object value, String targetType);

  @Override
  public Trace executeProgram(Program program) {
    // Without input, $in starts as an empty list.
    return executeProgram(program, new Input(List.of()));
  }

  @Override
  public Trace executeProgram(Program program, Input input) {
    this.program = program;
    this.trace = new Trace();
    this.steps = 0;
    // $in gets a mutable copy of the tokens and $out an empty string, under plain and primed names
    // alike.
    Memory mem = new Memory();
    set(mem, "$in", new ArrayList<Object>(input.getTokens()));
    set(mem, "$out", "");
    // If the model has no function named entryfnc, get returns null and getInitloc throws
    // NullPointerException.
    executeFunction(program.getFncs().get(entryfnc), mem);
    return trace;
  }

  /**
   * Sets a variable under its plain and its primed name, as a function starts.
   */
  private static void set(Memory mem, String name, Object value) {
    mem.put(name, value);
    mem.put(Variable.asPrimedVariableName(name), value);
  }

  /**
   * Runs fnc from its initial location until a location with no transition.
   */
  private void executeFunction(Function fnc, Memory mem) {
    Integer loc = fnc.getInitloc();
    while (loc != null) {
      // The counter is raised before the location runs, so with timeout 50000 the 50001st location
      // throws.
      if (++steps > timeout) {
        throw new RuntimeException(String.format("Timeout: more than %d locations executed", timeout));
      }
      // Each result goes to the primed name, so a later assignment here that reads x' sees it,
      // while plain x keeps the entry value.
      for (Pair<String, Expression> assignment : fnc.getLocexprs().get(loc)) {
        mem.put(Variable.asPrimedVariableName(assignment.getValue0()), execute(assignment.getValue1(), mem));
      }
      // Iterates over a copy of the keys because putting a plain name not yet in mem would change
      // the key set mid-loop.
      for (String name : new ArrayList<>(mem.keySet())) {
        if (name.endsWith("'")) {
          mem.put(name.substring(0, name.length() - 1), mem.get(name));
        }
      }
      // Lists are copied deeply so that later in-place changes cannot alter earlier entries.
      Memory snapshot = new Memory();
      mem.forEach((name, value) -> snapshot.put(name, copy(value)));
      trace.getEntries().add(new TraceEntry(snapshot));
      Integer falseLoc = fnc.getTrans(loc, false);
      // With transitions true to 3 and false to 5, $cond false gives 5 and true gives 3. With no
      // false transition the true one is taken, and null there ends the function.
      loc = falseLoc == null || (Boolean) mem.get("$cond") ? fnc.getTrans(loc, true) : falseLoc;
    }
  }

  /**
   * Copies arrays, which change in place, so that a trace entry keeps the values of its time.
   */
  private static Object copy(Object value) {
    if (value instanceof List) {
      List<Object> result = new ArrayList<>();
      for (Object x : (List<?>) value) {
        result.add(copy(x));
      }
      return result;
    }
    return value;
  }

  /**
   * Calls fnc with the values of args; $in and $out go to the callee and come back primed.
   */
  private Object executeCall(Function fnc, List<Expression> args, Memory mem) {
    // The callee sees only its parameters, $in and $out, none of the caller's locals.
    Memory callee = new Memory();
    for (int i = 0; i < args.size(); i++) {
      set(callee, fnc.getParams().get(i).getValue0(), execute(args.get(i), mem));
    }
    for (String name : List.of("$in", "$out")) {
      set(callee, name, mem.get(Variable.asPrimedVariableName(name)));
    }
    // $in and $out are read primed, so tokens consumed earlier in the caller's current location
    // are not read again.
    executeFunction(fnc, callee);
    for (String name : List.of("$in", "$out")) {
      // Written back primed, so later assignments in the caller's location see the callee's
      // consumed input and output; plain names follow at the end of the location.
      mem.put(Variable.asPrimedVariableName(name), callee.get(name));
    }
    // Null if the callee never assigns $ret.
    return callee.get("$ret");
  }

  public Object execute(Expression expr, Memory mem) {
    if (expr instanceof Variable) {
      // Looks up the exact name, so x' yields the value so far in this location and x the value on
      // entry.
      return mem.get(((Variable) expr).getName());
    }
    if (expr instanceof Constant) {
      return executeConstant((Constant) expr, mem);
    }
    Operation op = (Operation) expr;
    String name = op.getName();
    List<Expression> args = op.getArgs();
    // Functions of the model are tried first and shadow any built-in of the same name.
    Function fnc = program.getFncs().get(name);
    if (fnc != null) {
      return executeCall(fnc, args, mem);
    }
    // Special functions get evaluated argument values, special ops the raw operation, unary and
    // binary ops unevaluated expressions matched by count.
    if (getSpecialFunctions().contains(name)) {
      List<Object> values = new ArrayList<>();
      for (Expression arg : args) {
        values.add(execute(arg, mem));
      }
      return executeSpecialFunction(name, values, mem);
    }
    if (getSpecialOps().contains(name)) {
      return executeSpecialOp(op, mem);
    }
    if (args.size() == 1 && getUnaryOps().contains(name)) {
      return executeUnaryOp(name, args.get(0), mem);
    }
    if (args.size() == 2 && getBinaryOps().contains(name)) {
      return executeBinaryOp(name, args.get(0), args.get(1), mem);
    }
    switch (name) {
      case "ListHead":
        // The first argument must evaluate to a type name. For a list ["3", "4"], element "3" is
        // converted to that type.
        return convert(((List<?>) execute(args.get(1), mem)).get(0), (String) execute(args.get(0), mem));
      case "ListTail":
        // Builds a new list without the first element, so ["3", "4"] gives ["4"] and the original
        // stays unchanged.
        List<?> list = (List<?>) execute(args.get(0), mem);
        return new ArrayList<Object>(list.subList(1, list.size()));
      default:
        throw new RuntimeException(String.format("Unknown operation '%s'", name));
    }
  }
}
