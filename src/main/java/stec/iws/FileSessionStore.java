/*
 * Keeps sessions in the in-memory store it extends and also writes each one to a ".ser" file in a
 * per-context directory, so a session missing from memory can be read back from disk. File reads,
 * writes and deletes for a session id run under a LockTable lock on that id, and methods that also
 * hold the session's monitor take it before the id lock. Writing a session removes it from its
 * context's table and clears its values; getSession later reloads it from the file. A
 * lastModifiedTime of -1 marks a session whose file is current. init sets the directory and modes
 * the other methods read, load and unload bracket a context's life, and checkSessionStore deletes
 * expired files.
 */
package stec.iws;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This implementation of SessionStore caches sessions in memory and also
 * saves them on disk.
 */
public final class FileSessionStore extends MemorySessionStore {

  private static final String copyright = "Copyright (c) 1998-2002 Example Software. All rights reserved.";

  private static final int SERIALIZE_EXT_LENGTH = ".ser".length();

  /**
   * Absolute, or relative to each context's directory under iws.contextDirectory, as storageDirFor
   * resolves it.
   */
  private String storeDir;
  /**
   * When false, a context's session files are deleted on load and on unload instead of being kept.
   */
  private boolean persistent = true;
  /**
   * Milliseconds between timed saves in checkSession; 0 means each saveSession call writes a dirty
   * session at once.
   */
  private long saveInterval;
  /**
   * Per-session-id locks shared by every method here that touches a session file.
   */
  private LockTable lockTable = new LockTable();
  /**
   * True only while checkSessionStore runs, reset in its finally even if the check throws.
   */
  private boolean checking = false;
  private boolean distributed;
  /**
   * A master purges expired files in every context directory found on disk, not only in the loaded
   * contexts.
   */
  private boolean master;


  /**
   * Load configuration settings, and prepare the session store for use
   * @exception Exception Thrown if an error occurs or if a configuration error is found
   */
  public final void init(Hashtable config) throws Exception {
    super.init(config);

    Object basedir = config.get("basedir");
    if (basedir == null) {
      storeDir = "./session_store";
    } else {
      storeDir = ((String[]) basedir)[0];
    }

    // Any value other than "y" in any case counts as no, here and for distributed and persistent
    // alike.
    Object master = config.get("master");
    String m;
    if (master == null) {
      m = "n";
    } else {
      m = ((String[]) master)[0];
    }
    if (m.equalsIgnoreCase("y")) {
      this.master = true;
    } else {
      this.master = false;
    }

    Object syncmode = config.get("distributed");
    String d;
    if (syncmode == null) {
      d = "n";
    } else {
      d = ((String[]) syncmode)[0];
    }
    if (d.equalsIgnoreCase("y")) {
      distributed = true;
    } else {
      distributed = false;
    }

    // A distributed store keeps its files across load and unload and saves on every saveSession
    // call, since persistent is true and saveInterval is 0.
    if (distributed) {
      persistent = true;
      saveInterval = 0;
    }
    else {
      Object pvalue = config.get("persistent");
      String p;
      if (pvalue == null) {
        p = "n";
      } else {
        p = ((String[]) pvalue)[0];
      }
      if (p.equalsIgnoreCase("y")) {
        persistent = true;
      } else {
        persistent = false;
      }

      Object svalue = config.get("save_interval");
      if (svalue == null) {
        saveInterval = Constants.DEFAULT_SESSION_STORE_INTERVAL;
      } else {
        // The value is in minutes: "5" gives 5 * Constants.MINUTE. A non-number becomes -1 and,
        // like any negative value, falls back to the default, which is used without that scaling;
        // "0" stays 0 and means immediate saves.
        try {
          saveInterval = Integer.parseInt(((String[]) svalue)[0]);
        } catch (NumberFormatException nfe) {
          saveInterval = -1;
        }
        if (saveInterval < 0) {
          saveInterval = Constants.DEFAULT_SESSION_STORE_INTERVAL;
        } else {
          saveInterval *= Constants.MINUTE;
        }
      }
    }
  }


