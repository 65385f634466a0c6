package stec.iws;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

//------------------------------------------------------------------------
// Logger writing to three print streams, opened by the subclass. Access
// lines are made from a template whose %name% placeholders are the
// fields of AccessLogEntry.
//------------------------------------------------------------------------

public abstract class OutputStreamLogger extends Logger
{ private static final String copyright = "Copyright (c) 1998-2002 Example Corp. All rights reserved.";

/**
 * The common log format: remote host, user, [time], "request line", status, bytes.
 */
public static final String DEFAULT_ACCESS_LOG_TEMPLATE =
  "%remoteHost% - %remoteUser% [%timestamp%] \"%requestMethod% %requestURI% %protocol%\" %statusCode% %contentLength%";

/**
 * Streams of the access, event and error entries.
 */
protected PrintStream accesslog, eventslog, errorslog;

/**
 * One access log line (service parameter "access_log_template").
 */
protected String accessLogTemplate;

/**
 * The line written at the top of the access log (service parameter "access_log_header_template"),
 * null for none.
 */
protected String accessLogHeaderTemplate;

/**
 * Reads the templates besides the parameters Logger reads.
 */
public void init(Hashtable propertyTable) throws Exception
{ super.init(propertyTable);

  Object value = propertyTable.get("access_log_template");
  accessLogTemplate = (value == null) ? DEFAULT_ACCESS_LOG_TEMPLATE : ((String[])value)[0];
  value = propertyTable.get("access_log_header_template");
  accessLogHeaderTemplate = (value == null) ? null : ((String[])value)[0];
}

//------------------------------------------------------------------------

/**
 * The header template filled in at the current time: only %timestamp% has a value here.
 */
protected String convertHeaderToString()
{ AccessLogEntry entry = new AccessLogEntry();
  entry.timestamp = System.currentTimeMillis();
  return fill(accessLogHeaderTemplate, entry);
}

/**
 * The access log line of an entry.
 */
protected String convertToString(AccessLogEntry entry)
{ return fill(accessLogTemplate, entry);
}

//------------------------------------------------------------------------

/**
 * Replaces each %field% by that field of the entry ("-" for null, the time in common log form for
 * %timestamp%). A '%' that opens no field name is kept as it is.
 */
private final String fill(String template, AccessLogEntry entry)
{ StringBuffer buffer = new StringBuffer();
  int start = 0, open, close;

  while ((open = template.indexOf('%', start)) != -1 && (close = template.indexOf('%', open + 1)) != -1)
  { buffer.append(template.substring(start, open));
    String value = fieldValue(entry, template.substring(open + 1, close));
    if (value == null)
    { buffer.append('%');
      start = open + 1;
    }
    else
    { buffer.append(value);
      start = close + 1;
    }
  }
  buffer.append(template.substring(start));
  return buffer.toString();
}

/**
 * The value of a public field of the entry, null when there is no field of that name.
 */
private final String fieldValue(AccessLogEntry entry, String name)
{ Object value;
  try
  { value = AccessLogEntry.class.getField(name).get(entry);
  }
  catch (Exception e)
  { return null;
  }
  if (name.equals("timestamp"))
    return new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z", Locale.US).format(new Date(entry.timestamp));
  return (value == null) ? "-" : value.toString();
}

//------------------------------------------------------------------------

} // OutputStreamLogger

//========================================================================
