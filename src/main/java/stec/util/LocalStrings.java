package stec.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The localized messages of one resource bundle. Arguments fill the {0}..{2} placeholders through
 * MessageFormat. A key the bundle does not hold gives the key itself, so a missing entry shows up
 * in the text instead of failing the caller.
 */
public final class LocalStrings
{ private static final String copyright = "Copyright (c) 1998-2002 Example Corp. All rights reserved.";

private ResourceBundle bundle;

//------------------------------------------------------------------------

public LocalStrings(String bundleName)
{ bundle = ResourceBundle.getBundle(bundleName);
}

//------------------------------------------------------------------------

/**
 * Returns the message for key as written in the bundle, or key when there is none.
 */
public final String getLocalString(String key)
{ try
  { return bundle.getString(key);
  }
  catch (MissingResourceException e)
  { return key;
  }
}

//------------------------------------------------------------------------

public final String getLocalString(String key, String arg0)
{ return format(key, new Object[] { arg0 });
}

//------------------------------------------------------------------------

public final String getLocalString(String key, String arg0, String arg1)
{ return format(key, new Object[] { arg0, arg1 });
}

//------------------------------------------------------------------------

public final String getLocalString(String key, String arg0, String arg1, String arg2)
{ return format(key, new Object[] { arg0, arg1, arg2 });
}

//------------------------------------------------------------------------

private final String format(String key, Object[] args)
{ return MessageFormat.format(getLocalString(key), args);
}

//------------------------------------------------------------------------

} // LocalStrings

//========================================================================
