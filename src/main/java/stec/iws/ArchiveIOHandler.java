/*
 * Presents a single entry of a zip archive through the IOHandler interface, so archive contents
 * can be served like files. Each constructor works out an archive path and an entry name and calls
 * open(), which cleans the name, opens a ZipFile and looks the entry up, retrying with a trailing
 * slash for directories. The queries read zipFile, zipEntry and entryPath; an empty entryPath
 * stands for the archive root, which exists and is a directory without any zip entry. destroy()
 * closes the archive, after which getInputStream() and list() no longer work.
 */
package stec.iws;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

//------------------------------------------------------------------------

final public class ArchiveIOHandler implements IOHandler
{ private static final String copyright = "Copyright (c) 1998-2002 Example Corp. All rights reserved.";

// Zip archive file
private ZipFile zipFile = null;

// Entry in the zip archive file
private ZipEntry zipEntry = null;

// Path of the archive file
protected String rootPath;

// Path of the entry inside the archive
protected String entryPath;

// Was the entry path empty or given with a leading slash?
protected boolean atRoot;

//------------------------------------------------------------------------

public ArchiveIOHandler(String baseURI) throws IOException
{ // Resolve URI depending on its syntax; throws IOException
  // Absolute URIs whose canonical form lies under iws.baseDirectory lose that prefix; others pass
  // through unchanged. Every branch uses iws.baseDirectory as the archive file, and open() strips
  // any leading slash the shortening leaves.
  if (Utils.isAbsolute(baseURI))
  { if (Utils.getCanonicalPath(baseURI).startsWith(iws.baseDirectory))
    { baseURI = baseURI.substring(iws.baseDirectory.length());
      open(iws.baseDirectory, baseURI);
    }
    else
      open(iws.baseDirectory, baseURI);
  }
  else
    open(iws.baseDirectory, baseURI);
}

//------------------------------------------------------------------------

public ArchiveIOHandler(String rootPath, String baseURI) throws IOException
{ open(Utils.getCanonicalPath(rootPath), baseURI);
}

//------------------------------------------------------------------------

public ArchiveIOHandler(IOHandler rootHandler, String relativeURI) 
  throws IOException
{ relativeURI = 
    Utils.concatPaths(((ArchiveIOHandler)rootHandler).entryPath, 
                      relativeURI);

  // The new entry name is the root handler's entryPath joined to relativeURI by Utils.concatPaths,
  // inside the same archive file; rootHandler must be an ArchiveIOHandler or the cast throws
  // ClassCastException.
  open(((ArchiveIOHandler)rootHandler).rootPath, relativeURI);
}

//------------------------------------------------------------------------

final private void open(String rootPath, String baseURI) throws IOException
{ this.rootPath = rootPath;

  // Translate backslashes to slashes if necessary
  baseURI = baseURI.replace('\\', '/');

  // Remember whether the path was empty or started with a slash
  if (baseURI.length() == 0)
    atRoot = true;
  else if (baseURI.charAt(0) == '/')
    atRoot = true;
  else
    atRoot = false;

  // Remove leading ./ ../ / sequences
  boolean done;
  // Repeats until none of "/", "./" or "../" leads the name, because zip entry names carry no
  // leading slash. Example: "/./../docs/a.txt" becomes "./../docs/a.txt", then "../docs/a.txt",
  // then "docs/a.txt".
  do
  { done = false;
    if (baseURI.length() == 0)
      break;
    if (baseURI.charAt(0) == '/')
    { baseURI = baseURI.substring(1);
      done = true;
    }
    else if (baseURI.startsWith("./"))
    { baseURI = baseURI.substring(2);
      done = true;
    }
    else if (baseURI.startsWith("../"))
    { baseURI = baseURI.substring(3);
      done = true;
    }
  } while (done);

  // Store the cleaned entry path
  entryPath = baseURI;

  // Retrieve zip entry, using the URI as a name
  // Each open creates its own ZipFile, and destroy() closes it.
  zipFile = new ZipFile(new File(this.rootPath));
  // Zip directory entries are stored with a trailing slash, so a missing exact name is retried as
  // "name/". When that matches, entryPath also gets the slash, which list() needs to match only
  // the children.
  zipEntry = zipFile.getEntry(baseURI);
  if (zipEntry == null)
  { zipEntry = zipFile.getEntry(baseURI+'/');
    if (zipEntry != null)
      entryPath += '/';
  }
  else if (zipEntry.getSize() == 0 && !baseURI.endsWith("/"))
  { // Check, if we are dealing with a directory
    // A zero-length entry without a trailing slash may sit beside a directory entry of the same
    // name; in that case the directory wins.
    ZipEntry dirEntry = zipFile.getEntry(baseURI+'/');
    if (dirEntry != null)
    { zipEntry = dirEntry;
      entryPath += '/';
    }
  }
}

//------------------------------------------------------------------------

public final InputStream getInputStream() throws IOException
{ if (zipEntry == null)
    throw new FileNotFoundException();
  // The stream reads from this handler's ZipFile, and closing that ZipFile in destroy() also
  // closes the streams it returned.
  return zipFile.getInputStream(zipEntry);
}

//------------------------------------------------------------------------

public final String getItem() throws IOException
{ if (zipEntry == null)
    return null;
  // A missing entry gives null here, whereas getInputStream() throws FileNotFoundException.
  return Utils.getItem(getInputStream());
}

//------------------------------------------------------------------------

public final long lastModified()
{ if (entryPath.length() == 0)
    return (new File(rootPath)).lastModified();
  // The archive root has no zip entry, so its time is the archive file's own modification time; a
  // missing entry reports -1.
  if (zipEntry == null)
    return -1;                          
  else
    return zipEntry.getTime();
}

//------------------------------------------------------------------------

public final long length()
{ if (entryPath.length() == 0)
    return 0;
  if (zipEntry == null)
    return -1;
  else
    return zipEntry.getSize();
}

//------------------------------------------------------------------------

public final boolean exists()
{ if (entryPath.length() == 0)           // Archive root
    return true;
  if (zipEntry == null)
    return false;
  else
    return true;
}

//------------------------------------------------------------------------

public final String[] list()
{ Vector names = new Vector();
  // Matches entry names against entryPath ignoring case and keeps only direct children: a
  // remainder with no slash is a file, and one whose only slash is at the end is a subdirectory,
  // returned without the slash. Example: with entryPath "docs/", "docs/a.txt" gives "a.txt",
  // "docs/img/" gives "img", and "docs/img/b.png" is skipped. The length test drops the
  // directory's own entry, and names keep their original case.
  String archivePath = entryPath.toLowerCase();
  int len = archivePath.length();
  for (Enumeration e = zipFile.entries(); e.hasMoreElements();)
  { String entryURI = ((ZipEntry)e.nextElement()).getName();
    String name = entryURI.toLowerCase();
    if (name.startsWith(archivePath) && name.length() > len)
    { name = entryURI.substring(len);
      int index = name.indexOf('/');
      if (index == -1)
        names.addElement(name);
      else if (index == name.length()-1)
        names.addElement(name.substring(0, index));
    }
  }
  String[] rc = new String[names.size()];
  names.copyInto(rc);
  return rc;
}

//------------------------------------------------------------------------

public final String getCanonicalPath() throws IOException
{ if (zipEntry == null)
    return Utils.normalizePath(Utils.concatPaths(rootPath, entryPath));
  else
    return Utils.normalizePath(Utils.concatPaths(rootPath,zipEntry.getName()));
}

//------------------------------------------------------------------------

public final boolean isDirectory()
{ if (entryPath.length() == 0)
    return true;
  // The archive root counts as a directory even though no entry backs it.
  if (zipEntry == null)
    return false;
  else
    return zipEntry.isDirectory();
}

//------------------------------------------------------------------------

public final boolean isFile()
{ if (zipEntry == null)
    return false;
  else
    return !zipEntry.isDirectory();
}

//------------------------------------------------------------------------

public final synchronized void destroy()
{ if (zipFile != null)
  { try
    { zipFile.close();
    }
    catch (Exception e) { }
    // Errors from close are ignored, and clearing the field makes any further destroy() call do
    // nothing.
    zipFile = null;
  }
}

//------------------------------------------------------------------------

public final boolean isAbsolute()
{ return Utils.isAbsolute(entryPath);
}

//------------------------------------------------------------------------

} // ArchiveIOHandler

//========================================================================
