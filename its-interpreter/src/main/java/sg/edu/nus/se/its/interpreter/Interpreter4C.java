/*
 * Evaluates C expressions as Java values. It lists the unary, binary and special operators and the
 * math functions it supports, and sends each one by name to a private helper. Each helper
 * evaluates its operand expressions through the inherited execute with the same Memory, checks
 * their types, and computes the result. Values are Integer, Double, Character, String, Boolean, or
 * ArrayList for arrays, and "<undef>" marks an unknown constant. Arithmetic stays in int only when
 * both operands are Integer; otherwise both sides are widened to double.
 */
package sg.edu.nus.se.its.interpreter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.text.StringEscapeUtils;

import sg.edu.nus.se.its.model.Constant;
import sg.edu.nus.se.its.model.Expression;
import sg.edu.nus.se.its.model.Memory;
import sg.edu.nus.se.its.model.Operation;
import sg.edu.nus.se.its.util.UtilFunctions;

/**
 * Specialized interpreter for C
 */
public class Interpreter4C extends CommonInterpreter {

  public Interpreter4C(int timeout, String entryfnc) {
    super(timeout, entryfnc);
  }

  /**
   * These three names are the ones executeUnaryOp switches on.
   */
  public List<String> getUnaryOps() {
    return Arrays.asList("!", "-", "+");
  }

  public List<String> getBinaryOps() {
    return Arrays.asList(
        "+",
        "-",
        "*",
        "/",
        "%",
        "<",
        "<=",
        ">",
        ">=",
        "==",
        "!=",
        "^",
        "&",
        "!",
        "&&",
        "||"
    );
  }

  /**
   * Each name here has a matching case in executeSpecialOp.
   */
  public List<String> getSpecialOps() {
    return Arrays.asList(
      "[]",
      "ArrayAssign",
      "ArrayInit",
      "ArrayCreate",
      "cast",
      "StrAppend",
      "StrFormat"
    );
  }

  /**
   * Each name here has a case in executeSpecialFunction, where aliases such as abs/fabs and
   * sqrt/sqrtf share one helper.
   */
  public List<String> getSpecialFunctions() {
    return Arrays.asList(
        "floor",
        "ceil",
        "pow",
        "abs",
        "fabs",
        "sqrt",
        "sqrtf",
        "log2",
        "log10",
        "log",
        "exp"
    );
  }

  /**
   * Arguments reach the helpers as unevaluated expressions, so each helper decides which ones to
   * evaluate and in what order; cast, for instance, only reads the text of its first argument.
   */
  public Object executeSpecialOp(Operation op, Memory mem) {
    switch (op.getName()) {
      case "ArrayAssign":
        return executeArrayAssign(op, mem);
      case "ArrayInit":
        return executeArrayInit(op, mem);
      case "ArrayCreate":
        return executeArrayCreate(op, mem);
      case "[]":
        return executeArrayIndex(op, mem);
      case "cast":
        return executeCast(op, mem);
      case "StrAppend":
        return executeStrAppend(op, mem);
      case "StrFormat":
        return executeStrFormat(op, mem);
      default:
        throw new RuntimeException(String.format("Unknown special operator '%s'", op.getName()));
    }
  }

  /**
   * Unlike special operators, the arguments here are already evaluated values, and none of the
   * helpers read mem.
   */
  public Object executeSpecialFunction(String fncname, List<Object> args, Memory mem) {
    switch (fncname) {
      case "abs":
      case "fabs":
        return executeAbs(args, mem);
      case "floor":
        return executeFloor(args, mem);
      case "ceil":
        return executeCeil(args, mem);
      case "sqrt":
      case "sqrtf":
        return executeSqrt(args, mem);
      case "log":
        return executeLog(args, mem);
      case "log10":
        return executeLog10(args, mem);
      case "log2":
        return executeLog2(args, mem);
      case "pow":
        return executePow(args, mem);
      case "exp":
        return executeExp(args, mem);
      default:
        throw new RuntimeException(String.format("Unknown special function '%s'", fncname));
    }
  }

  private Object executeFloor(List<Object> args, Memory mem) {
    UtilFunctions.assertArgCount(args, 1);
    UtilFunctions.assertType(args.get(0), Number.class);
    // Going through the text turns any Number subtype into a double, so floor(3) yields the Double
    // 3.0, not an Integer.
    Double x = Double.parseDouble(Objects.toString(args.get(0)));
    return Math.floor(x);
  }

