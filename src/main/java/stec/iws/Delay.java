/*
 * Counts down a number of seconds from construction; getSecondsRemaining() rounds the remaining
 * time down to whole seconds and never goes below zero. A delay of -1 means no countdown and is
 * reported back as -1.
 */
package stec.iws;

final public class Delay
{ private static final String copyright = "Copyright (c) 1998-2002 Example Corp. All rights reserved.";

long startTime;
int seconds;
long endTime;

//------------------------------------------------------------------------

public Delay(int delay)
{ seconds = delay;
  if (seconds != -1)
  { startTime = System.currentTimeMillis();
    endTime = startTime + seconds * Constants.SECOND;
  }
}

//------------------------------------------------------------------------

public final int getSecondsRemaining()
{ if (seconds == -1) return -1;
  // Example: with 2300 ms left the integer division gives 2.
  int delay = (int) ((endTime - System.currentTimeMillis()) / Constants.SECOND);
  if (delay > 0)
    return delay;
  else
    return 0;
}

//------------------------------------------------------------------------

}
