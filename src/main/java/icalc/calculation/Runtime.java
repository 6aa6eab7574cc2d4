/*
 * Holds the interpreter's execution state: a stack of variable scopes, the Java-backed packages,
 * and the functions declared in scripts. Name lookup walks the scopes from innermost outward, then
 * falls back to package constants. Calls go first to script functions matched by name and argument
 * count, then to package functions. Plain assignments and removals affect only the innermost
 * scope, and callers must pair openNewSpace with closeSpace. Indexed reads and writes delegate to
 * MatrixValue.
 */
package icalc.calculation;

import icalc.CalcParser;
import icalc.ExecException;
import icalc.FilePosition;
import icalc.calculation.value.MatrixValue;
import icalc.calculation.value.Value;
import icalc.stmt.DeclarationStmt;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.Vector;

public class Runtime
{
  /**
   * Keys are name|arity; for example, f declared with two parameters is stored as "f|2". The same
   * name may therefore exist for different argument counts, and redeclaring it with the same count
   * replaces the earlier entry.
   */
  private final TreeMap<String,DeclarationStmt> runtimePackageList = new TreeMap<>();
  /**
   * Searched in insertion order, so the first package holding a name wins.
   */
  private final Vector<Package> packageList = new Vector<>();

  /**
   * The head is the innermost scope; the constructor pushes a global scope so the stack stays
   * non-empty unless closeSpace is called more often than openNewSpace.
   */
  private final LinkedList<TreeMap<String,Value>> spaceStack = new LinkedList<>();

  public Runtime()
  {
    openNewSpace();
  }

  public Vector<Package> getPackageList()
  {
    return packageList;
  }

  public Package getPackage(String packageName)
  {
    for (Package p: packageList)
    {
      if (p.getName().equals(packageName)) return p;
    }

    return null;
  }

  public void addFunction(Package functionPackage)
  {
    packageList.add(functionPackage);
  }

  public void addFunction(String name, DeclarationStmt stmt)
  {
    runtimePackageList.put(name+"|"+stmt.getParametersCount(),stmt);
  }

  public void openNewSpace()
  {
    spaceStack.addFirst(new TreeMap<String, Value>());
  }

  public void closeSpace()
  {
    spaceStack.removeFirst();
  }

  /**
   * Returns null rather than throwing, so callers can test for existence. For packages only the
   * part after the last dot is used, so "pi", "math.pi" and "other.pi" all resolve to the first
   * package holding a constant named pi.
   */
  public Value findValue(FilePosition filePosition, String identifier) throws ExecException
  {
    // Try to find the variable value (last declared first).
    for (TreeMap<String,Value> space: spaceStack)
    {
      Value v = space.get(identifier);
      if (v != null) return v;
    }
    // Try to find the constant in the loaded packages.
    for (Package functionPackage: packageList)
    {
      Constant constant = functionPackage.getConstant(identifier.replaceAll("^.*\\.",""));
      if (constant!=null) return constant.getValue();
    }
    return null;
  }

  public Value getValue(FilePosition filePosition, String identifier) throws ExecException
  {
    Value v = findValue(filePosition, identifier);
    if (v == null) throw new ExecException("No such constant found ("+identifier+"): Check name.",filePosition);
    return v;
  }

  public void assign(FilePosition filePosition, String identifier, Value value) throws ExecException
  {
    // Writing only the innermost scope means a same-named variable in an outer scope is shadowed,
    // not changed.
    spaceStack.getFirst().remove(identifier);
    spaceStack.getFirst().put(identifier,value);
  }

  public Value getValue(FilePosition filePosition, String identifier, Vector<Value> indexes) throws ExecException
  {
    Value v = getValue(filePosition,identifier);
    if (v instanceof MatrixValue) return ((MatrixValue)v).get(filePosition,indexes);
    throw new ExecException("Vector expected.",filePosition);
  }

  public void assign(FilePosition filePosition, String identifier, Vector<Value> indexes, Value value) throws ExecException
  {
    // If the name is unknown, a new vector is created in the innermost scope and padded by
    // MatrixValue.set; for example, a[2] = 5 on an unknown a yields [0, 0, 5]. An existing vector
    // is changed in place, in whatever scope or package holds it.
    Value v = findValue(filePosition,identifier);

    if (v == null)
    {
      MatrixValue vector = new MatrixValue(new Vector<Value>());
      vector.set(filePosition,indexes,value);
      assign(filePosition,identifier,vector);
    }
    else if (v instanceof MatrixValue)
    {
      ((MatrixValue)v).set(filePosition,indexes,value);
    }
    else throw new ExecException("Vector expected.",filePosition);
  }

  public void unassign(String identifier)
  {
    // Only the innermost scope is touched, so a same-named variable in an outer scope becomes
    // visible again.
    spaceStack.getFirst().remove(identifier);
  }

  /**
   * Uses the same search order and last-dot stripping as findValue, but only reports whether a
   * match exists.
   */
  public boolean isDefined(String identifier)
  {
    // Try to find a match inside the variable value (last declared first).
    for (TreeMap<String,Value> space: spaceStack)
    {
      Value v = space.get(identifier);
      if (v != null) return true;
    }
    // Try to find the constant in the loaded packages.
    for (Package functionPackage: packageList)
    {
      Constant constant = functionPackage.getConstant(identifier.replaceAll("^.*\\.",""));
      if (constant!=null) return true;
    }
    return false;
  }

  public Value functionInvocation(FilePosition filePosition, String functionName, Value[] values) throws ExecException, InvocationTargetException
  {
    try
    {
      // Unqualified names try a script function matching both name and argument count before any
      // package function.
      if (functionName.indexOf('.') == -1)
      {
        DeclarationStmt stmt = runtimePackageList.get(functionName+"|"+values.length);
        if (stmt != null)
        {
          return stmt.invoke(filePosition,this,values);
        }

        // Search all loaded packages.
        for (Iterator<Package> packageIterator = packageList.iterator(); packageIterator.hasNext();)
        {
          Package functionPackage = packageIterator.next();
          Function function = functionPackage.getFunction(functionName);
          if (function!=null)
          {
            return function.invoke(filePosition,values);
          }
        }
      }
      else
      {
        // Splits at the last dot: "math.sin" gives package "math" and function "sin", while
        // "a.b.c" gives package "a.b", which is rejected below.
        String packageName = functionName.replaceAll("\\.[^\\.]*$","");
        functionName = functionName.replaceAll("^.*\\.","");
        if (packageName.indexOf('.') != -1) throw new ExecException("Bad package name. ("+packageName+")",filePosition);
        Package functionPackage = getPackage(packageName);
        if (functionPackage != null)
        {
          Function function = functionPackage.getFunction(functionName);
          if (function != null)
          {
            return function.invoke(filePosition,values);
          }
        }
      }
    }
    catch (IllegalAccessException e)
    {
      throw new ExecException(e.toString(),filePosition);
    }
    
    // Reached when no script or package function matched, including when the package name is
    // unknown.
    throw new ExecException("Function not found",filePosition);
  }

  public Value functionInvocation(FilePosition filePosition, String functionName, Value object, Value[] values) throws ExecException, InvocationTargetException
  {
    throw new ExecException("Object oriented programming not yet supported.",filePosition);
  }

  public Value include(FilePosition filePosition, String filename) throws ExecException
  {
    try
    {
      // Any exception from reading or evaluating the file is rethrown with the file name and the
      // include position.
      return CalcParser.calculate(new File(filename));
    }
    catch (Exception e)
    {
      throw new ExecException("Executing '"+filename+"'",filePosition,e);
    }
  }
}