  private Object executeCeil(List<Object> args, Memory mem) {
    UtilFunctions.assertArgCount(args, 1);
    UtilFunctions.assertType(args.get(0), Number.class);
    Double x = Double.parseDouble(Objects.toString(args.get(0)));
    return Math.ceil(x);
  }

  private Object executeAbs(List<Object> args, Memory mem) {
    UtilFunctions.assertArgCount(args, 1);
    Object object = args.get(0);
    UtilFunctions.assertType(object, Number.class);
    // Integer input keeps an Integer result and any other Number becomes a Double, so abs(-4) is 4
    // but abs(-4.5) is 4.5; Integer.MIN_VALUE comes back unchanged because Math.abs overflows on
    // it.
    if (object instanceof Integer) {
      Integer x = Integer.parseInt(Objects.toString(object));
      return Math.abs(x);
    } else {
      Double x = Double.parseDouble(Objects.toString(object));
      return Math.abs(x);
    }
  }

  private Object executeSqrt(List<Object> args, Memory mem) {
    UtilFunctions.assertArgCount(args, 1);
    UtilFunctions.assertType(args.get(0), Number.class);
    Double x = Double.parseDouble(Objects.toString(args.get(0)));
    return Math.sqrt(x);
  }

  private Object executeLog(List<Object> args, Memory mem) {
    UtilFunctions.assertArgCount(args, 1);
    UtilFunctions.assertType(args.get(0), Number.class);
    Double x = Double.parseDouble(Objects.toString(args.get(0)));
    return Math.log(x);
  }

  private Object executeLog2(List<Object> args, Memory mem) {
    UtilFunctions.assertArgCount(args, 1);
    UtilFunctions.assertType(args.get(0), Number.class);
    Double x = Double.parseDouble(Objects.toString(args.get(0)));
    // Base-2 log is the ratio of natural logs, so log2(8) is about 3.0, within double rounding.
    return Math.log(x) / Math.log(2);
  }

  private Object executeLog10(List<Object> args, Memory mem) {
    UtilFunctions.assertArgCount(args, 1);
    UtilFunctions.assertType(args.get(0), Number.class);
    Double x = Double.parseDouble(Objects.toString(args.get(0)));
    return Math.log10(x);
  }

  private Object executePow(List<Object> args, Memory mem) {
    UtilFunctions.assertArgCount(args, 2);
    UtilFunctions.assertType(args.get(0), Number.class);
    UtilFunctions.assertType(args.get(1), Number.class);
    Double x = Double.parseDouble(Objects.toString(args.get(0)));
    Double y = Double.parseDouble(Objects.toString(args.get(1)));
    return Math.pow(x, y);
  }

  private Object executeExp(List<Object> args, Memory mem) {
    UtilFunctions.assertArgCount(args, 1);
    UtilFunctions.assertType(args.get(0), Number.class);
    Double x = Double.parseDouble(Objects.toString(args.get(0)));
    return Math.exp(x);
  }

  private Object executeArrayCreate(Operation op, Memory mem) {
    // Evaluate the size expression
    Object sizeObject = this.execute(op.getArgs().get(0), mem);
    // Verify that the size is an integer
    UtilFunctions.assertType(sizeObject, Integer.class);
    // A negative size makes Collections.nCopies throw IllegalArgumentException before any list is
    // built.
    int size = (int) sizeObject;
    // arrays are represented as lists of the given size, filled with null
    return new ArrayList<Object>(Collections.nCopies(size, null));
  }

  /**
   * Elements are evaluated left to right, and an empty argument list gives an empty array.
   */
  private Object executeArrayInit(Operation op, Memory mem) {
    List<Object> result = new ArrayList<>();
    // initialise the array with the values given
    for (Expression argExpr: op.getArgs()) {
      // Evaluate the value
      Object arg = this.execute(argExpr, mem);
      result.add(arg);
    }
    return result;
  }

  /**
   * The list is evaluated before the index; an index outside 0..size-1 makes List.get throw
   * IndexOutOfBoundsException.
   */
  private Object executeArrayIndex(Operation op, Memory mem) {
    // Evaluate list
    Object listObject = this.execute(op.getArgs().get(0), mem);
    // Verify that it is a list
    UtilFunctions.assertType(listObject, List.class);
    List list = (List) listObject;
    // Evaluate the index expression
    Object indexObject = this.execute(op.getArgs().get(1), mem);
    // Verify that the index is an integer
    UtilFunctions.assertType(indexObject, Integer.class);
    int index = (int) indexObject;
    return list.get(index);
  }

