/*
 * Ends the enclosing loop by always returning the shared BREAK sentinel.
 */
package icalc.stmt;

import icalc.calculation.Runtime;

public class BreakStmt implements Stmt
{

    @Override
    public StmtResult exec(Runtime runtime)
    {
        return StmtResult.BREAK;
    }
    
}
