/*
 * Evaluates an expression to a file name and passes it to the runtime's include, returning
 * whatever that call yields. A name that is not a STRING raises "Bad operator parameter" at the
 * stored position.
 */
package icalc.stmt.exp;

import icalc.ExecException;
import icalc.FilePosition;
import icalc.calculation.value.Value;
import icalc.stmt.ExpressionStmt;

import java.lang.reflect.InvocationTargetException;

public class IncludeExp extends ExpressionStmt {
  final FilePosition filePosition;
  final ExpressionStmt exp;

  public IncludeExp(FilePosition filePosition, ExpressionStmt exp) {
    this.filePosition = filePosition;
    this.exp = exp;
  }

  @Override
  public Value calculate(icalc.calculation.Runtime runtime) throws ExecException, InvocationTargetException {
    // The name may be any expression, such as a concatenation built by NativeExp's string PLUS.
    var fileName = exp.calculate(runtime);
    if (fileName.getType() != Value.Type.STRING) {
      throw new ExecException("Bad operator parameter", filePosition);
    }
    return runtime.include(filePosition, fileName.toString());
  }
}