  private Object executeArrayAssign(Operation op, Memory mem) {
    // Evaluate list
    Object listObject = this.execute(op.getArgs().get(0), mem);
    // Verify that it is a list
    UtilFunctions.assertType(listObject, List.class);
    List<Object> list = (List) listObject;
    // Evaluate the index expression
    Object indexObject = this.execute(op.getArgs().get(1), mem);
    // Verify that the index is an integer
    UtilFunctions.assertType(indexObject, Integer.class);
    int index = (int) indexObject;
    // The bounds are checked before the value expression is evaluated, so for a size-3 array,
    // index 3 fails without running the right-hand side.
    if (index < 0 || index >= list.size())
      throw new RuntimeException(String.format("Array index out of bounds: %d", index));
    Object value = this.execute(op.getArgs().get(2), mem);
    // The list is changed in place and that same list is returned, so every variable holding it
    // sees the new element.
    list.set(index, value);
    return list;
  }

  private Object executeCast(Operation op, Memory mem) {
    // The target type is the first argument's text, such as "int" or "double[]", and is never
    // evaluated.
    String castType = op.getArgs().get(0).toString();
    Object castObject = this.execute(op.getArgs().get(1), mem);
    return convert(castObject, castType);
  }

  private Object executeStrAppend(Operation op, Memory mem) {
    String result = "";
    for (Expression argExpr: op.getArgs()) {
      Object arg = this.execute(argExpr, mem);
      // Objects.toString renders null as "null"; appending "a" and 1 gives "a1", and no arguments
      // gives "".
      result += Objects.toString(arg);
    }
    return result;
  }

  private Object executeStrFormat(Operation op, Memory mem) {
    Object fmtObject = this.execute(op.getArgs().get(0), mem);
    UtilFunctions.assertType(fmtObject, String.class);
    String fmt = (String) fmtObject;
    List<Object> args = new ArrayList<>();
    for (int i = 1; i < op.getArgs().size(); i++) {
      args.add(this.execute(op.getArgs().get(i), mem));
    }
    // Java's String.format rules apply here, not C printf; format "%d-%s" with 4 and "x" gives
    // "4-x".
    return String.format(fmt, args.toArray());
  }

  public Object executeUnaryOp(String opname, Expression arg, Memory mem) {
    // The operand is evaluated before the operator name is checked, so an unknown operator still
    // runs the operand's evaluation first.
    Object result = this.execute(arg, mem);
    switch (opname) {
      case "-":
        return executeUnaryMinus(result);
      case "+":
        return executeUnaryAdd(result);
      case "!":
        return executeUnaryNot(result);
      default:
        throw new RuntimeException(String.format("Unknown unary op: %s", opname));
    }
  }

  public Object executeBinaryOp(String opname, Expression arg1, Expression arg2, Memory mem) {
    // Both operands are evaluated before the switch, left then right, so for && and || the second
    // operand is always evaluated even when the first already decides the result.
    Object result1 = this.execute(arg1, mem);
    Object result2 = this.execute(arg2, mem);
    switch (opname) {
      case "+":
        return executeAdd(result1, result2);
      case "-":
        return executeMinus(result1, result2);
      case "*":
        return executeMult(result1, result2);
      case "/":
        return executeDiv(result1, result2);
      case "%":
        return executeMod(result1, result2);
      case "==":
        return executeEq(result1, result2);
      case "!=":
        // Inequality is the negation of executeEq, so it keeps the same numeric type checks.
        return !executeEq(result1, result2);
      case "<":
        return executeLt(result1, result2);
      case ">":
        return executeGt(result1, result2);
      case "<=":
        return executeLtE(result1, result2);
      case ">=":
        return executeGtE(result1, result2);
      case "&&":
        return executeAnd(result1, result2);
      case "||":
        return executeOr(result1, result2);
      default:
        throw new RuntimeException(String.format("Unknown binary op: %s", opname));
    }
  }

  private Number executeUnaryAdd(Object result) {
    UtilFunctions.assertType(result, Number.class);
    if (result instanceof Integer) {
      // Integer stays Integer and any other Number comes back as Double.
      return +((int) result);
    } else {
      return +Double.parseDouble(result.toString());
    }
  }

