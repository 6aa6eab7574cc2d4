/*
 * Produces a function return by wrapping the evaluated value in a new StmtResult. Because that
 * instance differs from the sentinels, blocks and loops pass it upward.
 */
package icalc.stmt;

import icalc.ExecException;
import icalc.FilePosition;
import icalc.calculation.Runtime;
import icalc.calculation.value.Value;

import java.lang.reflect.InvocationTargetException;

public class ReturnStmt implements Stmt
{
    final FilePosition filePosition;
    final ExpressionStmt returnValue;

    
    public ReturnStmt(FilePosition filePosition, ExpressionStmt returnValue)
    {
        this.filePosition = filePosition;
        this.returnValue = returnValue;
    }
    
    
    @Override
    public StmtResult exec(Runtime runtime) throws ExecException, InvocationTargetException
    {
        // A bare return yields a result holding null, whereas an expression that evaluates to null
        // raises ExecException at the stored position.
        if ( returnValue == null )
            return new StmtResult(null);
        
        Value v = returnValue.calculate(runtime);
        if ( v == null )
            throw new ExecException("Bad return value.", filePosition);
        
        return new StmtResult(v);
    }
    
}
