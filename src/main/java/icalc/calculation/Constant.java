/*
 * Wraps a package's named constant as a calculator Value, built either from a given Value or by
 * reading a static field through reflection. isValidConstant admits only public static final
 * fields of type int, long, float, double or String. These are the types the field constructor
 * converts: int and long become IntegerValue, float and double become FloatValue, and String
 * becomes StringValue.
 */
package icalc.calculation;

import icalc.calculation.value.FloatValue;
import icalc.calculation.value.IntegerValue;
import icalc.calculation.value.StringValue;
import icalc.calculation.value.Value;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

public class Constant extends ImplementationReference<Field> {

    private final Value value;

    /**
     * For constants with no backing field: the Java member is null and the manual text falls back
     * to the default placeholder.
     */
    public Constant(String packageName, String variable, Value value) {
        super(packageName, variable, null);
        this.value = value;
    }

    public Constant(String packageName, Field field) throws IllegalAccessException {
        this(packageName, field, null);
    }

    /**
     * The field is read with a null receiver, so it must be static. Any type outside the five
     * accepted ones raises a RuntimeException; calling isValidConstant first avoids this.
     */
    public Constant(String packageName, Field field, String manualInfo) throws IllegalAccessException {
        super(packageName, field.getName(), field, manualInfo);
        final Type t = field.getType();
        if (t == Integer.TYPE) {
            value = new IntegerValue(field.getInt(null));
        } else if (t == Long.TYPE) {
            value = new IntegerValue(field.getLong(null));
        } else if (t == Float.TYPE) {
            value = new FloatValue(field.getFloat(null));
        } else if (t == Double.TYPE) {
            value = new FloatValue(field.getDouble(null));
        } else if (t == String.class) {
            value = new StringValue((String) field.get(null));
        } else {
            throw new RuntimeException("INTERNAL EXCEPTION");
        }
    }

    static boolean isValidConstant(Field field) {
        int modifiers = field.getModifiers();
        // All three modifiers are required. The value is read once here, at construction.
        if ((modifiers & Modifier.PUBLIC) == Modifier.PUBLIC && (modifiers & Modifier.STATIC) == Modifier.STATIC && (modifiers & Modifier.FINAL) == Modifier.FINAL) {
            Type t = field.getType();
            return t == Integer.TYPE || t == Long.TYPE || t == Float.TYPE || t == Double.TYPE || t == String.class;
        }
        return false;
    }

    public Value getValue() {
        return value;
    }

}
