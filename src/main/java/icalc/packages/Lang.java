package icalc.packages;

import icalc.calculation.value.MatrixValue;

/**
 * Base functions.
 */
public abstract class Lang
{
    //<editor-fold defaultstate="collapsed" desc="tostr()">
    
    /**
     * string = tostr(integer)
     *
     * Returns string representation of the integer.
     */
    public static String tostr(long lval)
    {
        return Long.toString(lval);
    }


    /**
     * string = tostr(float)
     *
     * Returns string representation of the float.
     */
    public static String tostr(double dval)
    {
        return Double.toString(dval);
    }
    
    
    //</editor-fold>
    
    
    //<editor-fold defaultstate="collapsed" desc="toint()">

    
    /**
     * integer = toint(string)
     *
     * Returns integer representation of the string.
     */
    public static long toint(String sval)
    {
        // Throws NumberFormatException unless the whole string is a decimal long; "1.5" and " 1"
        // both fail.
        return Long.parseLong(sval);
    }
    
    
    /**
     * integer = toint(float)
     *
     * Returns integer representation of the float.
     */
    public static long toint(double dval)
    {
        // The cast truncates toward zero (-2.7 gives -2). NaN gives 0, and values out of range
        // clamp to Long.MIN_VALUE or Long.MAX_VALUE.
        return (long)dval;
    }

    
    //</editor-fold>
    
    
    //<editor-fold defaultstate="collapsed" desc="tofloat()">
    
    
    /**
     * float = tofloat(string)
     *
     * Returns floating number representation of the string.
     */
    public static double tofloat(String sval)
    {
        // Throws NumberFormatException on text that is not a number; leading and trailing
        // whitespace is allowed.
        return Double.parseDouble(sval);
    }
    
    
    /**
     * float = tofloat(integer)
     *
     * Returns floating number representation of the integer.
     */
    public static double tofloat(long ival)
    {
        // Longs beyond 2^53 can lose their low digits in this conversion.
        return ival;
    }
    
    
    //</editor-fold>
    
    
    //<editor-fold defaultstate="collapsed" desc="tohex()">
    
    /**
     * string = tohex(int)
     * 
     * Returns string with hexadecimal representation
     *  of integer.
     */ 
    public static String tohex(long ival)
    {
        // Negative numbers print as unsigned two's complement, e.g. -1 gives "ffffffffffffffff".
        return Long.toHexString(ival);
    }
    
    
    /**
     * string = tohex(float)
     * 
     * Returns string with hexadecimal representation
     *  of floating point.
     */ 
    public static String tohex(double dval)
    {
        // Uses Java's hex float format, e.g. 1.0 gives "0x1.0p0", not the raw bits.
        return Double.toHexString(dval);
    }
    
    
    /**
     * string = tohex(str)
     * 
     * Returns string with hexadecimal representation
     *  of string.
     */ 
    public static String tohex(String sval)
    {
        // Encodes the default-charset bytes of the string, with no separators.
        String HEX = "0123456789abcdef";
        
        String s = "";
        for ( byte b : sval.getBytes() )
            s += HEX.charAt(( b >> 4 ) & 0x0f) + "" + HEX.charAt(b & 0x0f);
        return s;
    }
    
    //</editor-fold>
    
    
    //<editor-fold defaultstate="collapsed" desc="echo()">

    
    /**
     * echo(integer)
     *
     * Prints integer
     */
    public static void echo(long ival)
    {
        System.out.println(ival);
    }


    /**
     * echo(float)
     *
     * Prints floating number.
     */
    public static void echo(double dval)
    {
        System.out.println(dval);
    }


    /**
     * echo(string)
     *
     * Prints string
     */
    public static void echo(String sval)
    {
        System.out.println(sval);
    }

    
    /**
     * echo(matrix)
     *
     * Prints matrix.
     */
    public static void echo(MatrixValue mval)
    {
        System.out.println(mval);
    }
    
    
    //</editor-fold>
    
    
    //<editor-fold defaultstate="collapsed" desc="echoerr()">
    
    
    /**
     * echoerr(integer)
     *
     * Prints integer in error stream (std_err)
     */
    public static void echoerr(long ival)
    {
        System.err.println(ival);
    }


    /**
     * echoerr(float)
     *
     * Prints floating number in error stream (std_err)
     */
    public static void echoerr(double dval)
    {
        System.err.println(dval);
    }


    /**
     * echoerr(string)
     *
     * Prints string in error stream (std_err)
     */
    public static void echoerr(String sval)
    {
        System.err.println(sval);
    }
    
    /**
     * echoerr(matrix)
     *
     * Prints matrix in error stream (std_err)
     */
    public static void echoerr(MatrixValue mval)
    {
        System.err.println(mval);
    }
    
    //</editor-fold>
}
