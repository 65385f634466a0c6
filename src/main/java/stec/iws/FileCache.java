/*
 * Keeps whole file contents in memory so repeated reads of an unchanged item skip I/O. get() looks
 * an item up by canonical path and reuses the cached bytes while its modification time and length
 * still match; otherwise it drops the stale entry and reloads through load(). load() reads the
 * full stream with readAll(), calls evict() to make room and then records the entry. Every public
 * method is synchronized on the cache, so the index, the vector and totalSize change together.
 */
package stec.iws;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import stec.lang.QuickSort;

/**
 * A cache of whole file contents keyed by canonical path, with capacity in bytes. totalSize is the
 * sum of the cached data lengths that get(), remove() and evict() keep.
 */
public final class FileCache 
{ private static final String copyright = "Copyright (c) 1998-2002 Example Corp. All rights reserved.";

private int capacity;
private int totalSize = 0;
private Hashtable index = new Hashtable();
/**
 * index and lruOrder hold the same CacheEntry objects; each add or removal updates both along with
 * totalSize. Eviction order comes from sorting by lastAccess, not from the vector's position
 * order.
 */
private Vector lruOrder = new Vector();

//------------------------------------------------------------------------

public FileCache(int capacity)
{ this.capacity = capacity;
}

//------------------------------------------------------------------------

public final synchronized int size()
{ return totalSize;
}

//------------------------------------------------------------------------

public final synchronized int capacity()
{ return capacity;
}

//------------------------------------------------------------------------

public final synchronized int available()
{ return capacity - totalSize;
}

//------------------------------------------------------------------------

public final synchronized void resize(int capacity)
{ if (capacity < this.capacity)
    evict(this.capacity - capacity);
  // Shrinking evicts against the old capacity before the new one is stored. Example: capacity
  // 1000, totalSize 900, resize(600) calls evict(400), which removes entries until 1000 -
  // totalSize >= 400, leaving at most 600 cached.
  this.capacity = capacity;
}

//------------------------------------------------------------------------

public final synchronized boolean canCache(IOHandler item)
{ if (item.length() > capacity)
    return false;
  return true;
}

//------------------------------------------------------------------------

public final synchronized void remove(IOHandler item) throws IOException
{ String path = item.getCanonicalPath();
  Object o = index.get(path);
  if (o != null)
  { totalSize -= ((CacheEntry)o).data.length;
    lruOrder.removeElement(o);
    index.remove(path);
  }
}

//------------------------------------------------------------------------

public final synchronized byte[] get(IOHandler item) throws IOException
{ String path = item.getCanonicalPath();
  Object o = index.get(path);
  byte[] data;
  // Items larger than capacity are returned as null and never loaded.
  long size = item.length();
  // An item larger than the whole capacity is neither loaded nor cached; load() can also return
  // null after a short read, and that null is passed to the caller uncached.
  if (o == null)
  { if (size > capacity)
      return null;
    data = load(path, item);
  }
  else
  { CacheEntry ce = (CacheEntry)o;
    // A hit needs both the same modification time and the same length, and it refreshes lastAccess
    // so the entry sorts later for eviction.
    if (item.lastModified() == ce.lastModified && size == ce.data.length)
    { ce.lastAccess = System.currentTimeMillis();
      data = ce.data;
    }
    else
    { totalSize -= ce.data.length;
      index.remove(path);
      lruOrder.removeElement(ce);
      if (size > capacity)
        return null;
      data = load(path, item);
    }
  }
  return data;
}

//------------------------------------------------------------------------

private final byte[] readAll(IOHandler item) throws IOException
{ BufferedInputStream bs = new BufferedInputStream(item.getInputStream());
  try
  { byte[] data;
    // The buffer is sized from item.length() at read time; get() has already checked that length
    // against the int capacity.
    int size = (int)item.length();
    data = new byte[size];
    int len;
    if (size > 0)
    { if (item instanceof FileIOHandler)
      { len = bs.read(data);
        if (len > 0)
          size -= len;
      } 
      else
      { int pos = 0;
        do
        { len = bs.read(data, pos, size);
          if (len == -1)
            break;
          pos += len;
          size -= len;
        } while (size > 0);
      }
      // A short read leaves data null. Example: length 100 but the stream ends after 60 bytes, so
      // size is 40 and nothing is cached. A zero-length item returns an empty array.
      if (size != 0)
        data = null;
    }
    return data;
  }
  finally
  { bs.close();
  }
}

//------------------------------------------------------------------------

private final byte[] load(String path, IOHandler item) throws IOException
{ byte[] data = readAll(item);
  if (data == null)
    return null;
  int size = data.length;
  CacheEntry ce = new CacheEntry();
  ce.data = data;
  ce.lastModified = item.lastModified();
  ce.path = path;
  ce.lastAccess = System.currentTimeMillis();
  // Room is made before totalSize grows, so the free space is measured against the entries already
  // cached.
  evict(size);
  totalSize += size;
  index.put(path, ce);
  lruOrder.addElement(ce);
  return data;
}

//------------------------------------------------------------------------

// Drops least recently used entries until size bytes are available
private final void evict(int size)
{ if (size > capacity - totalSize)
  { EntrySorter sorter = new EntrySorter();
    int len = lruOrder.size();
    CacheEntry[] data = new CacheEntry[len];
    lruOrder.copyInto(data);
    CacheEntry[] sortedData = sorter.sortEntries(data);
    for (int i = 0; i < len; i++)
    { if (capacity - totalSize >= size)
        break;
      CacheEntry ce = sortedData[i];
      totalSize -= ce.data.length;
      lruOrder.removeElement(ce);
      index.remove(ce.path);
    }
  }
}

//------------------------------------------------------------------------

final class CacheEntry 
{ String path;
  /**
   * path is kept so eviction can also remove the entry from index; lastAccess is wall-clock
   * milliseconds.
   */
  long lastAccess;
  byte[] data;
  long lastModified;
}

//------------------------------------------------------------------------

final class EntrySorter extends QuickSort
{ public final CacheEntry[] sortEntries(CacheEntry[] data)
  { return (CacheEntry[])sort(data);
  }
  public final int compare(Object a, Object b) 
  { return Long.signum(((CacheEntry)a).lastAccess - ((CacheEntry)b).lastAccess);
  }
  /**
   * count, extract and replace let QuickSort read and write a CacheEntry array through its generic
   * Object interface.
   */
  public final int count(Object o)
  { return ((CacheEntry[])o).length;
  }
  public final Object extract(Object o, int index)
  { return ((CacheEntry[])o)[index];
  }
  public final void replace(Object o, int index, Object obj)
  { ((CacheEntry[])o)[index] = (CacheEntry)obj;
  }
}

//------------------------------------------------------------------------

}

//========================================================================
