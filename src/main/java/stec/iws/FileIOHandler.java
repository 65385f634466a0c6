/*
 * Implements IOHandler over the local file system by wrapping one java.io.File, the counterpart of
 * ArchiveIOHandler for zip entries. The three constructors take a full path, a directory and an
 * entry name, or a root FileIOHandler's file plus a relative path; any other root handler fails
 * the cast. Each query delegates straight to File, so results reflect the disk at call time:
 * list() gives null for a non-directory, and length() and lastModified() give 0 for a missing
 * file. getCanonicalPath() falls back to Utils.getCanonicalPath on the plain path when File cannot
 * resolve it. Each getInputStream() call opens a new stream that the caller must close.
 */
package stec.iws;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

//------------------------------------------------------------------------

final public class FileIOHandler implements IOHandler
{ private static final String copyright = "Copyright (c) 1998-2002 Example Corp. All rights reserved.";

/**
 * The handler's only state; a relative path resolves against the working directory, and nothing
 * checks that the file exists when the handler is built.
 */
protected File file;

//------------------------------------------------------------------------

public FileIOHandler(String path)
{ file = new File(path);
}

//------------------------------------------------------------------------

public FileIOHandler(String dirURI, String entry)
{ file = new File(dirURI, entry);
}

//------------------------------------------------------------------------

public FileIOHandler(IOHandler rootHandler, String relativeURI)
{ file = new File(((FileIOHandler)rootHandler).file, relativeURI);
}

//------------------------------------------------------------------------

public final InputStream getInputStream() throws IOException
{ return new FileInputStream(file);
}

//------------------------------------------------------------------------

public final String getItem() throws IOException
{ return Utils.getItem(file);
}

//------------------------------------------------------------------------

public final long lastModified()
{ return file.lastModified();
}

//------------------------------------------------------------------------

public final long length()
{ return file.length();
}

//------------------------------------------------------------------------

public final boolean exists()
{ return file.exists();
}

//------------------------------------------------------------------------

public final String[] list()
{ return file.list();
}

//------------------------------------------------------------------------

public final String getCanonicalPath() throws IOException
{ try
  { return file.getCanonicalPath();
  }
  catch (Exception e)
  { return Utils.getCanonicalPath(file.getPath());
  }
}

//------------------------------------------------------------------------

public final boolean isDirectory()
{ return file.isDirectory();
}

//------------------------------------------------------------------------

public final boolean isFile()
{ return file.isFile();
}

//------------------------------------------------------------------------

public final boolean isAbsolute()
{ return file.isAbsolute();
}

//------------------------------------------------------------------------

} // FileIOHandler

//========================================================================
