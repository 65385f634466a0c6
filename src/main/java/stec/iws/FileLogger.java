package stec.iws;

import java.io.BufferedOutputStream;
import java.io.CharArrayWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
 * This is a log writer
 */
public final class FileLogger extends OutputStreamLogger {

  /**
   * Log files roll over by period, and each file name carries the period start as a prefix.
   */
  private static final String copyright = "Copyright (c) 1998-2002 Example Software. All rights reserved.";

  /** 0 = no rollover, 1 = daily, 2 = weekly, 3 = monthly */
  private int rolloverMode;
  private String baseDir;
  private Calendar accessDate;
  private Calendar errorDate;
  private Calendar eventDate;

  /**
   * Load configuration settings, and prepare the logger for use
   * @exception Exception Thrown if an error occurs or if a configuration error is found
   */
  public final void init(Hashtable config) throws Exception {
    // If anything fails, _destroy closes the logs that were already opened before the exception is
    // rethrown.
    try {
      super.init(config);

      // The setting is read as a String[] and only its first element is used. A missing setting
      // means weekly rollover.
      Object rolloverInterval = config.get("log_rollover_interval");
      if (rolloverInterval == null) {
        rolloverMode = Constants.DEFAULT_LOG_ROLLOVER_INTERVAL;
      } else {
        String s = ((String[]) rolloverInterval)[0];
      
        // Matching ignores case and also accepts a single letter, so "D" selects daily.
        if (s.equalsIgnoreCase("daily") || s.equalsIgnoreCase("d")) {
          rolloverMode = Constants.DAILY_LOG_ROLLOVER_INTERVAL;
        }
        else if (s.equalsIgnoreCase("weekly") || s.equalsIgnoreCase("w")) {
          rolloverMode = Constants.WEEKLY_LOG_ROLLOVER_INTERVAL;
        }
        else if (s.equalsIgnoreCase("monthly") || s.equalsIgnoreCase("m")) {
          rolloverMode = Constants.MONTHLY_LOG_ROLLOVER_INTERVAL;
        }
        else if (s.equalsIgnoreCase("none") || s.equalsIgnoreCase("n")) {
          rolloverMode = Constants.NO_LOG_ROLLOVER_INTERVAL;
        }
        else {
          // Any other value fails init.
          throw new Exception(iws.localStrings.getLocalString("err.invalid", "log_rollover_interval", s));
        }
      }

      Object basedir = config.get("basedir");
      if (basedir == null) {
        baseDir = Constants.DEFAULT_LOGGER_BASE_DIR;
      } else {
        baseDir = ((String[]) basedir)[0];
      }
      baseDir = iws.getWorkDirectory(baseDir);

      // All three logs are opened for the same period start, so their prefixes match.
      Calendar periodstart = periodStart();
      openAccessLog(periodstart);
      openErrorLog(periodstart);
      openEventLog(periodstart);

    } catch (Exception ex) {
      _destroy();
      throw ex;
    }
  }

  /**
   * Get the prefix to match the period
   */
  private final String datePrefix(Calendar date) {
    String prefix;

    // With no rollover the name is just "access.log". Otherwise the year, month and day of the
    // period start are prefixed as eight digits plus "_".
    if (rolloverMode == Constants.NO_LOG_ROLLOVER_INTERVAL) {
      prefix = "";
    }
    else {
      prefix = new SimpleDateFormat("yyyyMMdd", Locale.US).format(date.getTime()) + "_";
    }
    
    return(prefix);
  }

  /**
   * Open a new accesslog file
   * @param date The start of the period the log file covers
   */
  private final void openAccessLog(Calendar date) throws IOException {
    if (iws.logAccess) {
      // The period is recorded so that later entries can be compared against it.
      accessDate = date;
      String prefix = datePrefix(accessDate);

      // The field is cleared even if close throws.
      if (accesslog != null) {
        try {
          accesslog.close();
        } finally {
          accesslog = null;
        }
      }
      // Append mode means that reopening a file within the same period keeps its earlier entries.
      accesslog = new PrintStream(new BufferedOutputStream(new FileOutputStream(Utils.getCanonicalPath(Utils.concatPaths(baseDir, prefix + Constants.accessLogFile)), true)));

      // The header is written on every open, including a reopen of an existing file.
      if (accessLogHeaderTemplate != null) {
        accesslog.println(convertHeaderToString());
        accesslog.flush();
      }
    }
  }

  /**
   * Open a new errorslog file
   * @param date The start of the period the log file covers
   */
  private final void openErrorLog(Calendar date) throws IOException {
    if (iws.logErrors) {
      errorDate = date;
      String prefix = datePrefix(errorDate);

      if (errorslog != null) {
        try {
          errorslog.close();
        } finally {
          errorslog = null;
        }
      }
      errorslog = new PrintStream(new BufferedOutputStream(new FileOutputStream(Utils.getCanonicalPath(Utils.concatPaths(baseDir, prefix + Constants.errorLogFile)), true)));
    }
  }

