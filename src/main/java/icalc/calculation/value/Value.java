/*
 * Base of the four runtime value kinds: integer, float, string and matrix. The constructor fixes
 * the type tag from the concrete subclass. The conversion methods throw unless a subclass
 * overrides them, so callers check getType first. getDimensions reports an empty list for scalars.
 */
package icalc.calculation.value;

import java.util.Vector;

public abstract class Value
{
  private final Type type;

  public enum Type { INTEGER, FLOAT, STRING, MATRIX }

  /**
   * Package-private, so only classes in this package can extend Value; any subclass other than the
   * four listed throws here.
   */
  Value()
  {
    if (this instanceof IntegerValue)
    {
      type = Type.INTEGER;
    }
    else if (this instanceof FloatValue)
    {
      type = Type.FLOAT;
    }
    else if (this instanceof StringValue)
    {
      type = Type.STRING;
    }
    else if (this instanceof MatrixValue)
    {
      type = Type.MATRIX;
    }
    else throw new RuntimeException("INTERNAL ERROR");
  }

  public Type getType()
  {
    return type;
  }

  public boolean asBool()
  {
    throw new RuntimeException("INTERNAL ERROR");
  }

  public long asInt()
  {
    throw new RuntimeException("INTERNAL ERROR");
  }

  public double asFloat()
  {
    throw new RuntimeException("INTERNAL ERROR");
  }

  public MatrixValue asMatrixValue()
  {
    throw new RuntimeException("INTERNAL ERROR");
  }

  public MatrixValue getDimensions()
  {
    return new MatrixValue(new Vector<Value>());
  }
}
