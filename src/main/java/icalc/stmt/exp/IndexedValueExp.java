/*
 * Reads or writes an indexed element of a named value through the runtime. Each index expression
 * is evaluated first, in order, into a vector of values. The read form then asks the runtime's
 * getValue for the element. The assign form evaluates the right-hand side and passes it to the
 * runtime's assign with the same indexes.
 */
package icalc.stmt.exp;

import icalc.ExecException;
import icalc.FilePosition;
import icalc.calculation.value.Value;
import icalc.stmt.ExpressionStmt;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

public class IndexedValueExp extends ExpressionStmt {
  final FilePosition filePosition;
  /**
   * True only for the four-argument constructor; it selects the write path and means expression is
   * set.
   */
  final boolean assignOp;
  final String identifier;
  final Vector<ExpressionStmt> indexes;
  final ExpressionStmt expression;

  public IndexedValueExp(FilePosition filePosition,
                         String identifier,
                         Vector<ExpressionStmt> indexes) {
    this.filePosition = filePosition;
    this.assignOp = false;
    this.identifier = identifier;
    this.indexes = indexes;
    this.expression = null;
  }

  public IndexedValueExp(FilePosition filePosition,
                         String identifier,
                         Vector<ExpressionStmt> indexes,
                         ExpressionStmt expression) {
    this.filePosition = filePosition;
    this.assignOp = true;
    this.identifier = identifier;
    this.indexes = indexes;
    this.expression = expression;
  }

  @Override
  public Value calculate(icalc.calculation.Runtime runtime) throws ExecException, InvocationTargetException {
    var indexesValues = new Vector<Value>();
    for (var exp : indexes) {
      indexesValues.add(exp.calculate(runtime));
    }
    if (assignOp) {
      var v = expression.calculate(runtime);
      // A null right-hand side, such as a deletion from ValueExp, is rejected before anything is
      // assigned.
      if (v == null) throw new ExecException("Invalid parameter.", filePosition);
      runtime.assign(filePosition, identifier, indexesValues, v);
      // Returning the assigned value lets the assignment serve as an operand of an enclosing
      // expression.
      return v;
    } else {
      return runtime.getValue(filePosition, identifier, indexesValues);
    }
  }
}