  /**
   * After the in-memory check, a master purges every context directory on disk, a non-distributed
   * store only the contexts listed by ServletContextManager, and a distributed non-master leaves
   * the files alone.
   */
  public final void checkSessionStore() throws Exception {
    checking = true;
    try {
      super.checkSessionStore();
      if (master) {
        purgeStoreDirectory();
      }
      else if (!distributed) {
        purgeAllContexts();
      }
    } finally {
      checking = false;
    }
  }

  private final void purgeStoreDirectory() throws Exception {
    // An absolute store directory holds one subdirectory per context. A relative one sits inside
    // each context directory under iws.contextDirectory.
    if (Utils.isAbsolute(storeDir)) {
      File basedir = new File(storeDir);
      String[] contexts = basedir.list();
      int count = contexts.length;
      for (int i = 0; i < count; i++) {
        purgeExpiredFiles(new File(basedir, contexts[i]));
      }
    }
    else {
      File basedir = new File(iws.contextDirectory);
      String[] contexts = basedir.list();
      String storedirname = Utils.normalizeURI(storeDir);
      int count = contexts.length;
      for (int i = 0; i < count; i++) {
        purgeExpiredFiles(new File(basedir, Utils.concatURIs(contexts[i], storedirname)));
      }
    }
  }

  private final void purgeAllContexts() throws Exception {

    for (Enumeration contexts = ServletContextManager.contexts.elements(); contexts.hasMoreElements();) {
      purgeExpiredFiles(storageDirFor((ServletContextImpl) contexts.nextElement()));
    }
  }

