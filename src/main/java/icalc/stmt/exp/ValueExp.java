/*
 * Covers three leaf forms chosen by the constructor: a literal constant, a plain variable read or
 * deletion, and a simple assignment. calculate tests constantValue first, then assignOp, then
 * whether an expression is present. It routes reads, assignments and deletions to the runtime.
 */
package icalc.stmt.exp;

import icalc.ExecException;
import icalc.FilePosition;
import icalc.ParseException;
import icalc.calculation.value.MatrixValue;
import icalc.calculation.value.Value;
import icalc.stmt.ExpressionStmt;

import java.lang.reflect.InvocationTargetException;

public class ValueExp extends ExpressionStmt {
  final FilePosition filePosition;
  final Value constantValue;
  final boolean assignOp;
  final String identifier;
  final ExpressionStmt expression;
  
  public ValueExp(FilePosition filePosition,
                  Value value) throws ParseException {
    // Null is refused because a null constantValue would make calculate treat the node as a
    // variable read with a null identifier.
    if (value == null) throw new ParseException("Invalid parameter.", filePosition);
    this.filePosition = filePosition;
    this.constantValue = value;
    this.assignOp = false;
    this.identifier = null;
    this.expression = null;
  }

  public ValueExp(FilePosition filePosition,
                  String identifier,
                  boolean assignOp) {
    this.filePosition = filePosition;
    this.constantValue = null;
    this.assignOp = assignOp;
    this.identifier = identifier;
    this.expression = null;
  }

  public ValueExp(FilePosition filePosition,
                  String identifier,
                  ExpressionStmt expression) {
    this.filePosition = filePosition;
    this.constantValue = null;
    this.assignOp = true;
    this.identifier = identifier;
    this.expression = expression;
  }
  
  @Override
  public Value calculate(icalc.calculation.Runtime runtime) throws ExecException, InvocationTargetException {
    if (constantValue != null) {
      if (constantValue instanceof MatrixValue) {
        // A matrix constant is handed out as a new MatrixValue built from it, not the stored
        // instance, so each evaluation gets its own object.
        return new MatrixValue((MatrixValue) constantValue);
      } else {
        return constantValue;
      }
    } else if (assignOp == false) {
      return runtime.getValue(filePosition, identifier);
    } else {
      if (expression == null) {
        // delete function or variable
        runtime.unassign(identifier);
        // Returning null makes a deletion unusable as an operand. Assignments, NativeExp and
        // InvocationExp reject a null value with "Invalid parameter."
        return null;
      } else {
        var v = expression.calculate(runtime);
        if (v == null) {
          throw new ExecException("Invalid parameter.", filePosition);
        }
        runtime.assign(filePosition, identifier, v);
        return v;
      }
    }
  }
}
