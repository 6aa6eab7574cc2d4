/*
 * Evaluation runs in stages. AND and OR are settled first, with short-circuiting. Every other
 * operator evaluates all its operands eagerly. PLUS with a string on either side becomes
 * concatenation, and the remaining operators go through a type check that picks the integer branch
 * or the float branch. Comparisons and logical results are always built as IntegerValue from a
 * boolean, in both branches.
 */
package icalc.stmt.exp;

import icalc.CalcParser;
import icalc.ExecException;
import icalc.FilePosition;
import icalc.ParseException;
import icalc.calculation.value.FloatValue;
import icalc.calculation.value.IntegerValue;
import icalc.calculation.value.StringValue;
import icalc.calculation.value.Value;
import icalc.stmt.ExpressionStmt;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Vector;

/**
 * Built-in unary and binary operators chosen by the parser's token code. The constructor fixes
 * the operand types for each code, and calculate checks each value against them before choosing
 * integer or float arithmetic.
 */
public class NativeExp extends ExpressionStmt {
  final static int NO_OPERATOR = -1;
  
  final FilePosition filePosition;
  /**
   * Token code from CalcParser; only the codes listed in the constructor's switch are accepted.
   */
  final int operator;
  /**
   * Operands in source order; the first constructor argument is always element 0, so values[0] is
   * the left or only operand.
   */
  final Vector<ExpressionStmt> operands = new Vector<ExpressionStmt>();
  /**
   * Parallel to operands: types[i] is the kind accepted at position i. float.class also admits
   * INTEGER values, and String.class admits only STRING.
   */
  final Class<?>[] types;

  public NativeExp(FilePosition filePosition,
                   int operator,
                   ExpressionStmt firstExpression,
                   ExpressionStmt... expressions) throws ParseException {
    this.operator = operator;
    this.filePosition = filePosition;
    // Taking firstExpression apart from the varargs guarantees at least one operand.
    operands.add(firstExpression);
    operands.addAll(Arrays.asList(expressions));
    // operand types accepted by each operator code
    switch (operator) {
      case CalcParser.OR:
        types = new Class<?>[] {int.class, int.class};
        break;
      case CalcParser.EQ:
        types = new Class<?>[] {float.class, float.class};
        break;
      case CalcParser.NE:
        types = new Class<?>[] {float.class, float.class};
        break;
      case CalcParser.LT:
        types = new Class<?>[] {float.class, float.class};
        break;
      case CalcParser.GT:
        types = new Class<?>[] {float.class, float.class};
        break;
      case CalcParser.LE:
        types = new Class<?>[] {float.class, float.class};
        break;
      case CalcParser.GE:
        types = new Class<?>[] {float.class, float.class};
        break;
      case CalcParser.AND:
        types = new Class<?>[] {int.class, int.class};
        break;
      case CalcParser.BITOR:
        types = new Class<?>[] {int.class, int.class};
        break;
      case CalcParser.XOR:
        types = new Class<?>[] {int.class, int.class};
        break;
      case CalcParser.BITAND:
        types = new Class<?>[] {int.class, int.class};
        break;
      case CalcParser.SHL:
        types = new Class<?>[] {int.class, int.class};
        break;
      case CalcParser.SHR:
        types = new Class<?>[] {int.class, int.class};
        break;
      case CalcParser.MINUS:
        types = new Class<?>[] {float.class, float.class};
        break;
      case CalcParser.PLUS:
        types = new Class<?>[] {float.class, float.class};
        break;
      case CalcParser.MUL:
        types = new Class<?>[] {float.class, float.class};
        break;
      case CalcParser.DIV:
        types = new Class<?>[] {float.class, float.class};
        break;
      case CalcParser.MOD:
        types = new Class<?>[] {int.class, int.class};
        break;
      case CalcParser.POW:
        types = new Class<?>[] {float.class, float.class};
        break;
      case CalcParser.UMINUS:
        types = new Class<?>[] {float.class};
        break;
      case CalcParser.UPLUS:
        types = new Class<?>[] {float.class};
        break;
      case CalcParser.TILDE:
        types = new Class<?>[] {int.class};
        break;
      case CalcParser.NOT:
        types = new Class<?>[] {int.class};
        break;
      case CalcParser.DEF:
        types = new Class<?>[] {String.class};
        break;
      default:
        // An unknown token code fails here with a ParseException, so no NativeExp is ever built
        // with an unlisted code.
        throw new ParseException("INTERNAL_ERROR", filePosition);
    }
    // The operand count must match the length of types, so UMINUS, UPLUS, TILDE, NOT and DEF take
    // exactly one operand and all other codes take exactly two.
    if (types.length != operands.size()) {
      throw new ParseException("INTERNAL_ERROR", filePosition);
    }
  }