  /**
   * Open a new eventslog file
   * @param date The start of the period the log file covers
   */
  private final void openEventLog(Calendar date) throws IOException {
    if (iws.logEvents) {
      eventDate = date;
      String prefix = datePrefix(eventDate);
      
      if (eventslog != null) {
        try {
          eventslog.close();
        } finally {
          eventslog = null;
        }
      }
      eventslog = new PrintStream(new BufferedOutputStream(new FileOutputStream(Utils.getCanonicalPath(Utils.concatPaths(baseDir, prefix + Constants.eventLogFile)), true)));
    }
  }

  /**
   * Get the period that is currently active
   * @return Start date of the currently active period
   */
  private final Calendar periodStart() {
    // The time of day is zeroed, so calls within one period give the same year, month and day.
    Calendar r = Calendar.getInstance();
    if (rolloverMode == Constants.DAILY_LOG_ROLLOVER_INTERVAL) {
      // The weekly branch also runs when rollover is off. The unprefixed files are then reopened
      // weekly.
      r.set(r.get(Calendar.YEAR), r.get(Calendar.MONTH), r.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
    }
    else if (rolloverMode == Constants.MONTHLY_LOG_ROLLOVER_INTERVAL) {
      r.set(r.get(Calendar.YEAR), r.get(Calendar.MONTH), 1, 0, 0, 0);
    }
    else {
      // week is default
      r.set(r.get(Calendar.YEAR), r.get(Calendar.MONTH), r.get(Calendar.DAY_OF_MONTH) - r.get(Calendar.DAY_OF_WEEK) + 1 /* java treats sunday = day 1 */, 0, 0, 0);
    }

    return(r);
  }

  /**
   * Determine if the given date falls within a new period
   * @param date1 First date
   * @param date2 Second date
   * @return true if dates are not in the same period
   */
  private final boolean isNewPeriod(Calendar date1, Calendar date2) {
    // Only year, month and day are compared. Milliseconds left by periodStart do not count.
    if (date2.get(Calendar.YEAR) != date1.get(Calendar.YEAR)) {
      return(true);
    }
    if (date2.get(Calendar.MONTH) != date1.get(Calendar.MONTH)) {
      return(true);
    }
    if (date2.get(Calendar.DAY_OF_MONTH) != date1.get(Calendar.DAY_OF_MONTH)) {
      return(true);
    }
    return(false);
  }

  /**
   * Output an access log entry
   * @param entry The AccessLogEntry object to log
   */
  public final void output(AccessLogEntry entry) throws Exception {
    Calendar periodstart = periodStart();
    if (isNewPeriod(accessDate, periodstart)) {
      openAccessLog(periodstart);
    }
    // Each entry is flushed at once, so the file is current even if the process dies.
    accesslog.println(convertToString(entry));
    accesslog.flush();
  }

  /**
   * Output an event log entry
   * @param entry The EventLogEntry object to log
   */
  public final void output(EventLogEntry entry) throws Exception {
    Calendar periodstart = periodStart();
    if (isNewPeriod(eventDate, periodstart)) {
      openEventLog(periodstart);
    }
    eventslog.print("[");
    eventslog.print(new Date(entry.timestamp).toString());
    eventslog.print("] ");
    eventslog.println(entry.message);
    eventslog.flush();
  }

  /**
   * Output an error log entry
   * @param entry The ErrorLogEntry object to log
   */
  public final void output(ErrorLogEntry entry) throws Exception {
    // The entry goes to standard error before any file work, so it still appears if reopening
    // fails.
    System.err.println(entry.message);
    entry.error.printStackTrace(System.err);

    Calendar periodstart = periodStart();
    if (isNewPeriod(errorDate, periodstart)) {
      openErrorLog(periodstart);
    }

    errorslog.print("[");
    errorslog.print(new Date(entry.timestamp).toString());
    errorslog.print("] ");
    errorslog.println(entry.message);
    // The stack trace is gathered in memory and written with a single println.
    CharArrayWriter ch = new CharArrayWriter();
    PrintWriter p = new PrintWriter(ch);
    entry.error.printStackTrace(p);
    errorslog.println(ch.toString());
    errorslog.flush();
  }

  /**
   * Clean up
   */
  public final synchronized void destroy() {
    // _destroy runs even if super.destroy throws.
    try {
      super.destroy();
    } finally {
      _destroy();
    }
  }

  /**
   * Close failures are ignored so that one stream cannot stop the others from closing. Fields are
   * nulled, so repeat calls do nothing.
   */
  public final void _destroy() {
    if (accesslog != null) {
      try {
        accesslog.close();
      } catch (Exception ignore) { }
      accesslog = null;
    }
    if (errorslog != null) {
      try {
        errorslog.close();
      } catch (Exception ignore) { }
      errorslog = null;
    }
    if (eventslog != null) {
      try {
        eventslog.close();
      } catch (Exception ignore) { }
      eventslog = null;
    }
  }

}
