package icalc.stmt.exp;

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
 * Built-in unary and binary operators chosen by an int code. The constructor fixes the operand
 * types for each code, and calculate checks each value against them before choosing integer or
 * float arithmetic.
 */
public class NativeExp extends ExpressionStmt {
  final static int NO_OPERATOR = -1;
  
  final FilePosition filePosition;
  final int operator;
  final Vector<ExpressionStmt> operands = new Vector<ExpressionStmt>();
  final Class<?>[] types;

  public NativeExp(FilePosition filePosition,
                   int operator,
                   ExpressionStmt firstExpression,
                   ExpressionStmt... expressions) throws ParseException {
    this.operator = operator;
    this.filePosition = filePosition;
    operands.add(firstExpression);
    operands.addAll(Arrays.asList(expressions));
    // operand types accepted by each operator code
    switch (operator) {
      case 258:
        types = new Class<?>[] {int.class, int.class};
        break;
      case 259:
        types = new Class<?>[] {float.class, float.class};
        break;
      case 260:
        types = new Class<?>[] {float.class, float.class};
        break;
      case 261:
        types = new Class<?>[] {float.class, float.class};
        break;
      case 262:
        types = new Class<?>[] {float.class, float.class};
        break;
      case 263:
        types = new Class<?>[] {float.class, float.class};
        break;
      case 264:
        types = new Class<?>[] {float.class, float.class};
        break;
      case 265:
        types = new Class<?>[] {int.class, int.class};
        break;
      case 266:
        types = new Class<?>[] {int.class, int.class};
        break;
      case 267:
        types = new Class<?>[] {int.class, int.class};
        break;
      case 268:
        types = new Class<?>[] {int.class, int.class};
        break;
      case 269:
        types = new Class<?>[] {int.class, int.class};
        break;
      case 270:
        types = new Class<?>[] {int.class, int.class};
        break;
      case 271:
        types = new Class<?>[] {float.class, float.class};
        break;
      case 272:
        types = new Class<?>[] {float.class, float.class};
        break;
      case 275:
        types = new Class<?>[] {float.class, float.class};
        break;
      case 276:
        types = new Class<?>[] {float.class, float.class};
        break;
      case 277:
        types = new Class<?>[] {int.class, int.class};
        break;
      case 278:
        types = new Class<?>[] {float.class, float.class};
        break;
      case 279:
        types = new Class<?>[] {float.class};
        break;
      case 280:
        types = new Class<?>[] {float.class};
        break;
      case 281:
        types = new Class<?>[] {int.class};
        break;
      case 282:
        types = new Class<?>[] {int.class};
        break;
      case 307:
        types = new Class<?>[] {String.class};
        break;
      default:
        throw new ParseException("INTERNAL_ERROR", filePosition);
    }
    // The operand count must match the length of types, so codes 279 to 282 and 307 take exactly
    // one operand and all other codes take exactly two.
    if (types.length != operands.size()) {
      throw new ParseException("INTERNAL_ERROR", filePosition);
    }
  }

