package stec.lang;

/**
 * A quicksort over any indexed container. Subclasses say how to compare two elements and how to
 * count, read and write the elements of the container; sort() reorders the container in place so
 * that compare() never finds an element greater than the one after it.
 */
public abstract class QuickSort
{ private static final String copyright = "Copyright (c) 1998-2002 Example Corp. All rights reserved.";

/**
 * Returns less than 0, 0 or more than 0 as a sorts before, with or after b.
 */
public abstract int compare(Object a, Object b);

/**
 * Returns the number of elements in data.
 */
public abstract int count(Object data);

/**
 * Returns the element at index of data.
 */
public abstract Object extract(Object data, int index);

/**
 * Stores value at index of data.
 */
public abstract void replace(Object data, int index, Object value);

//------------------------------------------------------------------------

/**
 * Sorts data in place and returns it.
 */
public final Object sort(Object data)
{ sort(data, 0, count(data) - 1);
  return data;
}

//------------------------------------------------------------------------

private final void sort(Object data, int lo, int hi)
{ // Recurse into the smaller part and loop on the larger, so the stack stays shallow
  while (lo < hi)
  { Object pivot = extract(data, (lo + hi) >>> 1);
    int i = lo;
    int j = hi;
    while (i <= j)
    { while (i < hi && compare(extract(data, i), pivot) < 0)
        i++;
      while (j > lo && compare(extract(data, j), pivot) > 0)
        j--;
      if (i <= j)
      { Object temp = extract(data, i);
        replace(data, i++, extract(data, j));
        replace(data, j--, temp);
      }
    }
    if (j - lo < hi - i)
    { sort(data, lo, j);
      lo = i;
    }
    else
    { sort(data, i, hi);
      hi = j;
    }
  }
}

//------------------------------------------------------------------------

} // QuickSort

//========================================================================
