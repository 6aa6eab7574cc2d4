/*
 * Common contract for statements: exec runs against the shared Runtime and reports how control
 * should continue.
 */
package icalc.stmt;

import icalc.ExecException;
import icalc.calculation.Runtime;

import java.lang.reflect.InvocationTargetException;

/**
 * @brief Interface for statement.
 */
public interface Stmt
{
    StmtResult exec(Runtime runtime) throws ExecException, InvocationTargetException;
}
