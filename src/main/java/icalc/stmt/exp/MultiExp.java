/*
 * Evaluates several expressions in order for their effects and returns the value of only the one
 * whose index is returningExpression.
 */
package icalc.stmt.exp;

import icalc.ExecException;
import icalc.FilePosition;
import icalc.calculation.value.Value;
import icalc.stmt.ExpressionStmt;

import java.lang.reflect.InvocationTargetException;

public class MultiExp extends ExpressionStmt {
  final FilePosition filePosition;
  final int returningExpression;
  final ExpressionStmt[] expressions;
  
  public MultiExp(FilePosition filePosition,
                  int returningExpression,
                  ExpressionStmt... expressions)
  {
    this.filePosition = filePosition;
    this.returningExpression = returningExpression;
    this.expressions = expressions;
  }
  
  @Override
  public Value calculate(icalc.calculation.Runtime runtime) throws ExecException, InvocationTargetException {
    Value returnValue = null;
    for (var i = 0; i < expressions.length; i++) {
      // Every expression runs whatever the index. If returningExpression is outside 0..length-1,
      // for example -1, the result is null.
      if (i == returningExpression) {
        returnValue = expressions[i].calculate(runtime);
      } else {
        expressions[i].calculate(runtime);
      }
    }
    return returnValue;
  }
}
