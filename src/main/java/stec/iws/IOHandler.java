package stec.iws;

import java.io.IOException;
import java.io.InputStream;

//------------------------------------------------------------------------

/**
 * A file or directory the server reads, either on disk (FileIOHandler) or inside a jar or zip
 * archive (ArchiveIOHandler). IOManager picks the implementation.
 */
public interface IOHandler
{
/**
 * Opens a new stream on the item's content.
 */
public InputStream getInputStream() throws IOException;

/**
 * Returns the item's whole content as text.
 */
public String getItem() throws IOException;

public long lastModified();

public long length();

public boolean exists();

/**
 * Returns the names of the items directly inside this directory.
 */
public String[] list();

public String getCanonicalPath() throws IOException;

public boolean isDirectory();

public boolean isFile();

public boolean isAbsolute();

} // IOHandler

//========================================================================
