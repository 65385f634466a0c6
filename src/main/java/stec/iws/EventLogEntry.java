/*
 * Holds one event log record: millisecond timestamp and message text.
 */
package stec.iws;

final public class EventLogEntry 
{ private static final String copyright = "Copyright (c) 1998-2002 Example Corp. All rights reserved.";

public long timestamp; public String message;
}
