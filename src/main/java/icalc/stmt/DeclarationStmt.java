/*
 * Defines a user function. Executing the statement only registers this object in the runtime under
 * its name. invoke later checks the argument count, opens a new variable space and binds each
 * argument to its parameter by position. It then runs the body, closes the space and returns the
 * value carried by the body's StmtResult. The Runtime passed to either constructor is not stored.
 */
package icalc.stmt;

import icalc.ExecException;
import icalc.FilePosition;
import icalc.calculation.Runtime;
import icalc.calculation.value.Value;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

public class DeclarationStmt implements Stmt
{
    final String name;
    final Vector<String> paramNames;
    final Stmt stmt;

    
    
    public DeclarationStmt(Runtime runtime, String name, Vector<String> paramNames, Stmt stmt)
    {
        this.name = name;
        this.paramNames = paramNames;
        this.stmt = stmt;
    }
    
    
    public DeclarationStmt(Runtime runtime, String name, Stmt stmt)
    {
        this.name = name;
        this.paramNames = new Vector<String>();
        this.stmt = stmt;
    }
    
    
    public int getParametersCount()
    {
        return paramNames.size();
    }
    
    
    @Override
    public StmtResult exec(Runtime runtime)
    {
        runtime.addFunction(name, this);
        return StmtResult.CONTINUE;
    }

    
    public Value invoke(FilePosition filePosition, Runtime runtime, Value[] values) throws ExecException, InvocationTargetException
    {
        // Argument count must match exactly; there are no optional or default parameters.
        if ( values.length != paramNames.size() )
            throw new ExecException("Mismatch arguments exception", filePosition);
        
        runtime.openNewSpace();
        // Binding runs inside the new space, so parameters are assigned there rather than to
        // caller variables.
        for ( int i = 0; i < values.length; ++i )
            runtime.assign(filePosition, paramNames.get(i), values[i]);
        
        // The space is closed on an error too, so the function's variables do not outlive it.
        StmtResult rslt;
        try {
            rslt = stmt.exec(runtime);
        } finally {
            runtime.closeSpace();
        }
        // A body that ends without a return yields CONTINUE, whose result is null, so the caller
        // receives null; a BREAK escaping the body also yields null.
        return rslt.getResult();
    }
    
}