  private final void purgeExpiredFiles(File dir) throws Exception {
    if (dir.exists() && dir.isDirectory()) {
      String[] files = dir.list();
      int count = files.length;

      for (int i = 0; i < count; i++) {
        String fn = files[i];
        // Each entry is taken as "<id>.ser", so the id is the name minus its last four characters,
        // the same key that writeSession and getSession lock on.
        String sessionid = fn.substring(0, fn.length() - SERIALIZE_EXT_LENGTH);

        // The id lock keeps this read and delete from overlapping a write or read of the same
        // session file.
        Object l = lockTable.lock(sessionid);
        synchronized (l) {
          try {
            File ff = new File(dir, fn);
            if (ff.exists()) {
              boolean toDelete = false;
              ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(ff)));
              try {
                // Reads the header in the order writeSession writes it: id, creation time, last
                // access time, max inactive interval.
                in.readObject();
                in.readLong();
                long lastaccessed = in.readLong();
                long maxinactiveinterval = in.readLong();
                // -1 means the session never expires. Otherwise, with last access 1000 and
                // interval 600, the file is deleted once the current time passes 1600.
                if (maxinactiveinterval != -1) {
                  long expires = lastaccessed + maxinactiveinterval;
                  if (System.currentTimeMillis() > expires) {
                    toDelete = true;
                  }
                }
              } finally {
                in.close();
              }
              // The delete happens only after the stream is closed in the finally above.
              if (toDelete) {
                ff.delete();
              }
            }
          } finally {
            lockTable.unlock(l);
          }
        }
      }
    }
  }

  /**
   * Runs the in-memory check, then writes a still-valid session to its file once its last change
   * is older than saveInterval.
   */
  public final void checkSession(Session session) throws Exception {
    // The session is locked before its file lock, in the order of Session's own calls into the
    // store, so the two never wait on each other
    synchronized (session) {
      Object l = lockTable.lock(session.id);
      synchronized (l) {
        try {
          super.checkSession(session);
          if (session.valid) {
            // Example: with saveInterval 300000 and lastModifiedTime 1000, the session is written
            // once the time passes 301000. A zero interval skips timed saves here, leaving them to
            // saveSession.
            if (saveInterval > 0 && System.currentTimeMillis() > session.lastModifiedTime + saveInterval) {
              // As -1 + saveInterval is always in the past, this check is what keeps an unchanged
              // session from being rewritten; the return still runs the finally unlock.
              if (session.lastModifiedTime == -1) {
                return;
              }
              // Marked clean before the write; writeSession also drops it from the context's table
              // and clears its values.
              session.lastModifiedTime = -1;
              File dir = storageDirFor(session.context);
              File sessionfile = new File(dir, session.id + ".ser");
              // The old file goes first, so if writeSession skips the session because canSerialize
              // is false, no file remains for it.
              sessionfile.delete();
              writeSession(session, sessionfile);
            }
          }
        } finally {
          lockTable.unlock(l);
        }
      }
    }
  }

  /**
   * Memory is tried first; on a miss the session is read from its file, which also puts it back
   * into the context's table.
   */
  public final Session getSession(ServletContextImpl context, String sessionid) throws Exception {
    Session session = null;
    Object l = lockTable.lock(sessionid);
    synchronized (l) {
      try {
        session = super.getSession(context, sessionid);
        if (session == null) {
          File dir = storageDirFor(context);
          File sessionfile = new File(dir, sessionid + ".ser");
          // The file's canonical parent must equal the context directory, so an id with separators
          // or ".." that leads elsewhere is not read and null is returned.
          if (isInDirectory(dir, sessionfile)) {
            session = readSession(context, sessionfile);
          }
        }
      } finally {
        lockTable.unlock(l);
      }
    }

    return(session);
  }

  private final boolean isInDirectory(File dir, File file) throws Exception {
    File parent = file.getCanonicalFile().getParentFile();
    return(parent != null && parent.equals(dir.getCanonicalFile()));
  }

  private final Session readSession(ServletContextImpl context, File sessionfile) throws Exception {
    Session session = null;
    if (sessionfile.exists() && !sessionfile.isDirectory()) {
      boolean toDelete = false;
      ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(sessionfile)));
      try {
        session = new Session();
        session.context = context;
        // -1 marks the fresh copy as matching its file, so saveIfDirty and checkSession do not
        // rewrite it while it stays -1.
        session.lastModifiedTime = -1;
        session.valid = true;
        session.id = (String) in.readObject();
        session.creationTime = in.readLong();
        session.lastAccessedTime = in.readLong();
        session.maxInactiveInterval = in.readLong();
        // Only the four header fields are read before this check; an expired session yields null
        // and its file is deleted after the stream is closed.
        if (session.isStillValid()) {
          session.clientAddress = (InetAddress) in.readObject();
          session.newSession = in.readBoolean();
          int attributeCount = in.readInt();
          // Attributes come as key/value pairs, preceded by the count that writeSession wrote.
          for (int i = 0; i < attributeCount; i++) {
            session.storeValue((String) in.readObject(), in.readObject());
          }
          context.sessions.put(session.id, session);
        } else {
          session = null;
          toDelete = true;
        }
      } finally {
        try {
          in.close();
        } catch (Exception ignore) {
        }
      }
      if (toDelete) {
        sessionfile.delete();
      }
    }
    
    return(session);
  }

  /**
   * Creates the context's directory if needed; a non-persistent store then deletes any session
   * files already in it.
   */
  public final void load(ServletContextImpl context) throws Exception {
    File dir = storageDirFor(context);
    dir.mkdirs();
    if (!persistent) {
      deleteSessionFiles(context, dir);
    }
  }

  /**
   * super.unload runs in the finally, so the in-memory side is unloaded even if saving or deleting
   * files throws.
   */
  public final void unload(ServletContextImpl context) throws Exception {
    try {
      File dir = storageDirFor(context);
      if (persistent) {
        saveAllSessions(context, dir);
      }
      else {
        deleteSessionFiles(context, dir);
      }
    } finally {
      super.unload(context);
    }
  }

  public final void saveSession(Session session, boolean distribute) throws Exception {
    // With a positive interval only Session.sync() saves here. Timed saves happen in checkSession.
    if (saveInterval == 0 || distribute) {
      saveIfDirty(session, storageDirFor(session.context));
    }
  }

  private final void saveIfDirty(Session session, File rootdir) throws Exception {
    // The session first, then its file lock, as in checkSession
    synchronized (session) {
      Object l = lockTable.lock(session.id);
      synchronized (l) {
        try {
          // Only a valid session changed since its last save is written.
          if (session.isValid() && session.lastModifiedTime != -1) {
            session.lastModifiedTime = -1;
            File sessionfile = new File(rootdir, session.id + ".ser");
            sessionfile.delete();
            writeSession(session, sessionfile);
          }
        } finally {
          lockTable.unlock(l);
        }
      }
    }
  }

  /**
   * Field order here must match readSession, and the first four fields must match
   * purgeExpiredFiles. Sessions for which canSerialize is false are left untouched in memory.
   */
  private final void writeSession(Session session, File sessionfile) throws Exception {
    synchronized (session) {
      if (session.canSerialize()) {
        session.context.sessions.remove(session.id);
        ObjectOutputStream oout = null;
        try {
          oout = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(sessionfile)));
          oout.writeObject(session.id);
          oout.writeLong(session.creationTime);
          oout.writeLong(session.lastAccessedTime);
          oout.writeLong(session.maxInactiveInterval);
          oout.writeObject(session.clientAddress);
          oout.writeBoolean(session.newSession);
          int attributeCount = session.attributes.size();
          oout.writeInt(attributeCount);
          Enumeration e = session.attributes.keys();
          while (e.hasMoreElements()) {
            Object k = e.nextElement();
            Object v = session.attributes.get(k);
            oout.writeObject(k);
            oout.writeObject(v);
          }

        } finally {
          try {
            if (oout != null) {
              try {
                oout.close();
              } catch (Exception ignore) {
              }
            }
          } finally {
            // Runs whether or not the write succeeded, so the session object keeps no values after
            // this call.
            session.removeAllValues();
          }
        }
      }
    }
  }

  /**
   * Removes the session from memory through the superclass and deletes its file, both under the id
   * lock.
   */
  public final void removeSession(Session session) throws Exception {
    Object l = lockTable.lock(session.id);
    synchronized (l) {
      try {
        super.removeSession(session);

        File rootdir = storageDirFor(session.context);
        File sessionfile = new File(rootdir, session.id + ".ser");
        sessionfile.delete();
      } finally {
        lockTable.unlock(l);
      }
    }
  }

  /**
   * Unlike removeSession, deletes only the file and does not call the superclass, so the in-memory
   * session stays.
   */
  public final void removeResidentSession(Session session) throws Exception {
    Object l = lockTable.lock(session.id);
    synchronized (l) {
      try {
        File rootdir = storageDirFor(session.context);
        File sessionfile = new File(rootdir, session.id + ".ser");
        sessionfile.delete();
      } finally {
        lockTable.unlock(l);
      }
    }
  }

  private final void saveAllSessions(ServletContextImpl context, File dir) throws Exception {
    for (Enumeration sessions = context.sessions.elements(); sessions.hasMoreElements();) {
      Session session = (Session) sessions.nextElement();
      saveIfDirty(session, dir);
      // A clean session's file is current: it leaves memory so that the unload keeps the file
      if (session.canSerialize()) {
        context.sessions.remove(session.id);
      }
    }
  }

  private final void deleteSessionFiles(ServletContextImpl context, File sessiondir) throws Exception {
    if (sessiondir.exists() && sessiondir.isDirectory()) {
      String[] files = sessiondir.list();
      int count = files.length;
      for (int i = 0; i < count; i++) {
        String fn = files[i];
        String id = fn.substring(0, fn.length() - SERIALIZE_EXT_LENGTH);
        // Each file is deleted under its id lock, so a read or write of that session cannot
        // overlap the delete.
        Object l = lockTable.lock(id);
        synchronized (l) {
          try {
            File ff = new File(sessiondir, fn);
            ff.delete();
          } finally {
            lockTable.unlock(l);
          }
        }
      }
    }
  }

  /**
   * An absolute store directory gives storeDir/contextName. A relative one is placed under the
   * context's directory in iws.contextDirectory.
   */
  private final File storageDirFor(ServletContextImpl context) {
    String dirname;
    if (Utils.isAbsolute(storeDir)) {
      dirname = Utils.concatPaths(storeDir, context.name);
    }
    else {
      dirname = Utils.concatPaths(Utils.concatPaths(iws.contextDirectory, context.name), Utils.normalizeURI(storeDir));
    }
    return(new File(dirname));
  }

  public final boolean isDistributed() {
    return(distributed);
  }

}