  @Override
  public Value calculate(icalc.calculation.Runtime runtime) throws ExecException, InvocationTargetException {
    // first all boolean operators : early output and lazy evaluation
    if (operator == CalcParser.AND || operator == CalcParser.OR) {
      // Operands are evaluated one at a time. With AND, a left operand whose asBool is false means
      // the right expression is never calculated. With OR, a true one does the same.
      for (var exp: operands) {
        // cas && (!false)
        if (operator == CalcParser.AND) {
          var v = exp.calculate(runtime);
          if (v == null) throw new ExecException("Invalid parameter.", filePosition);
          if (v.asBool() == false) {
            return new IntegerValue(false);
          }
        } else { // cas || (!true)
          var v = exp.calculate(runtime);
          if (v == null) throw new ExecException("Invalid parameter.", filePosition);
          if (v.asBool() == true) {
            return new IntegerValue(true);
          }
        }
      }
      // No operand decided the result, so AND yields true and OR yields false.
      return (operator == CalcParser.AND) ? new IntegerValue(true) : new IntegerValue(false);
    }
    // this doesn't include boolean operators : AND and OR !
    var values = new Value[operands.size()];
    // All operands are calculated, in source order, before any type check, so the side effects of
    // both sides happen even when the check then fails.
    for (var i = 0; i < operands.size(); i++) {
      values[i] = operands.get(i).calculate(runtime);
      if (values[i] == null) {
        throw new ExecException("Invalid parameter.", filePosition);
      }
    }
    // string add is anoying here, add must be '+' and convert INT/FLOAT to STRING
    // For PLUS, a STRING on either side concatenates the two toString forms. Otherwise it
    // falls through to numeric addition below.
    if (operator == CalcParser.PLUS && (values[0].getType() == Value.Type.STRING || values[1].getType() == Value.Type.STRING)) {
      // The constructor guarantees PLUS has two operands, so values[1] exists. For example, "n=" +
      // 3 gives "n=" joined to the toString of 3.
      return new StringValue(values[0].toString() + values[1].toString());
    }
    // This stays true unless a FLOAT operand is seen. A STRING operand leaves it true, which is
    // why DEF is handled in the integer switch.
    var integerValues = true;
    // A STRING reaching this loop is accepted only where types holds String.class, and only DEF
    // has that, so "a" - 1 fails with "Bad operator argument". A FLOAT passed to an int-only
    // operator such as MOD or SHL fails the same way.
    for (var i = 0; i < operands.size(); i++) {
      var type = types[i];
      switch (values[i].getType()) {
      case INTEGER:
        // An INTEGER fits int and float slots; only a String slot, that is DEF, rejects it.
        if (type == int.class || type == float.class) break;
        throw new ExecException("Bad operator argument", filePosition);
      case FLOAT:
        if (type == float.class) {
          integerValues = false;
          break;
        }
        throw new ExecException("Bad operator argument", filePosition);
      case STRING:
        if (type == String.class) break;
        throw new ExecException("Bad operator argument", filePosition);
      case MATRIX:
        throw new ExecException("Bad operator argument", filePosition);
      default:
        break;
      }
    }
    // With no FLOAT operand, everything runs on asInt. For example, 7 / 2 gives 3 and 3 + 4 gives
    // 7, while 3 + 4.0 takes the float branch and gives a FloatValue.
    if (integerValues) {
      // Zero divisors are rejected only here. The float branch divides by IEEE rules, so a FLOAT
      // divided by zero yields infinity or NaN instead of an error.
      if ((operator == CalcParser.DIV || operator == CalcParser.MOD) && values[1].asInt() == 0) throw new ExecException("Division by zero", filePosition);
      switch (operator) {
      case CalcParser.POW:
        // Math.pow works in double and the cast truncates toward zero, so 2 POW 10 gives 1024 and
        // 2 POW -1 gives 0.
        return new IntegerValue((long) Math.pow(values[0].asInt(), values[1].asInt()));
      case CalcParser.EQ:
        return new IntegerValue(values[0].asInt() == values[1].asInt());
      case CalcParser.NE:
        return new IntegerValue(values[0].asInt() != values[1].asInt());
      case CalcParser.LT:
        return new IntegerValue(values[0].asInt() < values[1].asInt());
      case CalcParser.GT:
        return new IntegerValue(values[0].asInt() > values[1].asInt());
      case CalcParser.LE:
        return new IntegerValue(values[0].asInt() <= values[1].asInt());
      case CalcParser.GE:
        return new IntegerValue(values[0].asInt() >= values[1].asInt());
      case CalcParser.BITOR:
        return new IntegerValue(values[0].asInt() | values[1].asInt());
      case CalcParser.XOR:
        return new IntegerValue(values[0].asInt() ^ values[1].asInt());
      case CalcParser.BITAND:
        return new IntegerValue(values[0].asInt() & values[1].asInt());
      case CalcParser.SHL:
        // The shift count is narrowed to int before shifting; for example, 1 SHL 4 gives 16.
        return new IntegerValue(values[0].asInt() << (int) values[1].asInt());
      case CalcParser.SHR:
        return new IntegerValue(values[0].asInt() >> (int) values[1].asInt());
      case CalcParser.PLUS:
        return new IntegerValue(values[0].asInt() + values[1].asInt());
      case CalcParser.MINUS:
        return new IntegerValue(values[0].asInt() - values[1].asInt());
      case CalcParser.MUL:
        return new IntegerValue(values[0].asInt() * values[1].asInt());
      case CalcParser.DIV:
        return new IntegerValue(values[0].asInt() / values[1].asInt());
      case CalcParser.MOD: // integer operator
        // MOD never reaches the float branch because its types are int only. The sign follows
        // Java's %, so -7 MOD 3 gives -1.
        return new IntegerValue(values[0].asInt() % values[1].asInt());
      case CalcParser.UPLUS:
        return new IntegerValue(values[0].asInt());
      case CalcParser.UMINUS:
        return new IntegerValue(- values[0].asInt());
      case CalcParser.TILDE:
        return new IntegerValue(~ values[0].asInt());
      case CalcParser.NOT: // boolean not
        // NOT yields the boolean negation of asBool, not a bitwise one like TILDE.
        return new IntegerValue(! values[0].asBool());
      case CalcParser.DEF:
        // DEF asks the runtime whether the name held by the string operand is defined.
        return new IntegerValue(runtime.isDefined(values[0].toString()));
      default:
        // Every accepted code either has a case here or was handled by the AND/OR path above. This
        // only guards against a code added to the constructor without a matching case.
        throw new ExecException("INTERNAL EXCEPTION", filePosition);
      }
    } else {
      // Only operators whose types contain float.class get here, since a FLOAT in any int or
      // String slot has already thrown. This switch lists exactly those thirteen.
      switch (operator) {
      case CalcParser.POW:
        return new FloatValue(Math.pow(values[0].asFloat(), values[1].asFloat()));
      case CalcParser.EQ:
        // Mixed comparisons convert both sides with asFloat and still produce an IntegerValue
        // result.
        return new IntegerValue(values[0].asFloat() == values[1].asFloat());
      case CalcParser.NE:
        return new IntegerValue(values[0].asFloat() != values[1].asFloat());
      case CalcParser.LT:
        return new IntegerValue(values[0].asFloat() < values[1].asFloat());
      case CalcParser.GT:
        return new IntegerValue(values[0].asFloat() > values[1].asFloat());
      case CalcParser.LE:
        return new IntegerValue(values[0].asFloat() <= values[1].asFloat());
      case CalcParser.GE:
        return new IntegerValue(values[0].asFloat() >= values[1].asFloat());
      case CalcParser.PLUS:
        return new FloatValue(values[0].asFloat() + values[1].asFloat());
      case CalcParser.MINUS:
        return new FloatValue(values[0].asFloat() - values[1].asFloat());
      case CalcParser.MUL:
        return new FloatValue(values[0].asFloat() * values[1].asFloat());
      case CalcParser.DIV:
        return new FloatValue(values[0].asFloat() / values[1].asFloat());
      case CalcParser.UMINUS:
        return new FloatValue(- values[0].asFloat());
      case CalcParser.UPLUS:
        return new FloatValue(values[0].asFloat());
      default:
        throw new ExecException("INTERNAL EXCEPTION", filePosition);
      }
    }
  }
}
