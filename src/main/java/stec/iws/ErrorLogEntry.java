/*
 * Holds one error log record: millisecond timestamp, throwable and message.
 */
package stec.iws;

final public class ErrorLogEntry 
{ private static final String copyright = "Copyright (c) 1998-2002 Example Corp. All rights reserved.";

public long timestamp; public Throwable error; public String message;
}
