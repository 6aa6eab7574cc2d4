/*
 * Represents vectors and matrices as nested lists of values, where an element that is itself a
 * MatrixValue forms the next dimension. A read with several indexes walks down one level per
 * index. A write walks to the last level and pads it with integer zeros as needed. Flattening,
 * counting and dimension queries recurse through nested elements.
 */
package icalc.calculation.value;

import icalc.ExecException;
import icalc.FilePosition;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Vector;

public class MatrixValue extends Value
{
  /**
   * The first constructor and values() share this list with their callers, so changes made through
   * either side are seen here.
   */
  final Vector<Value> values;

  public MatrixValue(Vector<Value> values)
  {
    this.values = values;
  }

  /**
   * Deep-copies nested matrices but shares the scalar and string elements, whose classes in this
   * package hold only final fields.
   */
  public MatrixValue(MatrixValue other)
  {
    values = new Vector<>();

    for (Value v: other.values)
    {
      if (v instanceof MatrixValue)
      {
        values.add(new MatrixValue((MatrixValue)v));
      }
      else
      {
        values.add(v);
      }
    }
  }

  public Value get(long index)
  {
    return values.get((int)index);
  }

  public Value set(long index, Value value)
  {
    // Grows the list with zeros until index fits; for example, size 2 and index 4 adds three zeros
    // before the set.
    while (index > values.size()-1)
    {
      values.addElement(new IntegerValue(0));
    }

    values.set((int)index,value);

    return value;
  }

  /**
   * Each index selects one level, so indexes [1, 0] on [[1,2],[3,4]] return 3; an empty collection
   * returns this matrix itself.
   */
  public Value get(FilePosition filePosition, Collection<Value> indexes) throws ExecException
  {
    Value v = this;

    for (Value index: indexes)
    {
      if (v instanceof MatrixValue)
      {
        v = ((MatrixValue)v).get(index.asInt());
      }
      else throw new ExecException("Matrix expected",filePosition);
    }

    return v;
  }

  public void set(FilePosition filePosition, Collection<Value> indexes, Value value) throws ExecException
  {
    // Copying first means removing the last index leaves the caller's collection unchanged.
    LinkedList<Value> indexesCopy = new LinkedList<>(indexes);
    Value lastIndex = indexesCopy.removeLast();

    Value v = get(filePosition,indexesCopy);

    if (v instanceof MatrixValue)
    {
      ((MatrixValue)v).set(lastIndex.asInt(),value);
    }
    else throw new ExecException("Matrix expected",filePosition);
  }

  /**
   * Lists sizes innermost first, taking nested sizes from the first element only:
   * [[1,2,3],[4,5,6]] yields [3, 2]. A scalar first element contributes an empty list through
   * Value.getDimensions.
   */
  public MatrixValue getDimensions()
  {
    Vector<Value> v;
    if (values.isEmpty())
    {
      v = new Vector<>();
    }
    else
    {
      v = values.get(0).getDimensions().values;
    }
    v.add(new IntegerValue(values.size()));
    return new MatrixValue(v);
  }

  /**
   * Only INTEGER elements pass at this level, and nested matrices are checked recursively; an
   * empty matrix returns true.
   */
  public boolean containsOnlyIntegers()
  {
    for (Value v: values)
    {
      switch (v.getType())
      {
        case FLOAT:
        case STRING:
          return false;
        case MATRIX:
          if (!((MatrixValue)v).containsOnlyIntegers()) return false;
      }
    }

    return true;
  }

  /**
   * Counts scalar leaves, so [[1,2],[3]] gives 3.
   */
  public int getTotalLength()
  {
    int length = 0;

    for (Value v: values)
    {
      if (v.getType() == Type.MATRIX)
      {
        length += ((MatrixValue)v).getTotalLength();
      }
      else
      {
        length++;
      }
    }

    return length;
  }

  /**
   * Flattens in row order, so [[1,2],[3]] gives [1, 2, 3].
   */
  public Vector<Value> plainValues()
  {
    Vector<Value> vector = new Vector<>();

    for (Value v: values)
    {
      if (v.getType() == Type.MATRIX)
      {
        vector.addAll(((MatrixValue)v).plainValues());
      }
      else
      {
        vector.add(v);
      }
    }

    return vector;
  }

  /**
   * Returns the live list, not a copy.
   */
  public Vector<Value> values()
  {
    return values;
  }

  public MatrixValue asMatrixValue()
  {
    return this;
  }

  public String toString()
  {
    return values.toString();
  }
}
