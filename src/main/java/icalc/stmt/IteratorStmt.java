/*
 * Runs for, while and do-while loops, with the constructor choosing the mode through forMode and
 * simpleWhile. Each pass inspects the body's result. BREAK stops the loop and is turned into
 * CONTINUE, so it does not travel further outward. A return result stops the loop and propagates
 * outward. CONTINUE proceeds to the next pass.
 */
package icalc.stmt;

import icalc.ExecException;
import icalc.calculation.Runtime;

import java.lang.reflect.InvocationTargetException;

public class IteratorStmt implements Stmt
{
    final Stmt initialization;
    final ExpressionStmt condition;
    final Stmt increment;
    final Stmt internalCode;
    final boolean forMode;
    final boolean simpleWhile;

    
    /**
     * simpleWhile true tests before each pass; false gives do-while, where the body runs at least
     * once before the first test.
     */
    public IteratorStmt(ExpressionStmt condition, Stmt internalCode, boolean simpleWhile)
    {
        this.initialization = null;
        this.condition = condition;
        this.increment = null;
        this.internalCode = internalCode;
        this.simpleWhile = simpleWhile;
        this.forMode = false;
    }
    
    
    public IteratorStmt(Stmt initialization, ExpressionStmt condition, Stmt increment, Stmt internalCode)
    {
        this.initialization = initialization;
        this.condition = condition;
        this.increment = increment;
        this.internalCode = internalCode;
        this.simpleWhile = false;
        this.forMode = true;
    }

    @Override
    public StmtResult exec(Runtime runtime) throws ExecException, InvocationTargetException
    {
        if (forMode)
        {
            // Initialization runs once before the first test, and its result is ignored.
            initialization.exec(runtime);
            while (condition.calculate(runtime).asBool())
            {
                StmtResult rslt = internalCode.exec(runtime);
                if (rslt == StmtResult.BREAK)
                    return StmtResult.CONTINUE;

                // Results are compared by identity, so any return StmtResult, which is always a
                // new instance, differs from both sentinels.
                if (rslt != StmtResult.CONTINUE)
                    return rslt;

                // The increment runs only after a body that finished with CONTINUE, so a break or
                // return skips it.
                increment.exec(runtime);
            }
        }
        else
            if (simpleWhile)
            {
                while (condition.calculate(runtime).asBool())
                {
                    StmtResult rslt = internalCode.exec(runtime);
                    if (rslt == StmtResult.BREAK)
                        return StmtResult.CONTINUE;

                    if (rslt != StmtResult.CONTINUE)
                        return rslt;
                }
            }
            else
                do
                {
                    StmtResult rslt = internalCode.exec(runtime);
                    if (rslt == StmtResult.BREAK)
                        return StmtResult.CONTINUE;

                    if (rslt != StmtResult.CONTINUE)
                        return rslt;
                }
                while (condition.calculate(runtime).asBool());


        return StmtResult.CONTINUE;
    }
}
