/*
 * Computes sums, averages and population standard deviations, either over varargs numbers or over
 * the contents of a MatrixValue. sum(MatrixValue) recurses into nested matrices itself. avg and
 * stddev iterate matrix.plainValues(). stddev reuses avg for its mean. Empty input gives 0.0
 * instead of NaN.
 */
package icalc.packages;

import icalc.calculation.value.FloatValue;
import icalc.calculation.value.IntegerValue;
import icalc.calculation.value.MatrixValue;
import icalc.calculation.value.Value;

public class Statistics
{
    
    /**
     * integer = sum(integer, ...)
     *
     * Returns sum of integer arguments.
     */
    public static long sum(long... values)
    {
        // No arguments gives 0; long addition wraps silently on overflow.
        long sum = 0;
        for( long v : values )
            sum += v;
        return sum;
    }
    

    /**
     * float = sum(float, ...)
     *
     * Returns sum of floating number arguments.
     */
    public static double sum(double... values)
    {
        double sum = 0;
        for( double v : values )
            sum += v;
        return sum;
    }


    /**
     * value = sum(matrix)
     *
     * Recursive sum of matrix.
     */
    public static Value sum(MatrixValue matrix)
    {
        // The result type follows the contents: [1, [2, 3]] gives IntegerValue 6 when
        // containsOnlyIntegers holds, while [1, 2.5] takes the float branch and gives FloatValue
        // 3.5. A nested matrix is summed by the recursive call, and its Value is then converted
        // with asInt or asFloat.
        if (matrix.containsOnlyIntegers())
        {
            long sum = 0;
            for (Value v : matrix.values())
                sum += ((v instanceof MatrixValue) ? sum((MatrixValue)v) : v).asInt();
            return new IntegerValue(sum);
        }
        else
        {
            double sum = 0;
            for (Value v : matrix.values())
                sum += ((v instanceof MatrixValue) ? sum((MatrixValue)v) : v).asFloat();
            return new FloatValue(sum);
        }
    }


    /**
     * float = avg(float, ...)
     *
     * Returns average value of all arguments.
     */
    public static double avg(double... values)
    {
        // Guards against 0.0 / 0, which would produce NaN.
        if (values.length == 0)
            return 0.0;
        
        double sum = 0;
        for( double v : values )
            sum += v;
        return sum / values.length;
    }
    
    
    /**
     * float = avg(matrix)
     *
     * Recursive average value of the matrix.
     */
    public static double avg(MatrixValue matrix)
    {
        double sum = 0;
        int n = 0;
        // n counts only the entries actually visited, so the divisor matches the values summed.
        for ( Value v : matrix.plainValues() )
        {
            sum += v.asFloat();
            ++n;
        }
        if (n == 0)
            return 0.0;
        return sum / n;
    }



    /**
     * float = stddev(float, ...)
     *
     * Returns standard deviation of all arguments.
     */
    public static double stddev(double... values)
    {
        if (values.length == 0)
            return 0.0;
        
        // Population form that divides by N, not N-1: for 2 and 4 the mean is 3, the squared
        // differences total 2, 2 / 2 = 1, and the square root gives 1.0.
        double avg = avg(values);        
        double sqrdiff = 0;
        
        for( double v : values )
            sqrdiff += (v - avg) * (v - avg);
        return Math.sqrt(sqrdiff / values.length);
    }


    /**
     * float = stddev(matrix)
     *
     * Returns standard deviation of all values in matrix.
     */
    public static double stddev(MatrixValue matrix)
    {
        // Both the empty check and the final divisor use getTotalLength(), not a count of the
        // values iterated below.
        int length = matrix.getTotalLength();
        if (length == 0)
            return 0.0;
        
        double avg = avg(matrix);        
        double sqrdiff = 0;
        
        for ( Value v : matrix.plainValues() )
        {
            double d = v.asFloat();
            sqrdiff += (d - avg) * (d - avg);
        }
        return Math.sqrt(sqrdiff / length);
    }
}
