/*
 * A growable, unsynchronized list backed by an Object array, where count marks how many leading
 * slots hold elements. addElement and addElementAt double the array when it is full. Loading the
 * class runs the FIPS 140-2 power-up self test.
 */
package com.ixvetro.utils;

import com.ixvetro.fips.FIPS_140_2;

/**
* Similar to java.util.Vector, except for arrays.  There is 
* no synchronization because that can be done somewhere else.  
*/

public class ArrayVector
{
  protected static final int INITIAL_SIZE = 32;
  protected static final int GROWTH_FACTOR = 2;

  /**
   * Slots at and beyond count are unused. clear nulls the used ones so their objects can be
   * collected.
   */
  protected Object[] elements; 

  protected int count; 

  public ArrayVector()
  {
    this(INITIAL_SIZE);
  }
  
  public ArrayVector(int initialSize)
  {
    if (initialSize <= 0)
    {
      throw new IllegalArgumentException("Invalid value for initialSize: "+
        initialSize);
    }

    count = 0;
    elements = new Object[initialSize]; 

  }

  /**
   * count takes the source length, so an empty source gives a 32-slot array holding no elements.
   */
  public ArrayVector(Object[] initialElements)
  {
    if (initialElements.length == 0) 
    {
      elements = new Object[INITIAL_SIZE]; 
    }
    else 
    {
      elements = new Object[initialElements.length]; 
      System.arraycopy(initialElements, 0, elements, 0, initialElements.length);
    }


    count = initialElements.length; 

  }

  public void addElement(Object element)
  {
    // With a full 32-slot array, this allocates 64 slots and the new element lands at index 32.
    if (count >= elements.length)
    {
      Object[] newArray = new Object[(elements.length != 0 ? 
        GROWTH_FACTOR*elements.length : INITIAL_SIZE)];
      System.arraycopy(elements, 0, newArray, 0, elements.length);
      // let old array be garbage collected
      elements = newArray; 
    }
    elements[count++] = element; 
  }

  public void clear()
  {
    for(int i = 0; i < count; i++)
    {
      elements[i] = null;
    }

    count = 0;
  }

  public Object elementAt(int i)
  {
    if (i >= count)
      {
        throw new IndexOutOfBoundsException(String.valueOf(i));
      }

    return elements[i]; 
  }
  
  /**
   * port must have at least count slots. Only its first count slots are overwritten.
   */
  public void getElements(Object[] port)
  {
    System.arraycopy(elements, 0, port, 0, count);
  }

  public Object[] getElements()
  {
    Object[] port = new Object[count];
    System.arraycopy(elements, 0, port, 0, count);
    return port; 
  }

  public void setElementAt(Object element, int i)
  {
    if (i >= count)
    {
      throw new IndexOutOfBoundsException(String.valueOf(i));
    }

    elements[i] = element;
  }

  public int size()
  {
    return count;
  }
  
  public void addElementAt(Object element, int index)
  {
    if (index == count)
    {
      addElement(element);
    }
    else
    {
      // When full, the prefix before index goes into a larger array; otherwise the shift below
      // happens in place.
      boolean copy = (count >= elements.length);

      Object[] array = elements; 
      if (copy) 
      {
        array = new Object[(elements.length != 0 ? GROWTH_FACTOR*elements.length : INITIAL_SIZE)];
        System.arraycopy(elements, 0, array, 0, index);
      }
      // arraycopy copies overlapping ranges as if through a temporary array. With count 3 and
      // index 1, elements 1 and 2 move to slots 2 and 3.
      System.arraycopy(elements, index, array, index+1, count-index);

      array[index] = element;
      elements = array;
      ++count; 

    }
  }

  static
  {
    FIPS_140_2.powerUpSelfTest(); 
  }

}
