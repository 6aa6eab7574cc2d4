/*
 * Runs an if or if/else. The condition is evaluated once, then directCode runs, or otherwiseCode
 * runs when it is present. The branch's StmtResult is passed up unchanged, so a BREAK or a return
 * inside a branch reaches the enclosing loop or function.
 */
package icalc.stmt;

import icalc.ExecException;
import icalc.calculation.Runtime;

import java.lang.reflect.InvocationTargetException;

public class ConditionalStmt implements Stmt
{
    final ExpressionStmt condition;
    final Stmt directCode;
    final Stmt otherwiseCode;
 


    public ConditionalStmt(ExpressionStmt condition, Stmt directCode, Stmt otherwiseCode)
    {
        this.condition = condition;
        this.directCode = directCode;
        this.otherwiseCode = otherwiseCode;
    }
    
    /**
     * Constructor for an if with no else; otherwiseCode stays null, which exec checks.
     */
    public ConditionalStmt(ExpressionStmt condition, Stmt directCode)
    {
        this.condition = condition;
        this.directCode = directCode;
        this.otherwiseCode = null;
    }

    @Override
    public StmtResult exec(Runtime runtime) throws ExecException, InvocationTargetException
    {
        if ( condition.calculate(runtime).asBool() )
            return directCode.exec(runtime);
        if ( otherwiseCode != null )
            return otherwiseCode.exec(runtime);
        // A false condition with no else branch simply continues.
        return StmtResult.CONTINUE;
    }
}
