/*
 * Represents one named calculator function that may be backed by several public static Java
 * overloads, and dispatches calls to them. Overloads are kept in a TreeMap keyed by parameter-type
 * list and ordered by this class's compare: shorter lists come first, and at equal length double
 * comes before float, long before int. A call first looks for a strict type match, then for a
 * lenient one where integers and floats are interchangeable. It converts each Value to the chosen
 * method's parameter types, packing trailing values into an array for varargs, invokes the method
 * and wraps the result back into a Value.
 */
package icalc.calculation;

import icalc.ExecException;
import icalc.FilePosition;
import icalc.calculation.value.FloatValue;
import icalc.calculation.value.IntegerValue;
import icalc.calculation.value.MatrixValue;
import icalc.calculation.value.StringValue;
import icalc.calculation.value.Value;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class Function extends ImplementationReference<Method> implements Comparator<List<Class<?>>> {

    /**
     * This object is the comparator, so two lists with equal class codes at every position count
     * as the same key, and a later put replaces the earlier method.
     */
    private final TreeMap<List<Class<?>>, Method> implementations = new TreeMap<List<Class<?>>, Method>(this);

    Function(String packageName, Method method) throws IllegalAccessException {
        this(packageName, method, null);
    }

    /**
     * The map starts with this first method, which the base reference also keeps as its single
     * member.
     */
    Function(String packageName, Method method, String manualInfo) throws IllegalAccessException {
        super(packageName, method.getName(), method, manualInfo);
        implementations.put(Arrays.<Class<?>>asList(method.getParameterTypes()), method);
    }

    /**
     * Accepts public static methods whose parameters are int, long, float, double, String or
     * MatrixValue. At most one array of those element types is allowed, only as the last parameter
     * of a varargs method. (double, double...) passes, while (double[], double) fails because a
     * parameter follows the array. The return type must be one of the scalars, Value or void.
     */
    static boolean isValidMethod(Method method) {
        int modifiers = method.getModifiers();
        if ((modifiers & Modifier.PUBLIC) == Modifier.PUBLIC && (modifiers & Modifier.STATIC) == Modifier.STATIC) {
            boolean arrayFound = false;
            for (Class<?> t : method.getParameterTypes()) {
                if (arrayFound) {
                    return false;
                }
                if (t == int[].class || t == long[].class || t == float[].class || t == double[].class || t == String[].class || t == MatrixValue[].class) {
                    arrayFound = true;
                    if (!method.isVarArgs()) {
                        return false;
                    }
                } else if (t != int.class && t != long.class && t != float.class && t != double.class && t != String.class && t != MatrixValue.class) {
                    return false;
                }
            }
            Type returnType = method.getReturnType();
            return returnType == int.class || returnType == long.class || returnType == float.class
                    || returnType == double.class || returnType == String.class
                    || returnType == MatrixValue.class || returnType == Value.class || returnType == void.class;
        }
        return false;
    }

    /**
     * In strict mode an INTEGER value matches only int or long, and FLOAT only float or double.
     * Lenient mode lets both match every numeric type. Any other value type never
     * matches.
     */
    boolean areCompatibleTypes(boolean strict, Class<?> paramType, Value value) {
        if (strict) {
            switch (value.getType()) {
                case INTEGER:
                    return paramType == int.class || paramType == long.class;
                case FLOAT:
                    return paramType == float.class || paramType == double.class;
                case STRING:
                    return paramType == String.class;
                case MATRIX:
                    return paramType == MatrixValue.class;
            }
        } else {
            switch (value.getType()) {
                case INTEGER:
                case FLOAT:
                    return paramType == int.class || paramType == long.class || paramType == float.class || paramType == double.class;
                case STRING:
                    return paramType == String.class;
                case MATRIX:
                    return paramType == MatrixValue.class;
            }
        }
        return false;
    }

    /**
     * Directional: a wider primitive overrides its narrower twin, and the same holds for their
     * arrays (double over float, long over int). No other pairs count.
     */
    boolean isOverridenBy(Class<?> overridden, Class<?> overriding) {
        return (overriding == double.class && overridden == float.class)
                || (overriding == long.class && overridden == int.class)
                || (overriding == double[].class && overridden == float[].class)
                || (overriding == long[].class && overridden == int[].class);
    }

    /**
     * Needs equal arity and one position where the second method has the wider type. Other
     * positions are not compared, so (float, String) is overridden by (double, int).
     */
    boolean isOverridenBy(Method overriddenMethod, Method overridingMethod) {
        Class<?>[] overriddenTypes = overriddenMethod.getParameterTypes();
        Class<?>[] overridingTypes = overridingMethod.getParameterTypes();
        if (overriddenTypes.length == overridingTypes.length) {
            for (int i = 0; i < overriddenTypes.length; i++) {
                if (isOverridenBy(overriddenTypes[i], overridingTypes[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds another overload under this name. If a stored method already widens the new one, the
     * new one is dropped with a message. If the new one widens stored methods, each of those
     * entries is removed, so one new method can displace several.
     */
    void addMethod(Method method) {
        // Iterates over a copy because entries are removed from the map inside the loop.
        for (Method storedMethod : new Vector<Method>(implementations.values())) {
            if (isOverridenBy(method, storedMethod)) {
                System.err.println(storedMethod + " overrides " + method);
                return;
            } else if (isOverridenBy(storedMethod, method)) {
                System.err.println(method + " overrides " + storedMethod);
                // Finds the stored method's key by identity. The break right after remove stops
                // the entry iterator before it sees the change.
                for (Map.Entry<List<Class<?>>, Method> key : implementations.entrySet()) {
                    if (key.getValue() == storedMethod) {
                        implementations.remove(key.getKey());
                        break;
                    }
                }
            }
        }
        implementations.put(Arrays.<Class<?>>asList(method.getParameterTypes()), method);
    }

    /**
     * Returns the first overload in map order that accepts the values under the given mode, or
     * null. Because shorter lists sort first, f(double...) is tried before f(double, double) for
     * two values.
     */
    Method selectMethod(boolean strict, Value... values) throws ExecException {
        for (Map.Entry<List<Class<?>>, Method> key : implementations.entrySet()) {
            List<Class<?>> types = key.getKey();
            final Method method = key.getValue();
            // Varargs methods are tried for any argument count that fills their fixed
            // parameters; all others need an exact arity match.
            if (types.size() == values.length || (method.isVarArgs() && values.length >= types.size() - 1)) {
                boolean incompatible = false;
                for (int i = 0; i < types.size(); i++) {
                    // The varargs parameter takes every remaining value, each checked against the
                    // array's component type. The inner loop leaves i at or past the last
                    // parameter, so the outer loop ends with it. When there are exactly
                    // types.size() - 1 values, nothing is checked and an empty varargs call is
                    // accepted.
                    if (i >= types.size() - 1 && method.isVarArgs()) {
                        Class<?> lastParam = types.get(i).getComponentType();
                        for ( ;i < values.length; i++) {
                            if (!areCompatibleTypes(strict, lastParam, values[i])) {
                                incompatible = true;
                                break;
                            }
                        }
                    } else {
                        if (!areCompatibleTypes(strict, types.get(i), values[i])) {
                            incompatible = true;
                            break;
                        }
                    }
                }
                if (!incompatible) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Strict matching runs first so an exact-type overload wins. Given f(long) and f(double), an
     * integer picks f(long). With only f(double), the lenient pass picks it and the integer is
     * converted.
     */
    Method selectMethod(FilePosition filePosition, Value... values) throws ExecException {
        Method m1 = selectMethod(true, values);
        if (m1 != null) {
            return m1;
        }
        Method m2 = selectMethod(false, values);
        if (m2 != null) {
            return m2;
        }
        throw new ExecException("No such method found (" + getName() + "): Check parameters", filePosition);
    }

    /**
     * Selects an overload, converts each Value to its parameter type, calls the method statically
     * and wraps the result. An exception thrown inside the Java method arrives as
     * InvocationTargetException.
     */
    public Value invoke(FilePosition filePosition, Value... values)
            throws ExecException, IllegalAccessException, InvocationTargetException {
        Method method = selectMethod(filePosition, values);
        Class<?>[] types = method.getParameterTypes();
        Object[] objectValues = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (i >= types.length - 1 && method.isVarArgs()) {
                Class<?> lastParam = types[i].getComponentType();
                // The array's length is the number of trailing values and may be zero.
                Object array = Array.newInstance(lastParam, values.length - i);
                objectValues[i] = array;
                // i keeps advancing over the values while k indexes the array, so the outer loop
                // ends after this pass.
                for (int k = 0; i < values.length; i++, k++) {
                    Value v = values[i];
                    if (lastParam == int.class) {
                        Array.setInt(array, k, v.getType() == Value.Type.FLOAT ? (int) v.asFloat() : (int) v.asInt());
                    } else if (lastParam == long.class) {
                        Array.setLong(array, k, v.getType() == Value.Type.FLOAT ? (long) v.asFloat() : v.asInt());
                    } else if (lastParam == float.class) {
                        Array.setFloat(array, k, v.getType() == Value.Type.FLOAT ? (float) v.asFloat() : v.asInt());
                    } else if (lastParam == double.class) {
                        Array.setDouble(array, k, v.getType() == Value.Type.FLOAT ? v.asFloat() : v.asInt());
                    } else if (lastParam == String.class) {
                        Array.set(array, k, v.toString());
                    } else if (lastParam == MatrixValue.class) {
                        Array.set(array, k, v.asMatrixValue());
                    } else {
                        throw new ExecException("INTERNAL ERROR", filePosition);
                    }
                }
            } else {
                Value v = values[i];
                // A FLOAT value is cast, which truncates toward zero: 2.9 passed to an int
                // parameter becomes 2. Other numeric values are read through asInt.
                if (types[i] == int.class) {
                    objectValues[i] = v.getType() == Value.Type.FLOAT ? (int) v.asFloat() : (int) v.asInt();
                } else if (types[i] == long.class) {
                    objectValues[i] = v.getType() == Value.Type.FLOAT ? (long) v.asFloat() : v.asInt();
                } else if (types[i] == float.class) {
                    objectValues[i] = v.getType() == Value.Type.FLOAT ? (float) v.asFloat() : v.asInt();
                } else if (types[i] == double.class) {
                    objectValues[i] = v.getType() == Value.Type.FLOAT ? v.asFloat() : v.asInt();
                } else if (types[i] == String.class) {
                    // Only STRING values reach a String parameter, because areCompatibleTypes
                    // matches nothing else to it.
                    objectValues[i] = v.toString();
                } else if (types[i] == MatrixValue.class) {
                    objectValues[i] = v.asMatrixValue();
                } else {
                    throw new ExecException("INTERNAL ERROR", filePosition);
                }
            }
        }
        // The call has a null receiver because only static methods are accepted.
        final Object ret = method.invoke(null, objectValues);
        // A void method gives null here, and that null is returned to the caller in place of a
        // Value.
        if (ret == null) {
            return null;
        } else if (ret.getClass() == Long.class || ret.getClass() == Integer.class) {
            return new IntegerValue(((Number) ret).longValue());
        } else if (ret.getClass() == Float.class || ret.getClass() == Double.class) {
            return new FloatValue(((Number) ret).doubleValue());
        } else if (ret.getClass() == String.class) {
            return new StringValue((String) ret);
        } else if (ret instanceof Value) {
            return (Value) ret;
        } else {
            throw new ExecException("INTERNAL ERROR", filePosition);
        }
    }

    /**
     * Ranks types for the overload map, with lower codes sorting first: double comes before float,
     * long before int, and scalars before arrays. Every class not listed, int[] included, gets 13.
     */
    public static int getClassCode(Class<?> clazz) {
        return clazz == double.class ? 1 :
                clazz == float.class ? 2 :
                        clazz == long.class ? 3 :
                                clazz == int.class ? 4 :
                                        clazz == String.class ? 5 :
                                                clazz == MatrixValue.class ? 6 :
                                                        clazz == double[].class ? 7 :
                                                                clazz == float[].class ? 8 :
                                                                        clazz == long[].class ? 9 :
                                                                                clazz == String[].class ? 10 :
                                                                                        clazz == MatrixValue[].class ? 11 :
                                                                                                clazz == void.class ? 12 : 13;
    }

    /**
     * Orders by length first, then by the first position whose codes differ: (double) < (int) <
     * (double, String).
     */
    @Override
    public int compare(List<Class<?>> first, List<Class<?>> second) {
        if (first.size() != second.size()) {
            return first.size() - second.size();
        }
        for (int i = 0; i < first.size(); i++) {
            int weight1 = getClassCode(first.get(i));
            int weight2 = getClassCode(second.get(i));
            if (weight1 != weight2) {
                return weight1 - weight2;
            }
        }
        return 0;
    }

    /**
     * A function can map to several methods, so this single-member accessor always throws. The
     * base reference holds only the method the function was built with.
     */
    @Override
    public Method getJavaMember() {
        throw new RuntimeException("Dont use Function.getJavaMember(), use Function.getJavaMembers() instead.");
    }

    /**
     * Returns the map's values view in dispatch order, so later addMethod calls show through it.
     */
    public Collection<Method> getJavaMembers() {
        return implementations.values();
    }

}
