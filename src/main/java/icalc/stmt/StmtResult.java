/*
 * Control-flow outcome of a statement. CONTINUE and BREAK are shared instances compared by
 * identity. Any other instance signals a return and carries its value.
 */
package icalc.stmt;

import icalc.calculation.value.Value;

public class StmtResult
{
    final public static StmtResult CONTINUE = new StmtResult();
    final public static StmtResult BREAK = new StmtResult();
    private final Value returnValue;

    
    public StmtResult(Value returnValue)
    {
        this.returnValue = returnValue;
    }
    
    
    /**
     * Used only to create the sentinels; the public constructor always makes a distinct instance,
     * even for null.
     */
    private StmtResult()
    {
        this.returnValue = null;
    }
    
    
    public Value getResult()
    {
        return returnValue;
    }
}
