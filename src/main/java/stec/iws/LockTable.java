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

  /** Constructor */
  public LockTable() {
    locks = new Hashtable();
  }

  /**
   * Obtain a lock
   * The returned lock must be used by the caller to synchronize access to a shared object
   * @param key Acquires a lock on this key
   * @return The lock object that was acquired
   */
  public final synchronized Object lock(Object key) {
    // The first key object stored becomes the lock. Equal keys get that same object while it stays
    // in the table.
    Object o = locks.get(key);
    if (o == null) {
      locks.put(key, key);
      o = key;
    }
    return(o);
  }

  /**
   * Release a lock. You must release a lock as soon as the operation on the shared object is complete.
   * The released lock must be the lock object returned by a call to lock()
   * @param lockobj The locked object
   */
  public final synchronized void unlock(Object lockobj) {
    // Removing the entry means the next lock() with an equal key stores a new object.
    locks.remove(lockobj);
  }

}
