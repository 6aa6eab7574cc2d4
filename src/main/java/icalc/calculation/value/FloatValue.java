/*
 * Wraps an immutable double; asInt truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
 */
package icalc.calculation.value;

public class FloatValue extends Value
{
  private final double dval;

  public FloatValue(double dval)
  {
    this.dval = dval;
  }

  public long asInt()
  {
    return (long) dval;
  }

  public double asFloat()
  {
    return dval;
  }

  public String toString()
  {
    return Double.toString(dval);
  }
}