  private Number executeUnaryMinus(Object result) {
    UtilFunctions.assertType(result, Number.class);
    if (result instanceof Integer) {
      // Negating Integer.MIN_VALUE wraps around to itself under Java int arithmetic.
      return -((int) result);
    } else {
      return -Double.parseDouble(result.toString());
    }
  }

  private Boolean executeUnaryNot(Object result) {
    UtilFunctions.assertType(result, Boolean.class);
    return !((boolean) result);
  }

  private Number executeAdd(Object result1, Object result2) {
    UtilFunctions.assertType(result1, Number.class);
    UtilFunctions.assertType(result2, Number.class);
    // Only two Integers take the int path; 3 + 2.5 widens both sides to double and gives 5.5, and
    // int overflow wraps as usual in Java.
    if (result1 instanceof Integer && result2 instanceof Integer) {
      return (int) result1 + (int) result2;
    } else {
      return Double.parseDouble(result1.toString()) + Double.parseDouble(result2.toString());
    }
  }

  private Number executeMinus(Object result1, Object result2) {
    UtilFunctions.assertType(result1, Number.class);
    UtilFunctions.assertType(result2, Number.class);
    if (result1 instanceof Integer && result2 instanceof Integer) {
      return (int) result1 - (int) result2;
    } else {
      return Double.parseDouble(result1.toString()) - Double.parseDouble(result2.toString());
    }
  }

  private Number executeMult(Object result1, Object result2) {
    UtilFunctions.assertType(result1, Number.class);
    UtilFunctions.assertType(result2, Number.class);
    if (result1 instanceof Integer && result2 instanceof Integer) {
      return (int) result1 * (int) result2;
    } else {
      return Double.parseDouble(result1.toString()) * Double.parseDouble(result2.toString());
    }
  }

  private Number executeDiv(Object result1, Object result2) {
    UtilFunctions.assertType(result1, Number.class);
    UtilFunctions.assertType(result2, Number.class);
    if (result1 instanceof Integer && result2 instanceof Integer) {
      // Int division truncates toward zero (-7 / 2 is -3) and throws ArithmeticException on a zero
      // divisor, while the double path gives Infinity or NaN instead.
      return (int) result1 / (int) result2;
    } else {
      return Double.parseDouble(result1.toString()) / Double.parseDouble(result2.toString());
    }
  }

  private Number executeMod(Object result1, Object result2) {
    // Modulo accepts only Integers; the result takes the sign of the left operand, so -7 % 3 is
    // -1, and a zero divisor throws ArithmeticException.
    UtilFunctions.assertType(result1, Integer.class);
    UtilFunctions.assertType(result2, Integer.class);
    return (int) result1 % (int) result2;
  }

  private Boolean executeEq(Object result1, Object result2) {
    UtilFunctions.assertType(result1, Number.class);
    UtilFunctions.assertType(result2, Number.class);
    // Mixed Integer and Double compare as doubles, so 2 == 2.0 is true.
    if (result1 instanceof Integer && result2 instanceof Integer) {
      if ((int) result1 == (int) result2) return true;
      else return false;
    } else {
      if (Double.parseDouble(result1.toString()) == Double.parseDouble(result2.toString())) return true;
      else return false;
    }
  }

  /**
   * The four ordering helpers share one pattern: a direct int compare when both sides are Integer,
   * otherwise a compare of the two values widened to double.
   */
  private Boolean executeLt(Object result1, Object result2) {
    UtilFunctions.assertType(result1, Number.class);
    UtilFunctions.assertType(result2, Number.class);
    if (result1 instanceof Integer && result2 instanceof Integer) {
      if ((int) result1 < (int) result2) return true;
      else return false;
    } else {
      if (Double.parseDouble(result1.toString()) < Double.parseDouble(result2.toString())) return true;
      else return false;
    }
  }
  private Boolean executeGt(Object result1, Object result2) {
    UtilFunctions.assertType(result1, Number.class);
    UtilFunctions.assertType(result2, Number.class);
    if (result1 instanceof Integer && result2 instanceof Integer) {
      if ((int) result1 > (int) result2) return true;
      else return false;
    } else {
      if (Double.parseDouble(result1.toString()) > Double.parseDouble(result2.toString())) return true;
      else return false;
    }
  }

  private Boolean executeLtE(Object result1, Object result2) {
    UtilFunctions.assertType(result1, Number.class);
    UtilFunctions.assertType(result2, Number.class);
    if (result1 instanceof Integer && result2 instanceof Integer) {
      if ((int) result1 <= (int) result2) return true;
      else return false;
    } else {
      if (Double.parseDouble(result1.toString()) <= Double.parseDouble(result2.toString())) return true;
      else return false;
    }
  }

