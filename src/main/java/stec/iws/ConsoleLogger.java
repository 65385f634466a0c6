/*
 * Writes log records to the console: access and event records to System.out, error records with
 * their stack traces to System.err. init() must be called first, because it runs the parent's
 * setup with the property table and only then points the three stream fields at the console; the
 * access header line is printed only when a header template is set. Every output method flushes at
 * the end so each record shows at once.
 */
package stec.iws;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Hashtable;

//------------------------------------------------------------------------
// Logger that writes all entries to the standard output and error streams.
//------------------------------------------------------------------------

final public class ConsoleLogger extends OutputStreamLogger
{ private static final String copyright = "Copyright (c) 1998-2002 Example Corp. All rights reserved.";

public final void init(Hashtable propertyTable) throws Exception
{ super.init(propertyTable);

  // Use standard output streams
  accesslog = System.out;
  eventslog = System.out;
  errorslog = System.err;

  // Create header of access log
  if (accessLogHeaderTemplate != null)
  { accesslog.println(convertHeaderToString());
    accesslog.flush();
  }
}

//------------------------------------------------------------------------

public final void output(AccessLogEntry entry) throws Exception
{ accesslog.println(convertToString(entry));
  accesslog.flush();
}

//------------------------------------------------------------------------

public final void output(EventLogEntry entry) throws Exception
{ eventslog.print("[");
  // Event lines take the form "[" + Date.toString() of the millisecond timestamp + "] " + message.
  eventslog.print(new Date(entry.timestamp).toString());
  eventslog.print("] ");
  eventslog.println(entry.message);
  eventslog.flush();
}

//------------------------------------------------------------------------

public final void output(ErrorLogEntry entry) throws Exception
{ errorslog.print("[");
  errorslog.print(new Date(entry.timestamp).toString());
  errorslog.print("] ");
  errorslog.println(entry.message);

  // Put stack trace into buffer
  CharArrayWriter buffer = new CharArrayWriter();
  PrintWriter stream = new PrintWriter(buffer);
  entry.error.printStackTrace(stream);

  // Write buffer
  errorslog.println(buffer.toString());
  errorslog.flush();
}

//------------------------------------------------------------------------

} // ConsoleLogger

//========================================================================
