/*
 * Runs a block of statements in insertion order. The first result other than CONTINUE, a BREAK or
 * a return, stops the block and is returned, so the remaining statements are skipped. An empty
 * block continues.
 */
package icalc.stmt;

import icalc.ExecException;
import icalc.calculation.Runtime;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;

public class MultiStmt implements Stmt
{
    private LinkedList<Stmt> stmtList = new LinkedList<Stmt>();
    

    public void addStmt(Stmt stmt)
    {
        stmtList.add(stmt);
    }
    
    
    @Override
    public StmtResult exec(Runtime runtime) throws ExecException, InvocationTargetException
    {
        for (Stmt stmt : stmtList)
        {
            StmtResult rslt = stmt.exec(runtime);
            if ( rslt != StmtResult.CONTINUE )
                return rslt;
        }
        
        return StmtResult.CONTINUE;
    }
    
}