  private Boolean executeGtE(Object result1, Object result2) {
    UtilFunctions.assertType(result1, Number.class);
    UtilFunctions.assertType(result2, Number.class);
    if (result1 instanceof Integer && result2 instanceof Integer) {
      if ((int) result1 >= (int) result2) return true;
      else return false;
    } else {
      if (Double.parseDouble(result1.toString()) >= Double.parseDouble(result2.toString())) return true;
      else return false;
    }
  }

  private Boolean executeAnd(Object result1, Object result2) {
    // Both operands must already be Boolean; C-style truthy ints are not accepted here.
    UtilFunctions.assertType(result1, Boolean.class);
    UtilFunctions.assertType(result2, Boolean.class);
    if ((boolean) result1 && (boolean) result2) return true;
    else return false;
  }

  private Boolean executeOr(Object result1, Object result2) {
    UtilFunctions.assertType(result1, Boolean.class);
    UtilFunctions.assertType(result2, Boolean.class);
    if ((boolean) result1 || (boolean) result2) return true;
    else return false;
  }

  /**
   * Returns given variable as a type suitable for internal representation; pointer are ignored.
   *
   * @param value variable to convert
   * @param targetType type the variable should be converted to; also handles array types (notated as baseType[])
   * @return variable as a suitable type
   */
  public Object convert(Object value, String targetType) {
    // Null and the "<undef>" marker pass through every target type unchanged, so unknown values
    // survive casts.
    if (value == null) {
      return null;
    }
    if (value.equals("<undef>")) {
      return value;
    }
    switch (targetType) {
      case "char":
        // A char cast takes the first character of the value's text.
        return value.toString().charAt(0);
      case "int":
        // A Number truncates toward zero, as a C cast does; any other value is parsed from its text.
        if (value instanceof Number) {
          return ((Number) value).intValue();
        }
        return Integer.parseInt(Objects.toString(value));
      case "float":
      case "double":
        // Any value whose text parses as a number becomes a Double, for example the Integer 3
        // becomes 3.0.
        return Double.parseDouble(Objects.toString(value));
      default:
        break;
    }
    // Array types are handled by stripping one "[]" and converting each element recursively, so
    // "int[][]" converts a list of lists element by element; the result is a new list and the
    // input is left unchanged.
    if (targetType.endsWith("[]")) {
      String singleType = targetType.substring(0, targetType.length() - 2);
      UtilFunctions.assertType(value, List.class);
      List<Object> result = new ArrayList<>();
      for (Object x: ((List<?>) value)) {
        result.add(convert(x, singleType));
      }
      return result;
    }
    // Types not named above, such as pointer or struct names, return the value unchanged.
    return value;
  }

  public Object executeConstant(Constant cst, Memory mem) {
    String value = cst.getValue();
    // The checks run in a fixed order: the "?" and EOF markers come first, then quoted forms, then
    // numbers.
    if (Objects.equals(value, "?")) {
      return "<undef>";
    }
    if (Objects.equals(value, "EOF")) {
      // end-of-file
      return -1;
    }
    // The length check stops a lone quote character from being treated as an empty string; it
    // falls through to number parsing and is reported as an unknown constant.
    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
      // string constant
      return value.substring(1, value.length() - 1);
    }
    if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
      // char constant
      String escapedCharacter = value.substring(1, value.length() - 1);
      // Escape sequences are decoded with Java's rules, so the text '\n' becomes a newline
      // character.
      String character = StringEscapeUtils.unescapeJava(escapedCharacter);
      return character.charAt(0);
    }

    try {
      // Integer parsing is tried before double parsing so that "3" becomes an Integer, which keeps
      // later arithmetic in int; "3.0" or a literal too large for int falls through to the double
      // parse.
      int intValue = Integer.parseInt(value);
      return intValue;
    } catch (NumberFormatException noIntError) {
      // do nothing
    }
    // there is no way to otherwise know what we are dealing with, just return as double
    try {
      double floatValue = Double.parseDouble(value);
      return floatValue;
    } catch (NumberFormatException noDoubleError) {
      // Text that parses as neither an int nor a double, for example an identifier, is rejected
      // here.
      throw new RuntimeException(String.format("Unknown constant: %s", value));
    }
  }
}
