package stec.iws;

import java.util.Hashtable;

/**
 * This class manages a set of locks on Strings. Each lock is represented
 * by a key string or object. Once a lock is obtained it is placed into a
 * hashtable so that the same lock will be returned until the lock is
 * removed from the table.
 */
public final class LockTable {

  private static final String copyright = "Copyright (c) 1998-2002 Example Software. All rights reserved.";

  private Hashtable locks;

  /** The number of lock() calls not yet matched by unlock(), per lock */
  private Hashtable holders;

  /** Constructor */
  public LockTable() {
    locks = new Hashtable();
    holders = new Hashtable();
  }

  /**
   * Obtain a lock
   * The returned lock must be used by the caller to synchronize access to a shared object
   * @param key Acquires a lock on this key
   * @return The lock object that was acquired
   */
  public final synchronized Object lock(Object key) {
    // The first key object stored becomes the lock. Equal keys get that same object while it stays
    // in the table, that is while any caller holds it or waits on it.
    Object o = locks.get(key);
    if (o == null) {
      locks.put(key, key);
      o = key;
    }
    Integer count = (Integer)holders.get(o);
    holders.put(o, new Integer(count == null ? 1 : count.intValue() + 1));
    return(o);
  }

  /**
   * Release a lock. You must release a lock as soon as the operation on the shared object is complete.
   * The released lock must be the lock object returned by a call to lock()
   * @param lockobj The locked object
   */
  public final synchronized void unlock(Object lockobj) {
    // The last release removes the entry, and the next lock() with an equal key stores a new object.
    int count = ((Integer)holders.get(lockobj)).intValue() - 1;
    if (count > 0) {
      holders.put(lockobj, new Integer(count));
    } else {
      holders.remove(lockobj);
      locks.remove(lockobj);
    }
  }

}
