/*
 * Calls a named function through the runtime, either as a free function or on a receiver object.
 * Argument expressions are evaluated left to right into an array, and each one is checked for
 * null. Only then is the receiver expression, if any, evaluated and passed to the four-argument
 * functionInvocation.
 */
package icalc.stmt.exp;

import icalc.ExecException;
import icalc.FilePosition;
import icalc.calculation.value.Value;
import icalc.stmt.ExpressionStmt;

import java.lang.reflect.InvocationTargetException;

public class InvocationExp extends ExpressionStmt {
  final FilePosition filePosition;
  final String functionName;
  /**
   * Null selects the free-function form; only the four-argument constructor sets it.
   */
  final ExpressionStmt object;
  final ExpressionStmt[] expressions;

  public InvocationExp(FilePosition filePosition, String functionName, ExpressionStmt[] expressions) {
    this.filePosition = filePosition;
    this.functionName = functionName;
    this.object = null;
    this.expressions = expressions;
  }

  public InvocationExp(FilePosition filePosition, String functionName, ExpressionStmt object, ExpressionStmt[] expressions) {
    this.filePosition = filePosition;
    this.functionName = functionName;
    this.object = object;
    this.expressions = expressions;
  }
  
  @Override
  public Value calculate(icalc.calculation.Runtime runtime) throws ExecException, InvocationTargetException {
    var values = new Value[expressions.length];
    for (var i = 0; i < expressions.length; i++) {
      values[i] = expressions[i].calculate(runtime); 
      // A null argument, such as the result of a ValueExp deletion, stops the call with "Invalid
      // parameter."
      if (values[i] == null) throw new ExecException("Invalid parameter.", filePosition);
    }
    if (object == null) {
      return runtime.functionInvocation(filePosition, functionName, values);
    } else {
      Value instance = object.calculate(runtime);
      return runtime.functionInvocation(filePosition, functionName, instance, values);
    }
  }
}
