/*
 * Wraps an immutable long that also serves as a boolean: true is stored as 1, and any nonzero
 * value reads back as true.
 */
package icalc.calculation.value;

public class IntegerValue extends Value
{
  private final long ival;

  public IntegerValue(boolean bval)
  {
    this.ival = bval ? 1 : 0;
  }

  public IntegerValue(long ival)
  {
    this.ival = ival;
  }

  public boolean asBool()
  {
    return ival != 0;
  }

  public long asInt()
  {
    return ival;
  }

  public double asFloat()
  {
    return ival;
  }

  public String toString()
  {
    return Long.toString(ival);
  }
}
