package stec.iws;

import java.util.Hashtable;
import java.util.Vector;

//------------------------------------------------------------------------
// Base of the server loggers. Each entry is written at once, or queued and
// written by the logger thread every interval milliseconds.
//------------------------------------------------------------------------

public abstract class Logger implements Runnable
{ private static final String copyright = "Copyright (c) 1998-2002 Example Corp. All rights reserved.";

/**
 * Milliseconds between two writes of the queued entries (service parameter "interval"). 0 or less
 * writes every entry at once, and no logger thread is started.
 */
protected long interval;

/**
 * Entries waiting for the logger thread.
 */
private Vector queue = new Vector();

/**
 * Reads the service parameters; each value is a String[].
 */
public void init(Hashtable propertyTable) throws Exception
{ Object value = propertyTable.get("interval");
  if (value != null)
  { String s = ((String[])value)[0];
    try
    { interval = Long.parseLong(s.trim());
    }
    catch (NumberFormatException e)
    { throw new Exception(iws.localStrings.getLocalString("err.invalid", "interval", s));
    }
  }
}

/**
 * Writes the entries still queued.
 */
public synchronized void destroy()
{ flush();
}

//------------------------------------------------------------------------

/**
 * The logger thread: writes the queue every interval until shutdown; destroy writes what is left.
 */
public void run()
{ while (!iws.shutdownRequested)
  { try
    { Thread.sleep(interval);
    }
    catch (InterruptedException e) {}
    flush();
  }
}

//------------------------------------------------------------------------

/**
 * Logs an event message when event logging is on.
 */
public void log(String message)
{ if (iws.logEvents)
  { EventLogEntry entry = new EventLogEntry();
    entry.timestamp = System.currentTimeMillis();
    entry.message = message;
    add(entry);
  }
}

/**
 * Logs an error with an empty message.
 */
public void log(Throwable error)
{ log(error, "");
}

/**
 * Logs an error when error logging is on and its class is not one of the ignored exceptions.
 */
public void log(Throwable error, String message)
{ if (iws.logErrors && !iws.ignoreException(error))
  { ErrorLogEntry entry = new ErrorLogEntry();
    entry.timestamp = System.currentTimeMillis();
    entry.error = error;
    entry.message = message;
    add(entry);
  }
}

/**
 * Logs a request, as filled in by the request handler, when access logging is on.
 */
public void log(AccessLogEntry entry)
{ if (iws.logAccess)
    add(entry);
}

//------------------------------------------------------------------------

public abstract void output(AccessLogEntry entry) throws Exception;

public abstract void output(EventLogEntry entry) throws Exception;

public abstract void output(ErrorLogEntry entry) throws Exception;

//------------------------------------------------------------------------

private final void add(Object entry)
{ if (interval > 0)
    queue.addElement(entry);
  else
    write(entry);
}

/**
 * Takes the queued entries out under the queue lock, then writes them in their order.
 */
private final synchronized void flush()
{ Object[] entries;
  synchronized (queue)
  { entries = new Object[queue.size()];
    queue.copyInto(entries);
    queue.removeAllElements();
  }
  for (int i = 0; i < entries.length; i++)
    write(entries[i]);
}

/**
 * One entry at a time, so a subclass never writes two entries at once. A failing write is printed
 * to standard error: logging never throws to its caller.
 */
private final synchronized void write(Object entry)
{ try
  { if (entry instanceof AccessLogEntry)
      output((AccessLogEntry)entry);
    else if (entry instanceof EventLogEntry)
      output((EventLogEntry)entry);
    else
      output((ErrorLogEntry)entry);
  }
  catch (Exception e)
  { e.printStackTrace(System.err);
  }
}

//------------------------------------------------------------------------

} // Logger

//========================================================================
