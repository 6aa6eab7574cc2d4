/*
 * Collects the functions and constants of one named package. They are either gathered by
 * reflection from the public methods and fields of a Java class, or added at run time through
 * setConstant. Optional documentation comes from a manual file, read into a map from name to text.
 * loadPackage consumes each entry as it matches a member, then prints the unmatched entries to
 * standard error. Members are kept in maps sorted by name, so lookups use the simple name and
 * listings come out in alphabetical order.
 */
package icalc.calculation;

import icalc.PluginException;
import icalc.calculation.value.Value;
import icalc.util.ResourceReader;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.TreeMap;
import java.util.Vector;

public class Package
{
  final String packageName;
  /**
   * Null for packages built with the name-only constructor, whose members come only from
   * setConstant.
   */
  final Class clazz;
  /**
   * Holds one Function per method name; overloads sharing a name are merged into that Function.
   */
  final TreeMap<String,Function> functionDefinitions = new TreeMap<String,Function>();
  final TreeMap<String,Constant> constantDefinitions = new TreeMap<String,Constant>();

  public Package(String packageName, String manualFile, Class clazz) throws IllegalAccessException, FileNotFoundException, IOException
  {
    this.clazz = clazz;
    this.packageName = packageName;
    // loadManualFile returns an empty map when manualFile is null, so every member is then
    // reported as undocumented, unlike with the two-argument constructor.
    loadPackage(loadManualFile(manualFile));
  }

  public Package(String packageName, Class clazz) throws IllegalAccessException
  {
    this.clazz = clazz;
    this.packageName = packageName;
    // Passing null disables both the documentation lookup and the missing-documentation messages.
    loadPackage(null);
  }

  public Package(String packageName)
  {
    this.clazz = null;
    this.packageName = packageName;
  }

  /**
   * Methods are handled before fields, and each matched manual entry is removed from manualInfo,
   * so whatever remains at the end matched neither kind of member.
   */
  private void loadPackage(TreeMap<String,String> manualInfo) throws IllegalAccessException
  {
    for (Method method: clazz.getMethods())
    {
      if (Function.isValidMethod(method))
      {
        String methodName = method.getName();

        if (functionDefinitions.containsKey(methodName))
        {
          // Only the first method seen for a name receives the documentation; later overloads are
          // just added to that Function.
          functionDefinitions.get(methodName).addMethod(method);
        }
        else
        {
          Function f;
          if (manualInfo != null && manualInfo.containsKey(methodName))
          {
            // Function with documentation.
            f = new Function(packageName,method, manualInfo.remove(methodName));
          }
          else
          {
            // Function without documentation.
            f = new Function(packageName,method);
            if (manualInfo != null) System.err.println("No documentation for " + packageName + "." + methodName);
          }
          functionDefinitions.put(methodName,f);
        }
      }
    }

    for (Field field: clazz.getFields())
    {
      if (Constant.isValidConstant(field))
      {
        String constantName = field.getName();
        Constant c;
        if (manualInfo != null && manualInfo.containsKey(constantName))
        {
          // Constant with documentation.
          c = new Constant(packageName,field, manualInfo.remove(constantName));
        }
        else
        {
          // Constant without documentation.
          c = new Constant(packageName,field);
          if (manualInfo != null) System.err.println("No documentation for " + packageName + "." + constantName);
        }
        constantDefinitions.put(field.getName(),c);
      }
    }

    if (manualInfo != null)
    {
      for (String manualItem: manualInfo.keySet())
      {
        System.err.println("Documentation found for unknown item: "+manualItem);
      }
    }
  }

  /**
   * Each line is a name, then whitespace, then its text; for example "sin\tSine of x" gives key
   * "sin" and value "Sine of x". Lines with no space or tab are skipped, and a repeated name keeps
   * the text of its last line.
   */
  private TreeMap<String,String> loadManualFile(String manualFile) throws FileNotFoundException, IOException
  {
    TreeMap<String,String> manualInfo = new TreeMap<String,String>();

    if (manualFile != null)
    {
      // Read manual file and add to map.
      BufferedReader br = ResourceReader.openFile(manualFile);
      while (br.ready())
      {
        String line = br.readLine();
        // Split at the first space or tab.
        int spaceIndex = line.indexOf(' ');
        int tabIndex = line.indexOf('\t');
        // Picks the earlier separator and treats -1 as absent; for "ab cd\tx", spaceIndex 2 and
        // tabIndex 5 give 2.
        int index = spaceIndex == -1 ? tabIndex : (tabIndex == -1 ? spaceIndex : Math.min(spaceIndex,tabIndex));
        if (index != -1)
        {
          String functionName = line.substring(0,index).trim();
          String functionInfo = line.substring(index+1).trim();
          manualInfo.put(functionName,functionInfo);
        }
      }
      br.close();
    }

    return manualInfo;
  }

  public Constant setConstant(String name, Value v) throws PluginException
  {
    Constant c = new Constant(packageName,name,v);
    // Replaces any constant already stored under the same name.
    constantDefinitions.put(name,c);
    return c;
  }

  public void deleteConstant(String name) throws PluginException
  {
    if (constantDefinitions.remove(name) == null) throw new PluginException("No such variable found");
  }

  public Class getJavaClass()
  {
    return clazz;
  }

  public Collection<Function> getSupportedFunctions()
  {
    // Returns a copy in name order, so callers can change it without affecting the package.
    return new Vector<Function>(functionDefinitions.values());
  }

  public Collection<Constant> getSupportedConstants()
  {
    return new Vector<Constant>(constantDefinitions.values());
  }

  public Function getFunction(String name)
  {
    return functionDefinitions.get(name);
  }

  public Constant getConstant(String name)
  {
    return constantDefinitions.get(name);
  }

  public ImplementationReference getMember(String name)
  {
    // A function takes precedence over a constant of the same name.
    if (functionDefinitions.containsKey(name))
      return functionDefinitions.get(name);
    else
      return constantDefinitions.get(name);
  }

  public String getName()
  {
    return packageName;
  }

  public String toString()
  {
    return packageName;
  }
}
