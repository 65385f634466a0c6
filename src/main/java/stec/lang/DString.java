package stec.lang;

/**
 * Helpers for strings holding fields separated by a delimiter character, and for text
 * substitution and padding.
 */
public final class DString
{ private static final String copyright = "Copyright (c) 1998-2002 Example Corp. All rights reserved.";

//------------------------------------------------------------------------

/**
 * Returns the number of fields in s: 0 for "", else one more than the delimiters it holds.
 */
public static final int dcount(String s, char delim)
{ if (s.length() == 0)
    return 0;
  int count = 1;
  for (int i = 0; i < s.length(); i++)
    if (s.charAt(i) == delim)
      count++;
  return count;
}

//------------------------------------------------------------------------

/**
 * Returns field index (0-based) of s, or null when s has no such field.
 */
public static final String extract(String s, char delim, int index)
{ if (s.length() == 0 || index < 0)
    return null;
  int start = 0;
  for (int i = 0; i < index; i++)
  { start = s.indexOf(delim, start);
    if (start == -1)
      return null;
    start++;
  }
  int end = s.indexOf(delim, start);
  return (end == -1) ? s.substring(start) : s.substring(start, end);
}

//------------------------------------------------------------------------

/**
 * Returns s with every occurrence of from replaced by to.
 */
public static final String replace(String s, String from, String to)
{ int index = s.indexOf(from);
  if (index == -1 || from.length() == 0)
    return s;
  StringBuffer buffer = new StringBuffer(s.length());
  int start = 0;
  while (index != -1)
  { buffer.append(s.substring(start, index));
    buffer.append(to);
    start = index + from.length();
    index = s.indexOf(from, start);
  }
  buffer.append(s.substring(start));
  return buffer.toString();
}

//------------------------------------------------------------------------

/**
 * Pads s with ch up to width characters: 'R' right-justifies (fills on the left), 'L'
 * left-justifies (fills on the right). A longer s is returned as it is.
 */
public static final String pad(String s, char ch, int width, char justify)
{ int n = width - s.length();
  if (n <= 0)
    return s;
  StringBuffer fill = new StringBuffer(n);
  for (int i = 0; i < n; i++)
    fill.append(ch);
  return (justify == 'R') ? fill + s : s + fill;
}

//------------------------------------------------------------------------

} // DString

//========================================================================
