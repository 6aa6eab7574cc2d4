package icalc.packages;

import icalc.calculation.value.IntegerValue;
import icalc.calculation.value.MatrixValue;

public class Matrix
{

    /**
     * count = length(vector)
     *
     * Returns count of all values.
     */
    public static int length(MatrixValue vector)
    {
        // Counts only top-level entries; a nested matrix counts as one.
        return vector.values().size();
    }
    
    
    /**
     * matrix = copy(vector)
     * 
     * Returns copy of vector
     */
    public static MatrixValue copy(MatrixValue vector)
    {
        return new MatrixValue(vector);
    }

    
    /**
     * append(vector, value)
     * 
     * Append value to end of the vector.
     */
    public static void append(MatrixValue vector, long v)
    {
        // Changes the given vector in place; the value is always stored as an integer.
        vector.values().add(new IntegerValue(v));
    }
    
    
    /**
     * appendList(vector, vector)
     * 
     * Copies all values from second vector and appends them to end of the first vector.
     */
    public static void appendList(MatrixValue vector, MatrixValue v)
    {
        // Values are taken from a new MatrixValue built from v, not from v itself.
        vector.values().addAll(new MatrixValue(v).values());
    }
}
