/*
 * Wraps an immutable string; the numeric conversions inherited from Value throw.
 */
package icalc.calculation.value;

public class StringValue extends Value
{
  private final String sval;

  public StringValue(String sval)
  {
    this.sval = sval;
  }

  public String toString()
  {
    return sval;
  }
}
