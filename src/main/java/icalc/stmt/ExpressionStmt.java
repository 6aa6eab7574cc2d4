/*
 * Base for expressions. Subclasses implement calculate. When an expression is used as a statement,
 * it is evaluated for its side effects, the value is discarded and execution continues.
 */
package icalc.stmt;

import icalc.ExecException;
import icalc.calculation.Runtime;
import icalc.calculation.value.Value;

import java.lang.reflect.InvocationTargetException;

public abstract class ExpressionStmt implements Stmt
{
    public abstract Value calculate(Runtime runtime) throws ExecException, InvocationTargetException;


    @Override
    public StmtResult exec(Runtime runtime) throws ExecException, InvocationTargetException
    {
        calculate(runtime);
        return StmtResult.CONTINUE;
    }
}