  @Override
  public Value calculate(icalc.calculation.Runtime runtime) throws ExecException, InvocationTargetException {
    // first all boolean operators : early output and lazy evaluation
    if (operator == 265 || operator == 258) {
      // Operands are evaluated one at a time, and the loop stops at the first one that decides the
      // result, so later operands never run. The declared int types are not checked on this path;
      // each value only goes through asBool.
      for (var exp: operands) {
        // cas && (!false)
        if (operator == 265) {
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
      // No operand decided the result, so 265 yields true and 258 yields false.
      return (operator == 265) ? new IntegerValue(true) : new IntegerValue(false);
    }
    // this doesn't include boolean operators : AND and OR !
    var values = new Value[operands.size()];
    for (var i = 0; i < operands.size(); i++) {
      values[i] = operands.get(i).calculate(runtime);
      if (values[i] == null) {
        throw new ExecException("Invalid parameter.", filePosition);
      }
    }
    // string add is anoying here, add must be '+' and convert INT/FLOAT to STRING
    // For code 272, a STRING on either side concatenates the two toString forms. Otherwise it
    // falls through to numeric addition below.
    if (operator == 272 && (values[0].getType() == Value.Type.STRING || values[1].getType() == Value.Type.STRING)) {
      return new StringValue(values[0].toString() + values[1].toString());
    }
    // This stays true unless a FLOAT operand is seen. A STRING operand leaves it true, which is
    // why 307 is handled in the integer switch.
    var integerValues = true;
    for (var i = 0; i < operands.size(); i++) {
      var type = types[i];
      switch (values[i].getType()) {
      case INTEGER:
        // An INTEGER is accepted where a float is declared, so all-integer operands use integer
        // arithmetic even for float-typed codes.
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
      // Types other than these four pass through unchecked.
      default:
        break;
      }
    }
    if (integerValues) {
      if ((operator == 276 || operator == 277) && values[1].asInt() == 0) throw new ExecException("Division by zero", filePosition);
      switch (operator) {
      case 278:
        // Integer power goes through Math.pow and is truncated to long, so 2 and 10 give 1024.
        return new IntegerValue((long) Math.pow(values[0].asInt(), values[1].asInt()));
      case 259:
        return new IntegerValue(values[0].asInt() == values[1].asInt());
      case 260:
        return new IntegerValue(values[0].asInt() != values[1].asInt());
      case 261:
        return new IntegerValue(values[0].asInt() < values[1].asInt());
      case 262:
        return new IntegerValue(values[0].asInt() > values[1].asInt());
      case 263:
        return new IntegerValue(values[0].asInt() <= values[1].asInt());
      case 264:
        return new IntegerValue(values[0].asInt() >= values[1].asInt());
      case 266:
        return new IntegerValue(values[0].asInt() | values[1].asInt());
      case 267:
        return new IntegerValue(values[0].asInt() ^ values[1].asInt());
      case 268:
        return new IntegerValue(values[0].asInt() & values[1].asInt());
      case 269:
        return new IntegerValue(values[0].asInt() << (int) values[1].asInt());
      case 270:
        return new IntegerValue(values[0].asInt() >> (int) values[1].asInt());
      case 272:
        return new IntegerValue(values[0].asInt() + values[1].asInt());
      case 271:
        return new IntegerValue(values[0].asInt() - values[1].asInt());
      case 275:
        return new IntegerValue(values[0].asInt() * values[1].asInt());
      case 276:
        // Integer division truncates toward zero: 7 and 2 give 3, and -7 and 2 give -3. Operands 7
        // and 2.0 go to the float branch and give 3.5.
        return new IntegerValue(values[0].asInt() / values[1].asInt());
      case 277: // integer operator
        return new IntegerValue(values[0].asInt() % values[1].asInt());
      case 280:
        return new IntegerValue(values[0].asInt());
      case 279:
        return new IntegerValue(- values[0].asInt());
      case 281:
        return new IntegerValue(~ values[0].asInt());
      case 282: // boolean not
        // Code 282 yields the boolean negation of asBool, not a bitwise one like 281.
        return new IntegerValue(! values[0].asBool());
      case 307:
        // Code 307 asks the runtime whether the name held by the string operand is defined.
        return new IntegerValue(runtime.isDefined(values[0].toString()));
      default:
        // Every code the constructor accepts has a case in each branch it can reach, so this
        // default is not hit by built instances.
        throw new ExecException("INTERNAL EXCEPTION", filePosition);
      }
    } else {
      switch (operator) {
      // At least one operand was FLOAT, so integers are widened through asFloat. Arithmetic codes
      // return FloatValue, and comparisons still return IntegerValue.
      case 278:
        return new FloatValue(Math.pow(values[0].asFloat(), values[1].asFloat()));
      case 259:
        return new IntegerValue(values[0].asFloat() == values[1].asFloat());
      case 260:
        return new IntegerValue(values[0].asFloat() != values[1].asFloat());
      case 261:
        return new IntegerValue(values[0].asFloat() < values[1].asFloat());
      case 262:
        return new IntegerValue(values[0].asFloat() > values[1].asFloat());
      case 263:
        return new IntegerValue(values[0].asFloat() <= values[1].asFloat());
      case 264:
        return new IntegerValue(values[0].asFloat() >= values[1].asFloat());
      case 272:
        return new FloatValue(values[0].asFloat() + values[1].asFloat());
      case 271:
        return new FloatValue(values[0].asFloat() - values[1].asFloat());
      case 275:
        return new FloatValue(values[0].asFloat() * values[1].asFloat());
      case 276:
        return new FloatValue(values[0].asFloat() / values[1].asFloat());
      case 279:
        return new FloatValue(- values[0].asFloat());
      case 280:
        return new FloatValue(values[0].asFloat());
      default:
        throw new ExecException("INTERNAL EXCEPTION", filePosition);
      }
    }
  }
}
